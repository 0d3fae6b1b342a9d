package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/** An AIntCompareOp that outputs true if and only if its input value is not equal to a specified comparison value. */
public class IntNotEqualOp extends AIntCompareOp
{
/** Constructor for an IntNotEqualOp.

    @param n See superclass. */
  public IntNotEqualOp(int n)
  { super(n); }

/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this IntNotEqualOp for equality with another
    object. */
  public boolean equals(Object obj)
  { return obj instanceof IntNotEqualOp && super.equals(obj); }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this IntNotEqualOp. */
  public int hashCode()
  { return super.hashCode() + 58079359; }

  /**
   * The label key is looked up through Intl, so the default name follows the current locale.
   */
  protected String getDefaultName()
  { return Intl.intl("not_equal_to"); }

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
