/*
 * Converts an old-format liquid fuel Material into a new pyrolysing material plus a one-layer flat
 * surface that uses it. getDescLiqFuel reads the initial wall temperature, backing and heats, and
 * builds the pyrolysis through getLiquidPyrolysis. It then takes thermal properties and thickness
 * from Convert, registers the new material in the supplied MaterialManager and wraps it in a
 * single-layer SurfComposition. Finally it reports old keys outside a fixed accepted list and
 * returns a LayeredSurfDesc carrying the caller's particle injection, the burn-away flag and the
 * surface density.
 */
package eltabex.io.eltabexV4V5;

import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.mat.IPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts;
import eltabex.legacy_2012_1.domain.boundcond.surf.Fuel;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISlip;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

import thunderheadeng.util.WarningReport;

public class CvtLiquid {
   private static final String HEAT_OF_VAPORIZATION         = "HEAT_OF_VAPORIZATION";
   private static final String HEAT_OF_COMBUSTION           = "HEAT_OF_COMBUSTION";
   private static final String BURNING_RATE_MAX             = "BURNING_RATE_MAX";
   private static final String FUEL_FRACTION                = "FUEL_FRACTION";   
   private static final String EMISSIVITY                   = "EMISSIVITY";
   private static final String BACKING                      = "BACKING";   
   private static final String TMPWAL0                      = "TMPWAL0";
   private static final String KS                           = "KS";
   private static final String RAMP_KS                      = "RAMP_KS";
   private static final String C_P                          = "C_P";
   private static final String RAMP_C_P                     = "RAMP_C_P";   
   private static final String DELTA                        = "DELTA";
   private static final String DENSITY                      = "DENSITY";
   private static final String SURFACE_DENSITY              = "SURFACE_DENSITY";

   private static final String ALPHA                        = "ALPHA";

   private static final String WALL_POINTS                  = "WALL_POINTS";
   private static final String DX_SOLID                     = "DX_SOLID";  

   private static final String BURN_AWAY                    = "BURN_AWAY";
   private static final String TMPIGN                       = "TMPIGN";
   private static final String PHASE                        = "PHASE";

   
   
   private static final String PARTICLES                    = "PARTICLES";
   private static final String PART_ID                      = "PART_ID";

   private static final String NPPC                         = "NPPC";
   
   public static ISurfDesc getDescLiqFuel(Material matOld,
                                          MaterialManager matsNew,
                                          ParticleInjection partInj,
                                          WarningReport rpt) {
      // ---------------- create pyrolysis model
      
      UnitDouble tmpWal0 = Convert.getUD(matOld,TMPWAL0);
      // BACKING
      String backing = (String) matOld.getValue(BACKING);

      // HEAT_OF_VAPORIZATION may be undefined
      UnitDouble heatOfVap = matOld.isDefined(HEAT_OF_VAPORIZATION) ?
            Convert.getUD(matOld, HEAT_OF_VAPORIZATION) : null ;
      // HEAT_OF_COMBUSTION 
      UnitDouble heatOfCombustion = matOld.isDefined(HEAT_OF_COMBUSTION) ? 
            Convert.getUD(matOld,HEAT_OF_COMBUSTION) : null;
      
      // ---------------------------- liquid reaction ----------------------
      
      UnitDouble tmpign = matOld.isDefined(TMPIGN) ? Convert.getUD(matOld, TMPIGN) :
         new UnitDouble(100.0,SI.CELSIUS);
      // compute fuelFrac from matOld
      double fuelFrac = Convert.getD(matOld,FUEL_FRACTION,0.0);
      // there is no field for waterFrac
      double waterFrac = 0.0; 
      // TMPIGN serves as the boiling temperature of the liquid reaction and defaults to 100 °C
      // when undefined, while FUEL_FRACTION defaults to 0.0, so a bare record passes 0.0 for both
      // fractions.
      IPyrolysis pyrolysis = getLiquidPyrolysis(tmpign,
                                                heatOfVap,heatOfCombustion,
                                                fuelFrac, waterFrac);

      // ---------------------------- Convert.ThermalProperties -------------------
      
      // thickness not known yet
      Convert.ThermalThickness thermalThickness = 
         Convert.getThermalProps(matOld, true, rpt);

      // ---------------- putObject material in materials
      
      // create material
      eltabex.legacy_2012_1.domain.boundcond.mat.Material mat =
         new eltabex.legacy_2012_1.domain.boundcond.mat.Material(matOld.getName() + "_MATL",
                                  pyrolysis,
                                  thermalThickness.d_thermalProps);
      // add to mats
      matsNew.add(mat);
      
      // ------------------ surfcomposition ----------------
      
      List<SurfComposition.SurfLayer.SurfComponent> comps =
         new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
      // The component wraps the material created just above, which is named after the old record
      // with _MATL appended (OIL becomes OIL_MATL) and is already added to matsNew; fraction 1.0
      // makes the layer consist entirely of that material.
      comps.add(new SurfComposition.SurfLayer.SurfComponent(1.0,mat));
      List<SurfComposition.SurfLayer> layers = new ArrayList<SurfComposition.SurfLayer>();  
      layers.add(new SurfComposition.SurfLayer(thermalThickness.d_thickness,comps));
      // The layer thickness comes from the thermal conversion, the initial temperature from
      // TMPWAL0 and the backing from Convert.getBacking mapping the BACKING string, with a default
      // TimeFunction as the ramp.
      SurfComposition surfComp  = new SurfComposition(
            tmpWal0, 
            TimeFunction.newDefault(), 
            Convert.getBacking(backing),
            false,
            null,  // IToFixedFctK
            layers);
      // BURN_AWAY             
      boolean burnAway = Convert.getB(matOld,BURN_AWAY,false);
      // SURFACE_DENSITY stays null when undefined, and BURN_AWAY defaults to false.
      UnitDouble surfDens = Convert.getUD(matOld,SURFACE_DENSITY,null);

      // --------------------- fuel -----------------------------
      
      Fuel.IReaction reac = new Fuel.MaterialReac();

      // ----------------- check for matOld field
      String fieldsIn[] = new String[] {
            HEAT_OF_VAPORIZATION
          , HEAT_OF_COMBUSTION
          , BACKING
          , EMISSIVITY
          , PARTICLES  // obtained from descriptor                         
          , NPPC       // obtained from descriptor
          , PART_ID    // obtained from descriptor
          , PHASE
          , TMPWAL0
          , KS 
          , RAMP_KS 
          , C_P 
          , RAMP_C_P
          , DELTA 
          , DENSITY 
          , TMPIGN
          , FUEL_FRACTION
          , BURN_AWAY
          , SURFACE_DENSITY
      };
      
      // Every listed key counts as handled and raises no report, including keys this method never
      // reads itself, such as EMISSIVITY and PHASE. PARTICLES, NPPC and PART_ID are listed because
      // their content arrives through partInj, and any other defined key on matOld is left to be
      // reported.
      Convert.checkForUnusedMatFieldsFromUsed(matOld, rpt, fieldsIn);

      // --------------- create surface ----------------
 
      return new LayeredSurfDesc(LayeredSurfDesc.Geometry.FLAT,
                               ISlip.DEFAULT,
                               reac,
                               surfComp,
                               null,
                               partInj,
                               burnAway,
                               null,
                               surfDens 
                               );
   } // getDescLiqFuel
   
   
   
   
   
   
   /**
    * Builds the liquid pyrolysis from a boiling temperature, a heat of vaporization, a heat of
    * combustion and the fuel and water fractions. The rate depends only on tBoil, the byproducts
    * take nuFuel, nuWater, a zero third fraction and hVap, and hoc passes through unchanged, even
    * when it is null.
    */
   private static IPyrolysis getLiquidPyrolysis(UnitDouble tBoil, 
                                                UnitDouble hVap, 
                                                UnitDouble hoc,
                                                double nuFuel, double nuWater) {
      // ---------------- ReacByproducts -----------------------
      
      LiquidReaction.Rate liqReacRate = new LiquidReaction.Rate(tBoil);
      // A missing heat of vaporization becomes a zero value before it reaches the byproducts, so
      // the byproducts never receive null for it.
      if (hVap == null) {
         // if null set to zero (46: specific energy dimension)
         hVap = SIUS.newud(0.0, UnitSystem.HEAT_OF_VAPORIZATION);
      }
      ReacByproducts byProducts 
         = new ReacByproducts(nuFuel,nuWater,0.0,null,hVap);   
      // This default instance only supplies its initial vapour flux to the returned object, so the
      // result always keeps the default value for that field.
      LiquidPyrolysis defPyro = new LiquidPyrolysis();
      LiquidReaction liqReac = new LiquidReaction(liqReacRate,byProducts);
      return new LiquidPyrolysis(hoc, defPyro.d_iniVaporFlux,liqReac);

   } // getLiquidPyrolysis
} // end of class CvtLiquid
