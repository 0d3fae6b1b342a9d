/*
 * Parses ISOF records into isosurfaces keyed by the measured quantity, read from QUANTITY together
 * with SPEC_ID. VALUE levels are read in the SI unit of that quantity's unit type. A second ISOF
 * for the same quantity merges its levels into the existing isosurface rather than adding another
 * one. Velocity isosurfaces also take a sign from VELO_INDEX.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;

public class IsofParser extends AFDS5Parser{

	public IsofParser(FDS5ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("ISOF");
	}

	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		IQuantity measurement = parseQuantity(rec, "QUANTITY", null, "SPEC_ID", null, null, null, 
														32, Intl.intl("ISOF ignored"), true, false);
		// parseQuantity already handles the failure; false leaves the record unprocessed.
		if(measurement == null) return false;
		// VALUE numbers are interpreted in this SI unit, so they must match the quantity's kind.
		Unit unit = SIUS.unit(measurement.get().unitType);
		List<UnitDouble> values = rec.getUnitDoubleList("VALUE", unit, false);
		if(values == null){
			addWarning(rec, Intl.intl("No values specified for ISOF record."), Intl.intl("ISOF record ignored"));
			return false;
		}
		Isosurface isof = getContainer().getIsofList().getIso(measurement);
		if(isof == null){
			isof = new Isosurface(measurement, values);
			getContainer().getIsofList().add(isof);
		}
		else{
			// New levels come first, then the old ones, with no duplicate removal: existing [300]
			// plus new [500] gives [500, 300].
			values.addAll(isof.getContours());
			isof.setContours(values);
		}
		// Only velocity isosurfaces carry a sign, so VELO_INDEX is read only for them.
		if(measurement.get().equals(Quantity.VELOCITY)){
			int veloIndex = rec.getInteger("VELO_INDEX", true);
			VelocitySign vs = parseVelocitySign(rec, veloIndex);
			isof.setVelocitySign(vs);
		}
		// Flagged whether the isosurface is new or merged.
		flagObjectAdded(isof);
		return true;
	}

}
