/*
 * Turns each MULT record into a Multiplier and registers it with the shared parsing info. A record
 * without an ID is not converted and only adds a warning.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class MultParser extends AFDS6Parser {
	public MultParser(FDS6ParsingInfo parsingInfo) {
		super(parsingInfo);
	}


	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("MULT");
	}


	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
	}


	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = rec.getString("ID");
		if (id == null) {
			addWarning(rec,
				Intl.intl("MULT record does not have an ID."),
				Intl.intl("Adding to the additional records section."));
			return false;
		}


		FDSArray<UnitDouble> dxb = rec.getArray("DXB", true);
		// DXB is taken as six values, used in pairs as lower and upper bounds for x, y and z; the
		// assert checks for at least six only when assertions are enabled.
		assert dxb.getTotalLength() >= 6;

		UnitDouble dx0 = rec.getUnitDouble("DX0", true);
		UnitDouble dy0 = rec.getUnitDouble("DY0", true);
		UnitDouble dz0 = rec.getUnitDouble("DZ0", true);

		// Besides the bounds, the Multiplier gets the DX0, DY0, DZ0 offset as one point, the DX,
		// DY, DZ steps and lower/upper index pairs for I, J, K and N.
		Multiplier mult = new Multiplier(id,
			new UnitPoint3D(dx0, dy0, dz0),
			new UnitDouble[] {dxb.get(0), dxb.get(1)},
			new UnitDouble[] {dxb.get(2), dxb.get(3)},
			new UnitDouble[] {dxb.get(4), dxb.get(5)},
			rec.getUnitDouble("DX", true),
			rec.getUnitDouble("DY", true),
			rec.getUnitDouble("DZ", true),
			new int[] {
				rec.getInteger("I_LOWER", true),
				rec.getInteger("I_UPPER", true),
			},
			new int[] {
				rec.getInteger("J_LOWER", true),
				rec.getInteger("J_UPPER", true),
			},
			new int[] {
				rec.getInteger("K_LOWER", true),
				rec.getInteger("K_UPPER", true),
			},
			new int[] {
				rec.getInteger("N_LOWER", true),
				rec.getInteger("N_UPPER", true),
			});

		getParsingInfo().addMultipler(mult);

		return true;
	}
}
