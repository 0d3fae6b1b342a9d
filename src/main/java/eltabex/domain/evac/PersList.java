/*
 * Keeps a Composite of Pers under the default name from Intl.intl("Pers") and builds, once when
 * the class loads, a shared table of five ready-made Pers templates. Each template starts from the
 * Pers constructor defaults and overrides only the velocity, diameter, body-size and tau
 * properties, all with the uniform distribution code. The table keeps insertion order: Adult,
 * Male, Female, Child, Elderly.
 */
package eltabex.domain.evac;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

public class PersList extends Composite<Pers> {
  static final long serialVersionUID = 1l;

  /**
   * Static initializers run in textual order, so the block that fills this map must stay after
   * this declaration; placed above it, initPredefined would find the map still null and class
   * initialization would fail. The map is public and mutable, and every reader shares its Pers
   * instances.
   */
  public static final Map<String, Pers> PREDEFINED = new LinkedHashMap<String, Pers>();
  static { initPredefined(); }

  public PersList() {
    this(Intl.intl("Pers"));
  }
  public PersList(String name) {
    super(name, Pers.class);
  }

  /** Initialize {@code PREDEFINED} with 5 default Pers types:
   * Adult, Male, Female, Child, and Elderly
   */
  private static void initPredefined() {
    // Built with a null template, so only the constructor defaults apply and DEFAULT_PROPERTIES
    // stays null; each setProp below passes the class check because the overrides use the same
    // types as the defaults: an Integer code, UnitDouble values and Double factors.
    Pers adult = new Pers(Pers.ADULT, null);
    adult.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);
    // For velocity and diameter, LOW and HIGH are MEAN minus and plus PARA: here 1.25 − 0.3 = 0.95
    // and 1.25 + 0.3 = 1.55, and all five types keep that relation.
    adult.setProp("VEL_MEAN", new UnitDouble(1.25,SIUS.unit(UnitSystem.VELOCITY)));
    adult.setProp("VEL_PARA", 0.3);
    adult.setProp("VEL_LOW", new UnitDouble(0.95,SIUS.unit(UnitSystem.VELOCITY)));
    adult.setProp("VEL_HIGH", new UnitDouble(1.55,SIUS.unit(UnitSystem.VELOCITY)));
    adult.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);
    adult.setProp("DIA_MEAN", new UnitDouble(0.51,SI.METER));
    adult.setProp("DIA_PARA", 0.07);
    adult.setProp("DIA_LOW", new UnitDouble(0.44,SI.METER));
    adult.setProp("DIA_HIGH", new UnitDouble(0.58,SI.METER));
    adult.setProp("D_TORSO_MEAN", new UnitDouble(0.3,SI.METER));
    adult.setProp("D_SHOULDER_MEAN", new UnitDouble(0.19,SI.METER));
    adult.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);
    adult.setProp("TAU_MEAN", new UnitDouble(0.51,SI.SECOND));
    adult.setProp("TAU_PARA", 0.1);
    // TAU_LOW and TAU_HIGH are 0.8 and 1.2 in all five types and do not follow the MEAN ± PARA
    // relation; with a mean of 1.0 and PARA 0.1 it would give 0.9 and 1.1.
    adult.setProp("TAU_LOW", new UnitDouble(0.8,SI.SECOND));
    adult.setProp("TAU_HIGH", new UnitDouble(1.2,SI.SECOND));
    // Keyed by the same constant as the Pers name, so looking up Pers.ADULT returns the instance
    // named Adult.
    PREDEFINED.put(Pers.ADULT, adult);

    // Male: faster and broader than Adult; its diameter of 0.54 ± 0.04 gives 0.50 to 0.58.
    Pers male = new Pers(Pers.MALE, null);
    male.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);
    male.setProp("VEL_MEAN", new UnitDouble(1.35,SIUS.unit(UnitSystem.VELOCITY)));
    male.setProp("VEL_PARA", 0.2);
    male.setProp("VEL_LOW", new UnitDouble(1.15,SIUS.unit(UnitSystem.VELOCITY)));
    male.setProp("VEL_HIGH", new UnitDouble(1.55,SIUS.unit(UnitSystem.VELOCITY)));
    male.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);
    male.setProp("DIA_MEAN", new UnitDouble(0.54,SI.METER));
    male.setProp("DIA_PARA", 0.04);
    male.setProp("DIA_LOW", new UnitDouble(0.50,SI.METER));
    male.setProp("DIA_HIGH", new UnitDouble(0.58,SI.METER));
    male.setProp("D_TORSO_MEAN", new UnitDouble(0.32,SI.METER));
    male.setProp("D_SHOULDER_MEAN", new UnitDouble(0.20,SI.METER));
    male.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);
    male.setProp("TAU_MEAN", new UnitDouble(1.0,SI.SECOND));
    male.setProp("TAU_PARA", 0.1);
    male.setProp("TAU_LOW", new UnitDouble(0.8,SI.SECOND));
    male.setProp("TAU_HIGH", new UnitDouble(1.2,SI.SECOND));
    PREDEFINED.put(Pers.MALE, male);

    // Female: a velocity of 1.15 ± 0.2 gives 0.95 to 1.35, and a diameter of 0.48 ± 0.04 gives
    // 0.44 to 0.52.
    Pers female = new Pers(Pers.FEMALE, null);
    female.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);
    female.setProp("VEL_MEAN", new UnitDouble(1.15,SIUS.unit(UnitSystem.VELOCITY)));
    female.setProp("VEL_PARA", 0.2);
    female.setProp("VEL_LOW", new UnitDouble(0.95,SIUS.unit(UnitSystem.VELOCITY)));
    female.setProp("VEL_HIGH", new UnitDouble(1.35,SIUS.unit(UnitSystem.VELOCITY)));
    female.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);
    female.setProp("DIA_MEAN", new UnitDouble(0.48, SI.METER));
    female.setProp("DIA_PARA", 0.04);
    female.setProp("DIA_LOW", new UnitDouble(0.44,SI.METER));
    female.setProp("DIA_HIGH", new UnitDouble(0.52,SI.METER));
    female.setProp("D_TORSO_MEAN", new UnitDouble(0.28,SI.METER));
    female.setProp("D_SHOULDER_MEAN", new UnitDouble(0.18,SI.METER));
    female.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);
    female.setProp("TAU_MEAN", new UnitDouble(1.0,SI.SECOND));
    female.setProp("TAU_PARA", 0.1);
    female.setProp("TAU_LOW", new UnitDouble(0.8,SI.SECOND));
    female.setProp("TAU_HIGH", new UnitDouble(1.2,SI.SECOND));
    PREDEFINED.put(Pers.FEMALE, female);

    // Child: the smallest diameter, 0.42 ± 0.03 giving 0.39 to 0.45, and the narrowest torso and
    // shoulders.
    Pers child = new Pers(Pers.CHILD, null);
    child.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);
    child.setProp("VEL_MEAN", new UnitDouble(0.90,SIUS.unit(UnitSystem.VELOCITY)));
    child.setProp("VEL_PARA", 0.3);
    child.setProp("VEL_LOW", new UnitDouble(0.60,SIUS.unit(UnitSystem.VELOCITY)));
    child.setProp("VEL_HIGH", new UnitDouble(1.20,SIUS.unit(UnitSystem.VELOCITY)));
    child.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);
    child.setProp("DIA_MEAN", new UnitDouble(0.42,SI.METER));
    child.setProp("DIA_PARA", 0.03);
    child.setProp("DIA_LOW", new UnitDouble(0.39,SI.METER));
    child.setProp("DIA_HIGH", new UnitDouble(0.45,SI.METER));
    child.setProp("D_TORSO_MEAN", new UnitDouble(0.24,SI.METER));
    child.setProp("D_SHOULDER_MEAN", new UnitDouble(0.14,SI.METER));
    child.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);
    child.setProp("TAU_MEAN", new UnitDouble(1.0,SI.SECOND));
    child.setProp("TAU_PARA", 0.1);
    child.setProp("TAU_LOW", new UnitDouble(0.8,SI.SECOND));
    child.setProp("TAU_HIGH", new UnitDouble(1.2,SI.SECOND));
    PREDEFINED.put(Pers.CHILD, child);

    // Elderly: the slowest mean velocity, 0.80 ± 0.3 giving 0.50 to 1.10.
    Pers elderly = new Pers(Pers.ELDERLY, null);
    elderly.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);
    elderly.setProp("VEL_MEAN", new UnitDouble(0.80,SIUS.unit(UnitSystem.VELOCITY)));
    elderly.setProp("VEL_PARA", 0.3);
    elderly.setProp("VEL_LOW", new UnitDouble(0.50,SIUS.unit(UnitSystem.VELOCITY)));
    elderly.setProp("VEL_HIGH", new UnitDouble(1.10,SIUS.unit(UnitSystem.VELOCITY)));
    elderly.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);
    elderly.setProp("DIA_MEAN", new UnitDouble(0.50,SI.METER));
    elderly.setProp("DIA_PARA", 0.04);
    elderly.setProp("DIA_LOW", new UnitDouble(0.46,SI.METER));
    elderly.setProp("DIA_HIGH", new UnitDouble(0.54,SI.METER));
    elderly.setProp("D_TORSO_MEAN", new UnitDouble(0.3,SI.METER));
    elderly.setProp("D_SHOULDER_MEAN", new UnitDouble(0.18,SI.METER));
    elderly.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);
    elderly.setProp("TAU_MEAN", new UnitDouble(1.0,SI.SECOND));
    elderly.setProp("TAU_PARA", 0.1);
    elderly.setProp("TAU_LOW", new UnitDouble(0.8,SI.SECOND));
    elderly.setProp("TAU_HIGH", new UnitDouble(1.2,SI.SECOND));
    // Put last, so Elderly is the fifth entry when iterating PREDEFINED.
    PREDEFINED.put(Pers.ELDERLY, elderly);
  }
}
