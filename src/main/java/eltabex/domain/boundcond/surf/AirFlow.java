package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * An <em>AirFlow</em> encapsulates the rules for how air flows through a device such as a burner or blower.
 * 
 */
public class AirFlow implements Serializable
{
   final static long serialVersionUID = 1;

   public AirFlow()
   {
      // A new flow defaults to a zero volume flux with a top-hat profile.
      this( new VolumeFlux(), new TopHatProf() );
   }



   public AirFlow( Rate rate, IProfile profile )
   {
      d_rate    = rate;
      d_profile = profile;
   }

   @Override
   public int hashCode()
   {
      int hash = 7;
      hash = 31*hash + theUtil.hashCode( d_rate );
      hash = 31*hash + theUtil.hashCode( d_profile );
      return hash;
   }
   @Override
   public boolean equals( Object obj )
   {
      if ( !(obj instanceof AirFlow) )
         return false;
      AirFlow flow = (AirFlow) obj;
      // Both parts are dereferenced directly, so a flow with a null rate or profile throws here
      // rather than comparing unequal.
      return d_rate.equals( flow.d_rate )
             && d_profile.equals( flow.d_profile );
   }


   //**************************************************************************************************************************
   // Data 

   public final Rate     d_rate; 
   public final IProfile d_profile;





   //**************************************************************************************************************************
   //**************************************************************************************************************************
   //**************************************************************************************************************************
   // Sub-Types



   //**************************************************************************************************************************
   // Rates

   /**
    * This encapsulates the ways that the rate of air flow can be specified.
    * 
    */
   public static class Rate implements Serializable
   {
      final static long serialVersionUID = 1;

      /**
       * Base for every rate method; the tangential components U and V and the time function are
       * shared by all of them.
       */
      public Rate( UnitDouble U, UnitDouble V, TimeFunction timeFunc, SpecInjList specInj )
      {
         tanVelU  = U;
         tanVelV  = V;
         func     = timeFunc;
         this.specInj  = specInj;
      }

      @Override
      public int hashCode()
      {
         int hash = 7;
         hash = 31*hash + theUtil.hashCode( this.tanVelU );
         hash = 31*hash + theUtil.hashCode( this.tanVelV );
         hash = 31*hash + theUtil.hashCode( this.func     );
         hash = 31*hash + theUtil.hashCode( this.specInj  );
         return hash;
      }
      @Override
      public boolean equals( Object obj )
      {
         if ( !(obj instanceof Rate) )
            return false;
         Rate r = (Rate) obj;
         // Only the injection list is compared null-tolerantly; U, V and the time function must be
         // non-null for equals to work.
         return tanVelU.equals( r.tanVelU )
                && tanVelV.equals( r.tanVelV )
                && func.equals( r.func )
                && theUtil.equal( this.specInj, r.specInj );
      }

      public final UnitDouble tanVelU;
      public final UnitDouble tanVelV;
      public final TimeFunction     func;
      public final SpecInjList  specInj;  // may be null
   }


   /**
    * This encapsulates the rate of air flow and the tangential velocity components U and V.
    * The available rates are volume flux, mass flux and normal velocity.
    */
   public static abstract class ValRate extends Rate
   {
      final static long serialVersionUID = 1;

      public ValRate( UnitDouble val, UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction func, SpecInjList specInj )
      {
         super(tanVelU, tanVelV, func, specInj );
         // Value-based rates accept only an injection list of type 1 (or none); checked only when
         // assertions are enabled.
         assert specInjValid(specInj);
         this.val   = val;
      }

      @Override
      public boolean equals( Object obj )
      {
         if ( !(obj instanceof ValRate) )
            return false;
         ValRate r = (ValRate) obj;
         // The subclass type test comes from each concrete rate, so a volume flux never equals a
         // normal velocity with the same value.
         return super.equals( obj )
                && val.equals( r.val );
      }

      public static boolean specInjValid( SpecInjList specInj )
      {
         // A null list is always valid; otherwise the type must match this family of rates, unlike
         // ExSpecMassFlux which needs type 0.
         return null==specInj || specInj.injType == SpecInjList.MASS_FRACTION;
      }

      /**
       * Only the class says what the number means: velocity, volume flux or mass flux.
       */
      public final UnitDouble   val;   // interpretation depends on the concrete sub class
   }







   //**************************************************************************************************************************
   // Rate Methods

   /**
    * This repesents the Normal Velocity method of specifying the air flow.
    *
    */
   public static class NormalVel extends ValRate
   {
      final static long serialVersionUID = 1;

      public NormalVel()
      {
         // All three values start at zero; the second argument selects the unit of each value.
         this( SIUS.newud(0.0, UnitSystem.VELOCITY ), SIUS.newud(0.0, UnitSystem.VELOCITY ), SIUS.newud(0.0, UnitSystem.VELOCITY ),
               TimeFunction.newDefault(), null );
      }
      public NormalVel( UnitDouble vel, UnitDouble U, UnitDouble V, TimeFunction func, SpecInjList specInj )
      {
         super(vel, U, V, func, specInj );
      }

      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof NormalVel
                && super.equals(obj);
      }

   }


   /**
    * This represents the vollume flux method of specifying the flow rate.
    */
   public static class VolumeFlux extends ValRate
   {
      final static long serialVersionUID = 1;

      public VolumeFlux()
      {
         // Only the flux value uses a different unit code from the tangential components.
         this( SIUS.newud(0.0, UnitSystem.VOLUME_FLUX ), SIUS.newud(0.0, UnitSystem.VELOCITY ), SIUS.newud(0.0, UnitSystem.VELOCITY ),
               TimeFunction.newDefault(), null );
      }

      public VolumeFlux( UnitDouble volFlux, UnitDouble U, UnitDouble V, TimeFunction func, SpecInjList specInj )
      {
         super(volFlux, U, V, func, specInj );
      }

      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof VolumeFlux
                && super.equals(obj);
      }
   }


   /**
    * This represents the total mass flux method of specifying the flow rate.
    */
   public static class TotalMassFlux extends ValRate
   {
      final static long serialVersionUID = 1;

      public TotalMassFlux()
      {
         super( SIUS.newud(0.0, UnitSystem.MASS_FLUX ), SIUS.newud(0.0, UnitSystem.VELOCITY ), SIUS.newud(0.0, UnitSystem.VELOCITY ),
               TimeFunction.newDefault(), null );

      }

      public TotalMassFlux( UnitDouble fluxTotal, UnitDouble U, UnitDouble V, TimeFunction func, SpecInjList specInj )
      {
         super( fluxTotal, U, V, func, specInj );
      }

      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof TotalMassFlux
                && super.equals(obj);
      }
   }




   /**
    * This represents a flow rate given through explicit per-species mass fluxes,
    * so it carries no single rate value.
    */
   public static class ExSpecMassFlux extends Rate
   {
      final static long serialVersionUID = 1;

      public ExSpecMassFlux()
      {
         this( SIUS.newud(0.0, UnitSystem.VELOCITY ), SIUS.newud(0.0, UnitSystem.VELOCITY ), TimeFunction.newDefault(), null );
      }

      public ExSpecMassFlux( UnitDouble U, UnitDouble V, TimeFunction timeFunc, SpecInjList specInj )
      {
         super(U, V, timeFunc, specInj );
         // Per-species mass flux requires an injection list of type 0, the opposite of the
         // value-based rates.
         assert specInjValid(specInj);
      }

      @Override
      public int hashCode()
      {
         int hash = 7;
         // Adds a different multiplier on top of the base hash, so an equal-looking base Rate
         // hashes differently.
         hash = 41*hash + super.hashCode();
         return hash;
      }
      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof ExSpecMassFlux
                && super.equals(obj);
      }

      public static boolean specInjValid( SpecInjList specInj )
      {
         return null==specInj || specInj.injType == SpecInjList.MASS_FLUX;
      }

   }






   //*****************************************************************************************************************
   // Profiles

   /**
    * This signifies the ways that the flow profile of a device can be specified
    */
   public interface IProfile extends Serializable
   {
   }


   /**
    * This signifies that the user wishes to have a topHat flow profile.
    */
   public static class TopHatProf implements IProfile
   {
      final static long serialVersionUID = 1;

      @Override
      public boolean equals( Object obj )
      {
         // Profiles without data are equal to any instance of the same class; hashCode matches this.
         return obj instanceof TopHatProf;
      }

      @Override
      public int hashCode()
      {
         return TopHatProf.class.hashCode();
      }
   }



   /**
    * This signifies that the user wishes to have a parabolic flow profile.
    */
   public static class ParabolicProf implements IProfile
   {
      final static long serialVersionUID = 1;

      @Override
      public boolean equals( Object obj )
      {
         return obj instanceof ParabolicProf;
      }

      @Override
      public int hashCode()
      {
         return ParabolicProf.class.hashCode();
      }
   }








   /**
    * This specifies that the user wishes to have a profile based on an atmospheric velocity gradient.
    * In particular, the "power law" must be used where...
    * velocity(Z) = velocity(Z_ref) * (Z / Z_ref)^alpha
    * Where:
    * Z_ref = height above ground where the velocity is measured or estimated. 
    *         Typically 10 m, but can also be 1000 feet
    * alpha = the power law exponent (0.3 is common, though lower values are sometimes used) 
    * velocity(Z_ref) = the reference velocity at the reference height above the ground.
    */
   public static class AtmosphericProf implements IProfile
   {
      final static long serialVersionUID = 1;

      public AtmosphericProf()
      {
         // Defaults to the common exponent 0.3 at a 10 m reference height.
         this( 0.3, new UnitDouble(10, SI.METER) );
      }
      public AtmosphericProf( double exponent, UnitDouble origin )
      {
         d_exponent = exponent;
         d_origin   = origin;
      }

      @Override
      public int hashCode()
      {
         int hash = 7;
         hash = 31*hash + theUtil.hashCode(d_exponent);
         hash = 31*hash + theUtil.hashCode(d_origin);
         return hash;
      }

      @Override
      public boolean equals( Object obj )
      {
         if ( !(obj instanceof AtmosphericProf) )
            return false;
         AtmosphericProf prof = (AtmosphericProf) obj;
         // The exponent is compared with exact double equality, so 0.3 computed two ways may not
         // match.
         return d_exponent == prof.d_exponent
                && d_origin.equals( prof.d_origin );
      }


      public final double    d_exponent;   // a.k.a "alpha", which in the power law the exponent term
      public final UnitDouble   d_origin;     // a.k.a Z_ref, or the height above the ground where the velocity is measured or estimated. 
                                             // Typically 10 m, but can also be 1000 feet
   }


}
