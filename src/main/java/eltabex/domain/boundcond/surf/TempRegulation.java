/*
 * Describes how a surface's temperature is governed, as one ThermalBCs set plus a heat transfer
 * coefficient, a logarithmic flag and a calculated-temperature flag, all in final fields. Static
 * factories build net heat flux, gross flux with convection, fixed temperature, calculated
 * temperature and adiabatic regulations, plus a general default. The first five kinds also have a
 * lazily created shared instance. The kind is never stored. The is* predicates infer it from which
 * ThermalBCs values are set, with fixed temperature as the fallback, so a factory given null
 * values can yield a different reported kind.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class TempRegulation implements Serializable {
   static final long serialVersionUID = 1L;

   /**
    * Left null by every shared default and by newDefault, through getDefaultHtCoef.
    */
   public final UnitDouble d_htCoef;
   public final ThermalBCs d_thermalBCs;
   public final boolean d_logarithmic;
   /**
    * Set true only by newCalcTempTR. It is what marks that kind, since its ThermalBCs has every
    * value and ramp null.
    */
   public final boolean d_calculatedTemp;

   /**
    * Private, so instances come only from the static factories.
    */
   private TempRegulation( ThermalBCs boundaryConds,
                           UnitDouble htCoef,
                           boolean log,
                           boolean calculatedTemp )
   {
      d_thermalBCs = boundaryConds;
      d_htCoef = htCoef;
      d_logarithmic = log;
      d_calculatedTemp = calculatedTemp;
   }

   //
   //  Net Heat Flux

   public static TempRegulation newNetHeatFluxTR( UnitDouble netHeatFlux,
                                                  TimeFunction netFluxRamp,
                                                  double emissivity,
                                                  UnitDouble htCoef,
                                                  boolean log )
   {
      // Every factory except newCalcTempTR takes this flag from getDefaultCalculatedTemp, which is
      // false.
      return new TempRegulation( ThermalBCs.newNetHeatFluxBCs(netHeatFlux, netFluxRamp, emissivity),
                                 htCoef,
                                 log,
                                 getDefaultCalculatedTemp() );
   }

   /**
    * Built on the first call to defaultNetHeatFluxTR and shared by every later caller.
    */
   private static TempRegulation s_defaultNetHeatFluxTR = null;

   public static TempRegulation defaultNetHeatFluxTR() {

      if( s_defaultNetHeatFluxTR == null ) {
         // Zero flux in SI heat-flux units, a default ramp, emissivity 0.9, no coefficient and a
         // non-logarithmic scale.
         s_defaultNetHeatFluxTR = newNetHeatFluxTR( new UnitDouble( 0, SIUS.getInstance().getUnit(UnitSystem.HEAT_FLUX) ),
                                                    TimeFunction.newDefault(),
                                                    0.9,
                                                    null,
                                                    false );
      }

      return s_defaultNetHeatFluxTR;
   }

   //
   //  Gross Heat Flux with Convection

   public static TempRegulation newFixedHeatFluxTR( UnitDouble temperature,
                                                    TimeFunction tempRamp,
                                                    UnitDouble heatFlux,
                                                    TimeFunction heatFluxRamp,
                                                    double emissivity,
                                                    UnitDouble htCoef,
                                                    boolean log )
   {
      // The temperature and flux fill ThermalBCs's convective group, so isGrossFluxTR reports this
      // kind only when heatFlux is non-null.
      return new TempRegulation( ThermalBCs.newTotalHeatFluxBCs(temperature, tempRamp, heatFlux, heatFluxRamp, emissivity),
                                 htCoef,
                                 log,
                                 getDefaultCalculatedTemp() );
   }

   private static TempRegulation s_defaultFixedHeatFluxTR = null;

   public static TempRegulation defaultFixedHeatFluxTR() {
      if( s_defaultFixedHeatFluxTR == null ) {
         // Zero temperature and zero flux, both in SI units, each with its own default ramp.
         s_defaultFixedHeatFluxTR = newFixedHeatFluxTR( new UnitDouble( 0, SIUS.getInstance().getUnit(UnitSystem.TEMP) ),
                                                        TimeFunction.newDefault(),
                                                        new UnitDouble( 0, SIUS.getInstance().getUnit(UnitSystem.HEAT_FLUX) ),
                                                        TimeFunction.newDefault(),
                                                        0.9,
                                                        null,
                                                        false );
      }

      return s_defaultFixedHeatFluxTR;
   }

   //
   //  Fixed Temperature

   public static TempRegulation newFixedTempTR( UnitDouble temperature,
                                                TimeFunction tempRamp,
                                                double emissivity,
                                                UnitDouble htCoef,
                                                boolean log )
   {
      return new TempRegulation( ThermalBCs.newFixedTempBCs(temperature, tempRamp, emissivity),
                                 htCoef,
                                 log,
                                 getDefaultCalculatedTemp() );
   }

   private static TempRegulation s_defaultFixedTempTR = null;

   public static TempRegulation defaultFixedTempTR() {

      if( s_defaultFixedTempTR == null ) {
         // Zero SI temperature, a default ramp, emissivity 0.9, no coefficient and a
         // non-logarithmic scale.
         s_defaultFixedTempTR = newFixedTempTR( new UnitDouble( 0, SIUS.getInstance().getUnit(UnitSystem.TEMP) ),
                                                TimeFunction.newDefault(),
                                                0.9,
                                                null,
                                                false );
      }

      return s_defaultFixedTempTR;
   }

   //
   //  Calculated Temperature

   public static TempRegulation newCalcTempTR( double emissivity,
                                               UnitDouble htCoef,
                                               boolean log )
   {
      // The only factory that sets the calculated flag; the boundary conditions themselves hold
      // just the emissivity.
      return new TempRegulation( ThermalBCs.newCalcTempBCs(emissivity),
                                 htCoef,
                                 log,
                                 true );
   }

   private static TempRegulation s_defaultCalcTempTR = null;

   public static TempRegulation defaultCalcTempTR() {
      if( s_defaultCalcTempTR == null ) {
         s_defaultCalcTempTR = newCalcTempTR( 0.9, null, false );
      }

      return s_defaultCalcTempTR;
   }

   //
   //  Default

   public static TempRegulation newDefault() {
      // Worked case: the net and convective fluxes stay null, the adiabatic and calculated flags
      // are false, and only the three ramps are filled. The predicates therefore classify the
      // result as a fixed-temperature regulation.
      return new TempRegulation( ThermalBCs.newDefaultBCs(),
                                 getDefaultHtCoef(),
                                 getDefaultLog(),
                                 getDefaultCalculatedTemp() );
   }

   //
   //  Adiabatic

   public static TempRegulation newAdiabaticTR( UnitDouble htCoef,
                                                boolean log )
   {
      // The coefficient and log flag are kept even though the boundary conditions are adiabatic,
      // with emissivity fixed at 1.0.
      return new TempRegulation( ThermalBCs.newAdiabaticBCs(),
                                 htCoef,
                                 log,
                                 getDefaultCalculatedTemp() );
   }

   private static TempRegulation s_defaultAdiabaticTR = null;

   public static TempRegulation defaultAdiabaticTR() {
      if( s_defaultAdiabaticTR == null ) {
         s_defaultAdiabaticTR = newAdiabaticTR( null, false );
      }

      return s_defaultAdiabaticTR;
   }

   //
   //  static helper methods

   public static double getDefaultEmissivity() {
      // Only newDefaultBCs reads this; the other factories and shared defaults pass 0.9 directly.
      return 0.9;
   }

   public static UnitDouble getDefaultHtCoef() {
      return null;
   }

   public static boolean getDefaultLog() {
      return false;
   }

   public static boolean getDefaultAdiabatic() {
      return false;
   }

   public static boolean getDefaultCalculatedTemp() {
      return false;
   }

   //
   //  methods

   public boolean isNetHeatFluxTR() {
      // Net flux is recognised by a non-null flux value alone, so newNetHeatFluxTR with a null
      // flux is not reported as net flux.
      return d_thermalBCs.d_netHeatFlux != null;
   }

   public boolean isAdiabaticTR() {
      return d_thermalBCs.d_isAdiabatic;
   }

   public boolean isFixedTempTR() {
      // Fixed temperature is the fallback. For example, newNetHeatFluxTR(null, ramp, 0.9, null,
      // false) fails every other test and is reported as fixed temperature.
      return !isNetHeatFluxTR() && !isAdiabaticTR() && !isGrossFluxTR() && !isCalcTempTR();
   }

   public boolean isCalcTempTR() {
      return d_calculatedTemp;
   }

   public boolean isGrossFluxTR() {
      return d_thermalBCs.d_convHeatFlux != null;
   }

   //
   //  Object implementation

   @Override
   public boolean equals( Object obj ) {

      if( !(obj instanceof TempRegulation) )
         return false;

      TempRegulation alt = (TempRegulation)obj;

      // d_calculatedTemp is not compared, so two regulations that differ only in that flag compare
      // equal.
      return theUtil.equal( this.d_htCoef, alt.d_htCoef ) &&
             this.d_logarithmic == alt.d_logarithmic &&
             this.d_thermalBCs.equals( alt.d_thermalBCs );
   }

   //
   //  inner classes

   public static class ThermalBCs implements Serializable {
      /**
       * Groups the values into three channels, each a value with its ramp: temperature, convective
       * flux and net flux. Emissivity and the adiabatic flag complete the set. Each factory fills
       * only its own channel and leaves the others null.
       */
      static final long serialVersionUID = 1L;

      public final UnitDouble d_temp;
      public final UnitDouble d_convHeatFlux;
      public final UnitDouble d_netHeatFlux;
      public final TimeFunction d_tempRamp;
      public final TimeFunction d_convFluxRamp;
      public final TimeFunction d_netFluxRamp;
      public final double d_emissivity;
      public final boolean d_isAdiabatic;

      private ThermalBCs( UnitDouble temp,
                          TimeFunction tempRamp,
                          UnitDouble convFlux,
                          TimeFunction convRamp,
                          UnitDouble netFlux,
                          TimeFunction netRamp,
                          double emissivity,
                          boolean isAdiabatic )
      {
         d_temp = temp;
         d_tempRamp = tempRamp;
         d_convHeatFlux = convFlux;
         d_convFluxRamp = convRamp;
         d_netHeatFlux = netFlux;
         d_netFluxRamp = netRamp;
         d_emissivity = emissivity;
         d_isAdiabatic = isAdiabatic;
      }

      @Override
      public int hashCode() {
         // Combines the same eight fields that equals compares, in a chain that starts at 7 and
         // multiplies by 31 before adding each field.
         int hash = 7;
         hash = 31 * hash + theUtil.hashCode( d_temp );
         hash = 31 * hash + theUtil.hashCode( d_tempRamp );
         hash = 31 * hash + theUtil.hashCode( d_netHeatFlux );
         hash = 31 * hash + theUtil.hashCode( d_netFluxRamp );
         hash = 31 * hash + theUtil.hashCode( d_convHeatFlux );
         hash = 31 * hash + theUtil.hashCode( d_convFluxRamp );
         hash = 31 * hash + theUtil.hashCode( d_emissivity );
         hash = 31 * hash + theUtil.hashCode( d_isAdiabatic );

         return hash;
      }

      @Override
      public boolean equals( Object obj ) {

         if( !(obj instanceof ThermalBCs) )
            return false;

         ThermalBCs alt = (ThermalBCs)obj;

         return theUtil.equal( this.d_temp, alt.d_temp ) &&
                theUtil.equal( this.d_tempRamp, alt.d_tempRamp ) &&
                theUtil.equal( this.d_netHeatFlux, alt.d_netHeatFlux ) &&
                theUtil.equal( this.d_netFluxRamp, alt.d_netFluxRamp ) &&
                theUtil.equal( this.d_convHeatFlux, alt.d_convHeatFlux ) &&
                theUtil.equal( this.d_convFluxRamp, alt.d_convFluxRamp ) &&
                theUtil.equal( this.d_emissivity, alt.d_emissivity ) &&
                theUtil.equal( this.d_isAdiabatic, alt.d_isAdiabatic );
      }

      public static ThermalBCs newFixedTempBCs( UnitDouble temp,
                                                TimeFunction tempRamp,
                                                double emissivity )
      {
         return new ThermalBCs( temp, tempRamp, null, null, null, null, emissivity, false );
      }

      public static ThermalBCs newAdiabaticBCs() {
         // Emissivity is fixed at 1.0 here regardless of any default.
         return new ThermalBCs( null, null, null, null, null, null, 1.0, true );
      }

      public static ThermalBCs newNetHeatFluxBCs( UnitDouble netFlux,
                                                  TimeFunction netFluxRamp,
                                                  double emissivity )
      {
         return new ThermalBCs( null, null, null, null, netFlux, netFluxRamp, emissivity, false );
      }

      public static ThermalBCs newTotalHeatFluxBCs( UnitDouble temp,
                                                    TimeFunction tempRamp,
                                                    UnitDouble convFlux,
                                                    TimeFunction convFluxRamp,
                                                    double emissivity )
      {
         return new ThermalBCs( temp, tempRamp, convFlux, convFluxRamp, null, null, emissivity, false );
      }

      public static ThermalBCs newCalcTempBCs( double emissivity )
      {
         // Holds only the emissivity, so its content is the same as fixed-temperature conditions
         // with a null temperature and ramp.
         return new ThermalBCs( null, null, null, null, null, null, emissivity, false );
      }

      public static ThermalBCs newDefaultBCs() {
         // Every channel gets a default ramp while its value stays null, so none of the flux
         // predicates fire.
         return new ThermalBCs( null, TimeFunction.newDefault(),
                                null, TimeFunction.newDefault(),
                                null, TimeFunction.newDefault(),
                                getDefaultEmissivity(), false );
      }
   }
}
