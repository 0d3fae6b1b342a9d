// Stand-in for the maker's thunderheadeng geometry library (not available): a non-manifold topology model of vertices, straight edges and planar faces; merging models splits them where they meet, which the boolean operations build on.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.util.Pair;

/**
 * Non-manifold model. Every vertex, edge and face belongs to the model's main sets, in insertion
 * order; group ids on the objects tell where they came from. Merging another model in (merge, and
 * the add methods that go through it) splits edges and faces wherever the two models meet, so
 * that coincident parts end up shared.
 */
public class Model implements Serializable, Cloneable
{
	static final long serialVersionUID = 1;

	/**
	 * Points within POINT_TOL are the same point; CURVE_TOL is used for degenerate edges.
	 */
	public static final double POINT_TOL = 1.0e-6;
	public static final double CURVE_TOL = 2.0e-6;

	/** Where a point lies relative to a face. */
	public static enum FaceClassify
	{
		OUTSIDE, INSIDE, ON_BOUNDARY
	}

	/**
	 * Object sets; plain LinkedHashSets compare model objects by identity, since they do not
	 * override equals.
	 */
	private Set<Face> d_faces = new LinkedHashSet<>();
	private Set<Edge> d_edges = new LinkedHashSet<>();
	private Set<Vertex> d_verts = new LinkedHashSet<>();

	/** Cached bounds of the objects, for box searches. */
	private transient BoxIndex<Face> d_faceBounds = new BoxIndex<>();
	private transient BoxIndex<Edge> d_edgeBounds = new BoxIndex<>();
	private transient BoxIndex<Vertex> d_vertBounds = new BoxIndex<>();

	@SuppressWarnings("rawtypes")
	private transient IAttribInterpolator d_attribInterp;

	public Model()
	{
		this(null);
	}

	/**
	 * @param attribInterp interpolates vertex attributes where faces are split; may be null
	 */
	public Model( IAttribInterpolator<?> attribInterp )
	{
		d_attribInterp = attribInterp;
	}

	@SuppressWarnings("rawtypes")
	public IAttribInterpolator getAttributeInterpolator()
	{
		return d_attribInterp;
	}

	private void readObject( java.io.ObjectInputStream in ) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_faceBounds = new BoxIndex<>();
		d_edgeBounds = new BoxIndex<>();
		d_vertBounds = new BoxIndex<>();
		for (Face face : d_faces)
			d_faceBounds.put(face, face.getBounds());
		for (Edge edge : d_edges)
			d_edgeBounds.put(edge, edge.getBounds());
		for (Vertex vert : d_verts)
			d_vertBounds.put(vert, vert.getBounds());
	}

	////////////////////////////////////////////////////////
	// Whole model
	////////////////////////////////////////////////////////

	public void addGroupId( int groupid )
	{
		for (Vertex vert : d_verts)
			vert.addGroup(groupid);
		for (Edge edge : d_edges)
			edge.addGroup(groupid);
		for (Face face : d_faces)
			face.addGroup(groupid);
	}

	public void removeGroupIds( int... groupids )
	{
		for (Vertex vert : d_verts)
			vert.removeGroups(groupids);
		for (Edge edge : d_edges)
			edge.removeGroups(groupids);
		for (Face face : d_faces)
			face.removeGroups(groupids);
	}

	/**
	 * Deep copy: vertices, edges and faces are copied with their groups and attributes.
	 */
	@Override
	public Model clone()
	{
		Model clone;
		try
		{
			clone = (Model) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
		clone.d_faces = new LinkedHashSet<>();
		clone.d_edges = new LinkedHashSet<>();
		clone.d_verts = new LinkedHashSet<>();
		clone.d_faceBounds = new BoxIndex<>();
		clone.d_edgeBounds = new BoxIndex<>();
		clone.d_vertBounds = new BoxIndex<>();

		// Cloned bottom up, so each edge or face clone can look up the clones below it.
		CloneMap cloneMap = new CloneMap();
		for (Vertex vert : d_verts)
		{
			Vertex vclone = (Vertex) vert.clone();
			cloneMap.verts.put(vert, vclone);
			clone.d_verts.add(vclone);
			clone.d_vertBounds.put(vclone, d_vertBounds.get(vert));
		}
		for (Edge edge : d_edges)
		{
			Edge eclone = edge.clone(cloneMap);
			cloneMap.edges.put(edge, eclone);
			eclone.buildConnections();
			clone.d_edges.add(eclone);
			clone.d_edgeBounds.put(eclone, d_edgeBounds.get(edge));
		}
		for (Face face : d_faces)
		{
			Face fclone = face.clone(cloneMap);
			cloneMap.faces.put(face, fclone);
			fclone.buildConnections();
			clone.d_faces.add(fclone);
			clone.d_faceBounds.put(fclone, d_faceBounds.get(face));
		}
		return clone;
	}

	public void clear()
	{
		d_faces.clear();
		d_edges.clear();
		d_verts.clear();
		d_faceBounds.clear();
		d_edgeBounds.clear();
		d_vertBounds.clear();
	}

	public boolean isEmpty()
	{
		return d_faces.isEmpty() && d_edges.isEmpty() && d_verts.isEmpty();
	}

	public Collection<Face> getFaces()
	{
		return d_faces;
	}

	/** @return the faces that are part of the group */
	public List<Face> getFaces( int groupid )
	{
		List<Face> faces = new ArrayList<>();
		for (Face face : d_faces)
			if (face.partOfGroup(groupid))
				faces.add(face);
		return faces;
	}

	public Collection<Edge> getEdges()
	{
		return d_edges;
	}

	public AABox getBoundingBox()
	{
		AABox bb = new AABox();
		for (Vertex vert : d_verts)
			bb.add(vert.loc);
		return bb;
	}

	////////////////////////////////////////////////////////
	// Adding
	////////////////////////////////////////////////////////

	/**
	 * Adds copies of the given faces, edges and vertices (of another model), with their groups and
	 * vertex attributes, merging them into this model. Edges and vertices of the faces come along
	 * with them.
	 */
	public void add( Collection<Face> faces, Collection<Edge> edges, Collection<Vertex> verts )
	{
		Model tempModel = new Model(d_attribInterp);
		Map<Vertex, Vertex> vertMap = new IdentityHashMap<>();
		Map<Edge, Edge> edgeMap = new IdentityHashMap<>();
		for (Vertex vert : verts)
			copyVert(tempModel, vert, vertMap, null);
		for (Edge edge : edges)
			copyEdge(tempModel, edge, vertMap, edgeMap, null);
		for (Face face : faces)
			copyFace(tempModel, face, vertMap, edgeMap, null);
		merge(tempModel);
	}

	private static Vertex copyVert( Model tempModel, Vertex vert, Map<Vertex, Vertex> vertMap, int[] groupid )
	{
		Vertex copy = vertMap.get(vert);
		if (copy == null)
		{
			copy = tempModel.addVertexToRegion(vert.loc, groupid != null ? groupid : vert.groups);
			vertMap.put(vert, copy);
		}
		return copy;
	}

	private static Edge copyEdge( Model tempModel, Edge edge, Map<Vertex, Vertex> vertMap, Map<Edge, Edge> edgeMap,
			int[] groupid )
	{
		Edge copy = edgeMap.get(edge);
		if (copy == null)
		{
			copy = tempModel.addEdgeToRegion(copyVert(tempModel, edge.v1, vertMap, groupid),
					copyVert(tempModel, edge.v2, vertMap, groupid), groupid != null ? groupid : edge.groups);
			edgeMap.put(edge, copy);
		}
		return copy;
	}

	private static Face copyFace( Model tempModel, Face face, Map<Vertex, Vertex> vertMap, Map<Edge, Edge> edgeMap,
			int[] groupid )
	{
		List<Vertex> singleVertLoops = new ArrayList<>();
		List<EdgeUse> edges = new ArrayList<>();
		for (FaceLoop loop : face.edgeLoops)
		{
			if (loop.vert != null)
				singleVertLoops.add(copyVert(tempModel, loop.vert, vertMap, groupid));
			for (EdgeUse eu : loop.edges)
				edges.add(new EdgeUse(copyEdge(tempModel, eu.edge, vertMap, edgeMap, groupid), eu.orient));
		}
		Face copy = tempModel.addFaceToRegion(face.plane, edges, singleVertLoops, groupid != null ? groupid : face.groups);
		if (face.hasAttribs())
		{
			for (Map.Entry<Vertex, Object> entry : face.getAttribs().entrySet())
			{
				Vertex v = vertMap.get(entry.getKey());
				if (v != null)
					copy.setVertAttrib(v, entry.getValue());
			}
		}
		return copy;
	}

	/**
	 * Adds an edge, merging it with the model.
	 */
	public void addEdge( int groupid, LineSeg3D curve )
	{
		addEdge(groupid, curve.p1, curve.p2, new Model(d_attribInterp));
	}

	/**
	 * Adds edges, merging them with the model.
	 */
	public void addEdges( int groupid, Collection<? extends LineSeg3D> curves )
	{
		Model tempModel = new Model(d_attribInterp);
		for (LineSeg3D curve : curves)
			addEdge(groupid, curve.p1, curve.p2, tempModel);
	}

	private boolean addEdge( int groupid, Point3d p1, Point3d p2, Model tempModel )
	{
		// Edges shorter than POINT_TOL would collapse into one vertex.
		if (p1.distance(p2) < POINT_TOL)
			return false;
		tempModel.clear();
		int[] groups = { groupid };
		Vertex v1 = tempModel.addVertexToRegion(p1, groups);
		Vertex v2 = tempModel.addVertexToRegion(p2, groups);
		tempModel.addEdgeToRegion(v1, v2, groups);
		merge(tempModel);
		return true;
	}

	/**
	 * Adds a copy of a face (of another model). With no group ids the copies keep the face's own
	 * groups, otherwise the given ids replace them.
	 */
	public void addFace( Face face, int... groupid )
	{
		Model tempModel = new Model(d_attribInterp);
		copyFace(tempModel, face, new IdentityHashMap<>(), new IdentityHashMap<>(), groupid.length == 0 ? null : groupid);
		merge(tempModel);
	}

	/**
	 * Adds a polygon face. Triangles and convex polygons are built directly; other polygons go
	 * through addFace, which fills the region the boundary encloses.
	 *
	 * @return false if the polygon has no area
	 */
	public boolean addPolygonFace( int groupid, Plane3d plane, Point3d... points )
	{
		points = NmtUtil.deleteDupPoints(CURVE_TOL, true, points);
		if (points.length < 3)
			return false;
		if (points.length == 3)
		{
			// three (nearly) collinear points have no area
			Vector3d dir = new Vector3d();
			dir.sub(points[1], points[0]);
			double t = NmtUtil.tOnLine(points[0], dir, points[2]);
			Point3d onLine = new Point3d();
			onLine.scaleAdd(t, dir, points[0]);
			if (onLine.distanceSquared(points[2]) < POINT_TOL)
				return false;
		}
		if (points.length == 3 || NmtUtil.isConvex(POINT_TOL, points))
		{
			int[] groups = { groupid };
			Model tempMod = new Model(d_attribInterp);
			Vertex[] verts = new Vertex[points.length];
			for (int m = 0; m < points.length; ++m)
				verts[m] = tempMod.addVertexToRegion(points[m], groups);
			// The loop has to run counterclockwise about the plane normal.
			Vector3d normal = NmtUtil.unitNormal(plane);
			if (NmtUtil.polygonArea(Arrays.asList(points), normal) < 0)
				Collections.reverse(Arrays.asList(verts));
			List<EdgeUse> eus = new ArrayList<>(points.length);
			for (int m = 0; m < verts.length; ++m)
			{
				Edge edge = tempMod.addEdgeToRegion(verts[m], verts[(m + 1) % verts.length], groups);
				eus.add(new EdgeUse(edge, true));
			}
			tempMod.addFaceToRegion(plane, eus, Collections.emptyList(), groups);
			merge(tempMod);
			return true;
		}
		List<LineSeg3D> curves = new ArrayList<>(points.length);
		for (int i = 0; i < points.length; i++)
			curves.add(new LineSeg3D(points[i], points[(i + 1) % points.length]));
		return addFace(groupid, plane, curves);
	}

	/**
	 * Adds a polygon face with holes, built directly from its loops: the first loop is the outer
	 * one. Each vertex k of the loops (counted through all loops in order) starts the edge to the
	 * next vertex of its loop; that edge gets edgeGroupIds[k] as its groups and the vertex gets
	 * vertAttribs[k] as its attribute in this face. vertAttribs may be empty for no attributes.
	 *
	 * @return false if the outer loop has no area
	 */
	public boolean addPolygonFace( Plane3d plane, Point3d[][] loops, int[] groupids, List<int[]> edgeGroupIds,
			List<?> vertAttribs )
	{
		boolean hasAttribs = !vertAttribs.isEmpty();
		Vector3d normal = NmtUtil.unitNormal(plane);
		List<List<Object[]>> cleanLoops = new ArrayList<>(loops.length);
		int k = 0;
		for (Point3d[] loop : loops)
		{
			// entries: point, edge ids, attribute; coincident points are collapsed, keeping the
			// edge that really leaves the point
			List<Object[]> entries = new ArrayList<>(loop.length);
			for (Point3d p : loop)
			{
				Object[] entry = { p, edgeGroupIds.get(k), hasAttribs ? vertAttribs.get(k) : null };
				++k;
				if (!entries.isEmpty() && ((Point3d) entries.get(entries.size() - 1)[0]).distance(p) < CURVE_TOL)
					entries.get(entries.size() - 1)[1] = entry[1];
				else
					entries.add(entry);
			}
			while (entries.size() > 1 && ((Point3d) entries.get(0)[0]).distance((Point3d) entries.get(entries.size() - 1)[0]) < CURVE_TOL)
				entries.remove(entries.size() - 1);
			if (entries.size() < 3)
			{
				if (cleanLoops.isEmpty())
					return false;
				continue;
			}
			List<Point3d> pts = new ArrayList<>(entries.size());
			for (Object[] entry : entries)
				pts.add((Point3d) entry[0]);
			double area = NmtUtil.polygonArea(pts, normal);
			boolean outer = cleanLoops.isEmpty();
			if (outer && Math.abs(area) < POINT_TOL * POINT_TOL)
				return false;
			// outer loops run counterclockwise about the normal, inner loops clockwise
			if (outer ? area < 0 : area > 0)
				entries = reverseLoop(entries);
			cleanLoops.add(entries);
		}
		if (cleanLoops.isEmpty())
			return false;

		Model tempMod = new Model(d_attribInterp);
		List<EdgeUse> eus = new ArrayList<>();
		Map<Vertex, Object> attribs = new IdentityHashMap<>();
		for (List<Object[]> entries : cleanLoops)
		{
			Vertex[] verts = new Vertex[entries.size()];
			for (int m = 0; m < verts.length; m++)
			{
				verts[m] = tempMod.addVertexToRegion((Point3d) entries.get(m)[0], groupids);
				if (entries.get(m)[2] != null)
					attribs.put(verts[m], entries.get(m)[2]);
			}
			for (int m = 0; m < verts.length; m++)
			{
				Edge edge = tempMod.addEdgeToRegion(verts[m], verts[(m + 1) % verts.length], (int[]) entries.get(m)[1]);
				eus.add(new EdgeUse(edge, true));
			}
		}
		Face face = tempMod.addFaceToRegion(plane, eus, Collections.emptyList(), groupids);
		for (Map.Entry<Vertex, Object> entry : attribs.entrySet())
			face.setVertAttrib(entry.getKey(), entry.getValue());
		merge(tempMod);
		return true;
	}

	/**
	 * Reverses a loop of (point, edge ids, attribute) entries; the edge leaving entry i afterwards
	 * is the old edge that arrived at it.
	 */
	private static List<Object[]> reverseLoop( List<Object[]> entries )
	{
		int n = entries.size();
		List<Object[]> result = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
		{
			Object[] orig = entries.get(n - 1 - i);
			Object[] prev = entries.get((2 * n - 2 - i) % n);
			result.add(new Object[] { orig[0], prev[1], orig[2] });
		}
		return result;
	}

	/**
	 * Adds the region(s) enclosed by a boundary of segments on the plane: the boundary is imprinted
	 * on a larger rectangle and the faces an odd number of boundary crossings in from the outside
	 * are added.
	 *
	 * @return false if nothing was enclosed
	 */
	public boolean addFace( int groupid, Plane3d plane, Collection<? extends LineSeg3D> boundary )
	{
		Matrix4d wpXform = new Matrix4d(), pwXform = new Matrix4d();
		NmtUtil.planeXforms(plane, wpXform, pwXform);
		double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
		Point3d tp = new Point3d();
		for (LineSeg3D seg : boundary)
		{
			for (Point3d p : new Point3d[] { seg.p1, seg.p2 })
			{
				wpXform.transform(p, tp);
				minx = Math.min(minx, tp.x);
				miny = Math.min(miny, tp.y);
				maxx = Math.max(maxx, tp.x);
				maxy = Math.max(maxy, tp.y);
			}
		}
		// A boundary with no width or no height encloses no area.
		if (minx >= maxx || miny >= maxy)
			return false;
		double width = maxx - minx, height = maxy - miny;
		minx -= width * 0.5;
		maxx += width * 0.5;
		miny -= height * 0.5;
		maxy += height * 0.5;
		Point3d[] frame = { new Point3d(minx, miny, 0), new Point3d(maxx, miny, 0), new Point3d(maxx, maxy, 0),
				new Point3d(minx, maxy, 0) };
		for (Point3d p : frame)
			pwXform.transform(p);

		// The frame needs a group id different from the caller's, so its edges can be recognised.
		int[] outerid = { (groupid == 0) ? Integer.MAX_VALUE : 0 };
		Model tempModel = new Model(d_attribInterp);
		Vertex[] frameVerts = new Vertex[4];
		for (int m = 0; m < 4; ++m)
			frameVerts[m] = tempModel.addVertexToRegion(frame[m], outerid);
		List<EdgeUse> frameEdges = new ArrayList<>(4);
		for (int m = 0; m < 4; ++m)
			frameEdges.add(new EdgeUse(tempModel.addEdgeToRegion(frameVerts[m], frameVerts[(m + 1) % 4], outerid), true));
		tempModel.addFaceToRegion(plane, frameEdges, Collections.emptyList(), outerid);

		tempModel.addEdges(groupid, boundary);

		// The outer face is the one on an edge that belongs to the frame alone.
		Face outerFace = null;
		for (Edge edge : tempModel.getEdges())
		{
			if (edge.groups.length == 1 && edge.groups[0] == outerid[0] && !edge.faces.isEmpty())
			{
				outerFace = edge.faces.get(0);
				break;
			}
		}
		if (outerFace == null)
			return false;

		boolean faceFound = false;
		for (Map.Entry<Face, Integer> entry : classifyFaces(outerFace).entrySet())
		{
			// odd layers lie inside an odd number of boundaries, so they are filled
			if (entry.getValue() % 2 != 0)
			{
				addFace(entry.getKey(), groupid);
				faceFound = true;
			}
		}
		return faceFound;
	}

	/**
	 * Labels faces with their layer count out from the outer face, breadth first.
	 */
	private static Map<Face, Integer> classifyFaces( Face outerFace )
	{
		Map<Face, Integer> faceClassMap = new IdentityHashMap<>();
		Stack<Face> neighbors = new Stack<>();
		Stack<Face> working = new Stack<>();
		working.push(outerFace);
		int level = 0;
		while (!working.isEmpty())
		{
			Face face = working.pop();
			if (!faceClassMap.containsKey(face))
			{
				faceClassMap.put(face, level);
				for (FaceLoop loop : face.edgeLoops)
					for (EdgeUse eu : loop.edges)
						for (Face adjFace : eu.edge.faces)
							if (adjFace != face && !faceClassMap.containsKey(adjFace))
								neighbors.push(adjFace);
			}
			if (working.isEmpty())
			{
				level++;
				Stack<Face> temp = working;
				working = neighbors;
				neighbors = temp;
			}
		}
		return faceClassMap;
	}

	////////////////////////////////////////////////////////
	// Deleting
	////////////////////////////////////////////////////////

	public void deleteFace( Face face, boolean deleteDanglingEdges, boolean deleteDanglingVerts )
	{
		d_faceBounds.remove(face);
		face.clearConnections();
		d_faces.remove(face);
		if (deleteDanglingEdges || deleteDanglingVerts)
		{
			for (FaceLoop loop : face.edgeLoops)
			{
				if (loop.vert != null && deleteDanglingVerts && !loop.vert.isConnected() && d_verts.contains(loop.vert))
				{
					deleteVertex(loop.vert);
					continue;
				}
				for (EdgeUse eu : loop.edges)
					if (deleteDanglingEdges && !eu.edge.isConnected() && d_edges.contains(eu.edge))
						deleteEdge(eu.edge, deleteDanglingVerts);
			}
		}
	}

	/**
	 * The edge must not be used by any face.
	 */
	public void deleteEdge( Edge edge, boolean deleteDanglingVerts )
	{
		assert edge.faces.isEmpty();
		d_edgeBounds.remove(edge);
		edge.clearConnections();
		d_edges.remove(edge);
		if (deleteDanglingVerts)
		{
			if (!edge.v1.isConnected() && d_verts.contains(edge.v1))
				deleteVertex(edge.v1);
			if (!edge.v2.isConnected() && d_verts.contains(edge.v2))
				deleteVertex(edge.v2);
		}
	}

	public void deleteVertex( Vertex vert )
	{
		assert vert.edges.isEmpty() && vert.face == null;
		d_vertBounds.remove(vert);
		d_verts.remove(vert);
	}

	/**
	 * Removes an internal edge (used twice by its single face) from the face. The loops it
	 * joined are separated again, and an end left alone becomes a lone-vertex loop.
	 *
	 * @return false if the edge is not used twice in one loop of its face
	 */
	public boolean removeEdgeFromFace( Edge edge )
	{
		if (edge.faces.size() != 1)
			return false;
		Face face = edge.faces.get(0);

		FaceLoop loop = null;
		int ix1 = -1, ix2 = -1;
		for (FaceLoop floop : face.edgeLoops)
		{
			for (int m = 0; m < floop.edges.size(); m++)
			{
				if (floop.edges.get(m).edge != edge)
					continue;
				loop = floop;
				if (ix1 == -1)
					ix1 = m;
				else
				{
					ix2 = m;
					break;
				}
			}
			if (loop != null)
				break;
		}
		if (loop == null || ix1 == -1 || ix2 == -1)
			return false;

		face.clearConnections();
		EdgeUse eu1 = loop.edges.get(ix1);
		int size = loop.edges.size();
		// Both uses adjacent at both ends: an isolated segment, leaving two lone vertices; at
		// neither end: a bridge between two loops; at one end: a spur, leaving one lone vertex.
		boolean v1Shared = ((ix2 + 1) % size) == ix1;
		boolean v2Shared = ((ix1 + 1) % size) == ix2;
		FaceLoop loop1 = new FaceLoop();
		FaceLoop loop2 = new FaceLoop();
		if (v1Shared && v2Shared)
		{
			loop1.vert = eu1.v1();
			loop2.vert = eu1.v2();
			face.edgeLoops.remove(loop);
			face.edgeLoops.add(loop1);
			face.edgeLoops.add(loop2);
		}
		else if (!v1Shared && !v2Shared)
		{
			for (int m = (ix1 + 1) % size; m != ix2; m = (m + 1) % size)
				loop1.edges.add(loop.edges.get(m));
			for (int m = (ix2 + 1) % size; m != ix1; m = (m + 1) % size)
				loop2.edges.add(loop.edges.get(m));
			if (loop == face.outerLoop())
			{
				// the half running counterclockwise becomes the outer loop
				boolean loop1Outer = loop1.isOpen() && NmtUtil.getFaceOrient(loop1.edges, face.plane) == 1;
				face.edgeLoops.set(0, loop1Outer ? loop1 : loop2);
				face.edgeLoops.add(loop1Outer ? loop2 : loop1);
			}
			else
			{
				face.edgeLoops.remove(loop);
				face.edgeLoops.add(loop1);
				face.edgeLoops.add(loop2);
			}
		}
		else
		{
			int i1, i2;
			if (v1Shared)
			{
				loop1.vert = eu1.v1();
				i1 = ix1;
				i2 = ix2;
			}
			else
			{
				loop1.vert = eu1.v2();
				i1 = ix2;
				i2 = ix1;
			}
			for (int m = (i1 + 1) % size; m != i2; m = (m + 1) % size)
				loop2.edges.add(loop.edges.get(m));
			if (loop == face.outerLoop())
				face.edgeLoops.set(0, loop2);
			else
			{
				face.edgeLoops.remove(loop);
				face.edgeLoops.add(loop2);
			}
			face.edgeLoops.add(loop1);
		}
		edge.faces.clear();
		face.buildConnections();
		face.removeInternalEdge(edge);
		if (edge.faces.isEmpty())
			deleteEdge(edge, false);
		face.invalidateBounds();
		d_faceBounds.put(face, face.getBounds());
		return true;
	}

	/**
	 * Removes a lone-vertex loop from its face and deletes the vertex. The vertex must have no
	 * edges.
	 */
	public void removeVertexFromFace( Vertex vert )
	{
		assert vert.edges.isEmpty() && vert.face != null;
		Face face = vert.face;
		for (int m = 0; m < face.edgeLoops.size(); m++)
		{
			if (face.edgeLoops.get(m).vert == vert)
			{
				face.edgeLoops.remove(m);
				break;
			}
		}
		face.setVertAttrib(vert, null);
		vert.face = null;
		deleteVertex(vert);
	}

	////////////////////////////////////////////////////////
	// Low level building
	////////////////////////////////////////////////////////

	private Vertex addVertexToRegion( Point3d loc, int[] groupid )
	{
		Vertex vert = new Vertex(loc);
		vert.addGroups(groupid);
		d_verts.add(vert);
		d_vertBounds.put(vert, vert.getBounds());
		return vert;
	}

	private Edge addEdgeToRegion( Vertex v1, Vertex v2, int[] groupid )
	{
		Edge edge = new Edge(v1, v2);
		edge.addGroups(groupid);
		d_edges.add(edge);
		edge.buildConnections();
		d_edgeBounds.put(edge, edge.getBounds());
		return edge;
	}

	/**
	 * The edge uses are split into loops wherever consecutive uses don't connect; outer loops run
	 * counterclockwise, inner ones clockwise.
	 */
	private Face addFaceToRegion( Plane3d plane, List<EdgeUse> edges, List<Vertex> singleVerts, int[] groupid )
	{
		List<FaceLoop> loops = new ArrayList<>();
		if (!edges.isEmpty())
		{
			FaceLoop currLoop = new FaceLoop();
			EdgeUse prevEdge = edges.get(0);
			currLoop.edges.add(prevEdge);
			for (int m = 1; m < edges.size(); m++)
			{
				EdgeUse currEdge = edges.get(m);
				if (currEdge.v1() != prevEdge.v2())
				{
					loops.add(currLoop);
					currLoop = new FaceLoop();
				}
				currLoop.edges.add(currEdge);
				prevEdge = currEdge;
			}
			loops.add(currLoop);
		}
		for (Vertex vert : singleVerts)
		{
			FaceLoop loop = new FaceLoop();
			loop.vert = vert;
			loops.add(loop);
		}
		Face face = new Face(plane, loops);
		face.addGroups(groupid);
		d_faces.add(face);
		face.buildConnections();
		d_faceBounds.put(face, face.getBounds());
		return face;
	}

	private void updateEdgeBounds( Edge edge )
	{
		d_edgeBounds.put(edge, edge.getBounds());
	}

	private void updateFaceBounds( Face face )
	{
		face.invalidateBounds();
		d_faceBounds.put(face, face.getBounds());
	}

	/**
	 * Splits an edge at parameter t with the (new) vertex; the edge keeps the first part and the
	 * returned new edge is the second part, inserted after it in every face loop.
	 */
	private Edge addVertexToEdge( Edge edge, double t, Vertex vert )
	{
		Vertex oldV1 = edge.v1;
		Vertex oldVert = edge.v2;
		for (Face face : edge.faces)
			interpolateAttrib(face, vert, new double[] { t, 0 }, oldV1, oldVert, oldVert);

		edge.v2 = vert;
		oldVert.edges.remove(edge);
		vert.addEdge(edge);
		updateEdgeBounds(edge);

		Edge newEdge = addEdgeToRegion(vert, oldVert, edge.groups);
		newEdge.faces.addAll(edge.faces);
		for (Face face : edge.faces)
		{
			boolean internal = face.isInternalEdge(edge);
			for (FaceLoop loop : face.edgeLoops)
			{
				ListIterator<EdgeUse> euit = loop.edges.listIterator();
				while (euit.hasNext())
				{
					EdgeUse use = euit.next();
					if (use.edge == edge)
					{
						EdgeUse newUse = new EdgeUse(newEdge, use.orient);
						// keeps the loop head to tail: a reversed use runs the new half first
						if (!use.orient)
						{
							euit.set(newUse);
							euit.add(use);
						}
						else
							euit.add(newUse);
					}
				}
			}
			if (internal)
				face.addInternalEdge(newEdge);
		}
		return newEdge;
	}

	private void addVertexToFace( Face face, Vertex vert )
	{
		interpolateAttribInFace(face, vert);
		FaceLoop loop = new FaceLoop();
		loop.vert = vert;
		vert.face = face;
		face.edgeLoops.add(loop);
	}

	private static final class FaceEdgeInsert
	{
		FaceLoop loop;
		int edgeIx;

		FaceEdgeInsert()
		{
		}

		FaceEdgeInsert( FaceLoop loop, int edgeIx )
		{
			this.loop = loop;
			this.edgeIx = edgeIx;
		}
	}

	/**
	 * Adds the edge (whose ends are already in the face) to the face. If the edge splits a loop
	 * in two, the returned new face holds one side; otherwise null.
	 */
	private Face addEdgeToFace( Face face, Edge edge, FaceEdgeInsert v1Insert, FaceEdgeInsert v2Insert )
	{
		edge.addFace(face);
		FaceLoop v1Loop = v1Insert.loop;
		int v1ix = v1Insert.edgeIx;
		FaceLoop v2Loop = v2Insert.loop;
		int v2ix = v2Insert.edgeIx;
		Face newFace = null;

		if (v1Loop.vert != null && v2Loop.vert != null)
		{
			// two lone vertices: a new loop of the edge there and back
			v1Loop.removeFace(face);
			v2Loop.removeFace(face);
			face.edgeLoops.remove(v1Loop);
			face.edgeLoops.remove(v2Loop);
			FaceLoop newLoop = new FaceLoop();
			newLoop.edges.add(new EdgeUse(edge, true));
			newLoop.edges.add(new EdgeUse(edge, false));
			face.edgeLoops.add(newLoop);
			face.addInternalEdge(edge);
		}
		else if (v1Loop.vert != null)
		{
			// a spur from a loop to a lone vertex
			v1Loop.removeFace(face);
			face.edgeLoops.remove(v1Loop);
			ListIterator<EdgeUse> it = v2Loop.edges.listIterator(v2ix);
			it.add(new EdgeUse(edge, false));
			it.add(new EdgeUse(edge, true));
			face.addInternalEdge(edge);
		}
		else if (v2Loop.vert != null)
		{
			v2Loop.removeFace(face);
			face.edgeLoops.remove(v2Loop);
			ListIterator<EdgeUse> it = v1Loop.edges.listIterator(v1ix);
			it.add(new EdgeUse(edge, true));
			it.add(new EdgeUse(edge, false));
			face.addInternalEdge(edge);
		}
		else if (v1Loop != v2Loop)
		{
			// a bridge joining two loops into one
			ListIterator<EdgeUse> itv1 = v1Loop.edges.listIterator(v1ix);
			ListIterator<EdgeUse> itv2 = (v2ix == v2Loop.edges.size()) ? v2Loop.edges.listIterator()
					: v2Loop.edges.listIterator(v2ix);
			itv1.add(new EdgeUse(edge, true));
			for (int m = 0; m < v2Loop.edges.size(); m++)
			{
				itv1.add(itv2.next());
				if (!itv2.hasNext())
					itv2 = v2Loop.edges.listIterator();
			}
			itv1.add(new EdgeUse(edge, false));
			if (v2Loop == face.outerLoop())
			{
				face.edgeLoops.remove(v1Loop);
				face.edgeLoops.set(0, v1Loop);
			}
			else
				face.edgeLoops.remove(v2Loop);
			face.addInternalEdge(edge);
		}
		else
		{
			// the edge splits one loop in two: one side stays, the other becomes a new face
			face.clearConnections();
			FaceLoop origloop = v1Loop;
			boolean outer = origloop == face.outerLoop();
			if (v2ix == origloop.edges.size())
				v2ix = 0;
			if (v1ix == origloop.edges.size())
				v1ix = 0;

			ListIterator<EdgeUse> itv2 = origloop.edges.listIterator(v2ix);
			List<EdgeUse> newLoop1 = new ArrayList<>();
			newLoop1.add(new EdgeUse(edge, true));
			while (itv2.nextIndex() != v1ix)
			{
				newLoop1.add(itv2.next());
				if (!itv2.hasNext())
					itv2 = origloop.edges.listIterator();
			}
			ListIterator<EdgeUse> itv1 = origloop.edges.listIterator(v1ix);
			List<EdgeUse> newLoop2 = new ArrayList<>();
			newLoop2.add(new EdgeUse(edge, false));
			while (itv1.nextIndex() != v2ix)
			{
				newLoop2.add(itv1.next());
				if (!itv1.hasNext())
					itv1 = origloop.edges.listIterator();
			}
			// For an inner loop, the clockwise half stays with the face as its hole.
			if (!outer && NmtUtil.getFaceOrient(newLoop1, face.plane) != 2)
			{
				List<EdgeUse> temp = newLoop2;
				newLoop2 = newLoop1;
				newLoop1 = temp;
			}
			FaceLoop origReplLoop = new FaceLoop();
			origReplLoop.edges.addAll(newLoop1);
			face.edgeLoops.remove(origloop);
			if (outer)
				face.edgeLoops.add(0, origReplLoop);
			else
				face.edgeLoops.add(origReplLoop);

			newFace = addFaceToRegion(face.plane, newLoop2, Collections.emptyList(), face.groups);
			// loops of the old face lying in the new one move over
			List<FaceLoop> moveLoops = new ArrayList<>();
			for (FaceLoop loop : new ArrayList<>(face.edgeLoops))
			{
				if (loop == origReplLoop)
					continue;
				Vertex loopVert = loop.vert != null ? loop.vert : loop.edges.get(0).v1();
				if (pointInFace(newFace, loopVert.loc) != null)
					moveLoops.add(loop);
			}
			for (FaceLoop moveLoop : moveLoops)
			{
				face.edgeLoops.remove(moveLoop);
				newFace.edgeLoops.add(moveLoop);
				moveLoop.addFace(newFace);
			}
			face.buildConnections();
			face.recalcInternalEdges();
			newFace.recalcInternalEdges();
			copyAttribs(face, newFace);
			updateFaceBounds(face);
			updateFaceBounds(newFace);
		}
		return newFace;
	}

	private static FaceEdgeInsert[] findInsertPos( Face face, Vertex v1, Vertex v2 )
	{
		Vector3d dir = new Vector3d();
		dir.sub(v2.loc, v1.loc);
		FaceEdgeInsert insert1 = findInsertPos(face, v1, dir);
		if (insert1 == null)
			return null;
		dir.negate();
		FaceEdgeInsert insert2 = findInsertPos(face, v2, dir);
		if (insert2 == null)
			return null;
		return new FaceEdgeInsert[] { insert1, insert2 };
	}

	/**
	 * Finds where an edge leaving vert in direction newDir goes in the face's loops: right after
	 * the incoming use with the smallest counterclockwise turn from the new edge. Null if the edge
	 * would leave the face there.
	 */
	private static FaceEdgeInsert findInsertPos( Face face, Vertex vert, Vector3d newDir )
	{
		for (FaceLoop loop : face.edgeLoops)
			if (loop.vert == vert)
				return new FaceEdgeInsert(loop, 0);

		FaceEdgeInsert insert = new FaceEdgeInsert();
		Vector3d normal = face.plane.getNormal();
		double minAngle = Double.MAX_VALUE;
		for (FaceLoop loop : face.edgeLoops)
		{
			if (loop.vert != null)
				continue;
			ListIterator<EdgeUse> it = loop.edges.listIterator();
			while (it.hasNext())
			{
				EdgeUse eu = it.next();
				if (eu.v2() == vert)
				{
					Vector3d edgeDir = eu.getTangent(1.0);
					edgeDir.negate();
					double angle = NmtUtil.angle0To2PI(newDir, edgeDir, normal);
					if (angle < minAngle)
					{
						minAngle = angle;
						insert.loop = loop;
						insert.edgeIx = it.nextIndex();
					}
				}
			}
		}
		if (insert.loop == null)
			return null;
		EdgeUse eu = (insert.edgeIx == insert.loop.edges.size()) ? insert.loop.edges.get(0)
				: insert.loop.edges.get(insert.edgeIx);
		// the next outgoing use turning less than the incoming one means the edge is outside
		if (NmtUtil.angle0To2PI(newDir, eu.getTangent(0.0), normal) < minAngle)
			return null;
		return insert;
	}

	////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////

	/**
	 * Gives vert in the face the attribute interpolated from three of the face's vertices, with
	 * the parameters {t, u} of ITriInterpolator3d.
	 */
	@SuppressWarnings("unchecked")
	private void interpolateAttrib( Face face, Vertex vert, double[] params, Vertex a, Vertex b, Vertex c )
	{
		if (d_attribInterp == null || !face.hasAttribs())
			return;
		Object a1 = face.getVertAttrib(a), a2 = face.getVertAttrib(b), a3 = face.getVertAttrib(c);
		if (a1 == null || a2 == null || a3 == null)
			return;
		face.setVertAttrib(vert, d_attribInterp.interpolate(TriInterpolator.INSTANCE, params, a1, a2, a3));
	}

	/**
	 * Gives vert (a point in the face) the attribute interpolated over the face triangle holding
	 * it.
	 */
	private void interpolateAttribInFace( Face face, Vertex vert )
	{
		if (d_attribInterp == null || !face.hasAttribs())
			return;
		Object existing = face.getVertAttrib(vert);
		if (existing != null)
			return;
		List<Vertex> verts = new ArrayList<>();
		for (FaceLoop loop : face.edgeLoops)
			for (EdgeUse eu : loop.edges)
				verts.add(eu.v1());
		Map<Point3d, Integer> pointIxMap = new LinkedHashMap<>();
		List<Integer> tris = new ArrayList<>();
		if (!face.triangulate(Face.NO_REFINEMENT, pointIxMap, tris))
			return;
		Point3d[] points = pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]);
		Vector3d normal = NmtUtil.unitNormal(face.plane);
		double bestOut = Double.MAX_VALUE;
		double[] bestParams = null;
		Vertex[] bestVerts = null;
		for (int i = 0; i + 2 < tris.size(); i += 3)
		{
			Point3d pa = points[tris.get(i)], pb = points[tris.get(i + 1)], pc = points[tris.get(i + 2)];
			Vertex va = findLoc(verts, pa), vb = findLoc(verts, pb), vc = findLoc(verts, pc);
			if (va == null || vb == null || vc == null)
				continue;
			double[] params = TriInterpolator.params(pa, pb, pc, vert.loc, normal);
			if (params == null)
				continue;
			// the triangle the point is least outside of
			double out = -Math.min(1 - params[0] - params[1], Math.min(params[0], params[1]));
			if (out < bestOut)
			{
				bestOut = out;
				bestParams = params;
				bestVerts = new Vertex[] { va, vb, vc };
			}
		}
		if (bestParams != null)
			interpolateAttrib(face, vert, bestParams, bestVerts[0], bestVerts[1], bestVerts[2]);
	}

	private static Vertex findLoc( List<Vertex> verts, Point3d p )
	{
		for (Vertex v : verts)
			if (v.loc.equals(p))
				return v;
		return null;
	}

	/**
	 * Copies the attributes of the vertices of the new face (split from the old one).
	 */
	private static void copyAttribs( Face from, Face to )
	{
		if (!from.hasAttribs())
			return;
		for (FaceLoop loop : to.edgeLoops)
		{
			if (loop.vert != null)
				to.setVertAttrib(loop.vert, from.getVertAttrib(loop.vert));
			for (EdgeUse eu : loop.edges)
				to.setVertAttrib(eu.v1(), from.getVertAttrib(eu.v1()));
		}
	}

	////////////////////////////////////////////////////////
	// Searching
	////////////////////////////////////////////////////////

	private List<Vertex> findVerts( AABox searchBox )
	{
		return d_vertBounds.find(searchBox, POINT_TOL);
	}

	private List<Edge> findEdges( AABox searchBox )
	{
		return d_edgeBounds.find(searchBox, POINT_TOL);
	}

	public List<Face> findFaces( AABox searchBox )
	{
		return d_faceBounds.find(searchBox, POINT_TOL);
	}

	private Vertex findVertex( Point3d p )
	{
		AABox bb = new AABox();
		bb.add(p);
		double closestDistSq = Double.MAX_VALUE;
		Vertex closestVert = null;
		for (Vertex vert : findVerts(bb))
		{
			double distSq = p.distanceSquared(vert.loc);
			if (distSq < closestDistSq)
			{
				closestDistSq = distSq;
				closestVert = vert;
			}
		}
		return (closestVert != null && Math.sqrt(closestDistSq) < POINT_TOL) ? closestVert : null;
	}

	/** @return true if an edge joins v1 and v2 */
	private static boolean findEdge( Vertex v1, Vertex v2 )
	{
		if (v1.edges.size() > v2.edges.size())
		{
			Vertex temp = v1;
			v1 = v2;
			v2 = temp;
		}
		for (Edge e : v1.edges)
			if ((e.v1 == v1 ? e.v2 : e.v1) == v2)
				return true;
		return false;
	}

	////////////////////////////////////////////////////////
	// Merging
	////////////////////////////////////////////////////////

	/**
	 * Merges the other model into this one; the other model is used up (it may be left with this
	 * model's old contents).
	 */
	public void merge( Model model )
	{
		int elcount1 = d_verts.size() + d_edges.size() + d_faces.size();
		int elcount2 = model.d_verts.size() + model.d_edges.size() + model.d_faces.size();
		// The smaller model is merged into the larger one, then the contents are swapped.
		if (elcount2 > elcount1)
		{
			model.forceMerge(this);
			Set<Face> tf = d_faces;
			d_faces = model.d_faces;
			model.d_faces = tf;
			Set<Edge> te = d_edges;
			d_edges = model.d_edges;
			model.d_edges = te;
			Set<Vertex> tv = d_verts;
			d_verts = model.d_verts;
			model.d_verts = tv;
			BoxIndex<Face> tfb = d_faceBounds;
			d_faceBounds = model.d_faceBounds;
			model.d_faceBounds = tfb;
			BoxIndex<Edge> teb = d_edgeBounds;
			d_edgeBounds = model.d_edgeBounds;
			model.d_edgeBounds = teb;
			BoxIndex<Vertex> tvb = d_vertBounds;
			d_vertBounds = model.d_vertBounds;
			model.d_vertBounds = tvb;
		}
		else
			forceMerge(model);
	}

	/**
	 * Merges in a fixed order: vertex against vertex, edge and face, leftover vertices copied,
	 * then edge against edge and face, leftover edges copied, then faces. Each stage uses the
	 * vertex and edge mates of the stages before it.
	 */
	private void forceMerge( Model model )
	{
		if (model.d_attribInterp == null)
			model.d_attribInterp = d_attribInterp;
		else if (d_attribInterp == null)
			d_attribInterp = model.d_attribInterp;
		Map<Vertex, Vertex> m1Verts = new IdentityHashMap<>();
		Map<Vertex, Vertex> m2Verts = new LinkedHashMap<>();
		Map<Edge, Edge> m1Edges = new IdentityHashMap<>();
		Map<Edge, Edge> m2Edges = new LinkedHashMap<>();
		Map<Face, Face> m2Faces = new LinkedHashMap<>();
		// a null mate means "not matched yet"
		for (Vertex vert : model.d_verts)
			m2Verts.put(vert, null);
		for (Edge edge : model.d_edges)
			m2Edges.put(edge, null);
		for (Face face : model.d_faces)
			m2Faces.put(face, null);

		Stack<Edge> edgeStack = new Stack<>();
		Stack<Face> faceStack = new Stack<>();

		vv(this, model, m1Verts, m2Verts);
		ve(this, model, m1Verts, m2Verts, m2Edges);
		vf(this, model, m1Verts, m2Verts, m2Faces);
		vr(this, m1Verts, m2Verts);

		ee(this, model, edgeStack, m1Verts, m2Verts, m1Edges, m2Edges);
		ef(this, model, edgeStack, faceStack, m1Verts, m2Verts, m1Edges, m2Edges, m2Faces);
		er(this, m2Verts, m2Edges);

		ff(this, model, faceStack, m1Verts, m2Verts, m1Edges, m2Edges, m2Faces);
		fr(this, m2Verts, m2Edges, m2Faces);
	}

	private static <T> void setMates( Map<T, T> map1, Map<T, T> map2, T v1, T v2 )
	{
		map1.put(v1, v2);
		map2.put(v2, v1);
	}

	private static void vv( Model model1, Model model2, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts )
	{
		for (Vertex vert2 : new ArrayList<>(m2Verts.keySet()))
		{
			Vertex vert1 = model1.findVertex(vert2.loc);
			if (vert1 != null && m1Verts.get(vert1) == null)
			{
				setMates(m1Verts, m2Verts, vert1, vert2);
				vert1.addGroups(vert2.groups);
				vert2.addGroups(vert1.groups);
			}
		}
	}

	private static void ve( Model model1, Model model2, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts,
			Map<Edge, Edge> m2Edges )
	{
		// unmated model1 vertices on model2 edges split those edges
		Set<Vertex> nearV1s = new LinkedHashSet<>();
		for (Edge edge2 : m2Edges.keySet())
			for (Vertex vert1 : model1.findVerts(edge2.getBounds()))
				if (m1Verts.get(vert1) == null)
					nearV1s.add(vert1);
		for (Vertex vert1 : nearV1s)
		{
			Edge closestEdge = null;
			double closestT = 0;
			Point3d closestPoint = null;
			double closestDist = POINT_TOL;
			for (Edge edge2 : model2.findEdges(vert1.getBounds()))
			{
				double t = edge2.getClosestT(vert1.loc);
				Point3d p = edge2.get(t);
				double dist = p.distance(vert1.loc);
				if (dist <= closestDist && !compare(p, edge2.v1.loc) && !compare(p, edge2.v2.loc))
				{
					closestDist = dist;
					closestEdge = edge2;
					closestPoint = p;
					closestT = t;
				}
			}
			if (closestEdge != null)
			{
				int[] merged = NmtUtil.mergeGroupIds(vert1.groups, closestEdge.groups);
				vert1.groups = merged;
				Vertex newVert = model2.addVertexToRegion(closestPoint, merged);
				Edge newEdge = model2.addVertexToEdge(closestEdge, closestT, newVert);
				setMates(m1Verts, m2Verts, vert1, newVert);
				m2Edges.put(newEdge, null);
			}
		}

		// unmated model2 vertices on model1 edges split those edges
		for (Map.Entry<Vertex, Vertex> entry : new ArrayList<>(m2Verts.entrySet()))
		{
			if (entry.getValue() != null)
				continue;
			Vertex vert2 = entry.getKey();
			Edge closestEdge = null;
			double closestT = 0;
			Point3d closestPoint = null;
			double closestDist = POINT_TOL;
			for (Edge edge1 : model1.findEdges(vert2.getBounds()))
			{
				double t = edge1.getClosestT(vert2.loc);
				Point3d p = edge1.get(t);
				double dist = p.distance(vert2.loc);
				if (dist <= closestDist && !compare(p, edge1.v1.loc) && !compare(p, edge1.v2.loc))
				{
					closestDist = dist;
					closestEdge = edge1;
					closestPoint = p;
					closestT = t;
				}
			}
			if (closestEdge != null)
			{
				int[] merged = NmtUtil.mergeGroupIds(vert2.groups, closestEdge.groups);
				vert2.groups = merged;
				Vertex newVert = model1.addVertexToRegion(closestPoint, merged);
				model1.addVertexToEdge(closestEdge, closestT, newVert);
				setMates(m1Verts, m2Verts, newVert, vert2);
			}
		}
	}

	private static void vf( Model model1, Model model2, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts,
			Map<Face, Face> m2Faces )
	{
		// a vertex in each model2 face for each unmated model1 vertex lying in it
		Map<Vertex, List<Face>> nearV1Faces = new LinkedHashMap<>();
		for (Face face2 : m2Faces.keySet())
		{
			for (Vertex vert1 : model1.findVerts(face2.getBounds()))
			{
				if (m1Verts.get(vert1) != null)
					continue;
				nearV1Faces.computeIfAbsent(vert1, v -> new ArrayList<>(2)).add(face2);
			}
		}
		for (Map.Entry<Vertex, List<Face>> entry : nearV1Faces.entrySet())
		{
			Vertex vert1 = entry.getKey();
			double closestDist = Double.MAX_VALUE;
			Point3d closestPoint = null;
			Face closestFace = null;
			for (Face face2 : entry.getValue())
			{
				Point3d p = model2.pointInFace(face2, vert1.loc);
				if (p != null && p.distance(vert1.loc) < closestDist)
				{
					closestDist = p.distance(vert1.loc);
					closestPoint = p;
					closestFace = face2;
				}
			}
			if (closestFace != null)
			{
				int[] merged = NmtUtil.mergeGroupIds(vert1.groups, closestFace.groups);
				vert1.groups = merged;
				Vertex newVert = model2.addVertexToRegion(closestPoint, merged);
				model2.addVertexToFace(closestFace, newVert);
				setMates(m1Verts, m2Verts, vert1, newVert);
			}
		}

		// the same for unmated model2 vertices in model1 faces
		for (Map.Entry<Vertex, Vertex> entry : new ArrayList<>(m2Verts.entrySet()))
		{
			if (entry.getValue() != null)
				continue;
			Vertex vert2 = entry.getKey();
			double closestDist = Double.MAX_VALUE;
			Point3d closestPoint = null;
			Face closestFace = null;
			for (Face face1 : model1.findFaces(vert2.getBounds()))
			{
				Point3d p = model1.pointInFace(face1, vert2.loc);
				if (p != null && p.distance(vert2.loc) < closestDist)
				{
					closestDist = p.distance(vert2.loc);
					closestPoint = p;
					closestFace = face1;
				}
			}
			if (closestFace != null)
			{
				int[] merged = NmtUtil.mergeGroupIds(vert2.groups, closestFace.groups);
				Vertex newVert = model1.addVertexToRegion(closestPoint, merged);
				vert2.groups = merged;
				model1.addVertexToFace(closestFace, newVert);
				setMates(m1Verts, m2Verts, newVert, vert2);
			}
		}
	}

	/** Copies the remaining model2 vertices. */
	private static void vr( Model model1, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts )
	{
		for (Map.Entry<Vertex, Vertex> entry : new ArrayList<>(m2Verts.entrySet()))
		{
			if (entry.getValue() != null)
				continue;
			Vertex vert2 = entry.getKey();
			Vertex newVert = model1.addVertexToRegion(vert2.loc, vert2.groups);
			setMates(m1Verts, m2Verts, newVert, vert2);
		}
	}

	private static void ee( Model model1, Model model2, Stack<Edge> edgeStack, Map<Vertex, Vertex> m1Verts,
			Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges )
	{
		for (Map.Entry<Edge, Edge> entry : m2Edges.entrySet())
			if (entry.getValue() == null)
				edgeStack.push(entry.getKey());
		while (!edgeStack.isEmpty())
		{
			Edge edge2 = edgeStack.pop();
			List<Edge> nearEdges = model1.findEdges(edge2.getBounds());
			boolean equivFound = false;
			for (Edge edge1 : nearEdges)
			{
				if (m1Edges.get(edge1) == null && compare(edge1, edge2, m1Verts))
				{
					edge1.addGroups(edge2.groups);
					edge2.addGroups(edge1.groups);
					setMates(m1Edges, m2Edges, edge1, edge2);
					equivFound = true;
					break;
				}
			}
			if (equivFound)
				continue;
			// crossing edges are split at the crossing, in both models
			for (Edge edge1 : nearEdges)
			{
				double[] isect = NmtUtil.segSegIsect(edge1.v1.loc, edge1.v2.loc, edge2.v1.loc, edge2.v2.loc, POINT_TOL);
				if (isect == null)
					continue;
				Point3d isect1 = edge1.get(isect[0]);
				Point3d isect2 = edge2.get(isect[1]);
				// crossings at end points were handled by the vertex stages
				if (compare(isect1, edge1.v1.loc) || compare(isect1, edge1.v2.loc) || compare(isect2, edge2.v1.loc)
						|| compare(isect2, edge2.v2.loc))
					continue;
				int[] merged = NmtUtil.mergeGroupIds(edge1.groups, edge2.groups);
				Vertex v1 = model1.addVertexToRegion(isect1, merged);
				Edge ne1 = model1.addVertexToEdge(edge1, isect[0], v1);
				Vertex v2 = model2.addVertexToRegion(isect2, merged);
				Edge ne2 = model2.addVertexToEdge(edge2, isect[1], v2);
				setMates(m1Verts, m2Verts, v1, v2);
				m1Edges.put(ne1, null);
				m2Edges.put(ne2, null);
				// recheck both halves of the split edge
				edgeStack.push(edge2);
				edgeStack.push(ne2);
				break;
			}
		}
	}

	private static void ef( Model model1, Model model2, Stack<Edge> edgeStack, Stack<Face> faceStack,
			Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges,
			Map<Face, Face> m2Faces )
	{
		// model1 edges against model2 faces
		for (Face face : m2Faces.keySet())
			faceStack.push(face);
		while (!faceStack.isEmpty())
		{
			Face face2 = faceStack.pop();
			for (Edge edge1 : model1.findEdges(face2.getBounds()))
			{
				if (m1Edges.get(edge1) != null)
					continue;
				if (edgeOnSurface(edge1, face2))
				{
					Vertex vh = m1Verts.get(edge1.v1);
					Vertex vt = m1Verts.get(edge1.v2);
					if (vh == null || vt == null)
						continue;
					FaceEdgeInsert[] inserts = findInsertPos(face2, vh, vt);
					if (inserts == null)
						continue;
					int[] merged = NmtUtil.mergeGroupIds(edge1.groups, face2.groups);
					edge1.groups = merged;
					Edge newEdge = model2.addEdgeToRegion(vh, vt, merged);
					Face newFace = model2.addEdgeToFace(face2, newEdge, inserts[0], inserts[1]);
					setMates(m1Edges, m2Edges, edge1, newEdge);
					if (newFace != null)
					{
						m2Faces.put(newFace, null);
						faceStack.push(newFace);
					}
				}
				else
				{
					double t = model2.isectEdgeFace(edge1.v1.loc, edge1.v2.loc, face2);
					if (Double.isNaN(t))
						continue;
					Point3d isectLoc = edge1.get(t);
					if (compare(isectLoc, edge1.v1.loc) || compare(isectLoc, edge1.v2.loc))
						continue;
					int[] merged = NmtUtil.mergeGroupIds(edge1.groups, face2.groups);
					Vertex nv1 = model1.addVertexToRegion(isectLoc, merged);
					Edge ne1 = model1.addVertexToEdge(edge1, t, nv1);
					Vertex nv2 = model2.addVertexToRegion(isectLoc, merged);
					model2.addVertexToFace(face2, nv2);
					setMates(m1Verts, m2Verts, nv1, nv2);
					m1Edges.put(ne1, null);
				}
			}
		}

		// model2 edges against model1 faces
		for (Map.Entry<Edge, Edge> entry : m2Edges.entrySet())
			if (entry.getValue() == null)
				edgeStack.push(entry.getKey());
		while (!edgeStack.isEmpty())
		{
			Edge edge2 = edgeStack.pop();
			for (Face face1 : model1.findFaces(edge2.getBounds()))
			{
				if (edgeOnSurface(edge2, face1))
				{
					Vertex vh = m2Verts.get(edge2.v1);
					Vertex vt = m2Verts.get(edge2.v2);
					if (vh == null || vt == null)
						continue;
					FaceEdgeInsert[] inserts = findInsertPos(face1, vh, vt);
					if (inserts == null)
						continue;
					int[] merged = NmtUtil.mergeGroupIds(edge2.groups, face1.groups);
					edge2.groups = merged;
					Edge newEdge = model1.addEdgeToRegion(vh, vt, merged);
					model1.addEdgeToFace(face1, newEdge, inserts[0], inserts[1]);
					setMates(m1Edges, m2Edges, newEdge, edge2);
					// once placed on one face the edge is mated, so other faces are not tried
					break;
				}
				else
				{
					double t = model1.isectEdgeFace(edge2.v1.loc, edge2.v2.loc, face1);
					if (Double.isNaN(t))
						continue;
					Point3d isectLoc = edge2.get(t);
					if (compare(isectLoc, edge2.v1.loc) || compare(isectLoc, edge2.v2.loc))
						continue;
					int[] merged = NmtUtil.mergeGroupIds(face1.groups, edge2.groups);
					Vertex nv2 = model2.addVertexToRegion(isectLoc, merged);
					Edge ne2 = model2.addVertexToEdge(edge2, t, nv2);
					Vertex nv1 = model1.addVertexToRegion(isectLoc, merged);
					model1.addVertexToFace(face1, nv1);
					setMates(m1Verts, m2Verts, nv1, nv2);
					// both halves are checked again
					m2Edges.put(ne2, null);
					edgeStack.push(ne2);
					edgeStack.push(edge2);
					break;
				}
			}
		}
	}

	/** Copies the remaining model2 edges. */
	private static void er( Model model1, Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m2Edges )
	{
		for (Map.Entry<Edge, Edge> entry : new ArrayList<>(m2Edges.entrySet()))
		{
			if (entry.getValue() != null)
				continue;
			Edge edge2 = entry.getKey();
			Vertex vh = m2Verts.get(edge2.v1);
			Vertex vt = m2Verts.get(edge2.v2);
			if (vh == null || vt == null)
				continue;
			Edge newEdge = model1.addEdgeToRegion(vh, vt, edge2.groups);
			m2Edges.put(edge2, newEdge);
		}
	}

	private static void ff( Model model1, Model model2, Stack<Face> faceStack, Map<Vertex, Vertex> m1Verts,
			Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges, Map<Face, Face> m2Faces )
	{
		for (Map.Entry<Face, Face> entry : m2Faces.entrySet())
			if (entry.getValue() == null)
				faceStack.push(entry.getKey());
		while (!faceStack.isEmpty())
		{
			Face face2 = faceStack.pop();
			List<Face> nearFaces = model1.findFaces(face2.getBounds());
			if (nearFaces.isEmpty())
				continue;
			boolean equivFound = false;
			for (Face face1 : nearFaces)
			{
				if (compare(face1, face2, m1Verts, m1Edges))
				{
					face1.addGroups(face2.groups);
					face2.addGroups(face1.groups);
					m2Faces.put(face2, face1);
					equivFound = true;
					break;
				}
			}
			if (equivFound)
				continue;

			Set<Vertex> f2Verts = Collections.newSetFromMap(new IdentityHashMap<>());
			for (FaceLoop loop2 : face2.edgeLoops)
				f2Verts.addAll(loopVerts(loop2));

			// cut both faces along their planes' intersection, between mated vertices lying on it
			for (Face face1 : nearFaces)
			{
				Object[] line = NmtUtil.planePlaneIsect(face1.plane, face2.plane, POINT_TOL);
				if (line == null)
					continue;
				Point3d linePoint = (Point3d) line[0];
				Vector3d lineDir = (Vector3d) line[1];
				NavigableMap<Double, Vertex[]> segmentList = new TreeMap<>();
				for (FaceLoop loop1 : face1.edgeLoops)
				{
					for (Vertex v1 : loopVerts(loop1))
					{
						Vertex v2 = m1Verts.get(v1);
						if (v2 != null && f2Verts.contains(v2))
							segmentList.put(NmtUtil.tOnLine(linePoint, lineDir, v1.loc), new Vertex[] { v1, v2 });
					}
				}
				if (segmentList.size() <= 1)
					continue;

				int[] merged = NmtUtil.mergeGroupIds(face1.groups, face2.groups);
				Iterator<Vertex[]> segit = segmentList.values().iterator();
				Vertex[] prev = segit.next();
				boolean endTest = false;
				while (segit.hasNext())
				{
					Vertex[] curr = segit.next();
					Vertex vh1 = curr[0], vt1 = prev[0], vh2 = curr[1], vt2 = prev[1];
					prev = curr;
					if (vh1.loc.distance(vt1.loc) < CURVE_TOL)
						continue;
					// an edge already joining the vertices needs no new cut
					if (findEdge(vh1, vt1) || findEdge(vh2, vt2))
						continue;
					FaceEdgeInsert[] inserts1 = findInsertPos(face1, vh1, vt1);
					if (inserts1 == null)
						continue;
					FaceEdgeInsert[] inserts2 = findInsertPos(face2, vh2, vt2);
					if (inserts2 == null)
						continue;
					Edge ne1 = model1.addEdgeToRegion(vh1, vt1, merged);
					Edge ne2 = model2.addEdgeToRegion(vh2, vt2, merged);
					setMates(m1Edges, m2Edges, ne1, ne2);
					Face nf1 = model1.addEdgeToFace(face1, ne1, inserts1[0], inserts1[1]);
					Face nf2 = model2.addEdgeToFace(face2, ne2, inserts2[0], inserts2[1]);
					if (nf2 != null)
					{
						m2Faces.put(nf2, null);
						faceStack.push(nf2);
					}
					// a split changes the loops, so face2 is processed again from the start
					if (nf1 != null || nf2 != null)
					{
						endTest = true;
						faceStack.push(face2);
						break;
					}
				}
				if (endTest)
					break;
			}
		}
	}

	/** Copies the remaining model2 faces, onto the mated vertices and edges. */
	private static void fr( Model model1, Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m2Edges, Map<Face, Face> m2Faces )
	{
		for (Map.Entry<Face, Face> entry : new ArrayList<>(m2Faces.entrySet()))
		{
			if (entry.getValue() != null)
				continue;
			Face face2 = entry.getKey();
			List<Vertex> singleVerts = new ArrayList<>();
			List<EdgeUse> edges = new ArrayList<>();
			for (FaceLoop loop : face2.edgeLoops)
			{
				if (loop.vert != null)
				{
					Vertex mate = m2Verts.get(loop.vert);
					if (mate != null && mate.face == null && mate.edges.isEmpty())
						singleVerts.add(mate);
				}
				for (EdgeUse eu : loop.edges)
				{
					Edge emate = m2Edges.get(eu.edge);
					Vertex vmate = m2Verts.get(eu.v1());
					if (emate == null || vmate == null)
						continue;
					edges.add(new EdgeUse(emate, emate.v1 == vmate));
				}
			}
			if (edges.isEmpty() && singleVerts.isEmpty())
				continue;
			Face newFace = model1.addFaceToRegion(face2.plane, edges, singleVerts, face2.groups);
			if (face2.hasAttribs())
			{
				for (Map.Entry<Vertex, Object> aentry : face2.getAttribs().entrySet())
				{
					Vertex mate = m2Verts.get(aentry.getKey());
					if (mate != null)
						newFace.setVertAttrib(mate, aentry.getValue());
				}
			}
			m2Faces.put(face2, newFace);
		}
	}

	private static List<Vertex> loopVerts( FaceLoop loop )
	{
		if (loop.vert != null)
			return Collections.singletonList(loop.vert);
		List<Vertex> verts = new ArrayList<>(loop.edges.size());
		for (EdgeUse eu : loop.edges)
			verts.add(eu.v1());
		return verts;
	}

	private static boolean compare( Edge edge1, Edge edge2, Map<Vertex, Vertex> m1Verts )
	{
		Vertex m1 = m1Verts.get(edge1.v1);
		Vertex m2 = m1Verts.get(edge1.v2);
		return (m1 == edge2.v1 && m2 == edge2.v2) || (m1 == edge2.v2 && m2 == edge2.v1);
	}

	/**
	 * Faces match when each loop matches a loop of the other: same size, every edge mated into it
	 * (order and orientation are not compared).
	 */
	private static boolean compare( Face face1, Face face2, Map<Vertex, Vertex> v1Mates, Map<Edge, Edge> e1Mates )
	{
		if (face1.edgeLoops.size() != face2.edgeLoops.size())
			return false;
		for (FaceLoop loop1 : face1.edgeLoops)
		{
			boolean loopFound = false;
			for (FaceLoop loop2 : face2.edgeLoops)
			{
				if (compare(loop1, loop2, v1Mates, e1Mates))
				{
					loopFound = true;
					break;
				}
			}
			if (!loopFound)
				return false;
		}
		return true;
	}

	private static boolean compare( FaceLoop loop1, FaceLoop loop2, Map<Vertex, Vertex> v1Mates, Map<Edge, Edge> e1Mates )
	{
		if (loop1.vert != null)
		{
			Vertex mate = v1Mates.get(loop1.vert);
			return mate != null && mate == loop2.vert;
		}
		if (loop1.edges.size() != loop2.edges.size())
			return false;
		for (EdgeUse eu1 : loop1.edges)
		{
			Edge mate = e1Mates.get(eu1.edge);
			if (mate == null)
				return false;
			boolean found = false;
			for (EdgeUse eu2 : loop2.edges)
			{
				if (eu2.edge == mate)
				{
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	private static boolean compare( Point3d p1, Point3d p2 )
	{
		return p1.distance(p2) < POINT_TOL;
	}

	private static boolean edgeOnSurface( Edge edge, Face face )
	{
		return Math.abs(NmtUtil.distance(face.plane, edge.v1.loc)) <= POINT_TOL
				&& Math.abs(NmtUtil.distance(face.plane, edge.v2.loc)) <= POINT_TOL;
	}

	////////////////////////////////////////////////////////
	// Point and intersection queries
	////////////////////////////////////////////////////////

	/**
	 * Parameter on the segment p1-p2 where it crosses the face (inside or on its boundary), or NaN.
	 */
	private double isectEdgeFace( Point3d p1, Point3d p2, Face face )
	{
		double t = segPlaneT(p1, p2, face.plane, POINT_TOL);
		if (Double.isNaN(t))
			return t;
		Point3d p = new Point3d();
		p.interpolate(p1, p2, t);
		return pointInFace(face, p) != null ? t : Double.NaN;
	}

	/**
	 * Parameter in [0,1] where the segment crosses the plane, or NaN if it doesn't or lies along it.
	 */
	private static double segPlaneT( Point3d p1, Point3d p2, Plane3d plane, double tol )
	{
		double d1 = NmtUtil.distance(plane, p1), d2 = NmtUtil.distance(plane, p2);
		if (Math.abs(d1 - d2) < 1e-12 || (Math.abs(d1) <= tol && Math.abs(d2) <= tol))
			return Double.NaN;
		double t = d1 / (d1 - d2);
		double ttol = tol / p1.distance(p2);
		if (t < -ttol || t > 1 + ttol)
			return Double.NaN;
		return Math.max(0, Math.min(1, t));
	}

	/**
	 * Intersections of the segment with the face, sorted along the segment.
	 *
	 * @param accept which kinds of hit to keep, e.g. NmtUtil.acceptPointsOnFace()
	 * @return (segment parameter, where the hit lies on the face) pairs
	 */
	@SuppressWarnings("unchecked")
	public Pair<Double, FaceClassify>[] isect( LineSeg3D curve, Face face, Predicate<FaceClassify> accept, double tol )
	{
		double t = segPlaneT(curve.p1, curve.p2, face.plane, tol);
		if (Double.isNaN(t))
			return new Pair[0];
		Point3d p = new Point3d();
		p.interpolate(curve.p1, curve.p2, t);
		FaceClassify classify = classify(face, p, tol);
		if (!accept.test(classify))
			return new Pair[0];
		return new Pair[] { new Pair<>(t, classify) };
	}

	private FaceClassify classify( Face face, Point3d p, double tol )
	{
		if (Math.abs(NmtUtil.distance(face.plane, p)) > tol || !face.getBounds().contains(p, tol))
			return FaceClassify.OUTSIDE;
		Point3d projp = NmtUtil.project(face.plane, p);
		for (EdgeUse eu : face.getEdges())
			if (eu.edge.get(eu.edge.getClosestT(projp)).distance(projp) < tol)
				return FaceClassify.ON_BOUNDARY;
		return pointInFace(face, p) != null ? FaceClassify.INSIDE : FaceClassify.OUTSIDE;
	}

	private static Random newRandom()
	{
		return new Random(1);
	}

	private static double randomVecComp( Random rand )
	{
		return rand.nextDouble() * 2.0 - 1.0;
	}

	/**
	 * Even-odd ray test of the point against the segments (each as {p1, p2}); false if the ray hits
	 * a segment end, which leaves the answer open.
	 */
	private static boolean testPointInLoop( List<Point3d[]> segs, Point3d p, Vector3d dir, boolean[] result )
	{
		int numIsects = 0;
		double dirTol = POINT_TOL / dir.length();
		boolean isectAtVert = false;
		double[] st = new double[2];
		for (Point3d[] seg : segs)
		{
			double lineTol = POINT_TOL / seg[0].distance(seg[1]);
			if (NmtUtil.copRaySeg(p, dir, seg[0], seg[1], st, lineTol) && st[0] >= -dirTol)
			{
				if (st[0] <= dirTol)
				{
					// the point lies on the boundary, which counts as in
					result[0] = true;
					return true;
				}
				if (st[1] <= lineTol || st[1] >= 1 - lineTol)
					isectAtVert = true;
				else
					numIsects++;
			}
		}
		if (isectAtVert)
			return false;
		result[0] = numIsects % 2 != 0;
		return true;
	}

	/**
	 * Even-odd test of a point on the face plane against all the face's edge uses (an internal
	 * edge counts twice, so it cancels out), with rays in a few directions in the plane.
	 */
	private static boolean pointInLoops( Face face, Point3d projp )
	{
		List<Point3d[]> segs = new ArrayList<>();
		for (FaceLoop loop : face.edgeLoops)
			for (EdgeUse eu : loop.edges)
				segs.add(new Point3d[] { eu.edge.v1.loc, eu.edge.v2.loc });
		Matrix4d wl = new Matrix4d(), lw = new Matrix4d();
		NmtUtil.planeXforms(face.plane, wl, lw);
		Random random = newRandom();
		boolean[] result = new boolean[1];
		for (int m = 0; m < 3; m++)
		{
			Vector3d testVec = new Vector3d(randomVecComp(random), randomVecComp(random), 0);
			lw.transform(testVec);
			if (testPointInLoop(segs, projp, testVec, result))
				return result[0];
		}
		// try directions toward the edge midpoints
		for (Point3d[] seg : segs)
		{
			Vector3d testVec = new Vector3d();
			testVec.sub(NmtUtil.midPoint(seg[0], seg[1]), projp);
			if (testVec.length() < CURVE_TOL)
				continue;
			if (testPointInLoop(segs, projp, testVec, result))
				return result[0];
		}
		return false;
	}

	/**
	 * @return the point projected onto the face, or null if it isn't in the face (points on the
	 * boundary count as in)
	 */
	public Point3d pointInFace( Face face, Point3d p )
	{
		Point3d projp = NmtUtil.project(face.plane, p);
		if (compare(projp, p) && face.getBounds().contains(p, POINT_TOL))
			return pointInLoops(face, projp) ? projp : null;
		return null;
	}

	private boolean pointOnBoundary( Point3d testPt, Face face )
	{
		for (EdgeUse eu : face.getEdges())
			if (compare(eu.edge.get(eu.edge.getClosestT(testPt)), testPt))
				return true;
		return false;
	}

	/**
	 * @return a point inside the face, off its boundary, or null if none was found: midpoints
	 * between an edge start and another edge's middle are tried
	 */
	public Point3d findPointInFace( Face face )
	{
		List<EdgeUse> edges = face.getEdges();
		for (int m = 0; m < edges.size(); ++m)
		{
			Point3d p1 = edges.get(m).edge.v1.loc;
			for (int n = 0; n < edges.size(); ++n)
			{
				if (m == n)
					continue;
				Point3d p2 = edges.get(n).edge.get(0.5);
				Point3d mid = NmtUtil.midPoint(p1, p2);
				if (!compare(mid, p1) && !compare(mid, p2) && !pointOnBoundary(mid, face) && pointInFace(face, mid) != null)
					return mid;
			}
		}
		return null;
	}

	/**
	 * Even-odd count of the face crossings of a segment from the point; a crossing at the start
	 * means the point is on a face, which counts as inside.
	 */
	private boolean pointInSolid( Collection<Face> faces, Point3d p1, Point3d p2 )
	{
		int numIsects = 0;
		for (Face face : faces)
		{
			double t = isectEdgeFace(p1, p2, face);
			if (!Double.isNaN(t))
			{
				Point3d p = new Point3d();
				p.interpolate(p1, p2, t);
				if (compare(p, p1))
					return true;
				numIsects++;
			}
		}
		return numIsects % 2 != 0;
	}

	/**
	 * @return true if the point is inside the (closed) model or on its surface. A single ray with
	 * a fixed random direction is cast, so the same point always gets the same answer.
	 */
	public boolean contains( Point3d p )
	{
		return contains(d_faces, p);
	}

	/**
	 * Like contains(Point3d), counting only the given faces (of this model).
	 */
	boolean contains( Collection<Face> faces, Point3d p )
	{
		AABox bounds = new AABox();
		for (Face face : faces)
			bounds.add(face.getBounds());
		if (faces.isEmpty() || !bounds.contains(p, POINT_TOL))
			return false;
		Random random = newRandom();
		Vector3d raydir = new Vector3d(randomVecComp(random), randomVecComp(random), randomVecComp(random));
		double[] rayIsects = NmtUtil.rayBoxIsect(p, raydir, bounds.getMin(), bounds.getMax(), POINT_TOL);
		if (rayIsects == null)
			return false;
		// the segment runs well past the far wall of the bounds
		double p2t = Math.max(1.0, rayIsects[1] * 2.0);
		Point3d p2 = new Point3d();
		p2.scaleAdd(p2t, raydir, p);
		AABox segBox = new AABox();
		segBox.add(p);
		segBox.add(p2);
		List<Face> potFaces = new ArrayList<>();
		for (Face face : faces)
			if (face.getBounds().intersects(segBox, POINT_TOL))
				potFaces.add(face);
		return pointInSolid(potFaces, p, p2);
	}
}
