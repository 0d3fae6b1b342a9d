package eltabex.domain.controls.LogicOps;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.controls.AControl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

/** An AControl that is pushed a boolean value and conveys the negation of it outward. */
public class NotOp extends AControl implements ILatchable
{
/** Constructor for a NotOp. */
  public NotOp()
  {
    // The pin takes exactly one boolean input, since negation acts on a single value.
    d_inPin = new OneLogicInPin(this);
    d_outPin = new LogicOutPin(this);
  }

  /**
   * The label key is looked up through Intl, so the default name follows the current locale.
   */
  protected String getDefaultName()
  { return Intl.intl("invert"); }

/** Returns false indicating that this control does not trivially repeat its sole input value. */
  public boolean isWire()
  { return false; }

/** Per {@link eltabex.domain.signals.ILatchable#latches}, this method always returns false; this control never
    latches its output value. */
  public boolean latches(ILogicOutPin outPin)
  { return false; }

/** Return a singleton list containing {@link #d_outPin}. */
  public List<? extends IOutPin> getOutputPins()
  { return Arrays.asList(new IOutPin[] { d_outPin }); }

/** Returns {@link #d_inPin}. */
  public IInPin getInputPin()
  { return d_inPin; }

/** Creates a deep copy of this NotOp, cloning its pins. */
  public Object clone()
  {
    // Unlike the other logic controls, there is no latch flag to copy, because this control never
    // latches.
    NotOp clone = (NotOp)super.clone();
    // Pins are cloned with the clone as their owner, so the copy does not share the pins linking
    // it into the network.
    clone.d_inPin = (IInPin)d_inPin.clone(clone);
    clone.d_outPin = (IOutPin)d_outPin.clone(clone);

    return clone;
  }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this NotOp for equality with another object. */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof NotOp))
      return false;

    NotOp op = (NotOp)obj;

    // Only the input pin is compared beyond the superclass check; the output pin is left out.
    return super.equals(obj) && d_inPin.equals(op.d_inPin);
  }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this NotOp. */
  public int hashCode()
  { return super.hashCode() + 5517967 + d_inPin.hashCode(); }

/** Tests for equivalence with another object; the same as {@link #equals(Object)}. */
  public boolean isEquiv(Object obj)
  { return equals(obj); }

  /** An IInPin on which we get our boolean whose negation we seek. */
  private IInPin d_inPin;

  /** An IOutPin on which we convey our single boolean value. */
  private IOutPin d_outPin;

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
