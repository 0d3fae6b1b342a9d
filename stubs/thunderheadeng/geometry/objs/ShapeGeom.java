// Stand-in for the maker's thunderheadeng geometry library (not available): a 2D shape (area or outline) placed in 3D by a local-to-world matrix (older model files).
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A java.awt shape in the local xy plane, placed by lwXform. Areas give one face; other shapes
 * give one curve per sub-path. The shape is kept as its flattened outline (java.awt shapes are
 * not serializable).
 */
public class ShapeGeom extends ACompositeGeom
{
	private static final long serialVersionUID = 1L;

	/** Flattening tolerance for curved shape segments, in local units. */
	private static final double FLATNESS = 1e-3;

	/** The sub-paths in world coordinates. */
	private final Point3d[][] d_paths;
	/** Which sub-paths are closed. */
	private final boolean[] d_closed;
	private final boolean d_area;
	public final Matrix4d lwXform;

	public ShapeGeom(Shape shape, Matrix4d lwXform)
	{
		this(paths(shape, lwXform), closed(shape), shape instanceof Area, lwXform);
	}

	private ShapeGeom(Point3d[][] paths, boolean[] closed, boolean area, Matrix4d lwXform)
	{
		d_paths = paths;
		d_closed = closed;
		d_area = area;
		this.lwXform = lwXform;
	}

	/** The flattened sub-paths of the shape placed by the matrix (closing points dropped). */
	static Point3d[][] paths(Shape shape, Matrix4d lw)
	{
		List<Point3d[]> paths = new ArrayList<Point3d[]>();
		List<Point3d> cur = new ArrayList<Point3d>();
		double[] c = new double[6];
		for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
			int seg = it.currentSegment(c);
			if (seg == PathIterator.SEG_MOVETO && !cur.isEmpty()) {
				paths.add(cur.toArray(new Point3d[cur.size()]));
				cur.clear();
			}
			if (seg == PathIterator.SEG_CLOSE)
				continue;
			Point3d p = new Point3d(c[0], c[1], 0);
			if (lw != null)
				lw.transform(p);
			if (cur.isEmpty() || !cur.get(cur.size() - 1).equals(p))
				cur.add(p);
		}
		if (!cur.isEmpty())
			paths.add(cur.toArray(new Point3d[cur.size()]));
		List<Point3d[]> result = new ArrayList<Point3d[]>();
		for (Point3d[] p : paths) {
			if (p.length > 2 && p[0].equals(p[p.length - 1]))
				p = Arrays.copyOf(p, p.length - 1);
			if (p.length > 1)
				result.add(p);
		}
		return result.toArray(new Point3d[result.size()][]);
	}

	private static boolean[] closed(Shape shape)
	{
		List<Boolean> closed = new ArrayList<Boolean>();
		double[] c = new double[6];
		boolean open = false, isClosed = false;
		int segs = 0;
		for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
			int seg = it.currentSegment(c);
			if (seg == PathIterator.SEG_MOVETO) {
				if (open && segs > 0)
					closed.add(isClosed);
				open = true;
				isClosed = false;
				segs = 0;
			} else if (seg == PathIterator.SEG_CLOSE) {
				isClosed = true;
			} else {
				segs++;
			}
		}
		if (open && segs > 0)
			closed.add(isClosed);
		boolean[] r = new boolean[closed.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = closed.get(i);
		return r;
	}

	@Override
	public ShapeGeom optimize(IPointOptimizer pool)
	{
		return this;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public ShapeGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		Matrix4d m = ti.getMatrix();
		Point3d[][] np = new Point3d[d_paths.length][];
		for (int i = 0; i < np.length; i++)
			np[i] = GMath.xform(m, d_paths[i]);
		Matrix4d nlw = new Matrix4d(m);
		nlw.mul(lwXform);
		return new ShapeGeom(np, d_closed, d_area, nlw);
	}

	@Override
	List<IPrimitive> getPrims()
	{
		List<IPrimitive> prims = new ArrayList<IPrimitive>();
		if (d_area) {
			if (d_paths.length > 0)
				prims.add(new AreaFace(d_paths));
		} else {
			for (int i = 0; i < d_paths.length; i++) {
				Point3d[] p = d_paths[i];
				ILinearCurve c = p.length == 2 ? new LineSeg(p[0], p[1]) : new PolyLine(p);
				prims.add(i < d_closed.length && d_closed[i] ? new ClosedLinearCurve(c) : c);
			}
		}
		return prims;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof ShapeGeom && Arrays.deepEquals(((ShapeGeom) obj).d_paths, d_paths)
			&& ((ShapeGeom) obj).d_area == d_area);
	}

	@Override
	public int hashCode()
	{
		return Arrays.deepHashCode(d_paths);
	}

	/**
	 * The face of an area: all its loops (outer ones and holes); a point is inside where an odd
	 * number of loops surround it.
	 */
	public static class AreaFace extends APolygon
	{
		private static final long serialVersionUID = 1L;

		private final Point3d[][] d_loops;

		/** @param flipped true to reverse the face orientation */
		public AreaFace(Shape shape, Matrix4d lwXform, Matrix4d wlXform, boolean flipped)
		{
			this(flipped ? reverse(paths(shape, lwXform)) : paths(shape, lwXform));
		}

		AreaFace(Point3d[][] loops)
		{
			d_loops = loops;
		}

		private static Point3d[][] reverse(Point3d[][] loops)
		{
			Point3d[][] r = new Point3d[loops.length][];
			for (int l = 0; l < loops.length; l++) {
				r[l] = new Point3d[loops[l].length];
				for (int i = 0; i < r[l].length; i++)
					r[l][i] = loops[l][r[l].length - 1 - i];
			}
			return r;
		}

		@Override
		public int getNumLoops()
		{
			return d_loops.length;
		}

		@Override
		public int getNumPoints(int loop)
		{
			return d_loops[loop].length;
		}

		@Override
		public Point3d getPoint(int loop, int ix)
		{
			return d_loops[loop][ix];
		}

		/** Outer loops (wound like the largest loop) each with the holes inside them. */
		@Override
		public Mesh triangulate(double errorTol)
		{
			javax.vecmath.Vector3d n = GMath.newell(d_loops[0]);
			for (Point3d[] loop : d_loops)
				if (GMath.newell(loop).length() > n.length())
					n = GMath.newell(loop);
			List<Point3d> verts = new ArrayList<Point3d>();
			List<Integer> ixes = new ArrayList<Integer>();
			for (Point3d[] outer : d_loops) {
				if (GMath.newell(outer).dot(n) <= 0)
					continue;
				List<Point3d[]> group = new ArrayList<Point3d[]>();
				group.add(outer);
				for (Point3d[] hole : d_loops)
					if (GMath.newell(hole).dot(n) < 0
						&& GMath.classify(hole[0], new Point3d[][] { outer }, n, 0).positive)
						group.add(hole);
				Point3d[][] loops = group.toArray(new Point3d[group.size()][]);
				int base = verts.size();
				for (Point3d[] l : loops)
					verts.addAll(Arrays.asList(l));
				for (int ix : GMath.triangulate(loops, n))
					ixes.add(base + ix);
			}
			int[] ix = new int[ixes.size()];
			for (int i = 0; i < ix.length; i++)
				ix[i] = ixes.get(i);
			return new Mesh(verts.toArray(new Point3d[verts.size()]), ix, Mesh.PT_TRIANGLES);
		}

		@Override
		public AreaFace optimize(IPointOptimizer pool)
		{
			return this;
		}

		@Override
		public IPolygon transform(TransformInfo ti, int options)
		{
			if (ti.isIdentity())
				return this;
			Point3d[][] nl = new Point3d[d_loops.length][];
			for (int l = 0; l < nl.length; l++)
				nl[l] = GMath.xform(ti.getMatrix(), d_loops[l]);
			return new AreaFace(nl);
		}
	}

	/** One sub-path of a shape outline, as a linear curve. */
	public static class ShapeCurve extends ALinearCurve
	{
		private static final long serialVersionUID = 1L;

		private final Point3d[] d_verts;
		private final boolean d_closed;

		public ShapeCurve(Shape shape, Matrix4d lwXform, Matrix4d wlXform)
		{
			this(first(paths(shape, lwXform)), first(closed(shape)));
		}

		private ShapeCurve(Point3d[] verts, boolean closed)
		{
			d_verts = verts;
			d_closed = closed;
		}

		private static Point3d[] first(Point3d[][] paths)
		{
			return paths.length > 0 ? paths[0] : new Point3d[0];
		}

		private static boolean first(boolean[] closed)
		{
			return closed.length > 0 && closed[0];
		}

		@Override
		public int getNumVerts()
		{
			return d_verts.length;
		}

		@Override
		public Point3d getVert(int ix)
		{
			return d_verts[ix];
		}

		@Override
		public boolean isClosed()
		{
			return d_closed;
		}

		@Override
		public ShapeCurve optimize(IPointOptimizer pool)
		{
			return this;
		}

		@Override
		public ShapeCurve transform(TransformInfo ti, int options)
		{
			if (ti.isIdentity())
				return this;
			return new ShapeCurve(GMath.xform(ti.getMatrix(), d_verts), d_closed);
		}
	}
}
