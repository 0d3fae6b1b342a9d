/*
 * Holds one immutable set of soot parameters: a hydrogen fraction, a maximum visibility, a mass
 * extinction coefficient and a visibility factor. It has a default set and value-based equality.
 */
package eltabex.legacy_2012_1.domain.reaction;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class Soot implements Serializable {
   static final long serialVersionUID = 1;

   public final double d_hydrogenFrac;
   public final UnitDouble d_maxVisibility;
   public final UnitDouble d_massExtCoeff;
   public final double d_visFactor;

   public Soot() {
      // Defaults are a hydrogen fraction of 0.10, a maximum visibility of 30 m, a mass extinction
      // coefficient of 8700 built through SIUS in the mass-extinction unit, and a visibility
      // factor of 3.0.
      this(.10, new UnitDouble(30.0, SI.METER), SIUS.newud(8700.0, UnitSystem.MASS_EXTINCTION_COEFFICIENT), 3.0);
   }

   public Soot(double hydrogenFrac, UnitDouble maxVis, UnitDouble massExtCoeff, double visFactor) {
      d_hydrogenFrac = hydrogenFrac;
      d_maxVisibility = maxVis;
      d_massExtCoeff = massExtCoeff;
      d_visFactor = visFactor;
   }

   /**
    * The doubles are compared with ==, so a NaN field never matches. The two UnitDouble fields use
    * their own equals.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof Soot)) return false;
      Soot s = (Soot) obj;
      return d_hydrogenFrac == s.d_hydrogenFrac &&
             d_maxVisibility.equals(s.d_maxVisibility) &&
             d_massExtCoeff.equals(s.d_massExtCoeff) &&
             d_visFactor == s.d_visFactor;
   }
}
