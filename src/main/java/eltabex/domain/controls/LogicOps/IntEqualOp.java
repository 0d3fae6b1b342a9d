package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/** An AIntCompareOp that outputs true if and only if its input value is equal to a specified comparison value. */
public class IntEqualOp extends AIntCompareOp
{
/** Constructor for an IntEqualOp.

    @param n See superclass. */
  public IntEqualOp(int n)
  { super(n); }

/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this IntEqualOp for equality with another
    object. */
  public boolean equals(Object obj)
  { return obj instanceof IntEqualOp && super.equals(obj); }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this IntEqualOp. */
  public int hashCode()
  { return super.hashCode() + 210079; }

  /**
   * The label key is looked up through Intl, so the default name follows the current locale.
   */
  protected String getDefaultName()
  { return Intl.intl("equal_to"); }

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
