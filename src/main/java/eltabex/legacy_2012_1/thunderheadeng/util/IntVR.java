/*
 * Integer ranges are built only through the static factories. Each factory sets which bounds
 * AbstractValueRange checks and whether those bounds are inclusive, and fills any bound it does
 * not check with 0.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;

public class IntVR extends AbstractValueRange<Integer> implements Serializable {

   static final long serialVersionUID = 1L;

   // WARNING: As per AbstractValueRange, since check params are false, value ignored
   public static final IntVR UNBOUNDED = new IntVR(0, 0, false, false, false, false);

   private IntVR(int min, int max, boolean validateMin, boolean validateMax, boolean minInclusive, boolean maxInclusive) {
      super(min, max, validateMin, validateMax, minInclusive, maxInclusive);
   }

   public static IntVR unbounded() {
      return UNBOUNDED;
   }

   public static IntVR above(int min, boolean inclusive) {
      return new IntVR(min, 0, true, false, inclusive, false);
   }

   public static IntVR below(int max, boolean inclusive) {
      return new IntVR(0, max, false, true, false, inclusive);
   }

   public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
      return new IntVR(min, max, true, true, minInclusive, maxInclusive);
   }

   /**
    * {@inheritDoc}
    * Uses the value's own string representation.
    */
   public String format(Object value) {
      return value.toString();
   }

   /**
    * Ignores val and returns the first integer inside an exclusive minimum, e.g. min 3 gives 4.
    * With assertions on, the assert rejects a range that also checks a max equal to min.
    */
   protected Integer clampMinUnincl(Integer val) {
      assert !checksMax() || !getMinValue().equals(getMaxValue());
      return getMinValue().intValue() + 1;
   }

   /**
    * Likewise returns the last integer inside an exclusive maximum, e.g. max 10 gives 9.
    */
   protected Integer clampMaxUnincl(Integer val) {
      assert !checksMin() || !getMinValue().equals(getMaxValue());
      return getMaxValue().intValue() - 1;
   }

}
