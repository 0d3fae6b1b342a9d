package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.IHeatBasedValue;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
* Thermal properties of a material.
*/
@SuppressWarnings("serial")
public class ThermalProps implements Serializable {

   /**
    * Default constructor.
    */
   public ThermalProps() {
      // Defaults are a constant conductivity of 0.1, a density of 500, a constant specific heat of
      // 1, an emissivity of 0.9 and an absorption coefficient of 5e4, all in the units indexed by
      // SIUS.
      this(
         new IHeatBasedValue.Constant(SIUS.newud(0.1, UnitSystem.CONDUCTIVITY)),
         SIUS.newud(500, UnitSystem.DENSITY),
         new IHeatBasedValue.Constant(SIUS.newud(1, UnitSystem.SPEC_HEAT)),
         0.9,
         SIUS.newud(5e4, UnitSystem.ABSORPTION_COEFFICIENT)
      );
   }

   /**
    * Main constructor.
    * @param conductivity The Conductivity.
    * @param density The Density.
    * @param heat The specific heat.
    * @param emissivity The emissivity of the material.
    * @param absorptionCoeff The absorption coefficient.
    */
   public ThermalProps(
      IHeatBasedValue conductivity, UnitDouble density,
      IHeatBasedValue heat, double emissivity, UnitDouble absorptionCoeff
   ) {
      d_conductivity = conductivity;
      d_specificHeat = heat;
      d_density = density;
      d_emissivity = emissivity;
      d_absorptionCoeff = absorptionCoeff;
   }

   public boolean equals(Object o) {
      if (!(o instanceof ThermalProps)) {
         return false;
      }
      ThermalProps tp = (ThermalProps)o;
      // Every field except emissivity must be non-null for equals to work. Emissivity is compared
      // with ==, so NaN never matches.
      return
         d_emissivity == tp.d_emissivity &&
         d_density.equals(tp.d_density) &&
         d_absorptionCoeff.equals(tp.d_absorptionCoeff) &&
         d_conductivity.equals(tp.d_conductivity) &&
         d_specificHeat.equals(tp.d_specificHeat);
   }

   /** The Conductivity. */
   public final IHeatBasedValue d_conductivity;

   /** The specific heat. */
   public final IHeatBasedValue d_specificHeat;

   /** The Density. */
   public final UnitDouble d_density;

   /** The absorption coefficient. */
   public final UnitDouble d_absorptionCoeff;

   /** The emissivity of the material. */
   public final double d_emissivity;
}
