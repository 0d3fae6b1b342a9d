/*
 * Describes how much heat a burning surface gives off. A Type carries a time-varying amount in
 * either HRRPUA or MLRPUA units, and an extinguishing coefficient sits alongside it. Both Type
 * subclasses extend TimeBasedValue<UnitDouble>, pairing the value with a TimeFunction.
 * invokesMixFrac passes straight to the Type, which answers true only when its value is positive.
 * BurnerSurfDesc and Fuel.ManualReac forward their own invokesMixFrac here.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class HeatRelease implements Serializable
{
   static final long serialVersionUID = 1L;

   /**
    * The concrete class decides the kind of amount, HRRType or MLRType, and so its unit.
    */
   public final Type d_type;
   /**
    * Defaults to zero and must be non-null for equals.
    */
   public final UnitDouble d_extingCoeff;

   //---------------------------------------------------------------------------
   //
   public
   HeatRelease()
   {
      // Default: an HRRType of 500 HRRPUA with the default time function, so a default HeatRelease
      // reports invokesMixFrac as true.
      this(new HRRType(), new UnitDouble(0, SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT)));
   }

   //---------------------------------------------------------------------------
   //
   public
   HeatRelease(
      Type        a_type,
      UnitDouble  a_extingCoeff)
   {
      d_type         = a_type;
      d_extingCoeff  = a_extingCoeff;
   }


   //***************************************************************************
   // HeatRelease Implementation
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   public boolean
   invokesMixFrac()
   {
      return d_type.invokesMixFrac();
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   equals(
      Object a_obj)
   {
      if (!(a_obj instanceof HeatRelease))
      {
         return false;
      }

      HeatRelease hr = (HeatRelease)a_obj;
      // Both fields are dereferenced directly, so neither may be null.
      return
         d_type.equals(hr.d_type) &&
         d_extingCoeff.equals(hr.d_extingCoeff);
   }



   //***************************************************************************
   // Inner Type Classes
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   public static abstract class
   Type extends TimeBasedValue<UnitDouble>
   {
      /**
       * Shared base that fixes the value type to UnitDouble and makes each subclass decide whether
       * it invokes MixFrac.
       */
      static final long serialVersionUID = 1L;

      //------------------------------------------------------------------------
      //
      public
      Type(
         UnitDouble  a_val,
         TimeFunction   a_func)
      {
         super(a_val, a_func);
      }

      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         // Checks Type before deferring to TimeBasedValue's comparison; each subclass adds its own
         // class check on top.
         return a_obj instanceof Type && super.equals(a_obj);
      }

      //------------------------------------------------------------------------
      //
      public abstract boolean
      invokesMixFrac();
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   HRRType extends Type
   {
      static final long serialVersionUID = -2937414973907714621L;

      //------------------------------------------------------------------------
      //
      public
      HRRType()
      {
         // Example: invokesMixFrac tests 500 > 0 and returns true for this default.
         this(new UnitDouble(500, SIUS.unit(UnitSystem.HRRPUA)), TimeFunction.newDefault());
      }

      //------------------------------------------------------------------------
      //
      public
      HRRType(
         UnitDouble  a_hrr,
         TimeFunction   a_func)
      {
         super(a_hrr, a_func);
      }

      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         // An MLRType with the same value and function is not equal, since this check requires
         // HRRType.
         return a_obj instanceof HRRType && super.equals(a_obj);
      }

      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      invokesMixFrac()
      {
         // Only the sign of the unitless number matters: 500 gives true, while 0 or a negative
         // value gives false.
         return val.getValueNoUnit() > 0;
      }
   }

   //***************************************************************************
   //
   //***************************************************************************
   public static class
   MLRType extends Type
   {
      static final long serialVersionUID = 6552285593797687956L;

      //------------------------------------------------------------------------
      //
      public
      MLRType()
      {
         // Defaults to zero, so a default MLRType returns false from invokesMixFrac, unlike the
         // default HRRType.
         this(new UnitDouble(0, SIUS.unit(UnitSystem.MLRPUA)), TimeFunction.newDefault());
      }

      //------------------------------------------------------------------------
      //
      public
      MLRType(
         UnitDouble  a_mlr,
         TimeFunction   a_func)
      {
         super(a_mlr, a_func);
      }

      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      equals(
         Object a_obj)
      {
         return a_obj instanceof MLRType && super.equals(a_obj);
      }

      //------------------------------------------------------------------------
      //
      @Override
      public boolean
      invokesMixFrac()
      {
         // The same positive-value test as HRRType, applied to the MLRPUA value.
         return val.getValueNoUnit() > 0;
      }
   }
}
