package eltabex.legacy_2006_2.domain;

import java.util.Hashtable;

import eltabex.legacy_2006_2.io.FDSInputRecord;

/**
 * Fixed table of surface output quantities, built once when the class loads and shared by all
 * instances.
 */
public class SolidPhaseQuantitiesList
{
   /**
    * Keyed by FDS quantity name; contains matches names exactly, case included.
    */
   private static Hashtable d_htQuantities;
   public static SolidPhaseQuantity RADIATIVE_FLUX;
   public static SolidPhaseQuantity CONVECTIVE_FLUX;
   public static SolidPhaseQuantity HEAT_FLUX;
   public static SolidPhaseQuantity GAUGE_HEAT_FLUX;
   public static SolidPhaseQuantity INCIDENT_HEAT_FLUX;
   public static SolidPhaseQuantity WALL_TEMPERATURE;
   public static SolidPhaseQuantity INSIDE_WALL_TEMPERATURE;
   public static SolidPhaseQuantity BURNING_RATE;
   public static SolidPhaseQuantity PRESSURE_COEFFICIENT;
   public static SolidPhaseQuantity WMPUA;
   public static SolidPhaseQuantity WCPUA;

   static
   {

      SolidPhaseQuantitiesList.d_htQuantities =
         new Hashtable(
            10);
      SolidPhaseQuantitiesList.RADIATIVE_FLUX =
         new SolidPhaseQuantity(
            "RADIATIVE_FLUX",
            "Net radiative flux");
      SolidPhaseQuantitiesList.CONVECTIVE_FLUX =
         new SolidPhaseQuantity(
            "CONVECTIVE_FLUX",
            "Convective flux");
      SolidPhaseQuantitiesList.HEAT_FLUX =
         new SolidPhaseQuantity(
            "HEAT_FLUX",
            "Net heat flux");
      SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX =
         new SolidPhaseQuantity(
            "GAUGE_HEAT_FLUX",
            "Equivalent heat flux to cold wall");
      SolidPhaseQuantitiesList.INCIDENT_HEAT_FLUX =
         new SolidPhaseQuantity(
            "INCIDENT_HEAT_FLUX",
            "Incident heat flux");
      SolidPhaseQuantitiesList.WALL_TEMPERATURE =
         new SolidPhaseQuantity(
            "WALL_TEMPERATURE",
            "Wall temperature");
      SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE =
         new SolidPhaseQuantity(
            "INSIDE_WALL_TEMPERATURE",
            "Inner wall temperature");
      SolidPhaseQuantitiesList.BURNING_RATE =
         new SolidPhaseQuantity(
            "BURNING_RATE",
            "Mass loss rate per unit area");
      SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT =
         new SolidPhaseQuantity(
            "PRESSURE_COEFFICIENT",
            "Pressure coefficient");
      SolidPhaseQuantitiesList.WMPUA =
         new SolidPhaseQuantity(
            "WMPUA",
            "Water Mass Per Unit Area");
      SolidPhaseQuantitiesList.WCPUA =
         new SolidPhaseQuantity(
            "WCPUA",
            "Water Cooling Per Unit Area");
      // Three quantities take an extra parameter; the int argument is the unit type code passed to
      // the parameter as given.
      SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE.addParam(
         new SolidPhaseQuantityParam(
            "DEPTH",
            "Depth",
            "Distance in wall",
            0,
            BNDFRecord.DEF_DEPTH));
      SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT.addParam(
         new SolidPhaseQuantityParam(
            "CHARACTERISTIC_VELOCITY",
            "Velocity",
            "Characteristic velocity, U",
            8,
            FDSInputRecord.DEF_CHARACTERISTIC_VELOCITY));
      SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX.addParam(
         new SolidPhaseQuantityParam(
            "GAUGE_TEMPERATURE",
            "Temperature",
            "Guage Temperature",
            1,
            FDSInputRecord.DEF_GAUGE_TEMPERATURE));

      // Every quantity must be put here as well as assigned above, or getAllQuantities and
      // contains will not see it.
      d_htQuantities.put(
         SolidPhaseQuantitiesList.RADIATIVE_FLUX.getName(),
         SolidPhaseQuantitiesList.RADIATIVE_FLUX);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.CONVECTIVE_FLUX.getName(),
         SolidPhaseQuantitiesList.CONVECTIVE_FLUX);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.HEAT_FLUX.getName(),
         SolidPhaseQuantitiesList.HEAT_FLUX);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX.getName(),
         SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.INCIDENT_HEAT_FLUX.getName(),
         SolidPhaseQuantitiesList.INCIDENT_HEAT_FLUX);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.WALL_TEMPERATURE.getName(),
         SolidPhaseQuantitiesList.WALL_TEMPERATURE);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE.getName(),
         SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.BURNING_RATE.getName(),
         SolidPhaseQuantitiesList.BURNING_RATE);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT.getName(),
         SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.WMPUA.getName(),
         SolidPhaseQuantitiesList.WMPUA);
      d_htQuantities.put(
         SolidPhaseQuantitiesList.WCPUA.getName(),
         SolidPhaseQuantitiesList.WCPUA);

   }

   /**
    * Order follows the hash table, not declaration order, so callers must not rely on it.
    */
   public SolidPhaseQuantity[] getAllQuantities()
   {
      return (SolidPhaseQuantity[])
         this.d_htQuantities.values().
         toArray(
            new SolidPhaseQuantity[this.
               d_htQuantities.size()]);
   }

   public boolean contains(String quantityName)
   {
      return this.d_htQuantities.get(
         quantityName) != null;
   }
}
