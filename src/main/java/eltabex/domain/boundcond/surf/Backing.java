package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The surface material backing indicates whether the back of the
 * surface is exposed or insulated; and whether it's heat transfer properties
 * include a layer of gas. (An air gap)
 * 
 */
public abstract class Backing  implements Serializable
{
   final static long serialVersionUID = 1;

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
      // Returns a fresh instance rather than the shared EXPOSED constant; the two compare equal.
      return new Exposed();
   }



   //*******************************************************************************************************
   // Exposed

   /**
    * The back of the surface is exposed.  Heat flux from the surface is to the environment.
    */
   public static class Exposed extends Backing
   {
      final static long serialVersionUID = 1;

      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof Exposed;
      }

      @Override
      public int hashCode()
      {
         return Exposed.class.hashCode();
      }
   }


   //*******************************************************************************************************
   // Insulated


   /**
    * The back of the surface is adiabatic.  The heat flux from the surface is blocked.
    */
   public static class Insulated extends Backing
   {
      final static long serialVersionUID = 1;

      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof Insulated;
      }

      @Override
      public int hashCode()
      {
         return Insulated.class.hashCode();
      }
   }



   //*******************************************************************************************************
   // AirGap


   /**
    * This signifies that the air temperature for a material backing is controlled by a control function.
    */
   public static class AirGap extends Backing
   {
      final static long serialVersionUID = 1;

      public AirGap()
      {
         // A new air gap defaults to 20 degrees Celsius with the default time function.
         this( new UnitDouble(20, SI.CELSIUS), TimeFunction.newDefault() );
      }
      public AirGap( UnitDouble airTemp, TimeFunction<?> func )
      {
         d_airTemp     = airTemp;
         d_airTempRamp = func;
      }

      @Override
      public int hashCode()
      {
         int hash = 7;
         hash = 31*hash + theUtil.hashCode( d_airTemp );
         hash = 31*hash + theUtil.hashCode( d_airTempRamp );
         return hash;
      }

      @Override
      public boolean equals( Object obj )
      {
         if ( !(obj instanceof AirGap) )
            return false;
         AirGap other = (AirGap)obj;
         return theUtil.equal( d_airTemp, other.d_airTemp )
                && d_airTempRamp.equals( other.d_airTempRamp );
      }


      /**
       * Fills in fields that are null after reading an older stream, so later code can treat both
       * as non-null.
       */
      private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
      {
         in.defaultReadObject();
         if ( d_airTempRamp == null )
         {
            try
            {
               // The field is final, so it can be set here only through the reflective helper; any
               // failure is reported as an IOException.
               Util.assignFinalField( this, "d_airTempRamp", TimeFunction.newDefault() );
            }
            catch ( Exception e )
            {
               throw new IOException(e);
            }
         }
         if ( d_airTemp == null )
         {
            try
            {
               // Uses the same 20 degrees Celsius default as the no-argument constructor.
               Util.assignFinalField( this, "d_airTemp", new UnitDouble(20, SI.CELSIUS) );
            }
            catch ( Exception e )
            {
               throw new IOException(e);
            }
         }
      }

      public final UnitDouble        d_airTemp;        // Use none-null only if gap backing used
      public final TimeFunction<?>   d_airTempRamp;    // use none-null only if gap backing used
   }

}
