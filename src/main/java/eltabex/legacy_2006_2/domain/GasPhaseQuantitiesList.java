/*
 * Builds a case-sensitive, alphabetically ordered set of gas phase quantity names once in the
 * constructor. It then answers membership tests and hands the names out either as a copied Vector
 * or as the set itself.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Creates a sorted list of gas phase quantity names.
 */
public class GasPhaseQuantitiesList implements GasPhaseQuantities
{
  /**
   * Filled only by the constructor. Its TreeSet ordering fixes the order that getAllQuantities
   * returns.
   */
  private Set<String> d_quantities;

  public GasPhaseQuantitiesList()
  {
    // These locals shadow the inherited interface constants with the same text, so editing a value
    // in one place does not change the other, and the set uses only these locals.
    final String DENSITY    = "DENSITY";
    final String TEMPERATURE= "TEMPERATURE";
    final String THERMOCOUPLE = "THERMOCOUPLE";
    final String U_VELOCITY = "U-VELOCITY";
    final String V_VELOCITY = "V-VELOCITY";
    final String W_VELOCITY = "W-VELOCITY";
    final String VELOCITY   = "VELOCITY";
    final String PRESSURE   = "PRESSURE";
    final String H          = "H";
    final String HRRPUV     = "HRRPUV";
    final String MIXTURE_FRACTION="MIXTURE_FRACTION";
    final String DYNAMIC_VISCOSITY="DYNAMIC_VISCOSITY";
    final String KINEMATIC_VISCOSITY="KINEMATIC_VISCOSITY";
    final String DIVERGENCE = "DIVERGENCE";
    final String WMPUV      = "WMPUV";
    final String WATER_VAPOR_MASS = "WATER VAPOR";
    final String RADIANT_INTENSITY = "RADIANT_INTENSITY";
    final String ABSORPTION_COEFFICIENT = "ABSORPTION_COEFFICIENT";
    final String OXYGEN               ="oxygen";
    final String OXYGEN_MASS_FRICTION ="oxygen mass friction";
    final String FUEL                 ="fuel";
    final String NITROGEN             ="nitrogen";
    final String WATER_VAPOR_H20      ="water vapor";
    final String CARBON_DIOXIDE       ="carbon dioxide";
    final String CARBON_MONOXIDE      ="carbon monoxide";
    final String SOOT_VOLUME_FRACTION ="soot volume fraction";
    final String SOOT_DENSITY         ="soot density";
    final String EXTINCTION_COEFFICIENT="extinction coefficient";
    final String VISIBILITY           ="visibility" ;
    final String DROPLET_FLUX_X ="DROPLET_FLUX_X";
    final String DROPLET_FLUX_Y ="DROPLET_FLUX_Y";
    final String DROPLET_FLUX_Z ="DROPLET_FLUX_Z" ;

    // The array feeds a TreeSet, which drops duplicates and sorts by String natural order.
    // Upper-case letters precede lower-case ones in that order, so "WMPUV" comes before "carbon
    // dioxide" because 'W' (87) is less than 'c' (99), and all upper-case names precede the
    // lower-case phrases.
    String[] quantities={
        DENSITY, TEMPERATURE, THERMOCOUPLE, U_VELOCITY, V_VELOCITY, W_VELOCITY, VELOCITY,
    PRESSURE, H, HRRPUV, MIXTURE_FRACTION,
    DYNAMIC_VISCOSITY, KINEMATIC_VISCOSITY,DIVERGENCE,
    WMPUV, WATER_VAPOR_MASS, RADIANT_INTENSITY, ABSORPTION_COEFFICIENT,
    OXYGEN,OXYGEN_MASS_FRICTION, FUEL, NITROGEN, WATER_VAPOR_H20, CARBON_DIOXIDE,CARBON_MONOXIDE,SOOT_VOLUME_FRACTION,
    SOOT_DENSITY, EXTINCTION_COEFFICIENT, VISIBILITY, DROPLET_FLUX_X,DROPLET_FLUX_Y,DROPLET_FLUX_Z
    };
    // Instance the list from the array in alpha fashion
    d_quantities=new TreeSet<String>(new VectorFromArray(quantities));
  }   // end no args constructor

  /** get the entire list as a vector
   *
   * @return List of quantities as a vector
   */
  public Vector<String> getAllQuantities()
  {
    // A new Vector copied in sorted order, so callers may change it without affecting this list.
    return new Vector<String>(d_quantities);
  }

  /**
   * Return the entire list as a set
   * @return List as a set of string quantities
   */
  public Set<String> getAllQuantitiesSet(){
    // Returns the internal set itself, so any change a caller makes alters what contains and
    // getAllQuantities report.
    return d_quantities;
  }

  public boolean contains(String quantity)
  {
    // Exact, case-sensitive match against the stored names: "Visibility" is not found, only
    // "visibility".
    return d_quantities.contains(quantity);
  }

}   // end class GasPhaseQuantitiesList
