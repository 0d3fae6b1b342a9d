package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Turns each PROF record into a ProfRec added to the container's profile list.
 */
public class ProfParser extends AFDS6Parser {
    public ProfParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("PROF"); // NON NLS
    }

    @Override
    public void getUnsupportedFields(String type, Map<String,String> unsupportedFields) {
    }

    /**
     * Returns false and adds nothing when IOR, QUANTITY or XYZ is missing, or when the quantity is
     * not valid for profile output.
     */
    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Separate bits let every missing field be reported before the record is rejected; e.g.
        // missing IOR and XYZ gives 2|8 = 10.
        final int WARN_IOR = 2;
        final int WARN_QUANTITY = 4;
        final int WARN_XYZ = 8;

        int warn = 0;
        if (!rec.contains("IOR")) { warn |= WARN_IOR; } // NON NLS
        if (!rec.contains("QUANTITY")) { warn |= WARN_QUANTITY; } // NON NLS
        if (!rec.contains("XYZ")) { warn |= WARN_XYZ; } // NON NLS

        String act = Intl.intl("PROF Record Ignored");
        if ((warn & WARN_IOR) > 0) { addWarning(rec, Intl.intl("Unable to process PROF record: IOR missing"), act); }
        if ((warn & WARN_QUANTITY) > 0) { addWarning(rec, Intl.intl("Unable to process PROF record: QUANTITY missing"), act); }
        if ((warn & WARN_XYZ) > 0) { addWarning(rec, Intl.intl("Unable to process PROF record: XYZ missing"), act); }
        if (warn > 0) { return false; }

        String id = getValidName(rec, "ID", ProfRec.class); // NON NLS
        // The action text is passed so that warnings raised here also say the record is ignored.
        IQuantity qMsre = parseQuantity(rec, "QUANTITY", null, null, null, null, null, QuantityOutput.PROFILE, act, true, false, true); // NON NLS
        if (qMsre == null) { return false; } // Invalid quantity; cannot map to profile
        // IOR is known to be present because of the checks above.
        int ior = rec.getInteger("IOR"); // NON NLS
        FDSArray<UnitDouble> xyz = rec.getArray("XYZ", true); // NON NLS
        // Only the first three XYZ values are used as the point.
        UnitPoint3D xyzPt = new UnitPoint3D(xyz.get(0), xyz.get(1), xyz.get(2));
        
        ProfRec prof = new ProfRec(id, ior, qMsre, xyzPt);
        // A nonzero status means a matching profile already exists; convertToReturn decides how
        // the record is reported and nothing is added.
        int exists = existsStatus(rec, prof, ProfRec.class);
        if (exists != AFDS6Parser.VALID) { return convertToReturn(exists); }
        
        // Only a profile with VALID status is added and flagged.
        ProfList profList = getContainer().getProfList();
        profList.add(prof);
        flagObjectAdded(prof);
        return true;
    }
}
