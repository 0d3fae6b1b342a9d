/*
 * Reads the PLOT3D settings of a DUMP record into the container's single Plot3d object. Up to five
 * quantities are parsed, each matched by index with optional species, part and velocity-index
 * arrays. Entries that are empty or cannot be parsed are skipped, and entries not valid for PLOT3D
 * output are skipped with a warning.
 */
package eltabex.io.fds.v7.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

public class Plot3dParser extends AFDS7Parser {
    public Plot3dParser(FDS7ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("DUMP"); // NON NLS
    }

    @Override
    public void getUnsupportedFields(String type, Map<String,String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        FDSArray<String> quantities = rec.getArray("PLOT3D_QUANTITY", true);
        // A DUMP without PLOT3D_QUANTITY is still accepted, and the Plot3d settings stay as they
        // were.
        if (quantities == null) { return true; }
        FDSArray<String> exSpecIds = rec.getArray("PLOT3D_SPEC_ID", true);
        FDSArray<String> partIds = rec.getArray("PLOT3D_PART_ID", true);
        FDSArray<Integer> veloIndexes = rec.getArray("PLOT3D_VELO_INDEX", true);
        List<IQuantity> measurements = new ArrayList<IQuantity>(5);
        VelocitySign vs = VelocitySign.ALWAYS_POSITIVE;
        
        // At most five slots are read; with seven quantities given, indexes 5 and 6 are ignored.
        for(int m = 0; m < Math.min(quantities.getTotalLength(), 5); m++) {
            String quantity = quantities.get(m);
            if (quantity == null) { continue; }
            // The optional arrays run parallel to the quantities, so slot m pairs quantity m with
            // species m, part m and velocity index m.
            String exSpecId = exSpecIds != null ? exSpecIds.get(m) : null;
            String partId = partIds != null ? partIds.get(m) : null;
            Integer veloIndex = veloIndexes != null ? veloIndexes.get(m) : null;

            IQuantity msr = getQuantityMap().parseQuantity(getParsingInfo(), rec, quantity, partId, exSpecId, null, null, null);
            if (msr == null) { continue; }
            if (QuantityUtil.canOutputAll(msr.get(), QuantityOutput.PLOT3D) == false) {
                addWarning(rec, String.format(Intl.intl("Quantity %s is invalid for Plot3D output."), quantity), Intl.intl("Quantity ignored"));
                continue;
            }
            measurements.add(msr);
            if (msr.get().equals(Quantity.VELOCITY)) { // only one velocity sign is kept per dump; the last velocity quantity wins
                vs = parseVelocitySign(rec,veloIndex);
            }
        }

        // The stored quantities are replaced even when every slot was skipped, which leaves an
        // empty list and the ALWAYS_POSITIVE sign.
        Plot3d plot3d = getContainer().getPlot3d();
        plot3d.setQuantities(measurements);
        plot3d.setVelocitySign(vs);
        flagObjectAdded(plot3d);
        return true;
    }
}
