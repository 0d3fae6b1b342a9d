/*
 * Describes the air a surface pushes out. A Rate says how much flows and with what tangential
 * velocity, an IProfile shapes the flow across the surface, and an AirDuct is optional. ValRate
 * adds a single magnitude to Rate and is specialised into NormalVel, VolumeFlux and TotalMassFlux.
 * ExSpecMassFlux carries no magnitude and expects its species injection list to be of MASS_FLUX
 * type. Every class here holds only final fields, and each subclass's equals first checks its own
 * type, so a NormalVel and a VolumeFlux with equal numbers never compare equal.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class AirFlow implements Serializable
{
   static final long serialVersionUID = 1L;

   /**
    * equals calls equals on this directly, so it must be non-null.
    */
   public final Rate d_rate;
   public final IProfile d_profile;
   /**
    * The no-argument constructor leaves this null, so equals compares it through theUtil.equal.
    */
   public final AirDuct d_duct;
   
      
         
   //---------------------------------------------------------------------------
   //
   public
   AirFlow()
   {
      // Default flow: a NormalVel with zero normal and tangential velocities and the default time
      // function, a top-hat profile, and no duct.
      this(new NormalVel(), new TopHatProf(), null);
   }

   //---------------------------------------------------------------------------
   //
   public
   AirFlow(
      Rate  a_rate,
      IProfile   a_profile,
      AirDuct    a_duct)
   {
      d_rate   = a_rate;
      d_profile   = a_profile;
      d_duct      = a_duct;
   }
   
   //***************************************************************************
   // AirFlow Implementation
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   equals(
      Object a_obj)
   {
      if (!(a_obj instanceof AirFlow))
      {
         return false;
      }

      AirFlow af = (AirFlow)a_obj;

      // Rate and profile are dereferenced directly and must be non-null; only the duct may be
      // null.
      return 
         d_rate.equals(af.d_rate) &&
         d_profile.equals(af.d_profile) &&
         theUtil.equal(d_duct, af.d_duct);
   }

   //***************************************************************************
   // Inner Rate Classes
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   public static class
   Rate implements Serializable
   {
      /**
       * Base of the rate family; it can be instantiated on its own and carries the parts every
       * rate shares.
       */
      static final long serialVersionUID = 1L;
   
      /**
       * The two tangential velocity components, present on every Rate whatever way the normal
       * amount is given; each subclass's no-argument constructor sets both to zero in velocity
       * units.
       */
      public final UnitDouble tanVelU, tanVelV;
      /**
       * Compared with a direct equals call, so it must be non-null.
       */
      public final TimeFunction func;
      /**
       * Optional species injection list. ValRate asserts MASS_FRACTION and ExSpecMassFlux asserts
       * MASS_FLUX, while a plain Rate accepts any type.
       */
      public final SpecInjList specInj;
   
      //------------------------------------------------------------------------
      //
      public
      Rate(
         UnitDouble  a_tanVelU,
         UnitDouble  a_tanVelV,
         TimeFunction   a_timeFunc,
         SpecInjList    a_specInj)
      {
         tanVelU   = a_tanVelU;
         tanVelV   = a_tanVelV;
         func        = a_timeFunc;
         specInj     = a_specInj;
      }
   
      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         // The pattern-matching instanceof also lets Rate subclasses through; narrowing to a
         // concrete subclass is left to each subclass's equals.
         if (!(a_obj instanceof Rate es))
         {
            return false;
         }
   
         // The velocities and the function are dereferenced and must be non-null; only specInj
         // goes through theUtil.equal.
         return
            tanVelU.equals(es.tanVelU) && 
            tanVelV.equals(es.tanVelV) && 
            func.equals(es.func) &&
            theUtil.equal(specInj, es.specInj);
      }
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static abstract class
   ValRate extends Rate
   {
      static final long serialVersionUID = 1L;
      /**
       * The single magnitude of the flow. Its unit depends on the subclass's default: velocity for
       * NormalVel, volume flux for VolumeFlux, mass flux for TotalMassFlux.
       */
      public final UnitDouble val;
   
      //------------------------------------------------------------------------
      //
      public
      ValRate(
         UnitDouble  a_val,
         UnitDouble  a_tanVelU,
         UnitDouble  a_tanVelV,
         TimeFunction   a_timeFunc,
         SpecInjList    a_specInj)
      {
         super(a_tanVelU, a_tanVelV, a_timeFunc, a_specInj);
         // This resolves to ValRate.specInjValid, which allows only null or MASS_FRACTION. Java
         // asserts run only when assertions are enabled; otherwise the list is stored unchecked.
         assert specInjValid(a_specInj);
         val = a_val;
      }
   
      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         if (!(a_obj instanceof ValRate))
         {
            return false;
         }
   
         ValRate r = (ValRate)a_obj;
   
         // super.equals already requires a Rate with equal velocities, function and injection; val
         // is compared last and must be non-null.
         return super.equals(a_obj) && val.equals(r.val);
      }
   
      //------------------------------------------------------------------------
      //
      public static boolean
      specInjValid(
         SpecInjList a_inj)
      {
         // Example: null passes because no species are injected, a list whose injType is
         // MASS_FRACTION passes, and a MASS_FLUX list fails the constructor's assertion.
         return a_inj == null || a_inj.injType == SpecInjList.MASS_FRACTION;
      }
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   NormalVel extends ValRate
   {
      static final long serialVersionUID = 1L;
   
      //------------------------------------------------------------------------
      //
      public
      NormalVel()
      {
         // Zero normal velocity, zero tangential velocities, the default time function and no
         // species injection.
         this(
            SIUS.newud(0, UnitSystem.VELOCITY),
            SIUS.newud(0, UnitSystem.VELOCITY),
            SIUS.newud(0, UnitSystem.VELOCITY),
            TimeFunction.newDefault(),
            null);
      }
   
      //------------------------------------------------------------------------
      //
      public
      NormalVel(
         UnitDouble  a_vel,
         UnitDouble  a_tanVelU,
         UnitDouble  a_tanVelV,
         TimeFunction   a_timeFunc,
         SpecInjList    a_specInj)
      {
         super(a_vel, a_tanVelU, a_tanVelV, a_timeFunc, a_specInj);
      }
   
      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         // Requiring NormalVel keeps a VolumeFlux or TotalMassFlux with the same numbers unequal,
         // since ValRate.equals on its own accepts any ValRate.
         return a_obj instanceof NormalVel && super.equals(a_obj);
      }
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   VolumeFlux extends ValRate
   {
      static final long serialVersionUID = 1L;
   
      //------------------------------------------------------------------------
      //
      public
      VolumeFlux()
      {
         // Zero in UnitSystem.VOLUME_FLUX units for the magnitude; the tangential parts stay in
         // velocity units.
         this(
            SIUS.newud(0, UnitSystem.VOLUME_FLUX),
            SIUS.newud(0, UnitSystem.VELOCITY),
            SIUS.newud(0, UnitSystem.VELOCITY),
            TimeFunction.newDefault(),
            null);
      }
   
      //------------------------------------------------------------------------
      //
      public
      VolumeFlux(
         UnitDouble  a_volFlux,
         UnitDouble  a_tanVelU,
         UnitDouble  a_tanVelV,
         TimeFunction   a_timeFunc,
         SpecInjList a_specInj)
      {
         super(a_volFlux, a_tanVelU, a_tanVelV, a_timeFunc, a_specInj);
      }
   
      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         // The class test keeps this unequal to other ValRate kinds with matching values.
         return a_obj instanceof VolumeFlux && super.equals(a_obj);
      }
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   TotalMassFlux extends ValRate
   {
      static final long serialVersionUID = 1L;
   
      //------------------------------------------------------------------------
      //
      public
      TotalMassFlux()
      {
         // This goes straight to the ValRate constructor instead of this(...). The result is the
         // same: zero mass flux, zero tangential velocities, the default time function and no
         // injection.
         super(
            SIUS.newud(0, UnitSystem.MASS_FLUX),
            SIUS.newud(0, UnitSystem.VELOCITY),
            SIUS.newud(0, UnitSystem.VELOCITY),
            TimeFunction.newDefault(),
            null);
      }
   
      //------------------------------------------------------------------------
      //
      public
      TotalMassFlux(
         UnitDouble  a_fluxTotal,
         UnitDouble  a_tanVelU,
         UnitDouble  a_tanVelV,
         TimeFunction   a_timeFunc,
         SpecInjList a_specInj)
      {
         super(a_fluxTotal, a_tanVelU, a_tanVelV, a_timeFunc, a_specInj);
      }
   
      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         // The class test keeps this unequal to NormalVel or VolumeFlux with matching values.
         return a_obj instanceof TotalMassFlux && super.equals(a_obj);
      }
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   ExSpecMassFlux extends Rate
   {
      /**
       * Extends Rate directly, so it has no val field. It carries only the tangential velocities,
       * time function and injection list.
       */
      static final long serialVersionUID = 1L;
   
      //------------------------------------------------------------------------
      //
      public
      ExSpecMassFlux()
      {
         this(
            SIUS.newud(0, UnitSystem.VELOCITY),
            SIUS.newud(0, UnitSystem.VELOCITY),
            TimeFunction.newDefault(),
            null);
      }
   
      //------------------------------------------------------------------------
      //
      public
      ExSpecMassFlux(
         UnitDouble  a_tanVelU,
         UnitDouble  a_tanVelV,
         TimeFunction   a_timeFunc,
         SpecInjList a_specInj)
      {
         super(a_tanVelU, a_tanVelV, a_timeFunc, a_specInj);
         // This resolves to ExSpecMassFlux's own specInjValid, not ValRate's, because the class
         // extends Rate. The accepted type is therefore MASS_FLUX rather than MASS_FRACTION.
         assert specInjValid(a_specInj);
      }
   
      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         return a_obj instanceof ExSpecMassFlux && super.equals(a_obj);
      }
   
      //------------------------------------------------------------------------
      //
      public static boolean
      specInjValid(
         SpecInjList a_inj)
      {
         // Null means no species list; otherwise only MASS_FLUX passes.
         return a_inj == null || a_inj.injType == SpecInjList.MASS_FLUX;
      }
   }

   //***************************************************************************
   // Inner Profile Classes
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   public static interface
   IProfile extends Serializable
   {

   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   AtmosphericProf implements IProfile
   {
      /**
       * Profile with two parameters, an exponent and an origin length.
       */
      static final long serialVersionUID = 1L;

      /**
       * Exponent of the profile; the default is 0.3.
       */
      public final double        d_exponent;
      /**
       * Origin length of the profile; the default is 10 m.
       */
      public final UnitDouble  d_origin;

      //------------------------------------------------------------------------
      //
      public
      AtmosphericProf()
      {
         this(0.3, new UnitDouble(10, SI.METER));
      }

      //------------------------------------------------------------------------
      //
      public
      AtmosphericProf(
         double         a_exponent,
         UnitDouble  a_origin)
      {
         d_exponent  = a_exponent;
         d_origin    = a_origin;
      }

      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         if (!(a_obj instanceof AtmosphericProf))
         {
            return false;
         }

         AtmosphericProf p = (AtmosphericProf)a_obj;
         // Exponents must match exactly under ==, and d_origin is dereferenced, so it must be
         // non-null.
         return
            d_exponent  == p.d_exponent &&
            d_origin.equals(p.d_origin);
      }
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   ParabolicProf implements IProfile
   {
      static final long serialVersionUID = 1L;
      
      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         // ParabolicProf has no fields, so any two instances are equal.
         return a_obj instanceof ParabolicProf;
      }
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   TopHatProf implements IProfile
   {
      static final long serialVersionUID = 1L;
      
      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         // TopHatProf has no fields, so every instance equals every other; it is the profile of a
         // default AirFlow.
         return a_obj instanceof TopHatProf;
      }
   }
}
