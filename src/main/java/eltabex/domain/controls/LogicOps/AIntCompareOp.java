package eltabex.domain.controls.LogicOps;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;

import eltabex.domain.controls.AControl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneIntInPin;
import eltabex.io.EltaBexObjectInputStream;

/** A control that takes as input an int and compares it to a specified value to produce an output pin value of
    either true or false.

    The following are direct subclasses of this class:
    <UL>
      <LI>eltabex.domain.controls.LogicOps.IntEqualOp</LI>
      <LI>eltabex.domain.controls.LogicOps.IntGreaterThanOp</LI>
      <LI>eltabex.domain.controls.LogicOps.IntLessThanOp</LI>
      <LI>eltabex.domain.controls.LogicOps.IntNotEqualOp</LI>
    </UL> */
public abstract class AIntCompareOp extends AControl implements ILatchable
{
/** Constructor for an AIntCompareOp.

    @param n The int to which compared values are, ultimately, compared. */
  public AIntCompareOp(int n)
  {
    // The threshold may be any int, including negative values and zero.
    d_n = n;
    // New controls latch by default, the same as the double and logic comparison controls.
    d_latches = true;

    d_inPin = new OneIntInPin(this);
    d_outPin = new LogicOutPin(this);
  }

/** Creates a deep copy of this AIntCompareOp, cloning its pins. */
  public Object clone()
  {
    AIntCompareOp clone = (AIntCompareOp)super.clone();

    // Pins are cloned with the clone as their owner, so the copy does not share pins with this
    // control.
    clone.d_inPin = (IInPin)d_inPin.clone(clone);
    clone.d_outPin = (IOutPin)d_outPin.clone(clone);
    clone.d_latches = d_latches;

    return clone;
  }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this AIntCompareOp for equality with another object.
    In addition to the checks done by its superclass, this method tests for equality of {@link #d_inPin},
    {@link #d_n} and {@link #d_latches}. */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof AIntCompareOp))
      return false;

    AIntCompareOp op = (AIntCompareOp)obj;

    return (super.equals(obj) &&
	    d_inPin.equals(op.d_inPin) &&
	    d_n == op.d_n &&
            d_latches == op.d_latches);
  }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this AIntCompareOp. This method sums
    fixed values with the hashcode of {@link #d_inPin} and {@link #d_n}. */
  public int hashCode()
  { return super.hashCode() + 9698989 + d_inPin.hashCode() + d_n; }

/** Returns {@link #d_n}. */
  public int getN()
  { return d_n; }

/** Sets the value to which we're currently comparing input values. This can change the outputs of the node. */
  public void setN(int n)
  {
    d_n = n;
    // The event fires after the field is written, so observers read the new threshold.
    changedEvt();
  }

/** Returns false indicating that this AControl does not trivially repeat its sole input value. */
  public boolean isWire()
  { return false; }

/** Returns a singleton list containing {@link #d_outPin}. */
  public List<? extends IOutPin> getOutputPins()
  { return Arrays.asList(new IOutPin[] { d_outPin }); }

/** Returns {@link #d_inPin}. */
  public IInPin getInputPin()
  { return d_inPin; }

/** Per {@link eltabex.domain.signals.ILatchable#latches}, this method returns the current value of {@link #d_latches}. */
  public boolean latches(ILogicOutPin outPin)
  { return d_latches; }

/** Sets whether this AIntCompareOp latches its output value.

    @param shouldLatch
      True if this AIntCompareOp should latch its value. */
  public void setLatch(boolean shouldLatch)
  {
    d_latches = shouldLatch;

    changedEvt();
  }

/** Implemented for backwards compatibility. If the file being read is older than version 152, then set {@link
    #d_latches} to true to mimic the previous behavior of latching. */
  private void readObject(ObjectInputStream inStream) throws IOException, ClassNotFoundException
  {
    // The saved fields must be read first; the latch override below would otherwise be overwritten
    // by the stored value.
    inStream.defaultReadObject();

    // Streams of any other type keep whatever latch value was deserialized, with no version
    // override.
    if (inStream instanceof EltaBexObjectInputStream)
    {
      // Files older than version 152 are forced to latch, whatever value they stored.
      if (((EltaBexObjectInputStream)inStream).getVersion() < 152)
        d_latches = true;
    }
  }

  /** An IInPin on which we get our input int to compare. */
  private IInPin d_inPin;

  /** The constant int value with which we're comparing obtained values. */
  private int d_n;

  /** An IOutPin on which we deposit our boolean answer. */
  private IOutPin d_outPin;

  /** True if this control latches its output value. */
  private boolean d_latches;

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
