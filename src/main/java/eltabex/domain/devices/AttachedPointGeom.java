/*
 * Presents an AttachedPointLoc as geometry made of exactly one point primitive. Bounding,
 * exploding, picking and searching all build a fresh Point from the location's coordinates in
 * Geometry.LU units and delegate to it, so they always reflect the current location. Transforms
 * never mutate this object: a non-identity transform yields a new instance. One manipulation
 * handle lets a drag produce replacement geoms that keep the face normal and rotation.
 */
package eltabex.domain.devices;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class AttachedPointGeom implements IGeom, IManipulatable {
    private static final long serialVersionUID = -6537792298278955828L;
    public final AttachedPointLoc loc;

    public AttachedPointGeom(AttachedPointLoc loc) {
        this.loc = loc;
    }

    /**
     * Returns this instance; the pool is not consulted.
     */
    @Override public AttachedPointGeom optimize(IPointOptimizer pool) { return this; }

    /**
     * An identity transform returns this same instance. Otherwise the location is moved by the
     * transform matrix and wrapped in a new geom. The options flags do not affect the result.
     */
    @Override public IGeom transform(TransformInfo ti, int options) {
        if (ti.isIdentity())
            return this;
        AttachedPointLoc newLoc = loc.transform(ti.getMatrix());
        return new AttachedPointGeom(newLoc);
    }

    /**
     * Grows the caller's box to include the single point and returns that same box.
     */
    @Override public AABox getBoundingBox(AABox aabb) { 
        aabb.add(loc.d_location.getPoint3dValue(Geometry.LU));
        return aabb; 
    }

    public boolean getBakeTransform() { return true; }
    public IDOF getDOF() { return IDOF.FREE; }
    public IDOF getRetainingDOF() { return IDOF.FREE; }

    @Override public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }

    @Override public boolean isShell() { return true; }

    // primitive type 4 is a point
    @Override public int getNumPrims(int types) { return ((types & 4) == 4) ? 1 : 0; }

    /**
     * Yields primitive type 4 (a point) exactly once, matching getNumPrims.
     */
    public Iterator<Byte> iteratePrimTypes(int offset) { return theUtil.iterate((byte) 4, 1); }

    @Override public boolean canExplode() { return true; }

    /**
     * Adds one newly built Point to the caller's collection and returns that collection.
     */
    @Override public Collection<IGeom> explode(Collection<IGeom> prims) {
        prims.add(getPoint());
        return prims;
    }

    /**
     * Builds a new Point on each call, so nothing is cached between calls.
     */
    private Point getPoint() {
        return new Point(loc.d_location.getPoint3dValue(Geometry.LU));
    }

    /**
     * Picking is delegated to a temporary Point, with the same arguments passed through unchanged.
     */
    @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, 
                                     Object source, IElemSource<Boolean> creases, 
                                     Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        getPoint().pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
    }
    
    @Override public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, 
                                    ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
        getPoint().pickBox(source, visFaceEdges, filter, region, isects);
    }
    
    @Override public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
        getPoint().find(test, result);
    }
    
    @Override public void getAll(IResult<? super IPrimitive> result) {
        getPoint().getAll(result);
    }

    /**
     * Exactly one handle is offered, at the point's location.
     */
    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        handles.accept(new Handle(this));
    }

    /**
     * Holds the geom from the most recent modify; it starts as the geom that created the handle.
     */
    private static class Handle implements IHandle {
        private AttachedPointGeom d_geom;
        
        public Handle(AttachedPointGeom geom) {
            d_geom = geom;
        }
        
        /**
         * Any Handle compares equal to any other Handle, whatever geometry it holds.
         */
        @Override public boolean equals(Object obj) { return obj == this || obj instanceof Handle; }
        @Override public IGeomNode getGeom() { 
            return GeomNodeUtil.newNode(new Point(d_geom.loc.d_location.getPoint3dValue(Geometry.LU))); 
        }
        
        /**
         * No pick filter and no snap constraint are supplied, and begin does no setup.
         */
        @Override public Pair<SnapMode, IIsectFilter> getPickFilter() { return null; }
        @Override public ISnapConstraint getConstraint(Point3d handleLoc) { return null; }
        @Override public void begin(Point3d handleLoc, ISnapConstraint constraint) {}

        /**
         * Wraps the dragged point in LU units and copies the face normal and rotation from the
         * geom currently held. For example, two drags in a row carry the original normal and
         * rotation forward, and end returns the result of the second drag.
         */
        @Override
        public Object modify(Point3d newLoc) throws ManipException {
            UnitPoint3D newUnitLoc = new UnitPoint3D(newLoc, Geometry.LU);
            AttachedPointLoc newFreeLoc = new AttachedPointLoc(newUnitLoc, d_geom.loc.d_faceNormal, d_geom.loc.d_rotation);
            d_geom = new AttachedPointGeom(newFreeLoc);
            return d_geom;
        }
        
        @Override public Object end() { return d_geom; }
    }

}
