package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/** An AIntCompareOp that outputs true if and only if its input value is less than a specified comparison value. */
public class IntLessThanOp extends AIntCompareOp
{
/** Constructor for an IntLessThanOp.

    @param n See superclass. */
  public IntLessThanOp(int n)
  { super(n); }

/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this IntLessThanOp for equality with another
    object. */
  public boolean equals(Object obj)
  { return obj instanceof IntLessThanOp && super.equals(obj); }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this IntLessThanOp. */
  public int hashCode()
  { return super.hashCode() + 137645455; }

  /**
   * This uses the same label key as the double less-than control, so both default names read the
   * same.
   */
  protected String getDefaultName()
  { return Intl.intl("less"); }

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
