/*
 * Groups the reaction choices a LayeredSurfDesc can hold, as implementations of IReaction; Fuel
 * itself has no fields. MaterialReac carries no data and returns false from invokesMixFrac.
 * ManualReac holds a HeatRelease, an ignition setting and a heat of vaporization, and answers
 * invokesMixFrac from its HeatRelease. Ignition is either immediate or at a given temperature.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class Fuel implements Serializable
{
   static final long serialVersionUID = 1L;

   //***************************************************************************
   // IReaction Interface
   //***************************************************************************

   //***************************************************************************
   //
   //***************************************************************************
   public static interface
   IReaction extends Serializable
   {
      //------------------------------------------------------------------------
      //
      public boolean
      invokesMixFrac();
   }

   //***************************************************************************
   // Inner IReaction Implementations
   //***************************************************************************

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   MaterialReac implements IReaction
   {
      /**
       * MaterialReac has no fields, so equals accepts any MaterialReac.
       */
      static final long serialVersionUID = 1L;


      //------------------------------------------------------------------------
      //
      @Override
      public  boolean
      equals(
         Object a_obj)
      {
         return a_obj instanceof MaterialReac;
      }

      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      invokesMixFrac()
      {
         return false;
      }

   }//end class MaterialReac

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   ManualReac implements IReaction
   {
      static final long serialVersionUID = 1L;

      /**
       * This is the source of invokesMixFrac; equals dereferences it, so it must be non-null.
       */
      public final HeatRelease d_heatRelease;
      /**
       * Set to ImmediateIgnite by default and compared directly in equals.
       */
      public final IIgnition d_ignition;
      /**
       * The only field that equals lets be null.
       */
      public final UnitDouble d_heatOfVap;

      //------------------------------------------------------------------------
      //
      public
      ManualReac()
      {
         // Arguments follow the constructor's order (heat release, heat of vaporization,
         // ignition), not the field order: a default HeatRelease, zero in HEAT_OF_VAPORIZATION
         // units, and immediate ignition.
         this(new HeatRelease(), SIUS.newud(0, UnitSystem.HEAT_OF_VAPORIZATION), new ImmediateIgnite());
      }

      //------------------------------------------------------------------------
      //
      public
      ManualReac(
         HeatRelease    a_heatRelease,
         UnitDouble  a_heatOfVap,
         IIgnition        a_ign)
      {
         d_heatRelease = a_heatRelease;
         d_heatOfVap   = a_heatOfVap;
         d_ignition    = a_ign;
      }

      //------------------------------------------------------------------------
      //
      @Override
      public  boolean
      equals(
         Object a_obj)
      {
         if (!(a_obj instanceof ManualReac))
         {
            return false;
         }

         ManualReac r = (ManualReac)a_obj;

         // d_heatOfVap is compared null-tolerantly inline; the other two fields are dereferenced
         // directly.
         return
            d_heatRelease.equals(r.d_heatRelease) &&
            d_ignition.equals(r.d_ignition) &&
            (d_heatOfVap == null ? r.d_heatOfVap == null : d_heatOfVap.equals(r.d_heatOfVap));
      }

      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      invokesMixFrac()
      {
         // With the default HeatRelease, an HRRType of 500, this returns true.
         return d_heatRelease.invokesMixFrac();
      }

      //***********************************************************************
      // Inner IIgnition Interface
      //***********************************************************************

      //***********************************************************************
      //
      //***********************************************************************
      public interface
      IIgnition extends Serializable
      {

      }

      //***********************************************************************
      // Inner Ignition Config Classes
      //***********************************************************************

      //***********************************************************************
      //
      //***********************************************************************
      public static class
      ImmediateIgnite implements IIgnition
      {
         /**
          * ImmediateIgnite has no fields, so every instance equals every other.
          */
         static final long serialVersionUID = 1L;

         @Override
         public  boolean
         equals(
            Object a_obj)
         {
            return a_obj instanceof ImmediateIgnite;
         }
      }

      //***********************************************************************
      //
      //***********************************************************************
      public static class
      TemperatureIgnite implements IIgnition
      {
         static final long serialVersionUID = 1L;

         /**
          * The temperature at which ignition happens; the default is 5000 degrees Celsius.
          */
         public final UnitDouble d_temperature;

         public
         TemperatureIgnite()
         {
            this(new UnitDouble(5000, SI.CELSIUS));
         }

         public
         TemperatureIgnite(
            UnitDouble a_temp)
         {
            d_temperature = a_temp;
         }

         @Override
         public  boolean
         equals(
            Object a_obj)
         {
            // The instanceof test guards the cast, and d_temperature must be non-null.
            return a_obj instanceof TemperatureIgnite &&
               d_temperature.equals(((TemperatureIgnite)a_obj).d_temperature);
         }
      }

   }//end class ManualReac
}
