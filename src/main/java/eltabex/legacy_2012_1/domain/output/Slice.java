/*
 * Holds a slice output request made of a measured quantity, a flag for adding a flow vector, and a
 * visibility flag. It acts as a geometry source for the 3D scene, but getGeom always returns the
 * shared EmptyGeom instance. Bounds, box picking and ray picking therefore all route through that
 * instance, after the filter check. Quantity replacement works as in ProfRec: a strong dependency
 * on the quantity and an inner replacer whose task calls setQuantity. Visibility changes raise the
 * dedicated visibility event instead of the plain change event.
 */
package eltabex.legacy_2012_1.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public class Slice extends APyroObject implements IPyroGeomSrc, IDirectDependent {
	static final long serialVersionUID = 1L;

	private IQuantity	d_measurement;
	private boolean		d_includeFlowVector;

	public Slice(IQuantity measurement, boolean includeFlowVector) {
		d_measurement = measurement;
		d_includeFlowVector = includeFlowVector;
		// New slices start visible, and readObject gives deserialized ones the same default.
		d_visible = true;
	}

	// Streams without the visibility field load as visible
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The default is set before defaultReadObject so that a stored value, when present,
		// overwrites it. Reversing the two lines would force every loaded slice to be visible.
		d_visible = true;
		in.defaultReadObject();
	}

	@Override
	public boolean isMixFracOnly() {
		return getQuantity().get().mixFracOnly;
	}

	// Getter/Setter

	public IQuantity getQuantity() {
		return d_measurement;
	}

	/**
	 * Unlike the other setters here, this has no equality check. It raises a change event on every
	 * call, including when m equals the current quantity.
	 */
	public void setQuantity(IQuantity m) {
		d_measurement = m;
		changedEvt();
	}

	public boolean includeFlowVector() {
		return d_includeFlowVector;
	}

	public void setIncludeFlowVector(boolean include) {
		if (d_includeFlowVector == include) {
			return;
		}
		d_includeFlowVector = include;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof Slice) {
			final Slice rec = (Slice) obj;
			// Visibility is not part of equality, so a hidden slice and a shown slice with the
			// same quantity and flow flag compare equal.
			return rec.d_includeFlowVector == d_includeFlowVector && rec.d_measurement.equals(d_measurement);
		} else {
			return false;
		}
	}

	// === Visibility
	private boolean d_visible;

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible == visible) {
			return;
		}

		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	// ===IPyroGeomSrc

	private static final Color	s_color	= new Color(Color.PINK.getRed(), Color.PINK.getGreen(), Color.pink.getBlue(), 150);

	@Override
	public IGeom getGeom() {
		return EmptyGeom.INSTANCE;
	}

	/**
	 * Ignores the geometry passed in, so getGeom keeps returning the empty instance.
	 */
	@Override
	public void setGeom(IGeom geom, boolean optimizeGeom) {
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		// Faces are filled with s_color, which is pink with alpha 150 out of 255, so they draw
		// partly transparent.
		return new DisplayGeom(getGeom(), new IPrimProps.Face(s_color, null, false));
	}

	// Replacement
	@Override
	public void takeDepSnapshot(DepList deps) {
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		QuantReplacer replacer = new QuantReplacer();
		replacer.removeInvalidReplacements(old, objs, getQuantity());
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		QuantReplacer replacer = new QuantReplacer();
		return replacer.taskReplaceDep(old, replacement, getQuantity());
	}

	/**
	 * Captures the enclosing slice's domain when constructed. Its task sets the new quantity
	 * through setQuantity, which fires a change event every time.
	 */
	private class QuantReplacer extends QuantityReplacer {
		public QuantReplacer() {
			super(Slice.this.getDomain());
		}

		@Override
		protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
			assert newMsr != null;

			return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
				@Override
				protected void set(IQuantity obj) {
					Slice.this.setQuantity(obj);
				}
			};
		}
	}

	// Picking
	@Override
	public AABox getBounds() {
		// Fills a fresh AABox from the geometry's bounding box, so each call returns a new box.
		return getGeom().getBoundingBox(new AABox());
	}

	@Override
	public void getAll(IBoxCollector result, IIsectFilter filter) {
		// Adds the slice itself, not its geometry, whenever the filter accepts it.
		if (filter.acceptPickObject(this)) {
			result.add(this);
		}
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
		// The filter check comes first, so a rejected slice never reaches the geometry
		// intersection test.
		if (!filter.acceptPickObject(this)) {
			return;
		}

		if (getGeom().intersectsBox(this, filter, box)) {
			result.add(this);
		}
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
		if (!filter.acceptPickObject(this)) {
			return;
		}

		getGeom().pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, tester);
	}

}
