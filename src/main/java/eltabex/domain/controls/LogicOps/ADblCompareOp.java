package eltabex.domain.controls.LogicOps;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.domain.controls.AControl;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;

/** A control that takes as input a double and compares it to a specified value to produce an output pin value of
    either true or false.
    
    The following are direct subclasses of this class:
    <UL>
      <LI>eltabex.domain.controls.LogicOps.DblGreaterThanOp</LI>
      <LI>eltabex.domain.controls.LogicOps.DblLessThanOp</LI>
    </UL> */
public abstract class ADblCompareOp extends AControl implements ILatchable
{
/** Constructor for an ADblCompareOp.

    @param n The double to which compared values are, ultimately, compared. */
  public ADblCompareOp(UnitDouble n)
  {
    // The comparison value keeps its unit, so a change of input unit can either reinterpret it or
    // keep its number.
    d_n = n;
    // New controls latch by default, the same as the integer and logic comparison controls.
    d_latches = true;

    d_inPin = new AOneDoubleInPin(this)
    {
      static final long serialVersionUID = 8732835046670516414L;

      // Converts the comparison value into the new unit, so the threshold stays the same physical
      // quantity and only its number changes.
      public void updateInputUnit(Unit newUnit)
      {
        setN(d_n.reinterpret(newUnit));
      }

      // Keeps the stored number and attaches the new unit to it, so the threshold means something
      // different afterwards.
      protected void changeInputUnit(Unit unit)
      {
        setN(new UnitDouble(d_n.getValueNoUnit(), unit));
      }
    };

    d_outPin = new LogicOutPin(this);
  }

/** Creates a deep copy of this ADblCompareOp, cloning its pins. */
  public Object clone()
  {
    // The shallow copy from super.clone still shares this object's pins, and each pin would still
    // point back to the original control.
    ADblCompareOp clone = (ADblCompareOp)super.clone();

    // Each pin is cloned with the clone as its owner, so events on the copy's pins reach the copy
    // and not this control.
    clone.d_inPin = (IInPin)d_inPin.clone(clone);
    clone.d_outPin = (IOutPin)d_outPin.clone(clone);
    // d_n is not reassigned, so the copy shares the same UnitDouble reference with this control.
    clone.d_latches = d_latches;

    return clone;
  }

/** Per {@link java.lang.Object#equals(Object)}, this method tests this ADblCompareOp for equality with another
    object. In addition to the checks done by its superclass, this method tests for equality of {@link #d_inPin},
    {@link #d_n} and {@link #d_latches}. */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ADblCompareOp))
      return false;

    ADblCompareOp op = (ADblCompareOp)obj;

    // d_outPin is not compared, so two controls with different output pins can still be equal.
    return (super.equals(obj) &&
	    d_inPin.equals(op.d_inPin) &&
	    d_n.equals(op.d_n) &&
            d_latches == op.d_latches);
  }

/** Per {@link java.lang.Object#hashCode()}, this method returns a hashcode for this ADblCompareOp. This method sums
    fixed values with the hashcodes of {@link #d_inPin} and {@link #d_n}. */
  public int hashCode()
  { return super.hashCode() + 36999151 + d_inPin.hashCode() + d_n.hashCode(); }

/** Returns false indicating that this AControl does not trivially repeat its sole input value. */
  public boolean isWire()
  { return false; }

/** Returns {@link #d_n}. */
  public UnitDouble getN()
  { return d_n; }

/** Sets the value to which we're currently comparing input values. This can change the outputs of the node. */
  public void setN(UnitDouble n)
  {
    d_n = n;

    // Listeners are notified after the new value is stored, so they see the updated threshold.
    changedEvt();
  }

/** Returns a singleton list containing {@link #d_outPin}. */
  public List<? extends IOutPin> getOutputPins()
  { return Arrays.asList(new IOutPin[] { d_outPin }); }

/** Returns {@link #d_inPin}. */
  public IInPin getInputPin()
  { return d_inPin; }

/** Per {@link eltabex.domain.signals.ILatchable#latches}, this method returns the current value of {@link #d_latches}. */
  public boolean latches(ILogicOutPin outPin)
  { return d_latches; }

/** Sets whether this ADblCompareOp latches its output value.

    @param shouldLatch
      True if this ADblCompareOp should latch its value. */
  public void setLatch(boolean shouldLatch)
  {
    d_latches = shouldLatch;

    changedEvt();
  }

  /** An IInPin on which we get our input double to compare. */
  private IInPin d_inPin;

  /** The constant double value with which we're comparing obtained values. */
  private UnitDouble d_n;

  /** An IOutPin on which we deposit our boolean answer. */
  private IOutPin d_outPin;

  /** True if this control latches its output value. */
  private boolean d_latches;

  /** Serializable. */
  static final long serialVersionUID = 1L;
}
