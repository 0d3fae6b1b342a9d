/*
 * Models a single vertex at a fixed location. It gives value equality on that location, reports
 * itself as a vertex hit whenever the filter accepts vertices, and offers one drag handle.
 * Optimizing, transforming and dragging each build a new Point, so an instance's location never
 * changes.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * A <code>Point</code> represents a single point in 3D space.
 */
public class Point extends APrimitive implements IPrimitive, IManipulatable {
	private static final long serialVersionUID = 1;

	public final Point3d loc;

	public Point(final Point3d location) {
		this.loc = location;
	}

	public Object fromLegacy(final LegacyDictionary_2012_1 dict) {
		return new thunderheadeng.geometry.objs.Point(this.loc);
	}

	@Override
	public Point optimize(final IPointOptimizer pool) {
		Point3d nloc = pool.getExisting(this.loc);
		// Identity check, so a new Point is made only when the pool returns a different instance.
		return nloc != loc ? new Point(nloc) : this;
	}

	@Override
	public int hashCode() {
		return 0xFE3F + this.loc.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		// Equality follows the Point3d value, consistent with hashCode above, which is built from
		// the same location's hash.
		return o == this
				|| (o instanceof Point) && ((Point) o).loc.equals(this.loc);
	}

	public AABox getBoundingBox(final AABox aabb) {
		aabb.add(this.loc);
		return aabb;
	}

	public IDOF getDOF() {
		return IDOF.FREE;
	}

	public Point transform(final Matrix4d xform) {
		return new Point(Util3D.xform(xform, this.loc));
	}

	@Override
	protected int getPrimType() {
		return 4;
	}

	public boolean intersectsBox(final Object source, final IIsectFilter filter, final ConvexHull region) {
		if (filter.acceptGeomType(source, GeomType.VERTEX)) {
			// Box selection counts only when vertices are accepted and the hull contains the
			// location within 1e-06.
			return region.contains(this.loc, 1e-06);
		}
		return false;
	}

	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object source,
			final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN, final ITest<AABox> tester) {
		if (filter.acceptGeomType(source, GeomType.VERTEX)) {
			// Adds the location with no ray test, so every pick that accepts vertices reports this
			// point.
			isects.add(source, this.loc, GeomType.VERTEX, this);
		}
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		return Arrays.asList(new Handle(this));
	}

	/**
	 * Drag handle that swaps in a new Point on each move while leaving the original untouched.
	 */
	private static class Handle implements IHandle {
		private Point geom;

		public Handle(final Point geom) {
			this.geom = geom;
		}

		@Override
		public boolean equals(final Object obj) {
			// Any two Handle instances compare equal, whatever Point they hold.
			return obj == this
					|| obj instanceof Handle;
		}

		public IGeom getGeom() {
			return this.geom;
		}

		public IIsectFilter getPickFilter() {
			return null;
		}

		public ISnapConstraint getConstraint(final Point3d handleLoc) {
			return null;
		}

		public void begin(final Point3d handleLoc, final ISnapConstraint constraint) {
			// Nothing to do.
		}

		public Object modify(final Point3d newLoc) throws Exception {
			// Each move replaces the held geometry with a fresh Point, and end returns the last
			// one built, or the starting Point if no move happened.
			this.geom = new Point(newLoc);
			return this.geom;
		}

		public Object end() {
			return this.geom;
		}
	}
}
