package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.LWArray;

/**
 * A NamedPyroObject which holds the FDS properties shared by the model's FDS objects: colors,
 * evacuation settings, an input pin and visibility/option flags.
 */
public abstract class AFDSObject extends NamedPyroObject implements FDSObject, IDirectDependent {
	static final long serialVersionUID = 1L;

	// bit masks
	protected static final int FLAG_VIS = 0x80000000;
	/**
	 * The two top bits of the flag word: FLAG_VIS is the sign bit, FLAG_SEL the bit below it.
	 */
	protected static final int FLAG_SEL = 0x40000000;
	/**
	 * Objects start visible and unselected.
	 */
	protected static final int DEF_FLAGS = FLAG_VIS;

	// data
	private OneLogicInPin d_inPin = new OneLogicInPin(this);
	/**
	 * Marked SkipDep so dependency scans do not look into the color array.
	 */
	@SkipDep private Object d_colors = null;    // LWArray of Color
	/**
	 * Kept non-null: it starts at the default, and readObject restores the default when a stream
	 * leaves it null.
	 */
	private EvacProps d_evac = EvacProps.DEFAULT;
	private int d_flags = DEF_FLAGS;

	public AFDSObject(String name) {
		super(name);
	}

	@Override
	public boolean equals(Object obj) {
		// Identity equality: two objects with equal fields are still distinct scene objects.
		return (obj == this);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Fields are read first, so the clean-up below works on loaded values.
		in.defaultReadObject();
		// The selection bit is always cleared on load.
		d_flags &= ~FLAG_SEL;
		// Later code reads d_evac.mesh without a null check, so a null from the stream is replaced
		// by the default.
		if (d_evac == null)
			d_evac = EvacProps.DEFAULT;
	}

	/** Gives the clone its own input pin. */
	@Override
	public Object clone() {
		AFDSObject clone = (AFDSObject) super.clone();
		// Without this the clone would share the original's pin, which is bound to the original.
		clone.d_inPin = (OneLogicInPin) d_inPin.clone(clone);
		return clone;
	}

	/** @return true if all bits in the given flag are set */
	protected boolean testFlags(int flag) {
		// For example, with d_flags equal to FLAG_VIS, testFlags(FLAG_VIS | FLAG_SEL) is false.
		return ((d_flags & flag) == flag);
	}

	/** Sets or clears the given bits; a change event fires only when the bits change. */
	protected void setFlags(int flag, boolean bSet, Object... changes) {
		// Compared with the old value, so setting bits that are already set fires nothing.
		int old = d_flags;
		if (bSet)	d_flags |= flag;
		else		d_flags &= ~flag;
		if (d_flags != old) {
			// The given change keys are passed on with the event, for example
			// EVT_VISIBILITY_CHANGED from setVisible.
			changedEvt(changes);
		}
	}

	protected int getSetFlags() {
		return d_flags;
	}

	@Override
	public void setEvac(EvacProps evac) {
		// EvacProps are pooled, so an unchanged value returns early without a change event.
		if (evac.equals(d_evac)) {
			return;
		}
		d_evac = evac;
		changedEvt();
	}

	@Override
	public EvacProps getEvac() {
		return d_evac;
	}

	@Override
	public void setColors(Color... c) {
		// Replaces all colors; passing none stores an empty array, which getColors reads back as
		// one null.
		d_colors = LWArray.newArray(c);
		changedEvt();
	}

	@Override
	public Color[] getColors() {
		Color[] c = LWArray.toArray(d_colors, Color.class);
		// Callers may read element 0 unconditionally; no colors yields a single null entry.
		return c.length == 0 ? new Color[] { null } : c;	// never empty
	}

	@Override
	public void setVisible(boolean b)	{ setFlags(FLAG_VIS, b, PyroMod.EVT_VISIBILITY_CHANGED); }

	@Override
	public boolean isVisible()			{ return testFlags(FLAG_VIS); }

	// Bounds and picking work on the object's geometry.

	@Override
	public AABox getBounds() {
		// Bounds always come from the current geometry.
		return getGeom().getBoundingBox(new AABox());
	}

	@Override
	public void getAll(IBoxCollector result, IIsectFilter filter) {
		// Only the filter decides here; the geometry is not tested.
		if (filter.acceptPickObject(this))
			result.add(this);
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
		// The filter is checked first, so a rejected object skips the geometry test.
		if (filter.acceptPickObject(this) && getGeom().intersectsBox(this, filter, box))
			result.add(this);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
			Vector3d rayDirN, ITest<AABox> tester) {
		if (filter.acceptPickObject(this))
			getGeom().pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	// IDirectDependent

	@Override
	public void takeDepSnapshot(DepList deps) {
		// The evac mesh is the only dependency recorded here, and it is weak.
		deps.add(DLink.WEAK, d_evac.mesh);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// For any other kind of old object, objs is left unchanged.
		if (old instanceof Grid) {
			// The only grid reference is the evac mesh, so a grid may be replaced only by a grid
			// or nothing.
			for (Iterator<T> it = objs.iterator(); it.hasNext();) {
				final T obj = it.next();
				// A null entry means clearing the mesh, which a weak link allows, so it is kept.
				if (obj != null && !(obj instanceof Grid))
					it.remove();
			}
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Only the evac mesh is replaceable; any other object needs no work.
		if (old != d_evac.mesh) {
			return EmptyTask.INSTANCE;
		}
		// Only the mesh is replaced; the evacuation setting is kept, and the new value comes from
		// EvacProps.get.
		return new AReplaceRefTask<Grid>(old, replacement) {
			// The evacuation setting is read when set runs, not when the task is made.
			@Override protected void set(Grid obj) { setEvac(EvacProps.get(d_evac.evacuation, obj)); }
		};
	}
}
