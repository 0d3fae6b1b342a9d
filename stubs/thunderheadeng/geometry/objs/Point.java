// Stand-in for the maker's thunderheadeng geometry library (not available): a point primitive.
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * A single point.
 */
public class Point extends APrimitive implements IManipulatable
{
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc)
	{
		this.loc = loc;
	}

	@Override
	public int getPrimType()
	{
		return 4;
	}

	@Override
	public Point optimize(IPointOptimizer pool)
	{
		Point3d nloc = pool.getExisting(loc);
		return nloc == loc ? this : new Point(nloc);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(loc);
		return aabb;
	}

	@Override
	public Point transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new Point(GMath.xform(ti.getMatrix(), loc));
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		if (filter.acceptGeomType(source, GeomType.VERTEX))
			isects.addNonFace(source, loc, GeomType.VERTEX, 0, IPrimElements.NONE);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects)
	{
		if (filter.acceptGeomType(source, GeomType.VERTEX) && region.contains(loc, 1e-6))
			isects.add(source, GeomType.VERTEX, 0);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		handles.accept(new Handle(this));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj != null && obj.getClass() == getClass() && ((Point) obj).loc.equals(loc));
	}

	@Override
	public int hashCode()
	{
		return loc.hashCode() + 17;
	}

	@Override
	public String toString()
	{
		return "Point" + loc;
	}

	/** Moves the point. */
	private static class Handle implements IHandle
	{
		private Point d_geom;

		Handle(Point geom)
		{
			d_geom = geom;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || obj instanceof Handle;
		}

		@Override
		public int hashCode()
		{
			return 1;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_geom.loc));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
		}

		@Override
		public Object modify(Point3d newLoc)
		{
			d_geom = new Point(new Point3d(newLoc));
			return d_geom;
		}

		@Override
		public Object end()
		{
			return d_geom;
		}
	}
}
