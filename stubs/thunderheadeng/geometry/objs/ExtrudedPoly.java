// Stand-in for the maker's thunderheadeng geometry library (not available): a solid made by sweeping a polygon along a vector (slabs, extruded obstructions).
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.APlaneHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

/**
 * The polygon poly swept along extrusion. Its faces are: the base polygon, the top polygon,
 * then one side quad per polygon edge (loop by loop), all facing outwards.
 */
public class ExtrudedPoly extends ACompositeGeom implements IManipulatable
{
	private static final long serialVersionUID = 1L;

	public final IPolygon poly;
	public final Vector3d extrusion;
	/** Set after an odd number of mirrors: the faces then face inwards, like a mirrored mesh. */
	private final boolean d_inverted;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion)
	{
		this(poly, extrusion, false);
	}

	private ExtrudedPoly(IPolygon poly, Vector3d extrusion, boolean inverted)
	{
		this.poly = poly;
		this.extrusion = extrusion;
		d_inverted = inverted;
	}

	@Override
	public ExtrudedPoly optimize(IPointOptimizer pool)
	{
		IPolygon npoly = (IPolygon) poly.optimize(pool);
		return npoly == poly ? this : new ExtrudedPoly(npoly, extrusion, d_inverted);
	}

	@Override
	public ExtrudedPoly transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		Matrix4d m = ti.getMatrix();
		return new ExtrudedPoly(poly.transform(ti, options), GMath.xform(m, extrusion),
			GMath.det3(m) < 0 ? !d_inverted : d_inverted);
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	List<IPrimitive> getPrims()
	{
		List<IPrimitive> prims = new ArrayList<IPrimitive>();
		// faces outwards (inwards when inverted)
		boolean along = (poly.getNormal(false).dot(extrusion) >= 0) != d_inverted;
		Point3d[][] base = PolyUtil.getLoops(poly, false);
		Point3d[][] top = new Point3d[base.length][];
		for (int l = 0; l < base.length; l++) {
			top[l] = new Point3d[base[l].length];
			for (int i = 0; i < base[l].length; i++) {
				top[l][i] = new Point3d(base[l][i]);
				top[l][i].add(extrusion);
			}
		}
		IPolygon topPoly = PolyUtil.newPoly(top);
		prims.add(along ? poly.flipOrient() : poly);
		prims.add(along ? topPoly : topPoly.flipOrient());
		for (int l = 0; l < base.length; l++) {
			int n = base[l].length;
			for (int i = 0; i < n; i++) {
				int j = (i + 1) % n;
				prims.add(along ? new Quad(base[l][i], base[l][j], top[l][j], top[l][i])
					: new Quad(base[l][j], base[l][i], top[l][i], top[l][j]));
			}
		}
		return prims;
	}

	/** Vertex handles on the base, then on the top, then top and base extrusion handles. */
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		for (int b = 0; b < 2; b++)
			for (int l = 0; l < poly.getNumLoops(); l++)
				for (int v = 0; v < poly.getNumPoints(l); v++)
					handles.accept(new VertHandle(this, l, v, b == 0));
		handles.accept(new ExtrusionHandle(this, true));
		handles.accept(new ExtrusionHandle(this, false));
	}

	/** The polygon moved by the vector. */
	private static IPolygon moved(IPolygon poly, Vector3d v)
	{
		Point3d[][] loops = PolyUtil.getLoops(poly, true);
		for (Point3d[] loop : loops)
			for (int i = 0; i < loop.length; i++) {
				loop[i] = new Point3d(loop[i]);
				loop[i].add(v);
			}
		return PolyUtil.newPoly(loops);
	}

	/** Drags the top (longer or shorter extrusion) or the base (top stays). */
	private static class ExtrusionHandle extends APlaneHandle<ExtrudedPoly>
	{
		private final boolean d_top;

		ExtrusionHandle(ExtrudedPoly geom, boolean top)
		{
			super(geom);
			d_top = top;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof ExtrusionHandle && ((ExtrusionHandle) obj).d_top == d_top);
		}

		@Override
		public int hashCode()
		{
			return d_top ? 1 : 2;
		}

		@Override
		public IGeomNode getGeom()
		{
			ExtrudedPoly ep = getManipGeom();
			return GeomNodeUtil.newNode(d_top ? moved(ep.poly, ep.extrusion) : ep.poly);
		}

		@Override
		protected Vector3d getPlaneNormal(ExtrudedPoly geom)
		{
			Vector3d dir = geom.extrusion.length() < 1e-6 ? geom.poly.getNormal(true) : new Vector3d(geom.extrusion);
			dir.normalize();
			return dir;
		}

		@Override
		protected ExtrudedPoly modify(ExtrudedPoly geom, double t)
		{
			Vector3d d = getPlaneNormal(geom);
			d.scale(t);
			Vector3d ext = new Vector3d(geom.extrusion);
			if (d_top) {
				ext.add(d);
				return new ExtrudedPoly(geom.poly, ext, geom.d_inverted);
			}
			ext.sub(d);
			return new ExtrudedPoly(moved(geom.poly, d), ext, geom.d_inverted);
		}
	}

	/** Moves one vertex of the base or of the top, in its plane. */
	private static class VertHandle implements IHandle
	{
		private ExtrudedPoly d_geom;
		private final int d_loop, d_vert;
		private final boolean d_bottom;

		VertHandle(ExtrudedPoly geom, int loop, int vert, boolean bottom)
		{
			d_geom = geom;
			d_loop = loop;
			d_vert = vert;
			d_bottom = bottom;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof VertHandle))
				return false;
			VertHandle h = (VertHandle) obj;
			return h.d_loop == d_loop && h.d_vert == d_vert && h.d_bottom == d_bottom;
		}

		@Override
		public int hashCode()
		{
			return d_loop * 1009 + d_vert * 2 + (d_bottom ? 1 : 0);
		}

		private Point3d location()
		{
			Point3d p = new Point3d(d_geom.poly.getPoint(d_loop, d_vert));
			if (!d_bottom)
				p.add(d_geom.extrusion);
			return p;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(location()));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return new PlanarConstraint(new Plane3d(d_geom.poly.getNormal(true), location()));
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
		}

		@Override
		public Object modify(Point3d newLoc)
		{
			Point3d p = new Point3d(newLoc);
			if (!d_bottom)
				p.sub(d_geom.extrusion);
			Point3d[][] loops = PolyUtil.getLoops(d_geom.poly, true);
			loops[d_loop][d_vert] = p;
			d_geom = new ExtrudedPoly(PolyUtil.newPoly(loops), d_geom.extrusion, d_geom.d_inverted);
			return d_geom;
		}

		@Override
		public Object end()
		{
			return d_geom;
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof ExtrudedPoly && ((ExtrudedPoly) obj).poly.equals(poly)
			&& ((ExtrudedPoly) obj).extrusion.equals(extrusion) && ((ExtrudedPoly) obj).d_inverted == d_inverted);
	}

	@Override
	public int hashCode()
	{
		return poly.hashCode() * 31 + extrusion.hashCode();
	}
}
