package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.TextureDB;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnIDTask;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnTask;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.events.MaterialDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.Warning;

/**
 *
 * A new EltaBex <material> that also corresponds to an FDS type, <surface>.
 *
 * Predefined materials are: INERT, OPEN, MIRROR and ADIABATIC
 *
 *
 *
 */
public class Material extends ADomainObject<PyroMod> implements Serializable, Cloneable, IDependent, IPyroDependedOn, IFDSRenderable {
/**
 * SVUID.
 */
static final long serialVersionUID = 1L;

/**
 * The name of an inert surface.
 */
public static final String INERT = "INERT";

/**
 * The name of an open surface.
 */
public static final String OPEN = "OPEN";

/**
 * The name of a mirror surface.
 */
public static final String MIRROR = "MIRROR";

/**
 * The name of an adiabatic surface.
 */
public static final String ADIABATIC_MAT = "ADIABATIC";

/**
 * The inert (default) surface.
 */
private static final Material s_inert;

/**
 * The open surface.
 */
private static final Material s_open;

/**
 * The mirror surface.
 */
private static final Material s_mirror;

/**
 * The adiabatic surface.
 */
private static final Material s_adiabatic;

/**
 * A Hashtable containing pre-defined Materials.
 */
private static Hashtable<String,Material> d_predefinedMaterials;


    /**
     * The strings from here on are FDS SURF keywords. They serve as the keys of s_valueInfo, of
     * each material's d_table and of the fields written by getInputRecords.
     */
    public  static final String COLOR = "RGB";

    public  static final String NAME = "ID";

    public  static final String ADIABATIC = "ADIABATIC";

    public  static final String ALPHA = "ALPHA";

    public  static final String A = "A";

    public  static final String BACKING = "BACKING";

    public  static final String BURN_AWAY = "BURN_AWAY";

    public  static final String BURNING_RATE_MAX = "BURNING_RATE_MAX";

    public  static final String C_DELTA_RHO = "C_DELTA_RHO";

    public  static final String CHAR_DENSITY = "CHAR_DENSITY";

    public  static final String C_P = "C_P";

    public  static final String C_P_CHAR = "C_P_CHAR";

    public  static final String DELTA = "DELTA";

    public  static final String DENSITY = "DENSITY";

    public  static final String DX_SOLID = "DX_SOLID";

    public  static final String E = "E";

    public  static final String E_COEFFICIENT = "E_COEFFICIENT";

    public  static final String EMISSIVITY = "EMISSIVITY";

    public  static final String FUEL_FRACTION = "FUEL_FRACTION";

    public  static final String FYI = "FYI";

    public  static final String HEAT_FLUX = "HEAT_FLUX";

    public  static final String HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION";

    public  static final String HEAT_OF_VAPORIZATION = "HEAT_OF_VAPORIZATION";

    public  static final String HRRPUA = "HRRPUA";

    public  static final String KS = "KS";

    public  static final String KS_CHAR = "KS_CHAR";

    public  static final String LEAKING = "LEAKING";

    public  static final String MASS_FLUX_CRITICAL = "MASS_FLUX_CRITICAL";

    public  static final String MOISTURE_FRACTION = "MOISTURE_FRACTION";

    public  static final String NPPC = "NPPC";

    public  static final String PARTICLES = "PARTICLES";

    public  static final String PART_ID = "PART_ID";

    public  static final String PHASE = "PHASE";

    public  static final String PLE = "PLE";

    public  static final String POROSITY = "POROSITY";

    public  static final String PROFILE = "PROFILE";

    public  static final String RAMP_C_P = "RAMP_C_P";

    public  static final String RAMP_C_P_CHAR = "RAMP_C_P_CHAR";

    public  static final String RAMP_KS = "RAMP_KS";

    public  static final String RAMP_KS_CHAR = "RAMP_KS_CHAR";

    public  static final String RAMP_Q = "RAMP_Q";

    public  static final String RAMP_V = "RAMP_V";

    public  static final String SURFACE_DENSITY = "SURFACE_DENSITY";

    public  static final String TAU_Q = "TAU_Q";

    public  static final String TAU_V = "TAU_V";

    public  static final String TEXTURE_HEIGHT = "TEXTURE_HEIGHT";

    public  static final String TEXTURE_MAP = "TEXTURE_MAP";

    public  static final String TEXTURE_WIDTH = "TEXTURE_WIDTH";

    public  static final String TMPIGN = "TMPIGN";

    public  static final String TMPWAL = "TMPWAL";

    public  static final String TMPWAL0 = "TMPWAL0";

    public  static final String VBC = "VBC";

    public  static final String VEL = "VEL";

    public  static final String VEL_T = "VEL_T";

    public  static final String VOLUME_FLUX = "VOLUME_FLUX";

    public  static final String WALL_POINTS = "WALL_POINTS";

    public  static final String Z0 = "Z0";

    public  static final String DEF_VEL_PROFILE_DESC = "Top Hat (Default)";

    /**
     * TOPHAT_PROFILE has the same text as the PROFILE default in s_valueInfo, so a material that
     * never sets PROFILE reports this profile as its default.
     */
    public  static final String TOPHAT_PROFILE = "TOP_HAT";

    public  static final String PARABOLIC_PROFILE = "PARABOLIC";

    public  static final String ATMOSPHERIC_PROFILE = "ATMOSPHERIC";

/**
 * The 'LIQUID' value.
 */
public static final String LIQUID = "LIQUID";

/**
 * The 'CHAR' value.
 */
public static final String CHAR = "CHAR";

/**
 * The 'SOLID' value.
 */
public static final String SOLID = "SOLID";

/**
 * The 'INSULATED' value.
 */
public static final String INSULATED = "INSULATED";

/**
 * The 'EXPOSED' value.
 */
public static final String EXPOSED = "EXPOSED";

/**
 * Creates an unchecked double range.
 */
private static DoubleValueRange dur() {
	// Value ranges in the registry are built through this helper and iur, so none of the
	// registered numeric keys has its bounds enforced.
	return DoubleValueRange.createUncheckedRange();
}

/**
 * Creates an unchecked int range.
 */
private static IntValueRange iur() {
	return IntValueRange.createUncheckedRange();
}

/**
 * Describes one keyword. T is the type stored in a material's table, T2 is the type the FDS parser
 * yields, and the two convert methods cast between them. Subclasses override the conversions where
 * the types differ.
 */
public static class ValueInfo<T, T2> {

	public final int d_unitType;

	private final T d_defaultValue;
	
	/**
	 * Reported by isValueSetByDefault; kept separate from d_defaultValue because a null default
	 * can still count as set, as BACKING and PART_ID show.
	 */
	public final boolean d_defaultSet;
	
	public final ValueRange<T> d_valueRange;

	public final Class<T2> d_fdsParsingDataType;

	public final Class<T> d_type;

	public ValueInfo(Class<T> type,
	                 int unitType,
	                 T defaultValue,
	                 boolean defaultSet,
	                 ValueRange<T> valueRange,
	                 Class<T2> fdsParsingDT) {
		d_unitType = unitType;
		d_defaultValue = defaultValue;
		d_valueRange = valueRange;
		d_fdsParsingDataType = fdsParsingDT;
		d_type = type;
		d_defaultSet = defaultSet;
	}

	/**
	 * Unitless keywords use unit type 28, the same value getUnitType returns for an unknown name,
	 * so readObject leaves their plain Doubles unconverted.
	 */
	public ValueInfo(Class<T> type,
	                 T defaultValue,
	                 boolean defaultSet,
	                 ValueRange<T> valueRange,
	                 Class<T2> fdsParsingDT) {
		this(type, 28, defaultValue, defaultSet, valueRange, fdsParsingDT);
	}

	public T convertFDSValueToPyroValue(T2 fdsVal) {
		// A plain cast, so a parsed value of the wrong class raises ClassCastException rather than
		// being coerced.
		return d_type.cast(fdsVal);
	}

	public T2 convertPyroValueToFDSValue(T pyroVal) {
		return d_fdsParsingDataType.cast(pyroVal);
	}

	/**
	 * The unit system is ignored here. Only UDValueInfo and VValueInfo make the result depend on
	 * it.
	 */
	public Object getDefaultValue(UnitSystem us) {
		return d_defaultValue;
	}

}

/**
 * A numeric keyword with a physical unit. The default and range are given in the FdsSISystem unit
 * for the unit type and are stored as UnitDouble.
 */
public static class UDValueInfo extends ValueInfo<UnitDouble, Double> {

	private static UnitSystem d_si = FdsSISystem.getInstance();

	public UDValueInfo(int unitType,
	                   double siDefaultValue,
	                   boolean defaultSet,
	                   DoubleValueRange siValueRange) {
		// The SI range is wrapped in a checked UnitDoubleValueRange bound to the same SI unit, so
		// later comparisons can be made in whatever unit a UnitDouble carries.
		super(UnitDouble.class,
			unitType,
			new UnitDouble(siDefaultValue, d_si.getUnit(unitType)),
			defaultSet,
			UnitDoubleValueRange.createCheckedRange(siValueRange, d_si.getUnit(unitType)),
			Double.class);
	}

	public UnitDouble convertFDSValueToPyroValue(Double fdsVal) {
		// A parsed FDS number is taken to be in the SI unit for this unit type. For example, 450.0
		// for DENSITY becomes a UnitDouble of 450 in the unit that FdsSISystem maps to unit type
		// 4.
		return new UnitDouble(fdsVal.doubleValue(), FdsSISystem.getInstance().getUnit (d_unitType));
	}

	public Double convertPyroValueToFDSValue(UnitDouble pyroVal) {
		// Converts back to the SI unit before writing, so a value the user entered in another unit
		// system is still written in FDS units.
		return pyroVal.getValue(d_si.getUnit(d_unitType));
	}

	@Override
	public Object getDefaultValue(UnitSystem us) {
		// Turns the stored SI default into a plain double in the caller's unit system, so the
		// result is a Double and not a UnitDouble.
		return ((UnitDouble) super.getDefaultValue(us)).getValue(us.getUnit(d_unitType));
	}

}

/**
 * A fixed-size list keyword whose members are all described by one member ValueInfo. Its own
 * default and range stay null; defaults are built per member in getDefaultValue.
 */
public static class VValueInfo<T, T2> extends ValueInfo<Vector, Vector> {

  private final ValueInfo<T, T2> d_memberInfo;

	private final int d_size;

	public VValueInfo(int size, boolean defaultSet,
	                   ValueInfo<T, T2> memberInfo) {
		super(Vector.class,
		      memberInfo.d_unitType,
			null,
			defaultSet,
			null,
			Vector.class
		);
        d_memberInfo = memberInfo;
        d_size = size;

	}

	/**
	 * Converts member by member, keeping order. An empty vector gives an empty result, and a
	 * member of the wrong class raises ClassCastException.
	 */
	public Vector<T> convertFDSValueToPyroValue(Vector fdsVal) {
		Vector<T> pyroVal = new Vector<T>(fdsVal.size());

		for (Object o : fdsVal) {
			T2 fdsValC = d_memberInfo.d_fdsParsingDataType.cast(o);
			T memberPyroVal = d_memberInfo.convertFDSValueToPyroValue(fdsValC);
			pyroVal.add(memberPyroVal);
		}

		return pyroVal;
	}

	@Override
	public Vector<T2> convertPyroValueToFDSValue(Vector pyroVal) {
		Vector<T2> fdsVal = new Vector<T2>(pyroVal.size());

		for (Object o : pyroVal) {
			T pyroMemberVal = d_memberInfo.d_type.cast(o);
			T2 fdsMemberVal = d_memberInfo.convertPyroValueToFDSValue(pyroMemberVal);
			fdsVal.add(fdsMemberVal);
		}

		return fdsVal;
	}

	@Override
    public Object getDefaultValue(UnitSystem us) {
			// Builds d_size copies of the member default. For VEL_T that means two zeros in the
			// caller's unit system.
			Vector returnVal = new Vector(d_size);
			for (int m = 0; m < d_size; ++m) {
				returnVal.add(d_memberInfo.getDefaultValue(us));
			}
			return returnVal;
		}

}

/**
 * FDS numbers arrive as Double, so T2 is Object and the value is cast and truncated on the way in.
 */
public static class IValueInfo extends ValueInfo<Integer, Object> {

	public IValueInfo(	int defaultValue,
 					boolean defaultSet,
 					IntValueRange valueRange) {
		super(Integer.class,
			Integer.valueOf(defaultValue),
			defaultSet,
			valueRange,
			Object.class);
	}

	public Integer convertFDSValueToPyroValue(Object fdsVal) {
		// intValue truncates toward zero, so a parsed 20.7 for WALL_POINTS is stored as 20. A
		// non-Double argument raises ClassCastException.
		return ((Double) fdsVal).intValue();
	}

	public Integer convertPyroValueToFDSValue(Integer pyroVal) {
		return pyroVal;
	}
}

public static class DValueInfo extends ValueInfo<Double, Double> {

	public DValueInfo(	double defaultValue,
						boolean defaultSet,
						ValueRange<Double> valueRange) {
		super(Double.class,
			Double.valueOf(defaultValue),
			defaultSet,
			valueRange,
			Double.class);
	}

}

public static class BValueInfo extends ValueInfo<Boolean, Boolean> {

	public BValueInfo(	boolean defaultValue,
						boolean defaultSet) {
		super(Boolean.class,
			Boolean.valueOf(defaultValue),
			defaultSet,
			null,
			Boolean.class);
	}

}

public static class SValueInfo extends ValueInfo<String, String> {

	public SValueInfo(	String defaultValue,
						boolean defaultSet ) {
		super(String.class,
			defaultValue,
			defaultSet,
			null,
			String.class );
	}

}

/**
 * A ramp-valued keyword. Besides the default it records the unit types and axis labels for the
 * independent (d_tUnit, d_tDesc) and dependent (d_fUnit, d_fDesc) columns, and d_rampType repeats
 * the registry key.
 */
public static class RampInfo extends ValueInfo<Ramp, String> {
    
	public final String d_rampType;
	
	public final int d_tUnit;
	
	public final int d_fUnit;
	
	public final String d_tDesc;
	
	public final String d_fDesc;
	
	public RampInfo(    Ramp defaultVal,
                        boolean defaultSet,
                        String rampType,
                        int t,
                        int f,
                        String tDesc,
                        String fDesc) {
		super(Ramp.class, defaultVal, defaultSet, null, String.class);
        d_tUnit = t;
        d_fUnit = f;
        d_tDesc = tDesc;
        d_fDesc = fDesc;
        
		d_rampType = rampType;
	}

	/**
	 * getInputRecords skips Ramp values in its table loop and writes ramps by name in a separate
	 * loop, so these conversions are not used on that path; with assertions enabled a call fails.
	 */
	public Ramp convertFDSValueToPyroValue(String fdsVal) {
		assert false;
		return null;
	}

	public String convertPyroValueToFDSValue(Ramp pyroVal) {
		assert false;
		return null;
	}
    
}

/**
 * Sorted by keyword, so getValueNames, and therefore the copy loop in imprint, visit keys in
 * alphabetical order.
 */
private static final TreeMap<String, ValueInfo<? extends Object, ? extends Object>> s_valueInfo;

static {

    // This static block must come before the one that creates the predefined materials and before
    // the ramp block, because both read from this map.
    s_valueInfo = new TreeMap<String, ValueInfo<? extends Object,? extends Object>>();
    
    // number with a single value
    s_valueInfo.put(ADIABATIC, new BValueInfo(false, true));
    // The default is 65000 * 10 = 650000 in the SI unit for unit type 8.
    s_valueInfo.put(A, new UDValueInfo(8, 65000 * 10, false, dur()));
    s_valueInfo.put(ALPHA, new UDValueInfo(27, 0., false, dur()));
	// string with no value
	
	s_valueInfo.put(BACKING, new SValueInfo(null, true));
    s_valueInfo.put(BURN_AWAY, new BValueInfo(false, true));
    s_valueInfo.put(BURNING_RATE_MAX, new UDValueInfo(20, .1, true, dur()));
    s_valueInfo.put(C_DELTA_RHO, new UDValueInfo(0, 31.499999999999996, true, dur()));
    s_valueInfo.put(CHAR_DENSITY, new UDValueInfo(4, 120., true, dur()));
    s_valueInfo.put(C_P, new UDValueInfo(11, .7, false, dur()));
    s_valueInfo.put(C_P_CHAR, new UDValueInfo(11, .7, false, dur()));
    s_valueInfo.put(DELTA, new UDValueInfo(0, .1, false, dur()));
    s_valueInfo.put(DENSITY, new UDValueInfo(4, 450., false, dur()));
    s_valueInfo.put(DX_SOLID, new UDValueInfo(0, .0001, false, dur()));
    s_valueInfo.put(E, new UDValueInfo(15, 0, false, dur()));
    s_valueInfo.put(E_COEFFICIENT, new UDValueInfo(21, 0., true,  dur()));
    s_valueInfo.put(EMISSIVITY, new DValueInfo(.9, true, dur()));
    s_valueInfo.put(FUEL_FRACTION, new DValueInfo(1., true, dur()));
    s_valueInfo.put(HEAT_FLUX, new UDValueInfo(22, 0.,  true, dur()));
    s_valueInfo.put(HEAT_OF_COMBUSTION, new UDValueInfo(10, 0., false, dur()));
    s_valueInfo.put(HEAT_OF_VAPORIZATION, new UDValueInfo(10, 0., true, dur()));
    s_valueInfo.put(HRRPUA, new UDValueInfo(22, 0.,  true, dur()));
    s_valueInfo.put(KS, new UDValueInfo(19, 0., false, dur()));
    s_valueInfo.put(KS_CHAR, new UDValueInfo(19, .1, false, dur()));
    s_valueInfo.put(LEAKING, new BValueInfo(false, true));
    s_valueInfo.put(MASS_FLUX_CRITICAL, new DValueInfo(0.02, false, dur()));
    s_valueInfo.put(MOISTURE_FRACTION, new DValueInfo(0., true, dur()));
    s_valueInfo.put(NPPC, new IValueInfo(1, true, iur()));
    s_valueInfo.put(PARTICLES, new BValueInfo(false, true));
    // string with no value
    s_valueInfo.put(PART_ID, new SValueInfo(null, true));
    // The default phase is the SOLID constant's text; getInputRecords skips any value equal to
    // "SOLID", so this default is never written to the SURF record.
    s_valueInfo.put(PHASE, new SValueInfo("SOLID", true));
    s_valueInfo.put(POROSITY, new DValueInfo(0., true, dur()));
    s_valueInfo.put(PLE, new DValueInfo(0.3, true, dur()));
    // string default: top-hat
    s_valueInfo.put(PROFILE, new SValueInfo("TOP_HAT", true));
    // ramp with a single value
	s_valueInfo.put(RAMP_C_P, new RampInfo(null, false, RAMP_C_P, 1, 11, "Temperature", "Specific Heat"));
    s_valueInfo.put(RAMP_C_P_CHAR, new RampInfo(null, false, RAMP_C_P_CHAR, 1, 11, "Temperature", "Specific Heat"));
    s_valueInfo.put(RAMP_KS, new RampInfo(null, false, RAMP_KS, 1, 19, "Temperature", "Conductivity"));
    s_valueInfo.put(RAMP_KS_CHAR, new RampInfo(null, false, RAMP_KS_CHAR, 1, 19, "Temperature", "Conductivity"));
    s_valueInfo.put(RAMP_Q, new RampInfo(null, false, RAMP_Q, 2, 28, "Time", "Fraction"));
    s_valueInfo.put(RAMP_V, new RampInfo(null, false, RAMP_V, 2, 28, "Time", "Velocity Fraction"));
    // number with 1 value
    s_valueInfo.put(SURFACE_DENSITY, new UDValueInfo(23, 45., false, dur()));
    s_valueInfo.put(TAU_Q, new UDValueInfo(2, 1., false, dur()));
    s_valueInfo.put(TAU_V, new UDValueInfo(2, 1., false, dur()));
    s_valueInfo.put(TMPIGN, new UDValueInfo(1, 5000., false, dur()));
    s_valueInfo.put(TMPWAL, new UDValueInfo(1, 20.,  true, dur()));
    s_valueInfo.put(TMPWAL0, new UDValueInfo(1, 20., false, dur()));
    //singular value
    s_valueInfo.put(VBC, new DValueInfo(0.5, false, dur()));
    s_valueInfo.put(VEL, new UDValueInfo(8, 0., true, dur()));
    // vector
    s_valueInfo.put(VEL_T, new VValueInfo(2, false, new UDValueInfo(8, 0., false, dur())));
    s_valueInfo.put(VOLUME_FLUX, new UDValueInfo(24, 0., false, dur()));
    s_valueInfo.put(WALL_POINTS, new IValueInfo(20, true, iur()));
    s_valueInfo.put(Z0, new UDValueInfo(0, 10., true, dur()));
    

    // Built with explicit colours because the one-argument constructor reads s_inert's colour,
    // which does not exist yet at this point.
    s_inert = new Material(INERT, new Color(0.5f, 0.5f, 0.5f));
    s_open = new Material(OPEN, new Color(0.0f, 1.0f, 1.0f));
    s_mirror = new Material(MIRROR, new Color(0.0f, 1.0f, 1.0f));
    s_adiabatic = new Material(ADIABATIC_MAT, new Color(0.8f, 0.8f, 0.8f));
    // ADIABATIC_MAT and ADIABATIC have the same text, so this stores TRUE under the ADIABATIC
    // keyword, and the flag survives into the written SURF record.
    s_adiabatic.setValue(ADIABATIC_MAT, Boolean.TRUE);

}

/**
 * Returns null for a name outside the registry, which callers such as getInputRecords do not
 * check.
 */
public static ValueInfo<?, ?> getValueInfo(String valueName) {
	return s_valueInfo.get(valueName);
}

/**
 * This is the registry's live key view, sorted by keyword.
 */
public static Set<String> getValueNames() {
	return s_valueInfo.keySet();
}

/**
 * Unknown names share the unit type 28 used by unitless keywords, so the caller cannot tell the
 * two apart from the result.
 */
public static int getUnitType(String valueName) {
	ValueInfo info = s_valueInfo.get(valueName);

	if (info == null) {
		return 28; // reserved value for 'no unit type'
	}

	return info.d_unitType;
}

/**
 * Returns the raw stored default, unlike ValueInfo.getDefaultValue(UnitSystem). It is a UnitDouble
 * in SI units for unit keywords and null for VEL_T, whose VValueInfo stores no default.
 */
public static Object getDefaultValue(String valueName) {
	ValueInfo info = s_valueInfo.get(valueName);
	
	if (info == null) {
		return null;
	}

	return info.d_defaultValue;
}

/**
 * An unknown name counts as set by default.
 */
public static boolean isValueSetByDefault(String valueName) {
	ValueInfo info = s_valueInfo.get(valueName);
	
	if (info == null) {
		return true;
	}

	return info.d_defaultSet;
}

/**
 * Null for an unknown name and for boolean, string, ramp and vector keywords, which register no
 * range.
 */
public static ValueRange getValueRange(String valueName) {
	ValueInfo info = s_valueInfo.get(valueName);
	
	if (info == null) {
		return null;
	}

	return info.d_valueRange;
}

/**
 * Matches by name only, so a user material named, for example, OPEN is treated as predefined.
 */
public static boolean isPredefinedMaterial(String mat) {
	return d_predefinedMaterials.get(mat) != null;
}

public static Material getPredefinedMaterial(String mat) {
	return d_predefinedMaterials.get(mat);
}

public static Collection<Material> getPredefinedMaterials(){
    return d_predefinedMaterials.values();
}

static {
    
    // Runs after the block that creates the four materials, because static blocks execute in
    // textual order.
    d_predefinedMaterials = new Hashtable<String, Material>(4);

    // Each predefined material gets a profile path chosen from its own values, so the adiabatic
    // one can differ from the others through its ADIABATIC flag.
    s_inert.recalcProfilePath();
    s_open.recalcProfilePath();
    s_mirror.recalcProfilePath();
    s_adiabatic.recalcProfilePath();

    // Keyed by each material's name, so the keys are INERT, OPEN, MIRROR and ADIABATIC.
    d_predefinedMaterials.put(s_inert.getName(), s_inert);
    d_predefinedMaterials.put(s_open.getName(), s_open);
    d_predefinedMaterials.put(s_mirror.getName(), s_mirror);
    d_predefinedMaterials.put(s_adiabatic.getName(), s_adiabatic);
}

private static final Hashtable<String, RampInfo> s_rampInfo;

public static RampInfo getRampInfo(String rampType) {
	return s_rampInfo.get(rampType);
}

public static Collection<String> getRampTypes() {
	return s_rampInfo.keySet();
}

static {
	
	// Each of the six ramp keys must already be in s_valueInfo as a RampInfo. A missing key would
	// make the cast return null, and Hashtable rejects null values.
	s_rampInfo = new Hashtable<String, RampInfo> (6);
	s_rampInfo.put (RAMP_C_P, RampInfo.class.cast(s_valueInfo.get(RAMP_C_P)));
	s_rampInfo.put (RAMP_C_P_CHAR, RampInfo.class.cast(s_valueInfo.get(RAMP_C_P_CHAR)));
	s_rampInfo.put (RAMP_KS, RampInfo.class.cast(s_valueInfo.get(RAMP_KS)));
	s_rampInfo.put (RAMP_KS_CHAR, RampInfo.class.cast(s_valueInfo.get(RAMP_KS_CHAR)));
	s_rampInfo.put (RAMP_Q, RampInfo.class.cast(s_valueInfo.get(RAMP_Q)));
	s_rampInfo.put (RAMP_V, RampInfo.class.cast(s_valueInfo.get(RAMP_V)));
}

///////////////////////////////////////////////////////////////////////////
// Instance members


/**
 * The <code>java.awt.Color</color> to associate with the material
 */
private Color d_color;

/**
 * The name of the material
 */
private String d_name;

/**
 * The texture path associated with the material
 *
 * @deprecated	Replaced by the texture info.
 */
@Deprecated
private String d_texname;

/**
 * The information this surface has about a texture.
 */
private TextureInfo d_texinfo;

/**
 * The FDS table of values
 */
private Hashtable<String,Object> d_table;

/**
 * The material profile path that governs this material's properties
 */
private MaterialProfile.ProfilePath d_profilePath = null;


/**
 * Constructor
 *
 * @param	name		name of material
 *
 */
public Material(String name) {
	// Only usable after class initialisation, since it borrows the inert material's colour.
	this(name, s_inert.getColor(), (TextureInfo) null);
}

/**
 * Constructor
 *
 * @param	name		name of material
 * @param	c			color of material
 */
public Material(String name, Color c) {
	this(name, c, (TextureInfo)null);
}

/**
 * Constructor
 *
 * @param	name		name of material
 * @param	color		color of material
 * @param	texname		name of texture for this material (ignored)
 *
 * @deprecated
 */
@Deprecated
public Material(String name, Color color, String texname) {
	this(name, color, (TextureInfo) null);
}

/**
 * Constructor
 *
 * @param	name		name of material
 * @param	color		color of material
 * @param	texinfo		the information that describes the texture
 */
public Material(String name, Color color, TextureInfo texinfo) {
	// The table starts empty and the profile path starts as a placeholder named "Default Material
	// Profile"; recalcProfilePath replaces it with one built from the values.
	d_name = name;
	d_color = color;
	d_texname = null;
	d_texinfo = texinfo;
	d_table = new Hashtable<String, Object>();
	d_profilePath = new MaterialProfile.ProfilePath("Default Material Profile");
}

public void updateTextureInfo(TextureDB db) {
	// Converts the deprecated texture name into a TextureInfo. The database argument is not
	// consulted, and a null name leaves the current info unchanged.
	if (d_texname != null) {
		d_texinfo = new TextureInfo(d_texname);
	}
}


/**
 * Reads the Material from an input stream.
 *
 * @param in The ObjectInputStream to read from.
 */
private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
	// Streams other than EltaBexObjectInputStream carry no version, so only the default field
	// restore is applied for them.
	in.defaultReadObject();

	if (!(in instanceof EltaBexObjectInputStream)) {
		return;
	}

	// Custom changes for versions before 15
	EltaBexObjectInputStream pyroIn = (EltaBexObjectInputStream) in;

	// Streams below version 15 may hold raw Double values where UnitDouble is now expected, and
	// may lack the table or the profile path.
	if (pyroIn.getVersion() < 15) {

		if (d_table == null) {
			d_table = new Hashtable<String,Object>();
		}
		else {
			UnitSystem fdsUS = FdsSISystem.getInstance();

			// Hashtable.put on a key already present only replaces its value, so writing back
			// during this iteration keeps the same key set.
			for (Map.Entry<String,Object> entry : d_table.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();


				if (value instanceof Double){
					// Only keys with a real unit type are wrapped. For example, DENSITY 450.0
					// becomes a UnitDouble in its SI unit, while EMISSIVITY, a unitless
					// DValueInfo, stays a Double.
					int unitType = getUnitType(key);

					if (unitType != 28){
						Unit unit = fdsUS.getUnit(unitType);

						UnitDouble newValue = new UnitDouble(((Double)value).doubleValue(), unit);
						d_table.put(key, newValue);
					}
				}
				else if (value instanceof Vector){
					int unitType = getUnitType(key);

					if (unitType != 28){
						Unit unit = fdsUS.getUnit(unitType);
						Vector<Object> v = (Vector<Object>)value;

						// Vector members are converted in place and only if they are Doubles, so a
						// partly converted vector ends up fully converted and non-Double members
						// are left as they are.
						for(int m = 0; m < v.size(); ++m){
							Object vValue = v.get(m);

							if (vValue instanceof Double){
								UnitDouble newValue = new UnitDouble(((Double)vValue).doubleValue(), unit);
								v.set(m, newValue);
							}
						}

						d_table.put(key, v);
					}
				}
			}
		}

		// The path is rebuilt after the table conversion, so it is chosen from the converted
		// values.
		if (d_profilePath == null) {
			recalcProfilePath();
		}
	}
}

/**
 * Clone method
 *
 */
public Object clone() {
	// The clone starts with the same TextureInfo reference, which imprint then swaps for a copy.
	Material theClone = new Material (d_name, d_color, d_texinfo);
	// Copies without purging and recomputes the profile path rather than sharing this material's
	// path object; ramps are cloned so the two materials do not share Ramp instances.
	theClone.imprint (this, false);
	return theClone;
}

/**
 * Equals method
 *
 */
public boolean equals(Object obj) {
	// Compares name, colour, texture info, value table and the PartRecord that PART_ID resolves
	// to. The profile path is not part of equality.
	if (!(obj instanceof Material)) {
		return false;
	} else {
		Material m = (Material)obj;
		// Two null texture infos count as equal; a null here against a non-null there does not.
		boolean texeq = ((d_texinfo == null) && (m.d_texinfo == null)) || ((d_texinfo != null) && d_texinfo.equals(m.d_texinfo));

		if (!d_name.equals(m.d_name)) {
			return false;
		} else if (!d_color.equals(m.d_color)) {
			return false;
		} else if (!texeq) {
			return false;
		} else if (!d_table.equals(m.d_table)) {
			return false;
		} else {
			// Both part records are looked up in each material's own domains, so two materials
			// with the same PART_ID can still differ if the ID resolves differently.
			PartRecord prThis = getPartRecord();
			PartRecord prOther = m.getPartRecord();

			boolean prsEqual = prThis == null ? prOther == null : prThis.equals(prOther);
			
			if (!prsEqual) {
				return false;
		}
	}

	return true;
	}
}

public void clearProps() {
	d_table.clear();
}

private PartRecord getPartRecord() {
	// Returns null when no PART_ID is stored or when the lookup finds nothing.
	String partID = (String) getValue(PART_ID);
	
	if (partID != null) {
		return (PartRecord) PyroResourceFinder.find(PartRecord.class, partID, getDomains());
	}
	else {
		return null;
	}
}

/**
 * Get the color
 *
 * @return	Color for the material
 */
public Color getColor() {
	return d_color;
}

/**
 * Get the texture name
 *
 * @return String name of texture
 *
 * @deprecated
 */
@Deprecated
public String getTextureName() {
	return d_texname;
}

/**
 * Get the info that describes the texture.
 *
 * @return The texture info, or null if there is none
 */
public TextureInfo getTextureInfo() {
	return d_texinfo;
}

public String getFDSType() {
	return "SURF";
}

public void getInputRecords(Collection<FDSInputRecord> recs) {
    
    // Predefined names are skipped unless the material equals the built-in adiabatic material. A
    // user material named ADIABATIC with different values is skipped too.
    if (isPredefinedMaterial(this.getName()) && !this.equals(s_adiabatic)) {
        return;
    }

	FDSInputRecord rec = new FDSInputRecord();
	
	// type
	
	rec.setType("SURF");
	
	// ID
    
	rec.setValue(NAME, getName());
	
	// RGB
	
	Vector rgb = new Vector(3);
	
	// The components are floats in 0..1 and are written as doubles. The inert grey gives 0.5, 0.5,
	// 0.5.
	float[] colors = getColor().getRGBColorComponents(null);
	
	rgb.add((double)(colors[0]));
	rgb.add((double)(colors[1]));
	rgb.add((double)(colors[2]));
	
	rec.setValue(COLOR, rgb);
    
    if (d_texinfo != null)
    {
        rec.setValue(TEXTURE_MAP, d_texinfo.getTexID());
        
        // Width and height are written in metres and only when positive, so a zero or negative
        // size leaves the key out.
        double wid = d_texinfo.getWidth().getValue(SI.METER);
        if (wid > 0.0)
            rec.setValue(TEXTURE_WIDTH, wid);
        
        double ht = d_texinfo.getHeight().getValue(SI.METER);
        if (ht > 0.0)
            rec.setValue(TEXTURE_HEIGHT, ht);
    }

	// values
    
    
	for (String valueName : getUsedKeysC()){
		Object curVal = getValue(valueName);
            
        // Ramps are written by name in the loop below. A value equal to "SOLID", such as the
        // default PHASE, is also skipped.
        if (curVal instanceof Ramp || curVal.equals(SOLID))
            continue;

		ValueInfo vi = getValueInfo(valueName);
            
        // The registry's converter turns the stored value into the form FDS expects, for example a
        // UnitDouble into a Double in SI units.
        rec.setValue (valueName, vi.convertPyroValueToFDSValue(curVal));
    }
	
	recs.add (rec);
	
	// The record is already in recs, but it is the same object, so ramp names set here still
	// appear in it. Each ramp is renamed, for example RAMP_Q on a material named BURNER becomes
	// RAMP_Q_BURNER, and then writes its own records after the SURF record.
	for (String rampType : getRampTypes()) {
		Ramp r = (Ramp) getValue (rampType);
		
		if (r != null) {
			r.setName(rampType + "_" + getName());
			rec.setValue(rampType, r.getName());
			r.getInputRecords(recs);
		}
	}
}

private void changed() {
	// Fires without updating dependents, unlike setValue and the profile-path methods.
	fireDomainEvent(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED), false);
}

public Task taskSetName(String name) {
	
	// The task receives the new ID and calls back into setID. setName only fires a change event,
	// so work on dependents is left to the task.
	return new AChangePyroDepOnIDTask(this, name, getDomains()){

        public void setID(String newID) {
            Material.this.setName(newID);
        }};
}

public String getName() {
	return d_name;
}

protected void setName(String name) {
	d_name = name;
	changed();
}

public void setColor(Color col) {
	d_color = col;
	changed();
}

/**
 * Sets the name of the texture.
 *
 * @deprecated
 */
@Deprecated
public void setTexture(String tex) {
	d_texname = tex;
	changed();
}

/**
 * Sets the texture info of this material.  No domain event is fired.
 *
 * @param texinfo The TextureInfo object to use; it is stored as given.
 */
public void setTexture(TextureInfo texinfo) {
	// Unlike the deprecated String overload, this does not fire an event.
	d_texinfo = texinfo;
}

public Object getValue(String key) {
	return d_table.get(key);
}

public void setValue(String key, Object value) {
	setValue (key, value, false);
}

public void setValue(String key, Object value, boolean recalcProfilePath){
	// Hashtable rejects null values, so null is taken as a request to remove the key.
	if(value == null){
		d_table.remove(key);
	}
	else{
		d_table.put(key, value);
	}

	// Callers that may change which profile fits the material pass true; the two-argument overload
	// passes false.
	if (recalcProfilePath) {
		recalcProfilePath();
	}

	// Always runs AChangePyroDepOnTask, so each value change reaches dependent objects.
	fireDomainEvent(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED), true);
}

public void recalcProfilePath() {
	MaterialProfile defaultProfile = MaterialProfile.getDefaultProfile();
    // The default MaterialProfile picks the path from the current table, so call this after the
    // values that decide the path are stored.
    d_profilePath = defaultProfile.buildBestPathForMat(this);
    fireDomainEvent(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED), true);
}

/**
 * Returns the keys of single-value mappings for this object
 *
 * @return Keys for this material
 */
public String[] getUsedKeys() {
	// A snapshot, which allows callers to remove keys while iterating, as validateMaterial does.
	return d_table.keySet().toArray(new String[d_table.size()]);
}

/**
 * Returns the keys of single-value mappings for this object
 *
 * @return Keys for this material
 */
public Set<String> getUsedKeysC() {
	// The live key view of the table. Removing through it changes the material, and changing the
	// table while iterating it fails.
	return d_table.keySet();
}

/**
 * Returns true if value is defined, false otherwise
 *
 * @return boolean representing if value is already set
 */
public boolean isDefined(Object key){
	return d_table.containsKey(key);
}

/**
 * Imprints the value of mat onto this object
 *
 * @param mat The material from which to imprint.
 */
public void imprint(Material mat) {
	imprint(mat, true);
}

/**
 * With purify set, registered keys absent from mat are removed here, so the result matches mat
 * exactly for those keys. Without it, such keys keep their current values. Keys outside the
 * registry are neither copied nor removed.
 */
public void imprint(Material mat, boolean purify) {
	// Event delivery is paused from here until resumeUpdates at the end, which fires one combined
	// change event.
	pauseUpdates(false);
	
	d_color = mat.d_color;
	d_texname = mat.d_texname;

	// copy the texture info
	
	if (mat.d_texinfo != null) {
		// The texture info is copied, so later changes to mat's texture do not reach this
		// material.
		d_texinfo = new TextureInfo(mat.d_texinfo);
	}
	else {
		d_texinfo = null;
	}

    // The copy loop walks the registry's names, not mat's keys.
    String[] keys = getValueNames().toArray(new String[getValueNames().size()]);

    for(int i = 0; i < keys.length; ++i) {
        String valueName = keys[i];

		if (mat.isDefined(valueName)) {
			// The values are shared at this point; ramps are replaced by clones in the next loop.
			d_table.put (valueName, mat.getValue(valueName));
		}
		else if (purify) {
			d_table.remove(valueName);
		}
	}

    try {
        for (String rampType : getRampTypes()) {
            Ramp r = (Ramp) mat.getValue(rampType);

            if (r != null)
            {
                // Cloning keeps the two materials from sharing a Ramp, which matters because
                // getInputRecords renames each ramp after its owning material.
                setValue(rampType, r.clone());
            }
         }
    } catch (CloneNotSupportedException e) {
        //do nothing...
    }

	// Only take over the profile path when purifying; otherwise recompute it.

	if (purify) {
		// The path object is shared with mat. Without purify, leftover keys may make another path
		// fit, so it is rebuilt instead.
		d_profilePath = mat.d_profilePath;
	}
	else {
		recalcProfilePath();
	}

	resumeUpdates(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED), true);
}

public void setProfilePath (MaterialProfile.ProfilePath path) {
	d_profilePath = path;
	fireDomainEvent(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED), true);
}

public MaterialProfile.ProfilePath getProfilePath() {
	return d_profilePath;
}


/**
 * The event and the optional dependent update run between pauseUpdates and resumeUpdates.
 */
public boolean fireDomainEvent(IDomainEvent event, boolean updateDependents) {
	pauseUpdates();
	boolean fired = super.fireDomainEvent(event);

	if (updateDependents) {
		// A new task is created and run on each call. It walks this material's domains for objects
		// that depend on it.
		new AChangePyroDepOnTask (this, getDomains()).run();
	}
	
	resumeUpdates();

	return fired;
}

public void resumeUpdates(IDomainEvent event, boolean updateDependents){
	super.resumeUpdates(event);

	if (updateDependents) {
		new AChangePyroDepOnTask (this, getDomains()).run();
	}
}

public String getTypeDescription(){
	return "Surface";
}

public String getUniqueID(){
	return getName();
}

public Object getUniqueTypeKey(){
	return getFDSType();
}

/**
 * Computes the dependencies of this object.  These dependencies will be
 * taken on the objects in the (possibly) currently-loaded PyroMod.
 *
 * @param dependencies An OUT parameter.  This set will be populated with
 * the dependencies of this object.
 */
public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type) {
	// Only PART_ID yields a dependency, and only when the requested type can hold a PartRecord. A
	// name that resolves to nothing adds nothing.
	if (type.isAssignableFrom(PartRecord.class)) {
		String partName = (String) getValue(PART_ID);

		if (partName != null) {
			PartRecord particle = (PartRecord) PyroResourceFinder.find(type, partName, getDomains());

			if (particle != null) {
				dependencies.add(particle);
			}
		}
	}
}

/**
 * Returns whether or not this Object has a dependency on this object.
 *
 * @param depOn The IDependedOn to be queried.
 * @return True or false if this object has a dependency on the given
 * dependedOn object.
 */
public boolean dependsOnObject(IDependedOn depOn) {
	if (depOn instanceof PartRecord) {
		PartRecord part = (PartRecord) depOn;

		String partName = (String) getValue(PART_ID);


		// Matches by ID string, so a PartRecord with the same ID counts even if it is not the
		// instance PART_ID resolves to.
		if (partName != null && part.getID().equals(partName)) {
			return true;
		}
	}

	return false;
}
	
/**
 * An undoable change to one table key. It routes through setValue with a profile-path
 * recalculation, so both directions fire events and update dependents.
 */
private static class SetValueTask implements Task {

	private final Material d_owner;

	private final String d_key;

	private Object d_old;

	private final Object d_replacement;

	public SetValueTask(Material owner, String key, Object repl) {
		d_owner = owner;
		d_key = key;
		d_replacement = repl;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return Task.SHORT;
	}

	public void undo() {
		// If the key was unset before run, d_old is null and undo removes it again.
		d_owner.setValue(d_key, d_old, true);
	}

	public void run() {
		// The previous value must be captured before the replacement is stored, or undo would
		// restore the new value.
		d_old = d_owner.getValue(d_key);
		d_owner.setValue(d_key, d_replacement, true);
	}

}

public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement) {
	assert replacement == null || replacement instanceof PartRecord;
	PartRecord deletedPart = (PartRecord)old;
	// A null replacement makes the task clear PART_ID.
	PartRecord replPart = (PartRecord)replacement;

	// Make sure that the replaced string is the correct replaced string.  If
	// this fails, Pyro has made a programmer error.

	assert (deletedPart != null) ? deletedPart.getID().equals(getValue(PART_ID)) : getValue(PART_ID) == null;

	// The change happens only when the returned task runs.
	return new SetValueTask(this, PART_ID, (replPart != null) ? replPart.getID() : null);

}

public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID) {
	assert (dep instanceof PartRecord);
	PartRecord part = (PartRecord)dep;
	
	assert part != null ? part.getID().equals(getValue(PART_ID)) : getValue(PART_ID) == null;
	
	// The material now points at the new ID, so the reference survives the rename.
	return new SetValueTask(this, PART_ID, newID);
}

public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info) {
	return null;
}

/**
 * Removes from mat every key that its profile path does not allow, and returns one warning per
 * removed key.
 */
public static Collection<? extends Warning> validateMaterial (Material mat) {

	Collection<Warning> warnings = new ArrayList<Warning>();

	// Build a material consisting of only those properties that are valid for
	// this surface.
	Material mat2 = new Material (mat.getName(), mat.getColor());
	// Filled by initMat with the value names allowed on mat's profile path. mat2 only serves as
	// the target of that call.
	Set<String> valueNamesSet = new HashSet<String>();

	mat.getProfilePath().initMat(mat2, valueNamesSet);

	Collection<String> matKeys = new HashSet<String>(mat.getUsedKeysC());
	matKeys.removeAll(valueNamesSet);

	for (String field : matKeys) {
		Map listPaths = mat.getProfilePath().getListPaths();
		// The type named in the warning is the profile name of the first entry in the path's
		// list-path map.
		String matType = ((MaterialProfile.ProfilePath)listPaths.values().iterator().next()).getProfileName();
		warnings.add(new Warning(
			"The surface, " + mat.getName() + ", appears to be a type of " + matType + ", but it contains the field, " + field + ".  This field is not known to be valid for a " + matType + ".",
			"Removed field, " + field + ", from the surface, " + mat.getName() + "."));
	}
	
	// Iterates a snapshot, so setting a key to null, which removes it, does not disturb the loop.
	for (String usedKey : mat.getUsedKeys()) {
		if (!valueNamesSet.contains(usedKey)) {
			mat.setValue (usedKey, null);
		}
	}
	
	return warnings;
}

}
