/*
 * Shared string constants naming gas phase output quantities. GasPhaseQuantitiesList implements
 * this interface and builds its sorted set from the same text values.
 */
package eltabex.legacy_2006_2.domain;

public interface GasPhaseQuantities
{
  /**
   * Interface fields are implicitly public static final, so implementing classes see these names
   * unqualified.
   */
  public final String DENSITY    = "DENSITY";
  public final String TEMPERATURE= "TEMPERATURE";
  public final String THERMOCOUPLE= "THERMOCOUPLE";
  public final String U_VELOCITY = "U-VELOCITY";
  public final String V_VELOCITY = "V-VELOCITY";
  public final String W_VELOCITY = "W-VELOCITY";
  public final String VELOCITY   = "VELOCITY";
  public final String PRESSURE   = "PRESSURE";
  public final String H          = "H";
  public final String HRRPUV     = "HRRPUV";
  public final String MIXTURE_FRACTION="MIXTURE_FRACTION";
  public final String DYNAMIC_VISCOSITY="DYNAMIC_VISCOSITY";
  public final String KINEMATIC_VISCOSITY="KINEMATIC_VISCOSITY";
  public final String DIVERGENCE = "DIVERGENCE";
  public final String WMPUV      = "WMPUV";
  /**
   * This value differs from WATER_VAPOR_H20 only by letter case, so case-sensitive comparisons
   * treat the two as separate quantities.
   */
  public final String WATER_VAPOR_MASS = "WATER VAPOR";
  public final String RADIANT_INTENSITY = "RADIANT_INTENSITY";
  public final String ABSORPTION_COEFFICIENT = "ABSORPTION_COEFFICIENT";
  /**
   * From here the values are lower-case phrases with spaces rather than upper-case tokens, and
   * they must be matched exactly as written.
   */
  public final String OXYGEN               ="oxygen";
  public final String OXYGEN_MASS_FRICTION ="oxygen mass friction";
  public final String FUEL                 ="fuel";
  public final String NITROGEN             ="nitrogen";
  public final String WATER_VAPOR_H20      ="water vapor";
  public final String CARBON_DIOXIDE       ="carbon dioxide";
  public final String CARBON_MONOXIDE      ="carbon monoxide";
  public final String SOOT_VOLUME_FRACTION ="soot volume fraction";
  public final String SOOT_DENSITY         ="soot density";
  public final String EXTINCTION_COEFFICIENT="extinction coefficient";
  public final String VISIBILITY           ="visibility" ;
  public final String DROPLET_FLUX_X ="DROPLET_FLUX_X";
  public final String DROPLET_FLUX_Y ="DROPLET_FLUX_Y";
  public final String DROPLET_FLUX_Z ="DROPLET_FLUX_Z";
}
