/*
 * Holds one named set of evacuation person parameters as a string-keyed map whose values are
 * mostly UnitDouble quantities, alongside Integer distribution codes, Double factors, Booleans and
 * Colors. The constructor fills a fixed default for every key. Given another Pers, it then
 * overwrites those defaults with that one's values and records its name under DEFAULT_PROPERTIES.
 * getProp and setProp read and write the map. Once a non-null value is stored, setProp keeps that
 * key's class fixed, and it raises changedEvt only on a real change.
 */
package eltabex.domain.evac;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.domain.NamedPyroObject;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** Database of evac Person properties.
 *
 */
public class Pers extends NamedPyroObject implements IEvacObj {
  static final long serialVersionUID = 1l;

    /**
     * Names of the built-in types; PersList uses each one as both the Pers name and its key in
     * PREDEFINED.
     */
    public static final String ADULT = "Adult";
    public static final String MALE = "Male";
    public static final String FEMALE = "Female";
    public static final String CHILD = "Child";
    public static final String ELDERLY = "Elderly";
  
  private Map<String, Object> d_props = new HashMap<String, Object>();

  // Distribution types
  public static final int TYPE_UNSET = -1;
  /**
   * Codes kept in the *_DIST properties; the constructor's -1 defaults equal TYPE_UNSET and its 0
   * defaults equal TYPE_CONSTANT.
   */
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

  public Pers(String name) {
    this(name, null);
  }

  /** Construct a default PERS with name {@code name} and defaults {@code defaultPers} */
  public Pers(String name, Pers defaultPers) {
    super(name);

    // The literal forms here fix each key's class for later setProp calls: (0) boxes to Integer,
    // (0.0) to Double and (false) to Boolean, so setProp("DET_PARA", 1) throws, while the null
    // DEFAULT_PROPERTIES accepts any class.
    d_props.put("DEFAULT_PROPERTIES", (null));
    d_props.put("DET_EVAC_DIST", (0));
    d_props.put("DET_MEAN", new UnitDouble(0,SI.SECOND));
    d_props.put("DET_LOW", new UnitDouble(0,SI.SECOND));
    // Double.MAX_VALUE gives no finite upper limit, unlike the 999 limits further down.
    d_props.put("DET_HIGH", new UnitDouble(Double.MAX_VALUE,SI.SECOND));
    d_props.put("DET_PARA", (0.0));
    d_props.put("DET_PARA2", (0.0));
    d_props.put("PRE_EVAC_DIST", (0));
    d_props.put("PRE_MEAN", new UnitDouble(10,SI.SECOND));
    d_props.put("PRE_LOW", new UnitDouble(0,SI.SECOND));
    d_props.put("PRE_HIGH", new UnitDouble(Double.MAX_VALUE,SI.SECOND));
    d_props.put("PRE_PARA", (0.0));
    d_props.put("PRE_PARA2", (0.0));
    d_props.put("DIAMETER_DIST", (-1));
    d_props.put("DIA_MEAN", new UnitDouble(-10,SI.METER));
    d_props.put("DIA_LOW", new UnitDouble(0,SI.METER));
    d_props.put("DIA_HIGH", new UnitDouble(999,SI.METER));
    d_props.put("DIA_PARA", (0.0));
    d_props.put("DIA_PARA2", (0.0));
    d_props.put("VELOCITY_DIST", (-1));
    d_props.put("VEL_MEAN", new UnitDouble(1.25,SIUS.unit(UnitSystem.VELOCITY)));
    d_props.put("VEL_LOW", new UnitDouble(0,SIUS.unit(UnitSystem.VELOCITY)));
    d_props.put("VEL_HIGH", new UnitDouble(999,SIUS.unit(UnitSystem.VELOCITY)));
    d_props.put("VEL_PARA", (0.0));
    d_props.put("VEL_PARA2", (0.0));
    d_props.put("TAU_EVAC_DIST", (-1));
    d_props.put("TAU_MEAN", new UnitDouble(1,SI.SECOND));
    d_props.put("TAU_LOW", new UnitDouble(0,SI.SECOND));
    d_props.put("TAU_HIGH", new UnitDouble(999,SI.SECOND));
    d_props.put("TAU_PARA", (0.0));
    d_props.put("TAU_PARA2", (0.0));
    d_props.put("FCONST_A", new UnitDouble(2000,SI.NEWTON));
    d_props.put("FCONST_B", new UnitDouble(0.08,SI.METER));
    d_props.put("L_NON_SP", (0.3));
    d_props.put("C_YOUNG", new UnitDouble(120000,SI.NEWTON));
    d_props.put("KAPPA", new UnitDouble(4e4,SI.NEWTON));
    d_props.put("D_TORSO_MEAN", new UnitDouble(0.3,SI.METER));
    d_props.put("D_SHOULDER_MEAN", new UnitDouble(0.19,SI.METER));
    d_props.put("TAU_ROT", new UnitDouble(0.2,SI.SECOND));
    d_props.put("M_INERTIA", new UnitDouble(-0.4,SIUS.unit(UnitSystem.MOMENT_OF_INERTIA)));
    d_props.put("FAC_A_WALL", (1.0));
    d_props.put("FAC_B_WALL", (0.5));
    d_props.put("LAMBDA_WALL", (0.2));
    d_props.put("FC_DAMPING", new UnitDouble(200,SIUS.unit(UnitSystem.RADIAL_DAMPING_FORCE_COEFFICIENT)));
    d_props.put("V_ANGULAR", new UnitDouble(2,SIUS.unit(UnitSystem.ROTATIONS_PER_SECOND)));
    d_props.put("NOISEME", (0.0));
    d_props.put("NOISETH", (0.01));
    d_props.put("NOISECM", (3.0));
    d_props.put("HUMAN_SMOKE_HEIGHT", new UnitDouble(1.6,SI.METER));
    d_props.put("TDET_SMOKE_DENS", new UnitDouble(-999.9,SIUS.unit(UnitSystem.SOOT_DENSITY)));
    d_props.put("FED_DOOR_CRIT", (1e-6));
    d_props.put("SMOKE_MIN_SPEED", new UnitDouble(0.1,SIUS.unit(UnitSystem.VELOCITY)));
    d_props.put("DENS_INIT", new UnitDouble(0,SIUS.unit(UnitSystem.AGENT_DENSITY)));
    d_props.put("EVAC_DT_MAX", new UnitDouble(0.01,SI.SECOND));
    d_props.put("EVAC_DT_MIN", new UnitDouble(0.001,SI.SECOND));
    d_props.put("NOT_RANDOM", (false));
    d_props.put("COLOR_METHOD", (-1));
    d_props.put("AVATAR_COLOR", new Color(39, 64,139));
    d_props.put("DEAD_COLOR", Color.CYAN);
    d_props.put("OUTPUT_SPEED", (false));
    d_props.put("OUTPUT_FED", (false));
    d_props.put("OUTPUT_CONTACT_FORCE", (false));
    d_props.put("OUTPUT_TOTAL_FORCE", (false));

    // putAll runs after the defaults, so every key the template holds replaces its default,
    // including the template's own DEFAULT_PROPERTIES, which the next line then overwrites with
    // the template's name; the values are the template's objects, not copies.
    if (defaultPers != null){
      d_props.putAll(defaultPers.d_props);
      d_props.put("DEFAULT_PROPERTIES", (defaultPers.getName()));
    }
  }

  //----------------------------------------------------------------------------

  /**
   * Compute differences between two Perss
   *
   * @param propKeys list of keys to compare
   * @param p1 a Pers
   * @param p2 a Pers
   * @return any keys whose value differs between the two Perss
   */
  public static Collection<String> diff(Collection<String> propKeys, Pers p1, Pers p2) {
    // A HashSet, so the result has no order and a key repeated in propKeys appears once; an empty
    // propKeys gives an empty set.
    Collection<String> diffs = new HashSet<String>();
    for (String prop : propKeys) {
      if (!theUtil.equal(p1.getProp(prop), p2.getProp(prop))) {
        diffs.add(prop);
      }
    }
    return diffs;
  }

  //--------------------------------------------------------------------------
  // Property access:
  //--------------------------------------------------------------------------

  /** Get the value of the given Pers property */
  public Object getProp(String propKey) {
    // Returns null for a key never stored and for a stored null, such as DEFAULT_PROPERTIES on an
    // instance built without a template.
    return d_props.get(propKey);
  }

  /** Set the value of the given Pers property */
  public void setProp(String propKey, Object propVal) {
    assert (!"ID".equals(propKey));

    Object oldVal = d_props.get(propKey);
    // Classes are compared exactly, so a subclass of the stored class is rejected too; the check
    // is skipped when either side is null, so a null can replace any value and any value can fill
    // a null slot, after which its class is enforced.
    if (oldVal != null && propVal != null && oldVal.getClass() != propVal.getClass()) {
      throw new IllegalArgumentException(String.format(
          "Expected %s to be a %s, but it was a %s.",
          propKey, oldVal.getClass().getName(), propVal.getClass().getName()));
    }

    // An equal value leaves the map untouched and fires no changedEvt.
    if (!theUtil.equal(d_props.get(propKey), propVal)) {
      d_props.put(propKey, propVal);
      changedEvt();
    }
  }

  
  private void initProps(String defaultType) {
  }
}
