// Stand-in for the maker's thunderheadeng geometry library (not available): a planar face of a non-manifold Model, bounded by face loops (the first is the outer loop).
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;

/**
 * A Face is a trimmed, bounded plane. Its boundaries are FaceLoops of EdgeUses; the first loop is
 * the outer loop and runs counterclockwise about the plane normal, inner loops run clockwise.
 * Internal edges are those used twice in the face's loops (slits and bridges).
 */
public class Face extends AModelObj
{
	static final long serialVersionUID = 1;

	/** Refinement value for triangulate: no extra points are added. */
	public static final double NO_REFINEMENT = 0.0;

	public Plane3d plane;
	public List<FaceLoop> edgeLoops;

	private transient AABox d_cachedBounds = null;
	private transient Set<Edge> d_internalEdges = null;
	/** Per-vertex attributes in this face (see IAttribInterpolator), or null if none. */
	private Map<Vertex, Object> d_attribs = null;

	/**
	 * The loop list is copied, the FaceLoop objects are shared.
	 */
	public Face( Plane3d plane, List<FaceLoop> edgeLoops )
	{
		this.plane = plane;
		this.edgeLoops = new ArrayList<>(edgeLoops);
		recalcInternalEdges();
	}

	public boolean isInternalEdge( Edge edge )
	{
		return getInternalEdges().contains(edge);
	}

	/**
	 * An edge seen a second time across the loops is internal, whatever its orientation.
	 */
	private Set<Edge> calcInternalEdges()
	{
		Set<Edge> internalEdges = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<Edge> encountered = Collections.newSetFromMap(new IdentityHashMap<>());
		for (FaceLoop loop : edgeLoops)
			for (EdgeUse eu : loop.edges)
				if (!encountered.add(eu.edge))
					internalEdges.add(eu.edge);
		return internalEdges;
	}

	/** The live cached set. */
	Set<Edge> getInternalEdges()
	{
		if (d_internalEdges == null)
			d_internalEdges = calcInternalEdges();
		return d_internalEdges;
	}

	void recalcInternalEdges()
	{
		d_internalEdges = calcInternalEdges();
	}

	void addInternalEdge( Edge edge )
	{
		getInternalEdges().add(edge);
	}

	void removeInternalEdge( Edge edge )
	{
		getInternalEdges().remove(edge);
	}

	/**
	 * @return the attribute of vert in this face, or null
	 */
	public Object getVertAttrib( Vertex vert )
	{
		return d_attribs != null ? d_attribs.get(vert) : null;
	}

	void setVertAttrib( Vertex vert, Object attrib )
	{
		if (attrib == null)
		{
			if (d_attribs != null)
				d_attribs.remove(vert);
			return;
		}
		if (d_attribs == null)
			d_attribs = new IdentityHashMap<>();
		d_attribs.put(vert, attrib);
	}

	boolean hasAttribs()
	{
		return d_attribs != null && !d_attribs.isEmpty();
	}

	Map<Vertex, Object> getAttribs()
	{
		return d_attribs;
	}

	/**
	 * Flips the orientation: negates the plane and reverses every loop.
	 */
	public void flipOrient()
	{
		plane = new Plane3d(plane).negate();
		for (FaceLoop loop : edgeLoops)
			loop.flipOrient();
	}

	/** @return the face area */
	public double getArea()
	{
		double area = 0;
		for (FaceLoop loop : edgeLoops)
			area += NmtUtil.loopArea(loop.edges, plane);
		return Math.abs(area);
	}

	/**
	 * The internal edges are remapped, not recomputed; the plane object is shared.
	 */
	Face clone( CloneMap cloneMap )
	{
		Face clone = (Face) clone();
		clone.edgeLoops = new ArrayList<>(edgeLoops.size());
		for (FaceLoop loop : edgeLoops)
			clone.edgeLoops.add(loop.clone(cloneMap));
		clone.d_internalEdges = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Edge iedge : getInternalEdges())
			clone.d_internalEdges.add(cloneMap.get(iedge));
		clone.d_cachedBounds = null;
		if (d_attribs != null)
		{
			clone.d_attribs = new IdentityHashMap<>();
			for (Map.Entry<Vertex, Object> entry : d_attribs.entrySet())
			{
				Vertex v = cloneMap.get(entry.getKey());
				if (v != null)
					clone.d_attribs.put(v, entry.getValue());
			}
		}
		return clone;
	}

	/**
	 * Bounds of the outer loop, cached until invalidateBounds.
	 */
	@Override
	public AABox getBounds()
	{
		if (d_cachedBounds == null)
		{
			AABox bb = new AABox();
			FaceLoop outer = outerLoop();
			if (outer.vert != null)
				bb.add(outer.vert.loc);
			for (EdgeUse eu : outer.edges)
			{
				bb.add(eu.edge.v1.loc);
				bb.add(eu.edge.v2.loc);
			}
			d_cachedBounds = bb;
		}
		return d_cachedBounds;
	}

	void invalidateBounds()
	{
		d_cachedBounds = null;
	}

	/** Disconnects this face from its edges and lone vertices. */
	void clearConnections()
	{
		for (FaceLoop loop : edgeLoops)
			loop.removeFace(this);
	}

	void buildConnections()
	{
		for (FaceLoop loop : edgeLoops)
			loop.addFace(this);
	}

	/** @return the outer loop, the first in edgeLoops */
	public FaceLoop outerLoop()
	{
		return edgeLoops.get(0);
	}

	/** @return all EdgeUses of all loops */
	public List<EdgeUse> getEdges()
	{
		List<EdgeUse> edges = new ArrayList<>();
		for (FaceLoop loop : edgeLoops)
			edges.addAll(loop.edges);
		return edges;
	}

	/**
	 * Triangulates this face and appends the triangle indexes to resultTris. pointIxMap maps a
	 * point to its index; existing entries are kept, so a set of faces can be triangulated with
	 * shared indexes. Triangles wind counterclockwise about the plane normal.
	 *
	 * @param refinement NO_REFINEMENT, or a tolerance for curved boundaries
	 * @return false if the face has no area to triangulate
	 */
	public boolean triangulate( double refinement, Map<Point3d, Integer> pointIxMap, List<Integer> resultTris )
	{
		List<Point3d[]> loops = new ArrayList<>(edgeLoops.size());
		List<Point3d> faceVerts = new ArrayList<>();
		for (FaceLoop loop : edgeLoops)
		{
			if (loop.edges.size() < 3)
				continue;
			Point3d[] pts = new Point3d[loop.edges.size()];
			for (int i = 0; i < pts.length; i++)
			{
				pts[i] = loop.edges.get(i).v1().loc;
				faceVerts.add(pts[i]);
			}
			loops.add(pts);
		}
		if (loops.isEmpty())
			return false;
		IPolygon poly = PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
		Mesh mesh = poly.triangulate(refinement > 0 ? refinement : 0.1);
		if (mesh == null || mesh.indices.length == 0)
			return false;

		// Mesh points are mapped back to the face's own vertex locations, so shared vertices get
		// the same index in every face.
		int[] ixes = new int[mesh.vertices.length];
		for (int i = 0; i < ixes.length; i++)
		{
			Point3d p = mesh.vertices[i];
			for (Point3d fv : faceVerts)
			{
				if (fv.distanceSquared(p) < 1e-18)
				{
					p = fv;
					break;
				}
			}
			Integer ix = pointIxMap.get(p);
			if (ix == null)
			{
				ix = pointIxMap.size();
				pointIxMap.put(p, ix);
			}
			ixes[i] = ix;
		}
		javax.vecmath.Vector3d normal = plane.getNormal();
		for (int i = 0; i + 2 < mesh.indices.length; i += 3)
		{
			Point3d a = mesh.vertices[mesh.indices[i]];
			Point3d b = mesh.vertices[mesh.indices[i + 1]];
			Point3d c = mesh.vertices[mesh.indices[i + 2]];
			int ia = ixes[mesh.indices[i]], ib = ixes[mesh.indices[i + 1]], ic = ixes[mesh.indices[i + 2]];
			if (NmtUtil.triNormalDot(a, b, c, normal) < 0)
			{
				int t = ib;
				ib = ic;
				ic = t;
			}
			resultTris.add(ia);
			resultTris.add(ib);
			resultTris.add(ic);
		}
		return true;
	}

	@Override
	public String toString()
	{
		return String.format("[Face] %d loops, groups %s", edgeLoops.size(), java.util.Arrays.toString(groups));
	}
}
