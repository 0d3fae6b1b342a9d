package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

/** An ADblCompareOp that outputs true if and only if its input value is greater than a specified comparison value. */
public class DblGreaterThanOp extends ADblCompareOp
{
/** Constructor for a DblGreaterThanOp.

    @param n See superclass. */
  public DblGreaterThanOp(UnitDouble n)
  { super(n); }

/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this DblGreaterThanOp for equality with another
    object. */
  public boolean equals(Object obj)
  { return obj instanceof DblGreaterThanOp && super.equals(obj); }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this DblGreaterThanOp. */
  public int hashCode()
  { return super.hashCode() + 53780365; }

  /**
   * This uses the same label key as the integer greater-than control, so both default names read
   * the same.
   */
  protected String getDefaultName()
  { return Intl.intl("greater"); }

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
