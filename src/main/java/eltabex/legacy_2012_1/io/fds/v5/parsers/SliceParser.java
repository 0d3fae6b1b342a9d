/*
 * Turns each SLCF record into a PlanarSlice and appends it to the container's slice list. process
 * first resolves the measured quantity, then takes the plane from the first of PBX, PBY or PBZ
 * that is present. A record with no quantity or no plane returns false and adds nothing.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.Slice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class SliceParser extends AFDS5Parser {
    public SliceParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("SLCF");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        // MESH_NUMBER is added whatever type is passed.
        unsupportedFields.add("MESH_NUMBER");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        boolean includeFlowVectors = rec.getBoolean("VECTOR", true);

        //slice files can read either quantity or Part/Spec id.
        IQuantity measurement = parseQuantity(
                rec, "QUANTITY", "PART_ID",
                "SPEC_ID", null, null, null, 128,
                Intl.intl("SLCF ignored"), true, false);
        // A missing or unreadable quantity stops here.
        if (measurement == null) return false;

        Slice s = null;

        //planes normal to x (0), y (1) or z (2)
        UnitDouble xPlane = rec.getUnitDouble("PBX");
        // The checks go x, then y, then z, so a record with both PBY and PBZ becomes only a Y
        // slice.
        if (xPlane != null) {
            s = new PlanarSlice(PlanarSlice.X, xPlane, measurement, includeFlowVectors);
        } else {
            UnitDouble yPlane = rec.getUnitDouble("PBY");
            if (yPlane != null) {
                s = new PlanarSlice(PlanarSlice.Y, yPlane, measurement, includeFlowVectors);
            } else {
                UnitDouble zPlane = rec.getUnitDouble("PBZ");
                if (zPlane != null) {
                    s = new PlanarSlice(PlanarSlice.Z, zPlane, measurement, includeFlowVectors);
                }
            }
        }

        // A record with none of PBX, PBY or PBZ leaves s null and is dropped with a warning.
        if (s != null) {
            getContainer().getSlcfList().add(s);
            flagObjectAdded(s);
            return true;
        } else {
            addWarning(
                    rec,
                    Intl.intl("Unsupported Slice type encountered."),
                    Intl.intl("Ignoring Slice record."));
            return false;
        }
    }
}
