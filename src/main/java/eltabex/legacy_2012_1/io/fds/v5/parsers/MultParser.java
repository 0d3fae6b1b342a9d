/*
 * Turns each MULT record that has an ID into a Multiplier registered on the shared parsing info.
 * DXB is split into lower/upper offset pairs for x, y and z, alongside the DX0/DY0/DZ0 shift, the
 * DX/DY/DZ steps and lower/upper bounds for I, J, K and N. A record without an ID is not parsed
 * and goes to the additional records section with a warning.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class MultParser extends AFDS5Parser{

	public MultParser(FDS5ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("MULT");
	}

	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = rec.getString("ID");
		if(id == null){
			// No identifier, keep the record as an additional record
			addWarning(rec, Intl.intl("MULT record does not have an ID."), Intl.intl("Adding to the additional records section."));
			// False leaves the record unparsed, which the warning text reports as keeping it among
			// the additional records.
			return false;
		}
		FDSArray<UnitDouble> dxb = rec.getArray("DXB", true);
		// DXB must hold at least six values, read two per axis; the assert is checked only when
		// assertions are enabled.
		assert dxb.getTotalLength() >= 6;
		UnitDouble 
			dx0 = rec.getUnitDouble("DX0", true),
			dy0 = rec.getUnitDouble("DY0", true),
			dz0 = rec.getUnitDouble("DZ0", true);
		// Each axis takes a lower and upper DXB value in x, y, z order: DXB=0,1,0,0,0,2 gives x
		// {0,1}, y {0,0} and z {0,2}.
		Multiplier mult = new Multiplier(id, new UnitPoint3D(dx0, dy0, dz0), new UnitDouble[]{dxb.get(0), dxb.get(1)}, new UnitDouble[]{dxb.get(2), dxb.get(3)}, 
		                                 new UnitDouble[]{dxb.get(4), dxb.get(5)}, rec.getUnitDouble("DX", true), rec.getUnitDouble("DY", true), rec.getUnitDouble("DZ", true), 
		                                 new int[]{rec.getInteger("I_LOWER", true), rec.getInteger("I_UPPER", true)}, 
		                                 new int[]{rec.getInteger("J_LOWER", true), rec.getInteger("J_UPPER", true)},
		                                 new int[]{rec.getInteger("K_LOWER", true), rec.getInteger("K_UPPER", true)}, 
		                                 new int[]{rec.getInteger("N_LOWER", true), rec.getInteger("N_UPPER", true)});
		// Stored on the parsing info rather than in the container.
		getParsingInfo().addMultipler(mult);
		return true;
	}

}
