/*
 * Converts an old-format Material describing a fan or wind vent into a new surface descriptor.
 * cvtFanWind reads the signed flow from VOLUME_FLUX when it is defined and from VEL otherwise. A
 * negative value selects a supply, which createSupply builds as a BlowerSurfDesc with temperature
 * regulation, air flow and particle injection. Zero or positive selects an intake, which
 * createIntake builds as an InFlowSurfDesc holding only air flow. Both paths share getAirFlow,
 * which turns the flow magnitude, tangential velocity, velocity ramp and profile keys into an
 * AirFlow, and every method is static with no shared state.
 */
package eltabex.io.eltabexV4V5;

import java.util.Vector;

import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow;
import eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

import thunderheadeng.util.WarningReport;

public class CvtFanWind {
   /**
    * Keys of the old material record; the value of each constant equals its name.
    */
   private static final String TMPWAL  = "TMPWAL";
   private static final String TAU_Q    = "TAU_Q";
   private static final String RAMP_Q       = "RAMP_Q";
   
   private static final String VEL      = "VEL";
   private static final String VOLUME_FLUX   = "VOLUME_FLUX";
   
   private static final String VEL_T        = "VEL_T";
   
   private static final String TAU_V    = "TAU_V";
   private static final String RAMP_V       = "RAMP_V";
   
   private static final String VBC               = "VBC";
   private static final String PROFILE          = "PROFILE";
   private static final String PLE              = "PLE";
   private static final String Z0               = "Z0";

   
   public static ISurfDesc cvtFanWind(Material matOld,
                                      MaterialManager matsNew,
                                      ParticleList parts,
                                      WarningReport rpt) {
      // test for supply or intake
      // WARNING: IN v4 air flow is either a volume flow rate
      //          or normal flow speed
      //          VOLUME_FLUX versus VEL
      //          NEGATIVE indicates supply
      UnitDouble flow = null;
      if (matOld.isDefined(VOLUME_FLUX)) {
         flow = Convert.getUD(matOld, VOLUME_FLUX);
      } else {
         flow = Convert.getUD(matOld, VEL);
      }
      // Only the sign matters here: VEL = -2.0 picks a supply and VEL = 0.0 an intake, and
      // getAirFlow takes the magnitude later. This method and getAirFlow test the keys in opposite
      // order, so when both are set the direction comes from VOLUME_FLUX and the rate comes from
      // VEL.
      if (flow.getValueNoUnit() < 0.0) {
         return createSupply(matOld,parts,rpt);
      } else {
         return createIntake(matOld,parts,rpt);
      }
   } // cvtFanWind
   
   
   public static AirFlow getAirFlow(Material matOld,
                                    WarningReport rpt) {
      // VEL_T
      Vector<UnitDouble> velT = Convert.getVUD(matOld,VEL_T);
      UnitDouble velU = null;
      UnitDouble velV = null;
      // When VEL_T is present it must hold at least two entries, with the first becoming the u and
      // the second the v tangential component; when it is absent both fall back to zero.
      if (velT != null) {
         velU = velT.get(0);
         velV = velT.get(1);
      } else {
         // 8: velocity dimension
         velU = SIUS.newud(0.0,UnitSystem.VELOCITY);
         velV = SIUS.newud(0.0,UnitSystem.VELOCITY);
      }
      
      // --------------------------------
      // get rate time fun
      
      TimeFunction tfVel = Convert.tfFromMaterial(matOld,TAU_V,RAMP_V);
      
      // --------------------------------
      
      UnitDouble udVel = null;
      UnitDouble udVolFlux = null;
      
      
      // ------------- AirFlow -----------------------------
      AirFlow.ValRate rate = null;
      // VEL wins over VOLUME_FLUX here, and only the magnitude is stored because the sign has
      // already chosen supply or intake, so -2.0 becomes 2.0.
      if (matOld.isDefined(VEL)) {
         udVel = Convert.getUD(matOld, VEL);
         if (udVel.getValueNoUnit() < 0) {
            udVel = udVel.negate(); // use the magnitude
         }
         // create 
         rate = new AirFlow.NormalVel(udVel,velU,velV,tfVel,null);
      } else {
         udVolFlux = Convert.getUD(matOld,VOLUME_FLUX);
         if (udVolFlux.getValueNoUnit() < 0.0) {
            udVolFlux = udVolFlux.negate();
         }
         // create
         rate = new AirFlow.VolumeFlux(udVolFlux,velU,velV,tfVel,null);
      }
      
      // ------------ AirFlow.IProfile ------------------------
      
      String profile = (String)matOld.getValue(PROFILE);
      AirFlow.IProfile prof = null;
      // The profile falls back to top hat when PROFILE is absent or holds any other string;
      // ATMOSPHERIC also reads PLE, defaulting to 0.0, and Z0.
      if ((profile != null) && profile.equals("PARABOLIC")) {
         prof = new AirFlow.ParabolicProf();
      } else if ((profile != null) && profile.equals("ATMOSPHERIC")) {
         double ple = Convert.getD(matOld, PLE, 0.0);
         UnitDouble z0 = Convert.getUD(matOld, Z0);
         prof = new AirFlow.AtmosphericProf(ple, z0);
      } else {
         prof = new AirFlow.TopHatProf();
      }

      // ------------ AirFlow --------------------------
      
      return new AirFlow(rate,prof,null);
   } // getAirFlow
   
   public static ISurfDesc createSupply(Material matOld,
                                        ParticleList parts,
                                        WarningReport rpt) {
      // Only the supply path reads temperature regulation; the intake path names those keys for
      // the warning report instead.
      TempRegulation tReg = CvtSolid.getTempRegulation(matOld,rpt); 
      // --------------------------------------------------------
      
      AirFlow airFlow = getAirFlow(matOld,rpt);
      
      // -----------------------------------------------------------
      
      ParticleInjection partInj = Convert.getPartInj(matOld, parts); 
      
      // --------------------------------------------------
      
      return new BlowerSurfDesc(tReg,airFlow,partInj);
   } // createSupply
   
   public static ISurfDesc createIntake(Material matOld,
                                        ParticleList parts,
                                        WarningReport rpt) {
      // ------------------ airflow -----------------------------------
      
      AirFlow airFlow = getAirFlow(matOld,rpt);
      
      // -------------- check for fields that won't be converted ------------
      
      Convert.checkForUnusedMatFieldsFromUnused(matOld, rpt,TMPWAL,TAU_Q,RAMP_Q);
      
      // Before this return, TMPWAL, TAU_Q and RAMP_Q are passed to the unused-field check because
      // they are the temperature keys that only the supply path consumes, so an intake that sets
      // them gets them reported rather than silently dropped.
      return new InFlowSurfDesc(airFlow);
   } // createIntake

} // end of class
