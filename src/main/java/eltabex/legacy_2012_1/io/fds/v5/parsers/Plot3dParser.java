/*
 * Handles DUMP records by reading up to five PLOT3D quantities, together with the spec, part and
 * velocity-index arrays that run beside them by position. It keeps only the quantities that pass
 * the Plot3D output check and stores that list and a velocity sign on the container's Plot3d
 * object. The sign stays ALWAYS_POSITIVE unless a kept VELOCITY quantity supplies one from its
 * velocity index.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;

public class Plot3dParser extends AFDS5Parser {

    public Plot3dParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }
    
    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("DUMP");
    }
    
    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        FDSArray<String> quantities = rec.<String> getArray("PLOT3D_QUANTITY", true);
        // A DUMP record without PLOT3D_QUANTITY counts as processed and leaves the Plot3d object
        // untouched.
        if (quantities == null)
            return true;
        
        FDSArray<String> exSpecIds = rec.<String> getArray("PLOT3D_SPEC_ID", true);
        FDSArray<String> partIds = rec.<String> getArray("PLOT3D_PART_ID", true);
        FDSArray<Integer> veloIndexes = rec.<Integer> getArray("PLOT3D_VELO_INDEX", true);
        
        List<IQuantity> measurements = new ArrayList<IQuantity>(5);
        VelocitySign vs = VelocitySign.ALWAYS_POSITIVE;
        // Caps the loop at five entries, so seven quantities are read only at indexes 0 to 4.
        for (int m = 0; m < Math.min(quantities.getTotalLength(), 5); m++) {
            String quantity = quantities.get(m);
            // Null slots are skipped, but m still indexes the other arrays, which keeps every
            // position aligned with its quantity.
            if (quantity == null)
                continue;
            
            // When an optional array is absent, that entry's value is null and parseQuantity gets
            // null for it.
            String exSpecId = exSpecIds != null ? exSpecIds.get(m) : null;
            String partId = partIds != null ? partIds.get(m) : null;
            Integer veloIndex = veloIndexes != null ? veloIndexes.get(m) : null;
            IQuantity msr = getQuantityMap().parseQuantity(
                    getParsingInfo(), 
                    rec, 
                    quantity, 
                    partId, 
                    exSpecId, 
                    null, 
                    null, 
                    null);
            
            if (msr != null) {
                // 64: Plot3D output flag
                if (!QuantityUtil.canOutputAll(msr.get(), 64)) {
                    // A quantity that fails the output check produces a warning and is dropped,
                    // and the loop goes on with the next entry.
                    addWarning(
                            rec, 
                            String.format(Intl.intl("Quantity %s is invalid for Plot3D output."), quantity), 
                            Intl.intl("Quantity ignored"));
                } else {
                    measurements.add(msr);
                    // The sign is parsed from the PLOT3D_VELO_INDEX at the same position, so if
                    // several VELOCITY entries are kept, the last one wins.
                    if (msr.get().equals(Quantity.VELOCITY))
                        vs = parseVelocitySign(rec, veloIndex);
                }
            }
        }
        
        Plot3d plot3d = getContainer().getPlot3d();
        // The whole quantity list is replaced, even with an empty list when every entry was
        // skipped or rejected.
        plot3d.setQuantities(measurements);
        plot3d.setVelocitySign(vs);
        flagObjectAdded(plot3d);
        return true;
    }

}
