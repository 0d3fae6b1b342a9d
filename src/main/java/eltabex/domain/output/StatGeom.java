/*
 * Provides geometry types for output statistics. GridGeom stands for a whole grid and answers
 * bounding-box, picking and search queries by building a box from the grid's bounds each time. The
 * linear array classes are line segments that also carry a point count; their manipulation handles
 * wrap the segment's own handles and rebuild a geometry of the same subclass from each edited
 * segment. The count, and for volume arrays the delta, carry over into every rebuilt geometry.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Grid;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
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

/**
 * Geoms used by the output statistics.
 */
public class StatGeom
{
    /**
     * Represents a reference to a grid via
     * its geometry.
     */
    public static class GridGeom implements IGeom, Serializable
    {
        /** Serial id for java serialization */
        static final long serialVersionUID = 1;
        
        /**
         * The referenced grid. equals and hashCode go through it.
         */
        public final Grid grid;
        
        public GridGeom(Grid grid)
        {
            this.grid = grid;
        }
        
        @Override
        public int hashCode()
        {
            return grid.hashCode();
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return obj == this ||
                (obj instanceof GridGeom &&
                 ((GridGeom) obj).grid.equals(grid));
        }

        /**
         * Built fresh on each call from the grid's current bounds, so later grid changes show up
         * in picking and searching. With no grid, a unit box from the origin to (1,1,1) is used.
         */
        protected AABoxGeom toBox()
        {
            if (grid != null)
                return new AABoxGeom(grid.getGeom().getBoundingBox(new AABox()));
            else
                return new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1));
        }
        
        @Override
        public boolean canExplode()
        {
            return true;
        }

        /**
         * Adds a single box built from the grid bounds to the given collection and returns that
         * same collection.
         */
        @Override
        public Collection<IGeom> explode(Collection<IGeom> prims)
        {
            prims.add(toBox());
            return prims;
        }
        
        /**
         * The result is a new box taken from the grid geometry, and the aabb argument is not
         * filled.
         */
        @Override
        public AABox getBoundingBox(AABox aabb)
        {
            return grid.getGeom().getBoundingBox(new AABox());
        }
        
        @Override
        public int getNumPrims(int types)
        {
            // a box has six faces
            if ((types & 1) != 0)
                return 6;
            else
                return 0;
        }
        
        public Iterator<Byte> iteratePrimTypes(int offset)
        {
            // Counts down from the six box faces by the given offset, so offset 2 leaves 4
            // entries.
            return theUtil.iterate((byte) 1, 6-offset);
        }
        
        @Override
        public boolean isShell()
        {
            return Boolean.FALSE;
        }
        
        @Override
        public IGeom optimize(IPointOptimizer pool)
        {
            // Nothing to share or simplify, since the geometry is only a grid reference.
            return this;
        }
        
        public IDOF getDOF()
        {
            return IDOF.NONE;
        }
        
        public IDOF getRetainingDOF()
        {
            return IDOF.NONE;
        }
        
        @Override
        public boolean isAxisAlignedBlock(TransformInfo parentXform)
        {
            return true;
        }

        /**
         * Ignores the transform, so the geometry stays tied to the grid's own position.
         */
        @Override
        public IGeom transform(TransformInfo ti, int options)
        {
            return this;
        }
        
        /**
         * The picking and search methods below all forward to a freshly built box, so hits follow
         * the grid's bounding box.
         */
        @Override
        public void pickPoints(IIsectCollector isects, IIsectFilter filter, 
                Object source, IElemSource<Boolean> creases,
                Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
        {
            toBox().pickPoints(isects, filter, source, creases,
                rayBegin, rayDirN, maxDist, tester);
        }
        
        @Override
        public void pickBox(Object source, 
                IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
                ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
        {
            toBox().pickBox(source, visFaceEdges, filter, 
                region, isects);
        }
        
        @Override
        public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
        {
            toBox().find(test, result);
        }
        
        @Override
        public void getAll(IResult<? super IPrimitive> result)
        {
            toBox().getAll(result);
        }
    }

    public static class LinearArrayGeom extends LineSeg implements Serializable
    {
        /** Serial id for Java serialization */
        static final long serialVersionUID = 1;
        
        /**
         * Number of points along the segment. It is copied into every geometry rebuilt while the
         * segment is dragged.
         */
        public final int d_numPoints;
        
        public LinearArrayGeom(Point3d p1, Point3d p2, int numPoints)
        {
            super(p1, p2);
            d_numPoints = numPoints;
        }

        /**
         * Wraps a handle from the plain line segment. It forwards queries and drag steps to that
         * handle, then turns any segment it returns into a full array geometry using the builder.
         */
        protected static class Handle implements IHandle
        {
            private LinearArrayGeom d_geom;
            private Function<LineSeg,LinearArrayGeom> d_geomBuilder;
            private IHandle d_lineSegHandle;
            
            public Handle(LinearArrayGeom geom, Function<LineSeg, LinearArrayGeom> geomBuilder,
                    IHandle handle)
            {
                this.d_geom = geom;
                this.d_lineSegHandle = handle;
                this.d_geomBuilder = geomBuilder;
            }

            /**
             * Two wrappers are equal when their inner segment handles are equal, whatever geometry
             * they currently hold.
             */
            @Override
            public boolean equals(Object obj)
            {
                // Handles of this type are equal when they wrap equal segment handles.
                return obj == this || (obj instanceof LinearArrayGeom.Handle &&
                    ((LinearArrayGeom.Handle) obj).d_lineSegHandle.equals(d_lineSegHandle));
            }

            @Override
            public int hashCode()
            {
                return d_lineSegHandle.hashCode();
            }
            
            @Override
            public IGeomNode getGeom()
            {
                return d_lineSegHandle.getGeom();
            }

            @Override
            public Pair<SnapMode, IIsectFilter> getPickFilter()
            {
                return d_lineSegHandle.getPickFilter();
            }

            @Override
            public ISnapConstraint getConstraint(Point3d handleLoc)
            {
                return d_lineSegHandle.getConstraint(handleLoc);
            }

            @Override
            public void begin(Point3d handleLoc, ISnapConstraint constraint)
            {
                d_lineSegHandle.begin(handleLoc, constraint);
            }

            /**
             * When the inner handle returns a segment, a new array geometry is built from its end
             * points. Otherwise the last built geometry, or the original if none was built, is
             * returned.
             */
            @Override
            public Object modify(Point3d newLoc) throws ManipException
            {
                Object handleMod = d_lineSegHandle.modify(newLoc);
                if (handleMod instanceof LineSeg)
                {
                    LineSeg seg = (LineSeg) handleMod;
                    d_geom = d_geomBuilder.apply(seg);
                }
                
                return d_geom;
            }

            /**
             * Same rebuild as modify, applied to the final result of the drag.
             */
            @Override
            public Object end()
            {
                Object handleEnd = d_lineSegHandle.end();
                if (handleEnd instanceof LineSeg)
                {
                    LineSeg seg = (LineSeg) handleEnd;
                    d_geom = d_geomBuilder.apply(seg);
                }
                
                return d_geom;
            }
        }
    }
    
    public static class LinearPointArrayGeom extends LinearArrayGeom implements Serializable
    {
        /** Serial id for Java serialization */
        static final long serialVersionUID = 1; 
        
        public LinearPointArrayGeom(Point3d p1, Point3d p2, int numPoints)
        {
            super(p1, p2, numPoints);
        }
        
        /**
         * Each handle from the segment is wrapped, so edits yield a point array with the same
         * count rather than a bare segment.
         */
        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles)
        {
            super.generateManipHandles((handle) -> 
            {
                handles.accept(new LinearArrayGeom.Handle(this, 
                    seg -> new LinearPointArrayGeom(seg.p1, seg.p2, d_numPoints),
                        handle));
            });
        }
    }
    
    public static class LinearVolumeArrayGeom extends LinearArrayGeom implements Serializable
    {
        /** Serial id for Java serialization */
        static final long serialVersionUID = 1; 
    
        /**
         * Extra vector kept alongside the segment and passed on, unchanged, to rebuilt geometries.
         */
        private final Point3d d_delta;

        public LinearVolumeArrayGeom(Point3d p1, Point3d p2, Point3d delta, int numPoints)
        {
            super(p1, p2, numPoints);
            d_delta = delta;
        }
        
        public Point3d getDelta()
        {
            return d_delta;
        }
        
        /**
         * Wraps each segment handle so edits yield a volume array that keeps both the delta and
         * the point count.
         */
        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles)
        {
            super.generateManipHandles((handle) -> 
            {
                handles.accept(new LinearArrayGeom.Handle(this, 
                    seg -> new LinearVolumeArrayGeom(seg.p1, seg.p2, d_delta, d_numPoints),
                        handle));
            });
        }
    }
}
