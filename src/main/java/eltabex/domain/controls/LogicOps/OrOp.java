package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/** An ALogicOp that is pushed boolean values and outputs true if at least one of its input values is true. */
public class OrOp extends ALogicOp
{
/** Per {@link java.lang.Object#equals(Object)}, this method tests this OrOp for equality with another object. */
  public boolean equals(Object obj)
  { return obj instanceof OrOp && super.equals(obj); }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this OrOp. */
  public int hashCode()
  { return super.hashCode() + 137567; }

/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

  /**
   * The label key is looked up through Intl, so the default name follows the current locale.
   */
  protected String getDefaultName()
  { return Intl.intl("or"); }

/** Returns true if this control has fewer than two input connections. */
  public boolean isWire()
  { return getInputPin().getConnections().size() < 2; }

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
