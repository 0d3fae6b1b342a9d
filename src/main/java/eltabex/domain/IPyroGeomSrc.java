/*
 * Geometry source whose bounds and pick geometry come from the node returned by getGeom. Ray and
 * box picking both hand off to IPickable's static helpers. Each passes a supplier, so pick
 * geometry is built only when a helper asks for it. The overloads without display props use
 * NO_DISP_PROPS.
 */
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

public interface IPyroGeomSrc extends IGeomSource, IPyroObject, IMutableGeomSrc {

    /**
     * Display props with zero curve and face error that never report wireframe. They are the
     * default for picking calls that pass no props.
     */
    public static final IDisplayProps NO_DISP_PROPS = new IDisplayProps() {
        @Override
        public double getCurveError() { return 0; }

        @Override
        public double getFaceError() { return 0; }

        @Override
        public boolean isWireframe(Object assoc) { return false; }
    };

    @Override
    DisplayGeom getDisplayGeom(IDisplayProps dprops);

    // Override IGeomSource to specifically implement using IMutableGeomSrc
    @Override
    default public AABox getBounds() {
        // Measures the geometry node's bounding box into a fresh AABox.
        return getGeom().getBoundingBox(new AABox());
    }

    default public DisplayGeom getPickGeom(IDisplayProps dprops, Runnable validateProgress) {
        // This default ignores both dprops and validateProgress and wraps the raw geometry with
        // DEF_PROPS.
        return new DisplayGeom(getGeom(), DEF_PROPS);
    }

    @Override
    public void setGeom(IGeomNode geom);

    default public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, NO_DISP_PROPS);
    }

    @Override
    default public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
        // isects::validate is passed as the progress callback, which the default getPickGeom does
        // not call.
        IPickable.pickPoints(this, () -> getPickGeom(dprops, isects::validate), isects, filter, rayBegin, rayDirN, maxDist, tester);
    }

    default public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
        pickBox(result, filter, region, NO_DISP_PROPS);
    }

    @Override
    default public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dispProps) {
        // Box picking supplies a no-op progress callback instead of one from the collector.
        IPickable.pickBox(this, () -> getPickGeom(dispProps, () -> {}), result, filter, region);
    }
}
