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
import eltabex.domain.signals.MultiLogicInPin;
import eltabex.io.EltaBexObjectInputStream;

/** A control that gets pushed booleans and uses them to compute a boolean to convey outwards.

    The following are direct subclasses of this class:
    <UL>
      <LI>eltabex.domain.controls.LogicOps.AndOp</LI>
      <LI>eltabex.domain.controls.LogicOps.OrOp</LI>
    </UL> */
public abstract class ALogicOp extends AControl implements ILatchable
{
/** Creates a deep copy of this ALogicOp, cloning its pins. */
  public Object clone()
  {
    // Pins are cloned with the clone as their owner, so the copy and the original do not share the
    // pins that link them into the network.
    ALogicOp clone = (ALogicOp)super.clone();

    clone.d_inPin = (IInPin)d_inPin.clone(clone);
    clone.d_outPin = (IOutPin)d_outPin.clone(clone);
    clone.d_latches = d_latches;

    return clone;
  }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this ALogicOp for equality with another object.
    In addition to the checks done by its superclass, this method tests for equality of {@link #d_inPin} and
    {@link #d_latches}. */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ALogicOp))
      return false;

    ALogicOp op = (ALogicOp)obj;

    // Only the input pin and the latch flag are compared; the output pin is left out.
    return (super.equals(obj) &&
	    d_inPin.equals(op.d_inPin) &&
            d_latches == op.d_latches);
  }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this ALogicOp. This method sums
    fixed values with the hashcode of {@link #d_inPin}. */
  public int hashCode()
  { return super.hashCode() + 39231 + d_inPin.hashCode(); }

/** Returns {@link #d_inPin}. */
  public IInPin getInputPin()
  { return d_inPin; }

/** Returns a singleton list containing {@link #d_outPin}. */
  public List<? extends IOutPin> getOutputPins()
  { return Arrays.asList(new IOutPin[] { d_outPin }); }

/** Per {@link eltabex.domain.signals.ILatchable#latches(ILogicOutPin)}, this method returns true iff this node latches its
    outputs. */
  public boolean latches(ILogicOutPin pin)
  { return d_latches; }

/** Sets whether this ALogicOp latches its output value.

    @param latches
      Should the value be latched. */
  public void setLatch(boolean latches)
  {
    d_latches = latches;

    changedEvt();
  }

/** Implemented for backwards compatibility. If the file being read is older than version 152, then set {@link
    #d_latches} to true to mimic the previous behavior of latching. */
  private void readObject(ObjectInputStream inStream) throws IOException, ClassNotFoundException
  {
    // The saved fields must be read before the version check; the latch override would otherwise
    // be lost.
    inStream.defaultReadObject();

    if (inStream instanceof EltaBexObjectInputStream)
    {
      // Only streams that carry a version can apply the legacy latch rule.
      if (((EltaBexObjectInputStream)inStream).getVersion() < 152)
        d_latches = true;
    }
  }

  /** An IOutPin from which this control conveys booleans. */
  private IOutPin d_outPin;

  /** An IInPin on which we receive booleans to use in our computation. */
  private IInPin d_inPin;

  /** True if this control latches its output value. */
  private boolean d_latches;

  /** Serializable. */
  static final long serialVersionUID = 1L;

/** Constructor for an ALogicOp. */
  public ALogicOp()
  {
    // With Integer.MAX_VALUE as its limit, the input pin accepts any number of boolean
    // connections.
    d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
    d_outPin = new LogicOutPin(this);
    // New logic controls latch by default.
    d_latches = true;
  }
}
