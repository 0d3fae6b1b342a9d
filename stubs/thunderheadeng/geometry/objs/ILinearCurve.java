// Stand-in for the maker's thunderheadeng geometry library (not available): a curve made of straight segments between vertices, with a vertex-dragging handle.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * A polyline: straight segments joining vertices 0..n-1 (and n-1 back to 0 when closed).
 */
public interface ILinearCurve extends ICurve
{
	public int getNumVerts();

	public Point3d getVert(int ix);

	/** @return the vertices, in order. */
	public default Point3d[] getVerts()
	{
		Point3d[] verts = new Point3d[getNumVerts()];
		for (int i = 0; i < verts.length; i++)
			verts[i] = getVert(i);
		return verts;
	}

	/**
	 * Drags one vertex of a linear curve. Subclasses choose the new geometry through newGeom.
	 */
	public static class Handle implements IHandle
	{
		private ILinearCurve d_geom;
		private final int d_ix;
		private Point3d[] t_verts;

		public Handle(ILinearCurve geom, int ix)
		{
			d_geom = geom;
			d_ix = ix;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof Handle && ((Handle) obj).d_ix == d_ix);
		}

		@Override
		public int hashCode()
		{
			return d_ix;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_geom.getVert(d_ix)));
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
			t_verts = d_geom.getVerts();
		}

		@Override
		public Object modify(Point3d newLoc) throws ManipException
		{
			Point3d[] verts = t_verts.clone();
			verts[d_ix] = new Point3d(newLoc);
			try {
				ILinearCurve geom = d_geom instanceof LineSeg
					? newGeom((LineSeg) d_geom, d_ix, verts[0], verts[1])
					: newGeom(d_geom, d_ix, verts);
				if (geom != null)
					d_geom = geom;
			} catch (ManipException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new ManipException();
			}
			return d_geom;
		}

		@Override
		public Object end()
		{
			t_verts = null;
			return d_geom;
		}

		/** The segment after moving end modIx; p1 and p2 are the new ends. */
		protected LineSeg newGeom(LineSeg originalGeom, int modIx, Point3d p1, Point3d p2)
			throws Exception
		{
			return new LineSeg(p1, p2);
		}

		/** The curve after moving vertex modIx; verts holds the new vertices. */
		protected ILinearCurve newGeom(ILinearCurve originalGeom, int modIx, Point3d[] verts)
			throws Exception
		{
			ILinearCurve curve = new PolyLine(verts);
			return originalGeom instanceof ClosedLinearCurve ? new ClosedLinearCurve(curve) : curve;
		}
	}
}
