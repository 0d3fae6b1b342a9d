/*
 * Handles PROF records. It first requires IOR, QUANTITY and XYZ and reports each one that is
 * missing. It then fills in an ID if none is given, parses the quantity with the PROF output flag,
 * and builds a ProfRec from the IOR and the first three XYZ values. The ProfRec is appended to the
 * container's PROF list only if existsStatus returns VALID.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.domain.output.ProfList;
import eltabex.legacy_2012_1.domain.output.ProfRec;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class ProfParser extends AFDS5Parser {

    public ProfParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }
    
    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("PROF");
    }
    
    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Bit flags let every missing field be reported in one pass: a record lacking IOR and XYZ
        // gives warn 0x0A and two warnings.
        final int WARN_IOR = 0x02;
        final int WARN_QUANTITY = 0x04;
        final int WARN_XYZ = 0x08;
        
        int warn = 0;
        
        // The only elements of the record we really need are:
        // * IOR
        // * Quantity
        // * Coordinate (XYZ)
        if (!rec.contains("IOR")) {
            warn |= WARN_IOR;
        }
        if (!rec.contains("QUANTITY")) {
            warn |= WARN_QUANTITY;
        }
        if (!rec.contains("XYZ")) {
            warn |= WARN_XYZ;
        }
        
        String act = Intl.intl("PROF Record Ignored");
        if ((warn & WARN_IOR) > 0) {
            addWarning(rec, Intl.intl("Unable to process PROF record: IOR missing"), act);
        }
        if ((warn & WARN_QUANTITY) > 0) {
            addWarning(rec, Intl.intl("Unable to process PROF record: QUANTITY missing"), act);
        }
        if ((warn & WARN_XYZ) > 0) {
            addWarning(rec, Intl.intl("Unable to process PROF record: XYZ missing"), act);
        }
        
        // The record is rejected only after all warnings are issued, so the user sees every
        // missing field at once.
        if (warn > 0)
            return false;
        
        String id = (String) rec.get("ID");
        // A null or blank ID is replaced by a name that getUniqueName builds from the PROF list
        // and the PROF label.
        if (id == null || id.trim().equals("")) {
            id = Util.getUniqueName(getContainer().getProfList(), Intl.intl("PROF"));
        }
        
        // 256: PROF output flag
        IQuantity qMsre = parseQuantity(rec, "QUANTITY", null, null, null, null, null, 256,
                act, true, false);
        // A null result from parseQuantity rejects the record before the IOR and XYZ values are
        // read.
        if (qMsre == null)
            return false;
        
        int ior = rec.getInteger("IOR");
        FDSArray<UnitDouble> xyz = rec.getArray("XYZ", true);
        // Only the first three XYZ elements are used; any extra values are ignored.
        UnitPoint3D xyzPt = new UnitPoint3D(xyz.get(0), xyz.get(1), xyz.get(2));
        
        ProfRec prof = new ProfRec(id, ior, qMsre, xyzPt);
        int exists = existsStatus(rec, prof, ProfRec.class);
        // Any status other than VALID is mapped through convertToReturn, and the record is not
        // added to the list.
        if (exists != AFDS5Parser.VALID)
            return convertToReturn(exists);
        
        ProfList profList = getContainer().getProfList();
        profList.add(prof);
        flagObjectAdded(prof);
        return true;
    }

}
