package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.output.Isosurface;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.VelocitySign;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Parses ISOF records.
 */
public class IsofParser extends AFDS6Parser {

    /**
     * Builds isosurfaces from ISOF records. Records for a quantity already in the list are merged
     * into the existing isosurface instead of creating a second one.
     */
    public IsofParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("ISOF");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        unsupportedFields.put("REDUCE_TRIANGLES", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

        IQuantity measurement = parseQuantity(
                rec,
                "QUANTITY", null,
                "SPEC_ID", null,
                null, null,
                QuantityOutput.ISOSURFACE,
                Intl.intl("ISOF ignored"),
                true, false, true
        );
        // A null quantity leaves the record unprocessed and adds no isosurface.
        if (measurement == null) {
            return false;
        }

        // VALUE entries are read in the SI unit of the quantity's unit type, so they are
        // comparable with existing contours.
        Unit unit = SIUS.unit(measurement.get().unitType);
        // Values are read in the SI unit of the quantity's unit type.
        List<UnitDouble> values = rec.getUnitDoubleList("VALUE", unit, false);
        // A record without VALUE is rejected and not kept as an isosurface with no contours.
        if (values == null) {
            addWarning(rec, 
                    Intl.intl("No values specified for ISOF record."),
                    Intl.intl("ISOF record ignored"));
            return false;
        }
        
        Isosurface isof = getContainer().getIsofList().getIso(measurement);
        if (isof == null) {
            // The new isosurface is given the list read from this record.
            isof = new Isosurface(measurement, values);
            getContainer().getIsofList().add(isof);
        } else {
            // Merge the new contour values with those of the existing isosurface
            values.addAll(isof.getContours());
            isof.setContours(values);
        }

        // VELO_INDEX is only read for velocity. For other quantities it is ignored.
        if (measurement.get().equals(Quantity.VELOCITY)) {
            int veloIndex = rec.getInteger("VELO_INDEX", true);
            VelocitySign vs = parseVelocitySign(rec, veloIndex);
            isof.setVelocitySign(vs);
        }

        // The object is flagged on both the create path and the merge path.
        flagObjectAdded(isof);
        return true;
    }

}
