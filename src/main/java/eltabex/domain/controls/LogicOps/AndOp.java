package eltabex.domain.controls.LogicOps;

import eltabex.Intl;

/** An ALogicOp that is pushed booleans and uses them to compute another boolean that it conveys outwards. The explicit
    boolean computed is true if and only if all of its input values are also true. */
public class AndOp extends ALogicOp
{
/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

/** Returns true if this control has fewer than two input connections. */
  public boolean isWire()
  { return getInputPin().getConnections().size() < 2; }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this AndOp for equality with another object. */
  public boolean equals(Object obj)
  { return obj instanceof AndOp && super.equals(obj); }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this AndOp. */
  public int hashCode()
  { return super.hashCode() + 54851981; }

  /**
   * The label key is looked up through Intl, so the default name follows the current locale.
   */
  protected String getDefaultName()
  { return Intl.intl("and"); }

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
