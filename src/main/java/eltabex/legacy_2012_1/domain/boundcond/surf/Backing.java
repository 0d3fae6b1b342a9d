package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * The surface material backing indicates whether the back of the
 * surface is exposed or insulated; and whether its heat transfer properties
 * include a layer of gas (an air gap).
 */
public abstract class Backing implements Serializable
{
   static final long serialVersionUID = 1L;

   /**
    * Shared instances; since Exposed and Insulated compare by class, these equal any new instance
    * of the same kind.
    */
   public static final Backing EXPOSED = new Exposed();
   public static final Backing INSULATED = new Insulated();

   /**
    * Creates a new exposed backing.
    */
   public static Backing newDefault()
   {
      // Returns a fresh instance rather than EXPOSED; the two compare equal, so either can be
      // used.
      return new Exposed();
   }

   /**
    * The back of the surface is exposed.  Heat flux from the surface is to the environment.
    */
   public static class Exposed extends Backing
   {
      static final long serialVersionUID = 1L;

      @Override
      public int hashCode()
      {
         // A class hash gives every Exposed the same hash, which matches equality by type.
         return Exposed.class.hashCode();
      }

      @Override
      public boolean equals( Object obj )
      {
         // Any Exposed is equal to any other, since the class carries no state.
         return obj instanceof Exposed;
      }
   }

   /**
    * The back of the surface is adiabatic.  The heat flux from the surface is blocked.
    */
   public static class Insulated extends Backing
   {
      static final long serialVersionUID = 1L;

      @Override
      public int hashCode()
      {
         // Uses the same by-class rule as Exposed.
         return Insulated.class.hashCode();
      }

      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof Insulated;
      }
   }

   /**
    * The back of the surface faces a gap of air at a given temperature.
    */
   public static class AirGap extends Backing
   {
      static final long serialVersionUID = 1L;

      public final UnitDouble d_airTemp;

      public AirGap()
      {
         // A new air gap defaults to 20 degrees Celsius.
         this( new UnitDouble( 20, SI.CELSIUS ) );
      }

      public AirGap( UnitDouble airTemp )
      {
         d_airTemp = airTemp;
      }

      @Override
      public int hashCode()
      {
         // The hash depends only on the air temperature, the one field that equals compares.
         return 31*7 + theUtil.hashCode( d_airTemp );
      }

      @Override
      public boolean equals( Object obj )
      {
         // An AirGap matches only another AirGap at the same temperature, never Exposed or
         // Insulated.
         return obj instanceof AirGap && theUtil.equal( d_airTemp, ((AirGap)obj).d_airTemp );
      }
   }
}
