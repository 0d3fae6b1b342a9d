package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * This contains surface definitions for various ways that materials can be modeled as fuel.
 * In particular, reaction kinetics are handled here.
 * 
 */
public class Fuel implements Serializable
{
   final static long serialVersionUID = 1;

   //**************************************************************************************************************************
   // Chemical Reactions

   /**
    * This indicates the ways that surface material can be modeled as fuel.
    *
    */
   public static interface         IReaction  extends Serializable{}

   /**
    * This indicates that fuel reaction kinetics are to be inherited from a material.
    */
   public static class MaterialReac implements IReaction
   {
      final static long serialVersionUID = 1;

      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof MaterialReac;
      }
   }


   /**
    * This indicates that some form of manual reaction kinetics are to be used.
    * Though this is called "Manual Reaction Kinetics", it is really much more specific
    * that generic manual kinetics, as in this version it only associates an ignition trigger
    * and a heat of vaporization with the heat release.
   */
   public static class ManualReac implements IReaction
   {
      final static long serialVersionUID = 1;

      public ManualReac()
      {
         // Defaults to a zero heat of vaporization in unit code 46 and immediate ignition.
         this( new HeatRelease(), SIUS.newud(0.0, UnitSystem.HEAT_OF_VAPORIZATION ), new ImmediateIgnite() );
      }
      public ManualReac( HeatRelease heatRelease, UnitDouble heatOfVap, IIgnition ignition )
      {
         d_heatRelease = heatRelease;
         d_heatOfVap   = heatOfVap;
         d_ignition     = ignition;
      }

      @Override
      public int hashCode()
      {
         int hash = 7;
         hash = 31*hash + theUtil.hashCode( d_heatRelease );
         hash = 31*hash + theUtil.hashCode( d_ignition );
         hash = 31*hash + theUtil.hashCode( d_heatOfVap );
         return hash;
      }
      @Override
      public boolean equals( Object obj )
      {
         if ( !(obj instanceof ManualReac) )
            return false;
         ManualReac r = (ManualReac) obj;
         // The heat of vaporization is the only field that is compared null-tolerantly; the other
         // two must be non-null.
         return d_heatRelease.equals( r.d_heatRelease )
                && d_ignition.equals( r.d_ignition )
                && ( null==d_heatOfVap ? null==r.d_heatOfVap
                     : d_heatOfVap.equals(r.d_heatOfVap) );
      }

      /**
       * This represents the triggers used for igniting fuels.
       *
       */
      public interface    IIgnition  extends Serializable {}

      /**
      * Ignites immediately
      */
      public static class ImmediateIgnite implements IIgnition
      {
         final static long serialVersionUID = 1;

         @Override
         public boolean equals( Object obj )
         {
            return obj instanceof ImmediateIgnite;
         }
      }

      /**
      * Ignites when the material reaches or exceeds this temperature
      */
      public static class TemperatureIgnite implements IIgnition
      {
         final static long serialVersionUID = 1;

         public TemperatureIgnite()
         {
            // The default trigger temperature is 4000 degrees Celsius.
            this( new UnitDouble(4000, SI.CELSIUS) );
         }
         public TemperatureIgnite( UnitDouble temp )
         {
            d_temperature = temp;
         }

         @Override
         public int hashCode()
         {
            int hash = 7;
            hash = 31*hash + theUtil.hashCode( d_temperature );
            return hash;
         }

         @Override
         public boolean equals( Object obj )
         {
            // Compares the temperatures directly, so a null temperature throws here.
            return obj instanceof TemperatureIgnite
                   && d_temperature.equals( ( (TemperatureIgnite)obj).d_temperature );
         }

         public final UnitDouble d_temperature;
      }


      //***************************************************************************************************************************
      // Data 

      public final HeatRelease  d_heatRelease;    // must not be null

      public final UnitDouble   d_heatOfVap;        // can be null

      public final IIgnition    d_ignition;       // must not be null. 
   }


}
