/*
 * Joins several sub-curves into one curve and fans each operation out to them. It merges their
 * bounding boxes and their segment meshes, stops a box test at the first hit, picks on all of
 * them, and projects to the nearest of their projections. Handles wrap each manipulatable
 * sub-curve's own handles; while dragging, a working copy of the curve array has the edited slot
 * replaced, and a new PolyCurve is built from it. Calls must run begin, then modify as often as
 * needed, then end, because begin creates the working copy that modify and end write into.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * <code>PolyCurve</code> is a curve composed of multiple sub-curves.
 */
public class PolyCurve extends ACurve implements ICurve, IManipulatable {
	private static final long serialVersionUID = 1;

	/**
	 * Sub-curves in order. The constructor stores the caller's array without copying it.
	 */
	public final ICurve[] curves;

	public PolyCurve(final ICurve... curves) {
		this.curves = curves;
	}

	public Object fromLegacy(final LegacyDictionary_2012_1 dict) {
		thunderheadeng.geometry.objs.ICurve[] newCurves = new thunderheadeng.geometry.objs.ICurve[this.curves.length];
		for (int i=0;i<this.curves.length;++i){
			// Each sub-curve must already have a converted entry in the dictionary; the cast fails
			// if the entry is not a new-style ICurve.
			newCurves[i]= (thunderheadeng.geometry.objs.ICurve)dict.get(this.curves[i]);
		}
		return new thunderheadeng.geometry.objs.PolyCurve(newCurves);
	}

	public AABox getBoundingBox(final AABox aabb) {
		for (ICurve curve : this.curves) {
			curve.getBoundingBox(aabb);
		}
		return aabb;
	}

	@Override
	public ICurve optimize(final IPointOptimizer pool) {
		ICurve[] newCurves = new ICurve[this.curves.length];
		boolean modified = false;
		for (int i = 0; i < this.curves.length; ++i) {
			ICurve subCurve = this.curves[i];
			ICurve newSubCurve = subCurve.optimize(pool);
			// Identity comparison, so a new PolyCurve is built only if some sub-curve returned a
			// different instance.
			modified |= (subCurve != newSubCurve);
			newCurves[i] = newSubCurve;
		}
		return modified ? new PolyCurve(newCurves) : this;
	}

	public IDOF getDOF() {
		return IDOF.FREE;
	}

	public PolyCurve transform(final Matrix4d xform) {
		ICurve[] newCurves = new ICurve[this.curves.length];
		for (int i = 0; i < this.curves.length; ++i) {
			newCurves[i] = this.curves[i].transform(xform);
		}
		return new PolyCurve(newCurves);
	}

	public Mesh getSegments(final double errorTol) {
		Mesh[] meshes = new Mesh[this.curves.length];
		for (int i = 0; i < this.curves.length; ++i) {
			meshes[i] = this.curves[i].getSegments(errorTol);
		}
		return Mesh.merge(meshes);
	}

	public boolean intersectsBox(final Object source, final IIsectFilter filter, final ConvexHull region) {
		// The edge filter is checked once for the whole curve. After that the first sub-curve that
		// reports a hit ends the search.
		if (filter.acceptGeomType(source, GeomType.EDGE)) {
			for (ICurve geom : this.curves) {
				if (geom.intersectsBox(source, filter, region)) {
					return true;
				}
			}
		}
		return false;
	}

	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object source,
			final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN, final ITest<AABox> tester) {
		for (ICurve geom : this.curves) {
			// Checks progress before each sub-curve, so a long pick can be cut short between
			// sub-curves.
			isects.getProgress()
					.check();
			geom.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
		}
	}

	public Point3d project(final Point3d p, final double tol) {
		Point3d nearestp = null;
		// With no sub-curves the loop never runs and null is returned. On equal distances the
		// earlier sub-curve is kept, since the comparison is strict.
		double nearestDistSq = Double.MAX_VALUE;
		for (ICurve curve : this.curves) {
			Point3d nearp = curve.project(p, tol);
			double distsq = p.distanceSquared(nearp);
			if (distsq < nearestDistSq) {
				nearestDistSq = distsq;
				nearestp = nearp;
			}
		}
		return nearestp;
	}

	public Collection<? extends IHandle> generateManipHandles() {
		ArrayList<IHandle> handles = new ArrayList<IHandle>();
		for (int i = 0; i < this.curves.length; ++i) {
			ICurve curve = this.curves[i];
			// Sub-curves that cannot be manipulated add no handles. Each wrapper remembers its
			// sub-curve's index so an edit can be put back in the same slot.
			if (curve instanceof IManipulatable) {
				for (IHandle handle : ((IManipulatable) curve).generateManipHandles()) {
					handles.add(new Handle(this, i, handle));
				}
			}
		}
		return handles;
	}

	private static class Handle implements IHandle {
		private PolyCurve d_geom;
		private final int d_curveIx;
		private final IHandle d_curveHandle;

		/**
		 * Working copy of the sub-curve array. It exists only between begin and end.
		 */
		private ICurve[] t_curves;

		public Handle(final PolyCurve geom, final int curveIx, final IHandle curveHandle) {
			this.d_geom = geom;
			this.d_curveIx = curveIx;
			this.d_curveHandle = curveHandle;
		}

		@Override
		public boolean equals(final Object obj) {
			return obj == this
					|| obj instanceof Handle && ((Handle) obj).d_curveIx == this.d_curveIx
					&& ((Handle) obj).d_curveHandle.equals(this.d_curveHandle);
		}

		public IGeom getGeom() {
			return this.d_curveHandle.getGeom();
		}

		public IIsectFilter getPickFilter() {
			return this.d_curveHandle.getPickFilter();
		}

		public ISnapConstraint getConstraint(final Point3d handleLoc) {
			return this.d_curveHandle.getConstraint(handleLoc);
		}

		public void begin(final Point3d handleLoc, final ISnapConstraint constraint) {
			// Copies the array before delegating, so edits do not write into the curve that the
			// drag started from.
			this.t_curves = Arrays.copyOf(this.d_geom.curves, this.d_geom.curves.length);
			this.d_curveHandle.begin(handleLoc, constraint);
		}

		public Object modify(final Point3d newLoc) throws Exception {
			Object curveMod = this.d_curveHandle.modify(newLoc);
			// Keeps the latest PolyCurve, so later replace calls fall back to it when the
			// sub-handle returns something other than a curve.
			this.d_geom = replace(curveMod);
			return this.d_geom;
		}

		public Object end() {
			this.d_geom = replace(this.d_curveHandle.end());
			// Clears the working copy, so calling modify again without a new begin would fail in
			// replace.
			this.t_curves = null;
			return this.d_geom;
		}

		private PolyCurve replace(final Object modified) {
			PolyCurve result = this.d_geom;
			// A non-curve result from the sub-handle leaves the current geometry in place, and no
			// new PolyCurve is built.
			if (modified instanceof ICurve) {
				this.t_curves[this.d_curveIx] = (ICurve) modified;
				result = new PolyCurve(this.t_curves);
			}
			return result;
		}
	}
}
