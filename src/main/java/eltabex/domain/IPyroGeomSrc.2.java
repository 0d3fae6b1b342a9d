package eltabex.domain;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.IGeomSource;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * Geometry-backed model object; bounds, picking and display all derive from the B-Rep returned by
 * getGeom().
 */
public interface IPyroGeomSrc extends IGeomSource, IPyroObject, IMutableGeomSrc {

	/**
	 * Gets the renderable geometry. Should return the same thing as #getGeom(),
	 * unless the object wants something other than the straight B-Rep data to
	 * be rendered (such as a different view tesselation accuracy than is used
	 * in the solver and results)
	 */
	@Override
	DisplayGeom getDisplayGeom(IDisplayProps dProps);

	@Override
	default AABox getBounds() {
		// Builds a fresh box on every call, so callers may mutate the result without affecting the
		// object.
		return getGeom().getBoundingBox(new AABox());
	}

	/**
	 * Like #getDisplayGeom(); used to get the geometry for pick
	 * ray/landmark intersections. <b>(Note: not required)</b>
	 */
	default DisplayGeom getPickGeom(final IDisplayProps dProps, final Runnable validationProgress) {
		// Default pick geometry is the raw B-Rep with default props; dProps and validationProgress
		// are ignored here and are only honoured by overrides.
		return new DisplayGeom(getGeom(), DEF_PROPS);
	}

	@Override
	public void setGeom(IGeomNode geom);

	default void pickPoints(final IIsectCollector isects, final IIsectFilter filter,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		// Convenience overload; uses NO_DISP_PROPS, so pick tessellation falls back to zero face
		// and curve error.
		pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, NO_DISP_PROPS);
	}
	@Override
	default void pickPoints(final IIsectCollector isects, final IIsectFilter filter,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, final IDisplayProps dProps) {
		// Pick geometry is supplied lazily, so it is only built if IPickable decides it is needed;
		// the collector's validate is passed on as the progress callback.
		IPickable.pickPoints(this, () -> getPickGeom(dProps, isects::validate), isects, filter, rayBegin, rayDirN, maxDist, tester);
	}
	default void pickBox(final IBoxCollector result, final IIsectFilter filter, final ConvexHull region) {
		pickBox(result, filter, region, NO_DISP_PROPS);
	}
	@Override
	default void pickBox(final IBoxCollector result, final IIsectFilter filter, final ConvexHull region, final IDisplayProps dispProps) {
		// Box picks pass a no-op progress callback, unlike ray picks.
		IPickable.pickBox(this, () -> getPickGeom(dispProps, () -> {}), result, filter, region);
	}
	/**
	 * Display props used when the caller has none: never wireframe, with zero face and curve
	 * error.
	 */
	static final IDisplayProps NO_DISP_PROPS = new IDisplayProps() {
		@Override
		public boolean isWireframe(Object ctx) {
			return false;
		}
		@Override
		public double getFaceError() {
			return 0;
		}
		@Override
		public double getCurveError() {
			return 0;
		}
	};
}
