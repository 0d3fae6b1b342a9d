package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/** An AIntCompareOp that outputs true if and only if its input value is greater than a specified comparison value. */
public class IntGreaterThanOp extends AIntCompareOp
{
/** Constructor for an IntGreaterThanOp.

    @param n See superclass. */
  public IntGreaterThanOp(int n)
  { super(n); }

/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this IntGreaterThanOp for equality with another
    object. */
  public boolean equals(Object obj)
  { return obj instanceof IntGreaterThanOp && super.equals(obj); }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this IntGreaterThanOp. */
  public int hashCode()
  { return super.hashCode() + 406642; }

  /**
   * This uses the same label key as the double greater-than control, so both default names read
   * the same.
   */
  protected String getDefaultName()
  { return Intl.intl("greater"); }

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
