/*
 * Reads a RADI record and copies its known keys onto the container's RadiRecord as integers,
 * booleans or unit-tagged numbers. The read helpers run in a fixed order, and RadiRecord is
 * flagged as changed only when every read succeeds. Parse and cast failures are printed and
 * reported by returning false, the same value returned for a record of another type.
 */
package eltabex.legacy_2006_2.io;

import java.util.HashSet;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class RadiProcessor extends AFDSRecordProcessor {

	private static final Set FIELDS;
	
	static {
		FIELDS = new HashSet(15);
		FIELDS.add("ANGLE_INCREMENT");
		FIELDS.add("CH4_BANDS");
		FIELDS.add("KAPPA0");
		FIELDS.add("NMIEANG");
		FIELDS.add("NUMBER_RADIATION_ANGLES");
		FIELDS.add("PATH");
		FIELDS.add("RADTMP");
		FIELDS.add("TIME_STEP_INCREMENT");
		FIELDS.add("WIDE_BAND_MODEL");
	}
	
	public RadiProcessor(FDSParsingInfo nfo)
	{
		super(nfo);
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException
	{
		// The match ignores case, so "radi" is also accepted.
		if( ! rec.getType().equalsIgnoreCase("RADI") )
			return false;
		
		boolean err = false;
		
		try
		{
			RadiRecord radi = getContainer().getRadiManager().get(null);
			
			// Keys are written one at a time, so if a later key fails to parse, the keys read
			// before it stay set on radi.
			readInt(radi, rec, "ANGLE_INCREMENT");
			readInt(radi, rec, "NMIEANG");
			readInt(radi, rec, "NUMBER_RADIATION_ANGLES");
			readInt(radi, rec, "TIME_STEP_INCREMENT");
			readBool(radi, rec, "CH4_BANDS");
			readBool(radi, rec, "WIDE_BAND_MODEL");	
			
			
			// KAPPA0 gets its own unit, PATH a length unit and RADTMP a temperature unit, all from
			// the FDS SI system.
			UnitSystem uSys = FdsSISystem.getInstance();
			readNumber(radi, rec, "KAPPA0", uSys.getKappa0Unit());
			readNumber(radi, rec, "PATH", uSys.getLengthUnit());
			readNumber(radi, rec, "RADTMP", uSys.getTempUnit());
			
			/* We're done!  Let's tell PyroMod: */
			flagPyroTypeAffected(RadiRecord.class);
		} // end try
		catch (ClassCastException e)
		{
			e.printStackTrace();
			err = true;
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			err = true;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			err = true;
		}
		
		return ! err;
	}
	
	private RadiRecord readInt(RadiRecord radi, FDSInputRecord rec, String key)
	{
		Object value = rec.getValue(key);
		if( value != null )
		{
			// Parsing as a double and then casting truncates toward zero, so "4.9" stores 4 and
			// "-2.5" stores -2.
			radi.set(key, (int)Double.parseDouble(value.toString()));
		}
		return radi;
	}

	private RadiRecord readBool(RadiRecord radi, FDSInputRecord rec, String key)
	{
		Object value = rec.getValue(key);
		if( value != null )
		{
			// Boolean.parseBoolean gives true only for "true" in any case, so any other text, "T"
			// included, stores false.
			radi.set(key, Boolean.parseBoolean(value.toString()));
		}
		return radi;
	}
	
	private RadiRecord readNumber(RadiRecord radi, FDSInputRecord rec, String key, Unit u)
	{
		Object value = rec.getValue(key);
		if( value != null )
		{
			double val = Double.parseDouble(value.toString());
			radi.set(key, new UnitDouble(val, u));
		}
		return radi;
	}

	
	public void done() throws FDSRecordFormatException
	{
		/* do nothing */
	}

	public String getFDSTypeParsed()
	{
		return "RADI";
	}


}
