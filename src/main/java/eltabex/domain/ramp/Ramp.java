/*
 * Holds a table of (t, f) records together with the input that supplies t, and lets that input be
 * swapped through an undoable task. Swapping to an input whose unit type is incompatible with the
 * records' t unit reinterprets every t in the new unit and keeps f; undo restores both the input
 * and the former record list. As a dependency holder it takes a weak link to a SignalInput's
 * source and filters candidate replacements down to null or sources with a double output pin. It
 * then builds the swap task, reverting to the default input when the replacement is null.
 */
package eltabex.domain.ramp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A Ramp is a list of (t, f) records together with the input that supplies t.
 */
public class Ramp implements Serializable, Cloneable, IDirectDependent {
	
	static final long serialVersionUID = 1L;
	
	/**
	 * ReplaceInputTask replaces this list as a whole rather than editing it in place, so undo can
	 * restore the earlier list object.
	 */
	private List<Entry> d_rampRecords;
	/**
	 * Input restored when a signal dependency is replaced by null; it never changes after
	 * construction.
	 */
	private final IRampInput d_defaultInput;
	
	private IRampInput d_input;
	
	/**
	 * Unit type of the f values; the t unit type comes from the current input through
	 * getTUnitType.
	 */
	private final int d_fUnitType;
	
	public Ramp(Collection<Entry> rampRecords, IRampInput defaultInput, int fUnitType) {
		this(rampRecords, defaultInput, defaultInput, fUnitType);
	}
	
	public Ramp(Collection<Entry> rampRecords, IRampInput defaultInput, IRampInput input, int fUnitType) {
		d_rampRecords = new ArrayList<>(rampRecords);
		d_defaultInput = defaultInput;
		d_input = input;
		d_fUnitType = fUnitType;
	}
	
	/**
	 * Returns a new ramp with every f multiplied by m and t, inputs and unit type kept, e.g. m = 2
	 * turns record (t, 5) into (t, 10); m of exactly 1 returns this same object, not a copy.
	 */
	public Ramp scaleF(double m) {
		if (m == 1)
			return this;
		
		List<Entry> newEntries = new ArrayList<Entry>(getRecords().size());
		for (Entry entry : getRecords()) {
			newEntries.add(new Entry(entry.t, entry.f.scale(m)));
		}
		
		return new Ramp(newEntries, d_defaultInput, d_input, d_fUnitType);
	}
	
	public int getTUnitType() {
		return d_input.getUnitType();
	}
	
	public IRampInput getDefaultInput() {
		return d_defaultInput;
	}
	
	public IRampInput getInput() {
		return d_input;
	}
	
	public int getFUnitType() {
		return d_fUnitType;
	}
	
	@Override
	public Object clone() {
		try {
			// super.clone shares the inputs; only the record list is rebuilt, each Entry cloned
			// into it, so adding or removing records on one ramp does not reach the other.
			Ramp r = (Ramp) super.clone();
			r.d_rampRecords = new ArrayList<Entry>(d_rampRecords.size());
			for (Entry e : d_rampRecords)
				r.d_rampRecords.add((Entry) e.clone());
			return r;
		} catch (CloneNotSupportedException e) {
			assert false;
			return null;
		}
	}
	
	public Task taskSetInput(IRampInput newInput) {
		return new ReplaceInputTask(newInput);
	}
	
	private class ReplaceInputTask extends AUndoableTask {

		private final IRampInput replacement;
		private List<Entry> d_oldVals;  // null if unchanged
		private IRampInput d_oldInput;
		
		public ReplaceInputTask(IRampInput replacement) {
			this.replacement = replacement;
		}

		@Override
		public void run() {
			// Saved on every run so undo restores the prior input even when the records were left
			// untouched.
			d_oldInput = d_input;
			
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			// Falls back to SI units when the application has no unit system.
			if (us == null) us = SIUS.getInstance();
			// The first record's unit stands for all t values; an empty ramp has nothing to
			// convert.
			Unit u1 = d_rampRecords.isEmpty() ? null : d_rampRecords.get(0).t.getUnit();
			Unit u2 = us.getUnit(replacement.getUnitType());
			// Example: if the first record's t is in seconds and u2 is a length unit, every t is
			// reinterpreted in u2 through UnitDouble.reinterpret; compatible units leave the
			// records as they are.
			if (u1 != null && !UnitDouble.areCompatible(u1, u2)) {
				d_oldVals = d_rampRecords;
				List<Entry> newRecs = new ArrayList<>(d_rampRecords.size());
				for (Entry oldEntry : d_rampRecords) {
					UnitDouble newT = oldEntry.t.reinterpret(u2);
					newRecs.add(new Entry(newT, oldEntry.f));
				}
				d_rampRecords = newRecs;
			} else {
				d_oldVals = null;
			}
			
			d_input = replacement;
		}

		@Override
		public void undo() {
			d_input = d_oldInput;
			// Records are restored only when run swapped them; otherwise the current list is kept.
			if (d_oldVals != null) {
				d_rampRecords = d_oldVals;
			}
		}
		
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Ramp))
			return false;
		
		Ramp r = (Ramp) o;
		// Compares the records, both inputs and the f unit type; hashCode sums the same parts, so
		// equal ramps hash alike.
		return
			d_rampRecords.equals(r.d_rampRecords)
			&& d_defaultInput.equals(r.d_defaultInput)
			&& d_input.equals(r.d_input)
			&& d_fUnitType == r.d_fUnitType;
	}
	
	@Override
	public int hashCode() {
		return d_rampRecords.hashCode() + d_defaultInput.hashCode() + d_input.hashCode() + d_fUnitType;
	}
	
	public List<Entry> getRecords() {
		return d_rampRecords;
	}

	public boolean isEmpty() {
		return d_rampRecords.isEmpty();
	}
	
	
	
	/**
	 * One (t, f) record; both fields are final, and clone gives a new Entry that shares the same t
	 * and f values.
	 */
	public static class Entry implements Serializable, Cloneable {
		
		static final long serialVersionUID = 1L;
		
		public final UnitDouble t;
		public final UnitDouble f;
		
		public Entry(UnitDouble t, UnitDouble f) {
			this.t = t;
			this.f = f;
		}
		
		@Override
		public Object clone() {
			return new Entry(this.t, f);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Entry))
				return false;
			
			Entry e = (Entry) obj;
			return t.equals(e.t) && f.equals(e.f);
		}
		
		@Override
		public int hashCode() {
			return t.hashCode() + f.hashCode();
		}
		
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// Only a signal input creates a dependency, and the link is weak; other inputs add nothing
		// to deps.
		if( d_input instanceof SignalInput ) {
			SignalInput si = (SignalInput) d_input;
			deps.add(DLink.WEAK, si.input.getAttachedSource());
		}
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,
			Set<T> objs) {
		
		// Precondition: called only while the input is a SignalInput; its pin's name guides the
		// match below.
		assert( d_input instanceof SignalInput );
		IDoubleOutPin oldPin = ((SignalInput) d_input).input;

		// only keep nulls and signal sources
		Util.keepIfNullOr(objs, ISignalSource.class);

		Iterator<T> it = objs.iterator();
		while( it.hasNext() ) {
			ISignalSource src = (ISignalSource) it.next();
			// A null candidate stays in the set, since taskReplaceDep maps null to the default
			// input.
			if( src == null )
				continue;
			IDoubleOutPin replPin = getReplacementPin(oldPin, src);
			if( replPin == null )
				it.remove();
		}
	}
	
	/**
	 * Picks the double output pin of src whose name equals the old pin's, else the first double
	 * output pin in iteration order, else null; e.g. pins A (double), B (not double), T (double)
	 * give T for old pin T and A for old pin X.
	 */
	private IDoubleOutPin getReplacementPin(IDoubleOutPin oldPin, ISignalSource src) {
		IDoubleOutPin firstDPin = null;
		for( IOutPin pin : src.getOutputPins() ) {
			if( pin instanceof IDoubleOutPin ) {
				if( firstDPin == null )
					firstDPin = (IDoubleOutPin) pin;
				if( pin.getName().equals(oldPin.getName()) ) {
					// this is our exact match!
					return (IDoubleOutPin) pin;
				}
			}
		}
		// otherwise use first D-out pin, if exists
		return firstDPin;		
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		assert (replacement == null
			|| replacement instanceof ISignalSource)
			&& d_input instanceof SignalInput;

		SignalInput oldInput = (SignalInput) d_input;
		ISignalSource newSrc = (ISignalSource) replacement;
		if( newSrc == null ) {
			// A null replacement drops the signal and reverts t to the default input, converting
			// records if units are incompatible.
			return new ReplaceInputTask(getDefaultInput());
		} else {
			IDoubleOutPin newPin = getReplacementPin(oldInput.input, newSrc);
			// removeInvalidReplacements keeps only sources for which this lookup is non-null.
			assert newPin != null;
			SignalInput newInput = new SignalInput(newPin);
			return new ReplaceInputTask(newInput);
		}
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		return EmptyTask.INSTANCE;
	}
	
}
