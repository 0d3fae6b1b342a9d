package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

/**
 * Collects 2D edges into a vertex list and an edge index list. End points closer than the
 * distance tolerance are merged into one vertex (the first one added); edges that collapse to a
 * point or repeat an edge already added are left out.
 */
public class PolyBuilder
{
	/** The built polygon: vertices and two vertex indices per edge. */
	public static class Result
	{
		public final Point2d[] verts;
		public final int[] edges;

		public Result(Point2d[] verts, int[] edges)
		{
			this.verts = verts;
			this.edges = edges;
		}
	}

	private final double d_disttol;
	private final List<Point2d> d_verts = new ArrayList<Point2d>();
	private final List<Integer> d_edges = new ArrayList<Integer>();
	private final Set<Long> d_edgeKeys = new HashSet<Long>();
	/** Vertex indices by grid cell (cell size is the tolerance), to find near vertices fast. */
	private final Map<Long, List<Integer>> d_grid = new HashMap<Long, List<Integer>>();

	public PolyBuilder(double disttol)
	{
		d_disttol = disttol;
	}

	public boolean addEdge(double p1x, double p1y, double p2x, double p2y)
	{
		return addEdge(new Point2d(p1x, p1y), new Point2d(p2x, p2y));
	}

	/**
	 * @return false if the edge was left out (collapsed to a point or already added)
	 */
	public boolean addEdge(Point2d p1, Point2d p2)
	{
		int ix1 = getVertex(p1);
		int ix2 = getVertex(p2);
		if (ix1 == ix2)
			return false;
		// Smaller index in the high 32 bits, so both directions give one key; indices are never
		// negative, so the OR does not mix bits. Example: ix1 = 3, ix2 = 1 gives (1 << 32) | 3.
		long key = ix1 < ix2 ? ((long) ix1 << 32) | ix2 : ((long) ix2 << 32) | ix1;
		if (!d_edgeKeys.add(key))
			return false;
		// The edge keeps the direction it was added in.
		d_edges.add(ix1);
		d_edges.add(ix2);
		return true;
	}

	public Result build()
	{
		int[] edges = new int[d_edges.size()];
		for (int i = 0; i < edges.length; i++)
			edges[i] = d_edges.get(i);
		return new Result(d_verts.toArray(new Point2d[d_verts.size()]), edges);
	}

	/** @return the index of the vertex within the tolerance of p, added if there is none. */
	private int getVertex(Point2d p)
	{
		// A zero tolerance would divide by zero, so the cell size falls back to 1e-12 and only
		// exact matches merge.
		double cell = d_disttol > 0 ? d_disttol : 1e-12;
		long cx = (long) Math.floor(p.x / cell);
		long cy = (long) Math.floor(p.y / cell);
		// With the cell size equal to the tolerance, any vertex within tolerance lies in this cell
		// or one of its 8 neighbours. The first one found is returned, not the nearest one.
		for (long x = cx - 1; x <= cx + 1; x++)
			for (long y = cy - 1; y <= cy + 1; y++) {
				List<Integer> ixes = d_grid.get(cellKey(x, y));
				if (ixes != null)
					for (int ix : ixes)
						if (d_verts.get(ix).distance(p) <= d_disttol)
							return ix;
			}
		int ix = d_verts.size();
		d_verts.add(p);
		// A vertex is filed only under the cell of its own position.
		d_grid.computeIfAbsent(cellKey(cx, cy), k -> new ArrayList<Integer>()).add(ix);
		return ix;
	}

	private static long cellKey(long x, long y)
	{
		// Different cells may give the same key. This only adds candidates, because every
		// candidate is checked by distance.
		return x * 0x9E3779B97F4A7C15L + y;
	}
}
