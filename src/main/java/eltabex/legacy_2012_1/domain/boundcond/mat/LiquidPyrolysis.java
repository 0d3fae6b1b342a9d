package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.util.Arrays;
import java.util.Collection;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
* Liquid material's pyrolysis information: one reaction (boiling), an optional heat of
* combustion and the initial vapor flux.
*/
public class LiquidPyrolysis implements IPyrolysis {

   static final long serialVersionUID = 1L;

   /** Heat of combustion. May be null. */
   public final UnitDouble d_heatOfCombust;

   /** Initial vapor flux. */
   public final UnitDouble d_iniVaporFlux;

   /** The reaction. Never null. */
   public final LiquidReaction d_reaction;

   /**
    * Default constructor: no heat of combustion, the FDS default initial vapor flux of
    * 0.0005 kg/(m2 s) and the default reaction.
    */
   public LiquidPyrolysis() {
      // Unit is kg / (s·m²); at 0.0005, a 2 m² pool gives off 0.001 kg of vapor each second at the
      // start.
      this(null,
           new UnitDouble(0.0005, SI.KILOGRAM.divide(SI.SECOND.multiply(SI.METER.pow(2)))),
           new LiquidReaction());
   }

   public LiquidPyrolysis(UnitDouble heatOfCombust, UnitDouble iniVaporFlux, LiquidReaction reac) {
      d_heatOfCombust = heatOfCombust;
      d_iniVaporFlux = iniVaporFlux;
      d_reaction = reac;
   }

   @Override
   public int hashCode() {
      int hash = 7;
      // Hashes the same three fields that equals compares, so equal pyrolyses share a hash.
      hash = 31 * hash + theUtil.hashCode(d_heatOfCombust);
      hash = 31 * hash + theUtil.hashCode(d_iniVaporFlux);
      hash = 31 * hash + theUtil.hashCode(d_reaction);
      return hash;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof LiquidPyrolysis)) {
         return false;
      }
      LiquidPyrolysis lp = (LiquidPyrolysis)obj;
      // The reaction is called directly, so d_reaction must be non-null or this throws.
      return
         theUtil.equal(d_heatOfCombust, lp.d_heatOfCombust) &&
         theUtil.equal(d_iniVaporFlux, lp.d_iniVaporFlux) &&
         d_reaction.equals(lp.d_reaction);
   }

   /**
    * A liquid always has exactly one reaction.
    */
   @Override
   public Collection<LiquidReaction> getReactions() {
      // The list is fixed-size, so callers cannot add or remove reactions through it.
      return Arrays.asList(d_reaction);
   }
}
