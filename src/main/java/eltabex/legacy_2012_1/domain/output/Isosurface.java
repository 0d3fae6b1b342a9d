/*
 * Describes an isosurface output: a measured quantity, a list of contour values and a velocity
 * sign. The sign defaults to ALWAYS_POSITIVE on construction and again on deserialization when it
 * was never written. Setters fire change events. The dependency hooks register the quantity
 * strongly and delegate replacement to a private QuantityReplacer. That replacer accepts a new
 * quantity only if it has the same unit type and passes QuantityUtil.canOutputAll with 32.
 * Replacements are applied through setQuantity, so they raise the same event as a direct edit.
 */
package eltabex.legacy_2012_1.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Isosurface extends APyroObject implements IDirectDependent {
	private static final long serialVersionUID = 1L;
	
	private IQuantity d_measurement;
	private List<UnitDouble> d_contours;
	private VelocitySign d_velocitySign;
	
	public Isosurface(IQuantity measurement, UnitDouble... values) {
		// Arrays.asList gives a fixed-size list backed by the varargs array, so contours built
		// this way cannot be added to or removed from.
		this(measurement, Arrays.asList(values));
	}
	
	public Isosurface(IQuantity measurement, List<UnitDouble> values) {
		d_measurement = measurement;
		// The list is kept by reference, not copied; setContours does the same.
		d_contours = values;
		d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
	}
	
	@Override public boolean isMixFracOnly() { return getQuantity().get().mixFracOnly; }
	
	public void setQuantity(IQuantity measurement) {
		d_measurement = measurement;
		changedEvt();
	}
	public IQuantity getQuantity() { return d_measurement; }
	
	public void setContours(List<UnitDouble> values) {
		d_contours = values;
		changedEvt();
	}
	public List<UnitDouble> getContours() { return d_contours; }

	public VelocitySign getVelocitySign() { return d_velocitySign; }
	public void setVelocitySign(VelocitySign sign) {
		d_velocitySign = sign;
		changedEvt();
	}
	
	@Override public boolean equals(Object o) {
		if (o == this) return true;
		if (o instanceof Isosurface) {
			Isosurface rec = (Isosurface)o;
			return d_measurement.equals(rec.d_measurement) &&
				   d_contours.equals(rec.d_contours) &&
				   theUtil.equal(d_velocitySign, rec.d_velocitySign);
		}
		return false;
	}

	/**
	 * A stream with no value for d_velocitySign leaves it null after defaultReadObject, so it is
	 * reset to the constructor default.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_velocitySign == null) d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// Each call builds a new replacer bound to the current getDomain().
		QuantReplacer replacer = new QuantReplacer();
		replacer.removeInvalidReplacements(old, objs, getQuantity());
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		QuantReplacer replacer = new QuantReplacer();
		return replacer.taskReplaceDep(old, replacement, getQuantity());
	}
	
	private class QuantReplacer extends QuantityReplacer {
		public QuantReplacer() {
			super(getDomain());
		}
		@Override
		protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
			// Both conditions must hold: a temperature quantity could not replace a velocity one
			// even if the replacement can be output.
			return old.get().unitType == repl.get().unitType &&
				   QuantityUtil.canOutputAll(repl.get(), 32);
		}
		@Override
		protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
			assert newMsr != null;
			return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
				// Routing through setQuantity fires changedEvt when the task is applied.
				@Override protected void set(IQuantity obj) { setQuantity(obj); }
			};
		}
	}
}
