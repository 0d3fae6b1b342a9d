package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

/** An ADblCompareOp that outputs true if and only if its input value is less than a specified comparison value. */
public class DblLessThanOp extends ADblCompareOp
{
/** Constructor for a DblLessThanOp.

    @param n See superclass. */
  public DblLessThanOp(UnitDouble n)
  { super(n); }

/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this DblLessThanOp for equality with another
    object. */
  public boolean equals(Object obj)
  { return obj instanceof DblLessThanOp && super.equals(obj); }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this DblLessThanOp. */
  public int hashCode()
  { return super.hashCode() + 422735; }

  /**
   * This uses the same label key as the integer less-than control, so both default names read the
   * same.
   */
  protected String getDefaultName()
  { return Intl.intl("less"); }

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
