/*
 * Describes one kind of evacuee as a string-keyed property map. The constructor writes a full set
 * of defaults straight into the map. If given another Pers, it then overlays all of that Pers's
 * entries and records its name under DEFAULT_PROPERTIES. Distribution choices are stored as the
 * int TYPE_ codes in the *_DIST keys. setProp keeps each key's runtime class fixed once the key
 * holds a non-null value, and fires changedEvt only on a real change. diff lists which of a given
 * set of keys two Pers disagree on.
 */
package eltabex.legacy_2012_1.domain.evac;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class Pers extends NamedPyroObject {
  static final long serialVersionUID = 1;

  public static final String ADULT = "Adult";
  public static final String MALE = "Male";
  public static final String FEMALE = "Female";
  public static final String CHILD = "Child";
  public static final String ELDERLY = "Elderly";

  /**
   * The class of each value set in the constructor becomes the class setProp demands for later
   * writes to that key, e.g. UnitDouble for VEL_MEAN and Double for VEL_PARA.
   */
  private Map<String, Object> d_props = new HashMap<String, Object>();
  
  // Types of distributions that can be used for pers distributions
  public static final int TYPE_UNSET = -1;
  public static final int TYPE_CONSTANT = 0;
  public static final int TYPE_UNIFORM = 1;
  public static final int TYPE_TRUNCATED_NORMAL = 2;
  public static final int TYPE_GAMMA = 3;
  public static final int TYPE_NORMAL = 4;
  public static final int TYPE_LOG_NORMAL = 5;
  public static final int TYPE_BETA = 6;
  public static final int TYPE_TRIANGULAR = 7;
  public static final int TYPE_WEIBULL = 8;
  public static final int TYPE_EXPONENTIAL = 9;
  public static final int TYPE_GUMBEL = 10;
  
  // Construct a new Pers
  public Pers(String name) { this(name, null); }
  public Pers(String name, Pers defaults) { 
    super(name); 
    
    // Writes here use put, not setProp, so construction fires no changedEvt and skips the class
    // check. DEFAULT_PROPERTIES starts as null so the key exists, and it stays null unless a
    // defaults Pers is given.
    d_props.put("DEFAULT_PROPERTIES", null);
    // The DET and PRE distributions start at 0, which is TYPE_CONSTANT. The diameter, velocity and
    // tau distributions below start at -1, which is TYPE_UNSET.
    d_props.put("DET_EVAC_DIST", 0);
    d_props.put("DET_MEAN", new UnitDouble(0.0, SI.SECOND));
    d_props.put("DET_LOW", new UnitDouble(0.0, SI.SECOND));
    d_props.put("DET_HIGH", new UnitDouble(Double.MAX_VALUE, SI.SECOND));
    d_props.put("DET_PARA", 0.0);
    d_props.put("DET_PARA2", 0.0);
    d_props.put("PRE_EVAC_DIST", 0);
    d_props.put("PRE_MEAN", new UnitDouble(10.0, SI.SECOND));
    d_props.put("PRE_LOW", new UnitDouble(0.0, SI.SECOND));
    d_props.put("PRE_HIGH", new UnitDouble(Double.MAX_VALUE, SI.SECOND));
    d_props.put("PRE_PARA", 0.0);
    d_props.put("PRE_PARA2", 0.0);
    d_props.put("DIAMETER_DIST", -1);
    d_props.put("DIA_MEAN", new UnitDouble(-10, SI.METER));
    d_props.put("DIA_LOW", new UnitDouble(0.0, SI.METER));
    d_props.put("DIA_HIGH", new UnitDouble(999.0, SI.METER));
    d_props.put("DIA_PARA", 0.0);
    d_props.put("DIA_PARA2", 0.0);
    d_props.put("VELOCITY_DIST", -1);
    // Velocity-type units come from SIUS.unit rather than the SI constants used for seconds,
    // metres and newtons.
    d_props.put("VEL_MEAN", new UnitDouble(1.25, SIUS.unit(UnitSystem.VELOCITY)));
    d_props.put("VEL_LOW", new UnitDouble(0.0, SIUS.unit(UnitSystem.VELOCITY)));
    d_props.put("VEL_HIGH", new UnitDouble(999.0, SIUS.unit(UnitSystem.VELOCITY)));
    d_props.put("VEL_PARA", 0.0);
    d_props.put("VEL_PARA2", 0.0);
    d_props.put("TAU_EVAC_DIST", -1);
    d_props.put("TAU_MEAN", new UnitDouble(1.0, SI.SECOND));
    d_props.put("TAU_LOW", new UnitDouble(0.0, SI.SECOND));
    d_props.put("TAU_HIGH", new UnitDouble(999.0, SI.SECOND));
    d_props.put("TAU_PARA", 0.0);
    d_props.put("TAU_PARA2", 0.0);
    d_props.put("FCONST_A", new UnitDouble(2000.0, SI.NEWTON));
    d_props.put("FCONST_B", new UnitDouble(0.08, SI.METER));
    d_props.put("L_NON_SP", 0.3);
    d_props.put("C_YOUNG", new UnitDouble(120000.0, SI.NEWTON));
    d_props.put("KAPPA", new UnitDouble(40000.0, SI.NEWTON));
    d_props.put("D_TORSO_MEAN", new UnitDouble(0.3, SI.METER));
    d_props.put("D_SHOULDER_MEAN", new UnitDouble(0.19, SI.METER));
    d_props.put("TAU_ROT", new UnitDouble(0.2, SI.SECOND));
    d_props.put("M_INERTIA", new UnitDouble(-0.4, SIUS.unit(UnitSystem.MOMENT_OF_INERTIA)));
    d_props.put("FAC_A_WALL", 1.0);
    d_props.put("FAC_B_WALL", 0.5);
    d_props.put("LAMBDA_WALL", 0.2);
    d_props.put("FC_DAMPING", new UnitDouble(200, SIUS.unit(UnitSystem.RADIAL_DAMPING_FORCE_COEFFICIENT)));
    d_props.put("V_ANGULAR", new UnitDouble(2.0, SIUS.unit(UnitSystem.ROTATIONS_PER_SECOND)));
    d_props.put("NOISEME", 0.0);
    d_props.put("NOISETH", 0.01);
    d_props.put("NOISECM", 3.0);
    d_props.put("HUMAN_SMOKE_HEIGHT", new UnitDouble(1.6, SI.METER));
    d_props.put("TDET_SMOKE_DENS", new UnitDouble(-999.9, SIUS.unit(UnitSystem.SOOT_DENSITY)));
    d_props.put("FED_DOOR_CRIT", 1.0e-6);
    d_props.put("SMOKE_MIN_SPEED", new UnitDouble(0.1, SIUS.unit(UnitSystem.VELOCITY)));
    d_props.put("DENS_INIT", new UnitDouble(0, SIUS.unit(UnitSystem.AGENT_DENSITY)));
    d_props.put("EVAC_DT_MAX", new UnitDouble(0.01, SI.SECOND));
    d_props.put("EVAC_DT_MIN", new UnitDouble(0.001, SI.SECOND));
    d_props.put("NOT_RANDOM", false);
    d_props.put("COLOR_METHOD", -1);
    d_props.put("AVATAR_COLOR", new Color(39, 64, 139)); 
    d_props.put("DEAD_COLOR", Color.CYAN);
    d_props.put("OUTPUT_SPEED", false);
    d_props.put("OUTPUT_FED", false);
    d_props.put("OUTPUT_CONTACT_FORCE", false);
    d_props.put("OUTPUT_TOTAL_FORCE", false);
    
    // putAll overwrites every default above with the other Pers's entry and shares its value
    // objects rather than duplicating them. The copied DEFAULT_PROPERTIES is then replaced by that
    // Pers's own name. Example: new Pers("Custom", PersList.PREDEFINED.get("Male")) gets VEL_MEAN
    // 1.35 and DEFAULT_PROPERTIES "Male".
    if (defaults != null) {
      d_props.putAll(defaults.d_props);
      d_props.put("DEFAULT_PROPERTIES", defaults.getName());
    }
  }

  
  private void initProps(String defaultType) {
    
  }
  
  /**
   * Compares values with theUtil.equal through getProp, so a key missing from both Pers reads as
   * null on each side. The result is a HashSet, so each key appears once and order is not kept.
   */
  public static Collection<String> diff(Collection<String> props,
      Pers a, Pers b) {
    Collection<String> diffs = new HashSet<String>();
    for (String prop : props)
      if (!theUtil.equal(a.getProp(prop), b.getProp(prop)))
        diffs.add(prop);
    return diffs;
  }

  public Object getProp(String key) {
    return d_props.get(key);
  }
  
  /**
   * Returns the live map, so writes through it bypass setProp's class check and changedEvt.
   */
  public Map<String, Object> getProps() {
    return d_props;
  }
  
  public void setProp(String key, Object value) {
    assert !"ID".equals(key);
    Object oldVal = d_props.get(key);
    // Example: VELOCITY_DIST holds an Integer, so setting it to the Double 1.0 throws. A null old
    // or new value skips the check, so null can always be set, and a key holding null accepts any
    // class.
    if (oldVal != null && value != null && oldVal.getClass() != value.getClass())
      throw new IllegalArgumentException(String
          .format("Expected %s to be a %s, but it was a %s.", key, oldVal
              .getClass().getName(), value.getClass().getName()));
    // theUtil.equal decides equality, so writing an equal value neither replaces the stored object
    // nor fires changedEvt.
    if (!theUtil.equal(d_props.get(key), value)) {
      d_props.put(key, value);
      changedEvt();
    }
  }
}
