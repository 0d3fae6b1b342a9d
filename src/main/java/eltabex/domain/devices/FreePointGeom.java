/*
 * Wraps the geometry held by a FreePointLoc so it can be handled as a single geometry object and
 * manipulated. Bounding box, picking, searching and explode all pass through to that inner
 * geometry. transform never changes this instance: it builds a new wrapper around a transformed
 * location. Manipulation handles come from the inner geometry when it is manipulatable. Each one
 * is wrapped in a Handle, which rebuilds a FreePointGeom from whatever geometry the inner handle
 * produces and carries over the location's orientation and rotation.
 */
package eltabex.domain.devices;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.FreePointLoc;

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
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class FreePointGeom implements IGeom, IManipulatable
    {
    private static final long serialVersionUID = 8277755820854432148L;

    /**
     * The field is final, so transforms and handle edits yield new FreePointGeom instances instead
     * of changing this one.
     */
    public final FreePointLoc loc;

    public FreePointGeom(FreePointLoc loc)
        { this.loc = loc; }

    @Override
    public FreePointGeom optimize(IPointOptimizer pool)
        { return this; }

    @Override
    public IGeom transform(TransformInfo ti, int options)
        {
        // An identity transform returns this same instance. Any other transform applies the matrix
        // through loc.transform; the options argument plays no part.
        if (ti.isIdentity())
            return this;
        FreePointLoc newLoc = loc.transform(ti.getMatrix());
        return new FreePointGeom(newLoc);
        }

    @Override
    public AABox getBoundingBox(AABox aabb)
        { return loc.d_geom.getBoundingBox(aabb); }

    public boolean getBakeTransform()
        { return true; }

    public IDOF getDOF()
        { return IDOF.FREE; }

    public IDOF getRetainingDOF()
        { return IDOF.FREE; }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform)
        { return false; }

    @Override
    public boolean isShell()
        { return true; }

    @Override
    public int getNumPrims(int types)
        {
        // Only the bit with value 4 in the type mask counts: a mask of 5 or 6 reports one
        // primitive, and a mask of 3 reports none.
        if ((types & 4) == 4)
            return 1;
        return 0;
        }

    /**
     * Yields the byte 4 exactly once, matching the single primitive counted by getNumPrims.
     */
    public Iterator<Byte> iteratePrimTypes(int offset)
        { return theUtil.iterate((byte) 4, 1); }

    @Override
    public boolean canExplode()
        { return true; }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims)
        {
        // The inner geometry is added to the caller's collection, not this wrapper. The same
        // collection is returned, so results from several calls can accumulate in it.
        prims.add(getGeom());
        return prims;
        }

    private IGeom getGeom()
        { return loc.d_geom; }

    @Override
    public void pickPoints(
        IIsectCollector isects,
        IIsectFilter filter, Object source,
        IElemSource<Boolean> creases,
        Point3d rayBegin, Vector3d rayDirN,
        double maxDist, ITest<AABox> tester)
        {
        // delegate to child geometry
        getGeom().pickPoints(
            isects, filter, source, creases,
            rayBegin, rayDirN,
            maxDist, tester);
        }

    @Override
    public void pickBox(
        Object source,
        IElemSource<Boolean> visFaceEdges,
        IIsectFilter filter,
        ConvexHull region,
        IBoxCollector isects)
        throws CancelObjectPicking
        {
        // delegate to child geometry
        getGeom().pickBox(
            source, visFaceEdges,
            filter, region, isects);
        }

    @Override
    public void find(
        ITest<AABox> test,
        IResult<? super FoundPrimitive> result)
        {
        // delegate to child geometry
        getGeom().find(test, result);
        }

    @Override
    public void getAll(IResult<? super IPrimitive> result)
        {
        // delegate to child geometry
        getGeom().getAll(result);
        }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles)
        {
        IGeom geom = getGeom();
        // When the inner geometry is not manipulatable, no handles are emitted. Otherwise each
        // inner handle is wrapped with this instance as its starting geometry.
        if (geom instanceof IManipulatable)
            {
            ((IManipulatable)geom).generateManipHandles(handle ->
                handles.accept(new Handle(this, handle)));
            }
        }

    /**
     * Forwards geometry lookup, pick filter, constraint and begin unchanged to the inner handle.
     * Only modify and end rewrap the inner handle's result as a FreePointGeom.
     */
    private static class Handle implements IHandle
        {
        /**
         * Replaced each time the inner handle returns a geometry, so later rebuilds take
         * orientation and rotation from the most recent wrapper.
         */
        private FreePointGeom d_geom; // possibly modified by handle
        private IHandle d_geomHandle;

        public Handle(FreePointGeom geom, IHandle handle)
            {
            d_geom = geom;
            d_geomHandle = handle;
            }

        @Override
        public boolean equals(Object obj)
            {
            if (obj == this)
                return true;
            if (!(obj instanceof Handle hand))
                return false;
            // Equality depends only on the inner handle, so two wrappers around the same inner
            // handle match even if their current geometries differ.
            return d_geomHandle.equals(hand.d_geomHandle);
            }

        @Override
        public IGeomNode getGeom()
            { return d_geomHandle.getGeom(); }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter()
            { return d_geomHandle.getPickFilter(); }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc)
            { return d_geomHandle.getConstraint(handleLoc); }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint)
            { d_geomHandle.begin(handleLoc, constraint); }

        @Override
        public Object modify(Point3d newLoc)
            throws ManipException
            {
            // A ManipException from the inner handle propagates before d_geom changes. A result
            // that is not an IGeom leaves the previous wrapper in place, which is the starting
            // geometry if nothing has been rebuilt yet.
            Object handleMod = d_geomHandle.modify(newLoc);
            if (handleMod instanceof IGeom)
                {
                FreePointLoc newFreeLoc = new FreePointLoc(
                    (IGeom)handleMod,
                    d_geom.loc.d_orientation,
                    d_geom.loc.d_rotation);
                d_geom = new FreePointGeom(newFreeLoc);
                }
            return d_geom;
            }

        @Override
        public Object end()
            {
            // Mirrors modify. If end yields no geometry, the wrapper built by the last successful
            // modify is returned.
            Object handleEnd = d_geomHandle.end();
            if (handleEnd instanceof IGeom)
                {
                FreePointLoc newFreeLoc = new FreePointLoc(
                    (IGeom)handleEnd,
                    d_geom.loc.d_orientation,
                    d_geom.loc.d_rotation);
                d_geom = new FreePointGeom(newFreeLoc);
                }
            return d_geom;
            }
        }
    }
