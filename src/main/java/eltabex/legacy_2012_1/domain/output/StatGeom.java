/*
 * Adapts a Grid to the IGeom interface so that a statistic can use the grid itself as its region.
 * Equality and hashing follow the grid. Spatial queries such as picking, box intersection, search
 * and explode all build an axis-aligned box from the grid geometry's current bounding box and
 * delegate to it. Transform and optimize return the same object unchanged, so parent transforms
 * never move it. fromLegacy is not meant to run: it asserts false and, with assertions disabled,
 * returns null.
 */
package eltabex.legacy_2012_1.domain.output;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPointOptimizer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

/** static stat geometry types */
public class StatGeom {
    /** grid geometry just uses grid geometry */
    public static class GridGeom implements IGeom, Serializable {
        static final long serialVersionUID = 1L;

        public final Grid grid;

        public GridGeom(final Grid grid) {
            this.grid = grid;
        }

        @Override
        public Object fromLegacy(final LegacyDictionary_2012_1 dict) {
            // With assertions enabled this throws AssertionError; otherwise the method returns
            // null.
            assert false;
            return null;
        }

        @Override
        public int hashCode() {
            return grid.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            return obj == this || obj instanceof GridGeom && ((GridGeom) obj).grid.equals((grid));
        }

        /** convert grid to box geom */
        protected AABoxGeom toBox() {
            // A fresh box is built on every call, nothing is cached, so each query follows the
            // grid's extent at that moment.
            return new AABoxGeom(grid.getGeom().getBoundingBox(new AABox()));
        }

        @Override
        public boolean canExplode() {
            return true;
        }

        @Override
        public Collection<IGeom> explode(final Collection<IGeom> prims) {
            // Adds exactly one box to the caller's collection and returns that same collection.
            prims.add(toBox());
            return prims;
        }

        @Override
        public AABox getBoundingBox(final AABox aabb) {
            // Computes the bounds from the grid geometry into a new AABox and returns it.
            return grid.getGeom().getBoundingBox(new AABox());
        }

        @Override
        public int getNumPrims(final int types) {
            // Only the lowest bit of types counts: types 3 gives 6 and types 2 gives 0.
            if ((types & 1) != 0) {
                return 6;
            }
            return 0;
        }

        @Override
        public boolean isShell() {
            // Boolean.FALSE is unboxed, so this always returns false.
            return Boolean.FALSE;
        }

        @Override
        public IGeom optimize(final IPointOptimizer pool) {
            return this;
        }

        @Override
        public IDOF getDOF() {
            return IDOF.NONE;
        }

        @Override
        public boolean isAxisAlignedBlock(final Matrix4d parentXform) {
            return true;
        }

        @Override
        public IGeom transform(final Matrix4d xform, final XformOp op) {
            // The matrix and the operation are ignored and the same instance is returned.
            return this;
        }

        @Override
        public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object source, final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN,
                final ITest<AABox> tester) {
            // Picking is answered by the box built from the grid's current bounds.
            toBox().pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
        }

        @Override
        public boolean intersectsBox(final Object source, final IIsectFilter filter, final ConvexHull box) {
            return toBox().intersectsBox(source, filter, box);
        }

        @Override
        public void find(final ITest<AABox> test, final IResult<? super IPrimitive> result) {
            toBox().find(test, result);
        }

        @Override
        public void getAll(final IResult<? super IPrimitive> result) {
            toBox().getAll(result);
        }
    }
}
