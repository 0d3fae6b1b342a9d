/*
 * Holds the settings of a RADI record as a key-to-value map seeded from a defaults map, and writes
 * only the keys whose value differs from its default. Values are Integer, Boolean or UnitDouble
 * depending on the key, as in DEFAULT, and getBool, getInt and getUD cast to those types. set and
 * imprint change the maps and fire an OBJECT_CHANGED domain event. toRecord converts KAPPA0,
 * RADTMP and PATH to FDS SI units and passes the other values through unchanged.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class RadiRecord
	extends ADomainObject<PyroMod>
	implements Serializable, IFDSRenderable, IPyroObject
{
	private static final long serialVersionUID = 1L;

	//fields
	public static final String RADI = "RADI";
	/**
	 * These key names are also the parameter names written into the RADI record.
	 */
	public static final String ANGLE_INCREMENT = "ANGLE_INCREMENT";
	public static final String CH4_BANDS = "CH4_BANDS";
	public static final String KAPPA0 = "KAPPA0";
	public static final String NMIEANG = "NMIEANG";
	public static final String NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES";
	public static final String PATH = "PATH";
	public static final String RADTMP = "RADTMP";
	public static final String TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT";
	public static final String WIDE_BAND_MODEL = "WIDE_BAND_MODEL";

	/**default values*/
	public static final Map DEFAULT = new Hashtable();
	/**
	 * The integer settings are autoboxed to Integer, which getInt relies on when it casts. The
	 * UnitDouble defaults carry the SI unit for their key.
	 */
	static
	{
		UnitSystem uSys = FdsSISystem.getInstance();
		DEFAULT.put(ANGLE_INCREMENT, 5);
		DEFAULT.put(CH4_BANDS, Boolean.FALSE);
		DEFAULT.put(KAPPA0, new UnitDouble(0, uSys.getKappa0Unit()));
		DEFAULT.put(NMIEANG, 15);
		DEFAULT.put(NUMBER_RADIATION_ANGLES, 100);
		DEFAULT.put(PATH, new UnitDouble(0, uSys.getLengthUnit()));
		DEFAULT.put(RADTMP, new UnitDouble(900, uSys.getTempUnit()));
		DEFAULT.put(TIME_STEP_INCREMENT, 3);
		DEFAULT.put(WIDE_BAND_MODEL, Boolean.FALSE);
	}

	// fields
	private final Map d_defaults;
	/**
	 * Holds the current values. It starts as a copy of d_defaults and is what the getters and
	 * toRecord read.
	 */
	private final Map d_values;

	/**
	 * The defaults map is kept by reference while d_values is a copy. So later changes to the
	 * passed map change what counts as a default, and passing DEFAULT shares that static map.
	 */
	public RadiRecord(Map defaults)
	{
		d_defaults = defaults;
		d_values = new Hashtable(d_defaults);
	}

	/**
	 * Skips the record entirely when every value equals its default, so a freshly built record
	 * adds nothing.
	 */
	public void getInputRecords(Collection<FDSInputRecord> recs)
	{
		FDSInputRecord radiRec = toRecord();
		if (radiRec.getKeys().length == 0)
			return;
		recs.add(toRecord());
	}

	/**
	 * With purify false, the other record's values and defaults are merged over these, and keys
	 * present only here are kept. With purify true, both maps are emptied first, so this record
	 * ends up with exactly rec's entries.
	 */
	public void imprint(RadiRecord rec, boolean purify)
	{
		//purge old data
		if (purify)
		{
			d_values.clear();
			d_defaults.clear();
		}
		//store new data
		d_values.putAll(rec.d_values);
		d_defaults.putAll(rec.d_defaults);
		//the whole object has changed
		PyroDomainEvent<?, RadiRecord> evt =
			new PyroDomainEvent(this, RadiRecord.class, PyroDomainEvent.OBJECT_CHANGED);
		fireDomainEvent(evt);
	}

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof RadiRecord))
			return false;
		final RadiRecord rec = (RadiRecord)obj;
		// Values and defaults must both match, so two records with equal values but different
		// defaults are not equal.
		return d_values.equals(rec.d_values) && d_defaults.equals(rec.d_defaults);
	}

	public FDSInputRecord toRecord()
	{
		final FDSInputRecord rec = new FDSInputRecord();
		rec.setType(RADI);
		// Keys are written in this fixed order, each only if it differs from its default.
		addIfSet(ANGLE_INCREMENT, rec);
		addIfSet(CH4_BANDS, rec);
		addIfSet(KAPPA0, rec);
		addIfSet(NMIEANG, rec);
		addIfSet(NUMBER_RADIATION_ANGLES, rec);
		addIfSet(PATH, rec);
		addIfSet(RADTMP, rec);
		addIfSet(TIME_STEP_INCREMENT, rec);
		addIfSet(WIDE_BAND_MODEL, rec);
		return rec;
	}

	/**
	 * 
	 * @param key
	 * @return boolean value for given key
	 */
	public boolean getBool(String key)
	{
		// Throws if the key is absent, because null is unboxed, or if the key holds a non-Boolean.
		return ((Boolean)d_values.get(key)).booleanValue();
	}

	/**
	 * 
	 * @param key
	 * @return int value for given key
	 */
	public int getInt(String key)
	{
		// Throws if the key is absent or holds a non-Integer.
		return ((Integer)d_values.get(key)).intValue();
	}

	/**
	 * 
	 * @param key
	 * @return UnitDouble value for given key
	 */
	public UnitDouble getUD(String key)
	{
		return (UnitDouble)d_values.get(key);
	}

	/**
	 * 
	 * @param key
	 * @param val
	 * @return this RadiRecord for fluent style
	 */
	public RadiRecord set(String key, Object val)
	{
		// There is no type check, so the value must be the type the getters and toRecord expect
		// for that key, for example an Integer for NMIEANG.
		d_values.put(key, val);
		//property has been changed
		PyroDomainEvent<?, RadiRecord> evt =
			new PyroDomainEvent(this, RadiRecord.class, PyroDomainEvent.OBJECT_CHANGED);
		fireDomainEvent(evt);
		return this;
	}

	//check for defaults to decide if record is effectively set
	private boolean isSet(String key)
	{
		// Calls equals on the stored value, so the key must have one. A value equal to its default
		// counts as unset, so setting NMIEANG back to 15 stops it being written.
		return !d_values.get(key).equals(d_defaults.get(key));
	}

	private FDSInputRecord addIfSet(String key, FDSInputRecord rec)
	{
		if (isSet(key))
		{
			Object val;
			// The three UnitDouble keys are converted to plain numbers in FDS SI units, and all
			// other values are written as stored.
			if (key.equals(KAPPA0))
			{
				final Unit uKappa = FdsSISystem.getInstance().getKappa0Unit();
				val = ((UnitDouble)d_values.get(key)).getValue(uKappa);
			}
			else if (key.equals(RADTMP))
			{
				final Unit uTemp = FdsSISystem.getInstance().getTempUnit();
				val = ((UnitDouble)d_values.get(key)).getValue(uTemp);
			}
			else if (key.equals(PATH))
			{
				final Unit uLen = FdsSISystem.getInstance().getLengthUnit();
				val = ((UnitDouble)d_values.get(key)).getValue(uLen);
			}
			else
				val = d_values.get(key);
			rec.setValue(key, val);
		}
		return rec;
	}

	// interface IFDSRenderable --------------------------------------------------

	public String getFDSType()
	{
		return RADI;
	}

	public String getTypeDescription()
	{
		return "RADI Record";
	}
}
