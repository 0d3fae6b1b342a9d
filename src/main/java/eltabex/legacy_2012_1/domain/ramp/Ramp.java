package eltabex.legacy_2012_1.domain.ramp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.signals.IDoubleOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

/**
 * A ramp, consisting of (time, force/value) pairs, an input and a default input.
 * A default input is always present, but may be unused by {@code input}.
 */
public class Ramp implements Serializable, Cloneable, IDirectDependent {
  static final long serialVersionUID = 1L;

  /**
   * Time/force pairs.
   */
  public static class Entry implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;

    /**
     * Entries are immutable, so clone can share the same t and f values.
     */
    public final UnitDouble t,f;

    public Entry(UnitDouble t, UnitDouble f) {
      this.t = t;
      this.f = f;
    }

    /** 
     * Make a clone of this entry.
     * @see java.lang.Object#clone()
     */
    public Object clone() {
      return new Entry(t, f);
    }
    
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Entry))  
        return false;
      
      Entry e = (Entry) obj;
      return t.equals(e.t) && f.equals(e.f);
    }
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
      // Matches equals: entries with equal t and f give equal sums.
      return t.hashCode() + f.hashCode();
    }
  }

  private List<Entry> d_rampRecords;
  
  private final IRampInput d_defaultInput;
  
  /**
   * Wrapper to allow user-specified inputs.
   */
  private IRampInput d_input;

  
  /**
   * The F units are part of the ramp; the T units are a function of the type of input.
   */
  private final int d_fUnitType;

  /**
   * Construct a ramp
   * 
   * @param entries list of entries; the list is copied, so future modifications 
   *        won't be reflected in the ramp
   * @param defInput default input
   * @param input input to ramp
   * @param fUnitType output units of the ramp
   */
  public Ramp(Collection<Entry> entries, IRampInput defInput, IRampInput input, int fUnitType) {
    // Force a copy so caller won't mess us up
    d_rampRecords = new ArrayList<Entry>(entries);
    d_defaultInput = defInput;
    d_input = input;
    d_fUnitType = fUnitType;
  }
  
  /**
   * Construct a ramp that uses its default input.
   * 
   * @param entries list of entries; the list is copied, so future modifications won't 
   *        be reflected in the ramp
   * @param defInput default input, also used as the input to the ramp
   * @param fUnitType output units of the ramp
   */
  public Ramp(Collection<Entry> entries, IRampInput defInput, int fUnitType) {
    this(entries, defInput, defInput, fUnitType);
  }

  
  /**
   * Get the T unit type of this ramp, as set by the ramp input.
   */
  public int getTUnitType() {
    return d_input.getUnitType();
  }

  /**
   * Get the default ramp input.
   */
  public IRampInput getDefaultInput() {
    return d_defaultInput;
  }

  /**
   * Get the ramp input currently in use.
   */
  public IRampInput getInput() {
    return d_input;
  }

  /**
   * Get the F unit type for this ramp.
   */
  public int getFUnitType() {
    return d_fUnitType;
  }

  /**
   * Copy this ramp via {@link Entry#clone()}.
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly, so the record list is rebuilt below to keep the clone
    // from sharing it; input objects are still shared.
    Ramp r = (Ramp) super.clone();
    // Force a copy of records
    r.d_rampRecords = new ArrayList<Entry>(d_rampRecords.size());
    for (Entry e : d_rampRecords) {
      r.d_rampRecords.add((Entry) e.clone());
    }
    return r;
  }
  
  /**
   * Set or change the ramp input.  This may drastically change the behavior of the
   * ramp, so undo should be used.
   */
  public Task taskSetInput(IRampInput newInput) {
    return new ReplaceInputTask(newInput);
  }

  public boolean equals(Object o) {
    if (!(o instanceof Ramp))  
      return false;
    Ramp r = (Ramp) o;
    // Equality covers records, both inputs and the F unit type, so two ramps with the same records
    // but different inputs are unequal.
    return d_rampRecords.equals(r.d_rampRecords) && d_defaultInput.equals(r.d_defaultInput) &&
      d_input.equals(r.d_input) && d_fUnitType == r.d_fUnitType;
  }
  
  @Override
  public int hashCode() {
    return d_rampRecords.hashCode() + d_defaultInput.hashCode() + 
      d_input.hashCode() + d_fUnitType;
  }

  /**
   * Get a list of records.
   */
  public List<Entry> getRecords() {
    return d_rampRecords;
  }
  
  /**
   * Get whether this ramp is empty, i.e., has no records.
   */
  public boolean isEmpty() {
    return d_rampRecords.isEmpty();
  }

  public void takeDepSnapshot(DepList deps) {
    if (d_input instanceof SignalInput) {
      SignalInput si = (SignalInput) d_input;
      // Only a signal-driven ramp depends on another object; the link is weak, so deleting the
      // source leads to replacement, not to deleting the ramp.
      deps.add(DLink.WEAK, si.input.getAttachedSource());
    }
  }

  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    // Only valid while the ramp is fed by a signal input.
    assert(d_input instanceof SignalInput);
    IDoubleOutPin oldPin = ((SignalInput)d_input).input;
    // Non-signal sources are dropped first so the cast below holds; null entries are left for the
    // null check.
    Util.removeAllNotOfType(objs, ISignalSource.class);
    
    for (Iterator<T> it = objs.iterator(); it.hasNext();) {
      ISignalSource src = (ISignalSource) it.next();
      // Null stands for reverting to the default input and is always kept as a choice.
      if (src == null)  
        continue;
      
      /* Make sure the new source has a double output pin, with
       * the same pin name if possible.
       */
      IDoubleOutPin replPin = getReplacementPin(oldPin, src);
      if(replPin == null){
        it.remove();
        continue;
      }
    }
    
  }
  
  /**
   * A double output pin with the old pin's name is preferred; failing that, the first double pin
   * is used; null means the source has no double output.
   */
  private IDoubleOutPin getReplacementPin(IDoubleOutPin oldPin, ISignalSource src) {
    IDoubleOutPin firstDPin = null;
    
    for (IOutPin pin: src.getOutputPins()) {
      if (pin instanceof IDoubleOutPin) {
        if(firstDPin == null){
          firstDPin = (IDoubleOutPin) pin;
        }
                
        if(pin.getName().equals(oldPin.getName())){
          return (IDoubleOutPin) pin;
        }
      }
    }
    return firstDPin;
  }

  /**
   * Get a task that replaces the signal source feeding this ramp.  A {@code null}
   * replacement reverts the ramp to its default input.
   */
   public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
     // Same preconditions as removeInvalidReplacements; a replacement that passed it always has a
     // double pin, which the assertion below relies on.
     assert(replacement == null || replacement instanceof ISignalSource) && d_input instanceof SignalInput;
     SignalInput oldInput = (SignalInput) d_input;
     ISignalSource newSrc = (ISignalSource) replacement;
     
     if (newSrc == null) {
       return new ReplaceInputTask(getDefaultInput());
     }
     
     IDoubleOutPin newPin = getReplacementPin(oldInput.input, newSrc);
     assert(newPin != null);
     SignalInput newInput = new SignalInput(newPin);
     return new ReplaceInputTask(newInput);
  }

   private class ReplaceInputTask extends AUndoableTask {
     private final IRampInput d_replacement;

     private List<Entry> d_oldVals;
     private IRampInput d_oldInput;

     public ReplaceInputTask(IRampInput replacement) {
       d_replacement = replacement;
     }
     public void run() {
       // The input is saved before any change so undo restores it even when the records are left
       // as they are.
       d_oldInput = d_input;
       
       UnitSystem us = SIUS.getInstance();
       boolean noRecords = d_rampRecords.isEmpty();
       // With no records there is no existing time unit, so nothing needs to be converted.
       Unit u1 = noRecords ? null : d_rampRecords.get(0).t.getUnit();
       Unit u2 = us.getUnit(d_replacement.getUnitType());
       // Render records in new format
       if (!noRecords && !UnitDouble.areCompatible(u1, u2)) {
         // The old list is kept whole and replaced, not edited in place, so undo can swap it back
         // exactly.
         d_oldVals = d_rampRecords;
         List<Entry> newRecs = new ArrayList<Entry>(d_rampRecords.size());
         for (Entry oldEntry : d_rampRecords) {
           UnitDouble newT = oldEntry.t.reinterpret(u2);
           newRecs.add(new Entry(newT, oldEntry.f));
         }
         
         d_rampRecords = newRecs;
       }
       else {
         // Null marks that the records were not changed, so undo leaves them alone.
         d_oldVals = null;
       }

       d_input = d_replacement;
     }
     
     @Override
     public void undo() {
       d_input = d_oldInput;
       if (d_oldVals != null)
         d_rampRecords = d_oldVals;
     }
     
   } // defclass ReplaceInputTask
}
