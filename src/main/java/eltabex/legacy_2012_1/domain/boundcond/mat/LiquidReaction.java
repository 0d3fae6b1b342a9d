/*
 * Models a liquid pyrolysis reaction by pairing the inherited byproducts with a rate that holds
 * only a boiling temperature. Equality requires the parent's equality check and matching rates.
 */
package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
* A pyrolysis reaction for liquids.
*/
@SuppressWarnings("serial")
public class LiquidReaction extends Reaction {

   static final long serialVersionUID = 1;

   /**
    * Rate information for a liquid reaction.
    */
   public static class Rate implements Serializable {

      /**
       * Default constructor.
       */
      public Rate() {
         // Without arguments, the boiling temperature is 100 in Celsius.
         this(new UnitDouble(100, SI.CELSIUS));
      }

      /**
       * Main constructor.
       * @param boilingTemp Boiling temperature.
       */
      public Rate(UnitDouble boilingTemp) {
         d_boilingTemp = boilingTemp;
      }

      public boolean equals(Object obj) {
         return
            obj instanceof Rate &&
            d_boilingTemp.equals(((Rate)obj).d_boilingTemp);
      }

      static final long serialVersionUID = 1;

      /** Boiling temperature. */
      public final UnitDouble d_boilingTemp;
   }

   /**
    * Default constructor.
    */
   public LiquidReaction() {
      // All three fractions are zero, so ReacByproducts stores a null residue. The heat is a zero
      // heat-of-vaporization value rather than null, which keeps the main constructor's assertion
      // true.
      this(new Rate(), new ReacByproducts(
         0, 0, 0, null, SIUS.newud(0, UnitSystem.HEAT_OF_VAPORIZATION)
      ));
   }

   /** Main constructor. */
   public LiquidReaction(
      Rate rate, ReacByproducts byproducts
   ) {
      super(byproducts);
      // Byproducts must carry a heat value, but this is checked only when assertions are enabled.
      assert byproducts.d_heat != null;
      d_rate = rate;
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof LiquidReaction)) {
         return false;
      }
      LiquidReaction lr = (LiquidReaction)obj;
      // The parent check runs first and short-circuits before the rates are compared.
      return
         super.equals(obj) &&
         d_rate.equals(lr.d_rate);
   }

   /** Rate information. */
   public final Rate d_rate;
}
