/*
 * Holds the list of evacuee types as a named composite of Pers. It also builds a shared static
 * registry of five built-in Pers: Adult, Male, Female, Child and Elderly. The registry is filled
 * once when the class initializes, and the LinkedHashMap keeps that insertion order for anything
 * iterating it. Each built-in starts from the Pers constructor defaults, then overrides its
 * velocity, diameter, torso, shoulder and tau settings through setProp. All three of its
 * distributions are set to TYPE_UNIFORM.
 */
package eltabex.legacy_2012_1.domain.evac;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class PersList extends Composite<Pers> {
  static final long serialVersionUID = 1;
  
  public PersList() {
    // The no-argument list uses the localized "Pers" string as its name.
    this(Intl.intl("Pers"));
  }
  
  public PersList(String name) {
    super(name, Pers.class);
  }
  
  /**
   * This map is public and mutable, so every caller shares the same Pers objects; each is keyed by
   * its name.
   */
  public static final Map<String, Pers> PREDEFINED =
    new LinkedHashMap<String, Pers>();
  static {
    // This static block must stay below the PREDEFINED initializer. Static initializers run in
    // source order, so putting it first would leave PREDEFINED null when initPredefined adds to
    // it.
    initPredefined();
  }
  
  private static void initPredefined() {
    Pers adult = new Pers(Pers.ADULT);
    // Each value must have the same class as the constructor default for its key, or setProp
    // throws IllegalArgumentException. For example, VEL_PARA takes the Double 0.30; an int literal
    // there would fail because it boxes to Integer.
    adult.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);
    adult.setProp("VEL_MEAN", new UnitDouble(1.25, SIUS.unit(UnitSystem.VELOCITY)));
    // In every built-in, VEL_LOW and VEL_HIGH equal VEL_MEAN minus and plus VEL_PARA: here 1.25 −
    // 0.30 = 0.95 and 1.25 + 0.30 = 1.55.
    adult.setProp("VEL_PARA", 0.30);
    adult.setProp("VEL_LOW", new UnitDouble(0.95, SIUS.unit(UnitSystem.VELOCITY)));
    adult.setProp("VEL_HIGH", new UnitDouble(1.55, SIUS.unit(UnitSystem.VELOCITY)));
    adult.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);
    adult.setProp("DIA_MEAN", new UnitDouble(0.51, SI.METER));
    // The diameter bounds follow the same pattern, 0.51 ∓ 0.07 giving 0.44 and 0.58, and the other
    // four types match it too.
    adult.setProp("DIA_PARA", 0.07);
    adult.setProp("DIA_LOW", new UnitDouble(0.44, SI.METER));
    adult.setProp("DIA_HIGH", new UnitDouble(0.58, SI.METER));     
    adult.setProp("D_TORSO_MEAN", new UnitDouble(0.3, SI.METER));  
    adult.setProp("D_SHOULDER_MEAN", new UnitDouble(0.19, SI.METER));
    adult.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);  
    adult.setProp("TAU_MEAN", new UnitDouble(0.51, SI.SECOND));
    adult.setProp("TAU_PARA", 0.1);
    // The tau bounds 0.8 and 1.2 are the same in all five types, whatever TAU_MEAN and TAU_PARA
    // are set to.
    adult.setProp("TAU_LOW", new UnitDouble(0.8, SI.SECOND));
    adult.setProp("TAU_HIGH", new UnitDouble(1.2, SI.SECOND));
    // Each type is put under its name constant, so the map key matches the Pers name.
    PREDEFINED.put(Pers.ADULT, adult);
    
    Pers male = new Pers(Pers.MALE);
    male.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);
    male.setProp("VEL_MEAN", new UnitDouble(1.35, SIUS.unit(UnitSystem.VELOCITY)));
    male.setProp("VEL_PARA", 0.20);
    male.setProp("VEL_LOW", new UnitDouble(1.15, SIUS.unit(UnitSystem.VELOCITY)));
    male.setProp("VEL_HIGH", new UnitDouble(1.55, SIUS.unit(UnitSystem.VELOCITY)));
    male.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);     
    male.setProp("DIA_MEAN", new UnitDouble(0.54, SI.METER));     
    male.setProp("DIA_PARA", 0.04);
    male.setProp("DIA_LOW", new UnitDouble(0.50, SI.METER));
    male.setProp("DIA_HIGH", new UnitDouble(0.58, SI.METER));     
    male.setProp("D_TORSO_MEAN", new UnitDouble(0.32, SI.METER));     
    male.setProp("D_SHOULDER_MEAN", new UnitDouble(0.20, SI.METER));   
    male.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);    
    male.setProp("TAU_MEAN", new UnitDouble(1.0, SI.SECOND));
    male.setProp("TAU_PARA", 0.1);
    male.setProp("TAU_LOW", new UnitDouble(0.8, SI.SECOND));
    male.setProp("TAU_HIGH", new UnitDouble(1.2, SI.SECOND));
    PREDEFINED.put(Pers.MALE, male);
    
    // The literal "Female" is the same string as Pers.FEMALE, so it matches the key used when this
    // Pers is put into the map.
    Pers female = new Pers("Female");
    female.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);     
    female.setProp("VEL_MEAN", new UnitDouble(1.15, SIUS.unit(UnitSystem.VELOCITY)));
    female.setProp("VEL_PARA", 0.20);
    female.setProp("VEL_LOW", new UnitDouble(0.95, SIUS.unit(UnitSystem.VELOCITY)));
    female.setProp("VEL_HIGH", new UnitDouble(1.35, SIUS.unit(UnitSystem.VELOCITY)));
    female.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);  
    female.setProp("DIA_MEAN", new UnitDouble(0.48, SI.METER));    
    female.setProp("DIA_PARA", 0.04);
    female.setProp("DIA_LOW", new UnitDouble(0.44, SI.METER));
    female.setProp("DIA_HIGH", new UnitDouble(0.52, SI.METER));
    female.setProp("D_TORSO_MEAN", new UnitDouble(0.28, SI.METER));  
    female.setProp("D_SHOULDER_MEAN", new UnitDouble(0.18, SI.METER));      
    female.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);   
    female.setProp("TAU_MEAN", new UnitDouble(1.0, SI.SECOND));
    female.setProp("TAU_PARA", 0.1);
    female.setProp("TAU_LOW", new UnitDouble(0.8, SI.SECOND));
    female.setProp("TAU_HIGH", new UnitDouble(1.2, SI.SECOND));
    PREDEFINED.put(Pers.FEMALE, female);
    
    Pers child = new Pers(Pers.CHILD);
    child.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);
    // Example: a child velocity of 0.9 with PARA 0.30 gives bounds 0.6 and 1.2, and a diameter of
    // 0.42 with 0.03 gives 0.39 and 0.45.
    child.setProp("VEL_MEAN", new UnitDouble(0.9, SIUS.unit(UnitSystem.VELOCITY)));
    child.setProp("VEL_PARA", 0.30);
    child.setProp("VEL_LOW", new UnitDouble(0.6, SIUS.unit(UnitSystem.VELOCITY)));
    child.setProp("VEL_HIGH", new UnitDouble(1.2, SIUS.unit(UnitSystem.VELOCITY)));
    child.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);
    child.setProp("DIA_MEAN", new UnitDouble(0.42, SI.METER));
    child.setProp("DIA_PARA", 0.03);
    child.setProp("DIA_LOW", new UnitDouble(0.39, SI.METER));
    child.setProp("DIA_HIGH", new UnitDouble(0.45, SI.METER));
    child.setProp("D_TORSO_MEAN", new UnitDouble(0.24, SI.METER));      
    child.setProp("D_SHOULDER_MEAN", new UnitDouble(0.14, SI.METER));      
    child.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);    
    child.setProp("TAU_MEAN", new UnitDouble(1.0, SI.SECOND));
    child.setProp("TAU_PARA", 0.1);
    child.setProp("TAU_LOW", new UnitDouble(0.8, SI.SECOND));
    child.setProp("TAU_HIGH", new UnitDouble(1.2, SI.SECOND));
    PREDEFINED.put(Pers.CHILD, child);
    
    // Elderly is added last, so it is the final entry when PREDEFINED is iterated.
    Pers elderly = new Pers(Pers.ELDERLY);
    elderly.setProp("VELOCITY_DIST", Pers.TYPE_UNIFORM);     
    elderly.setProp("VEL_MEAN", new UnitDouble(0.8, SIUS.unit(UnitSystem.VELOCITY)));
    elderly.setProp("VEL_PARA", 0.30);
    elderly.setProp("VEL_LOW", new UnitDouble(0.5, SIUS.unit(UnitSystem.VELOCITY)));
    elderly.setProp("VEL_HIGH", new UnitDouble(1.1, SIUS.unit(UnitSystem.VELOCITY)));
    elderly.setProp("DIAMETER_DIST", Pers.TYPE_UNIFORM);   
    elderly.setProp("DIA_MEAN", new UnitDouble(0.5, SI.METER));    
    elderly.setProp("DIA_PARA", 0.04);
    elderly.setProp("DIA_LOW", new UnitDouble(0.46, SI.METER));
    elderly.setProp("DIA_HIGH", new UnitDouble(0.54, SI.METER));    
    elderly.setProp("D_TORSO_MEAN", new UnitDouble(0.3, SI.METER));  
    elderly.setProp("D_SHOULDER_MEAN", new UnitDouble(0.18, SI.METER));
    elderly.setProp("TAU_EVAC_DIST", Pers.TYPE_UNIFORM);    
    elderly.setProp("TAU_MEAN", new UnitDouble(1.0, SI.SECOND));
    elderly.setProp("TAU_PARA", 0.1);
    elderly.setProp("TAU_LOW", new UnitDouble(0.8, SI.SECOND));
    elderly.setProp("TAU_HIGH", new UnitDouble(1.2, SI.SECOND));
    PREDEFINED.put(Pers.ELDERLY, elderly);
  }
  
}
