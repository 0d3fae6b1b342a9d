/*
 * Reads each MULT record into a Multiplier and registers it with the parsing info so that other
 * records can refer to it by ID. A record without an ID is warned about and returns false, as the
 * warning text says it is kept with the additional records. The DXB bounds, the DX0, DY0 and DZ0
 * base offset, the DX, DY and DZ steps and the lower and upper index limits are passed on
 * together.
 */
package eltabex.io.fds.v7.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Parser for the FDS {@code &MULT} record.
 */
public class MultParser extends AFDS7Parser
{
    public MultParser(FDS7ParsingInfo parsingInfo)
    {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("MULT");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
    {
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
    {
        String id = rec.getString("ID");

        if (id == null)
        {
            this.addWarning(rec, Intl.intl("MULT record does not have an ID."),
                    Intl.intl("Adding to the additional records section."));
            return false;
        }

        // DXB holds six values, taken as consecutive pairs for the x, y and z bounds below.
        FDSArray<UnitDouble> dxb = rec.getArray("DXB", true);
        // The assert only runs when assertions are enabled; otherwise a short DXB is not caught
        // here.
        assert dxb.getTotalLength() >= 6;

        UnitDouble dx0 = rec.getUnitDouble("DX0", true);
        UnitDouble dy0 = rec.getUnitDouble("DY0", true);
        UnitDouble dz0 = rec.getUnitDouble("DZ0", true);

        Multiplier mult = new Multiplier(
                id,
                new UnitPoint3D(dx0, dy0, dz0),
                new UnitDouble[] {dxb.get(0), dxb.get(1)},
                new UnitDouble[] {dxb.get(2), dxb.get(3)},
                new UnitDouble[] {dxb.get(4), dxb.get(5)},
                rec.getUnitDouble("DX", true),
                rec.getUnitDouble("DY", true),
                rec.getUnitDouble("DZ", true),
                new int[] {rec.getInteger("I_LOWER", true), rec.getInteger("I_UPPER", true)},
                new int[] {rec.getInteger("J_LOWER", true), rec.getInteger("J_UPPER", true)},
                new int[] {rec.getInteger("K_LOWER", true), rec.getInteger("K_UPPER", true)},
                new int[] {rec.getInteger("N_LOWER", true), rec.getInteger("N_UPPER", true)}
        );

        // The multiplier is passed to the parsing info by ID for later lookup.
        this.getParsingInfo().addMultipler(mult);
        return true;
    }
}
