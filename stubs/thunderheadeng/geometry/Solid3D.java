// Stand-in for the maker's thunderheadeng geometry library (not available): solid given by its
// polygon faces, with the shared vertices and edges and their adjacency, used when rasterizing
// solids into mesh cells.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Faces, vertices and edges of a solid built from face point lists. Equal points become one
 * vertex; an edge knows the (up to 2) faces that share it.
 */
public class Solid3D
{
	private final Face[] d_faces;
	private final Vertex[] d_verts;
	private final Edge[] d_edges;

	/** @param facePoints the points of each face, in order around it */
	public Solid3D(Collection<Point3d[]> facePoints)
	{
		Map<Point3d, Integer> pointIxMap = new LinkedHashMap<>();
		for (Point3d[] points : facePoints)
			for (Point3d point : points)
				pointIxMap.putIfAbsent(point, pointIxMap.size());
		d_verts = new Vertex[pointIxMap.size()];
		for (Map.Entry<Point3d, Integer> entry : pointIxMap.entrySet())
			d_verts[entry.getValue()] = new Vertex(entry.getKey());

		d_faces = new Face[facePoints.size()];
		int ix = 0;
		for (Point3d[] points : facePoints) {
			int[] faceIxes = new int[points.length];
			for (int m = 0; m < points.length; m++)
				faceIxes[m] = pointIxMap.get(points[m]);
			Face face = new Face(faceIxes);
			d_faces[ix++] = face;
			for (int vertIx : faceIxes)
				if (!d_verts[vertIx].d_faces.contains(face))
					d_verts[vertIx].d_faces.add(face);
		}

		// an edge is keyed by its vertex indexes in ascending order
		Map<Long, Edge> edges = new LinkedHashMap<>();
		for (Face face : d_faces) {
			for (int m = 0; m < face.d_ixes.length; m++) {
				int v1 = face.d_ixes[m];
				int v2 = face.d_ixes[(m + 1) % face.d_ixes.length];
				long key = ((long) Math.min(v1, v2) << 32) | Math.max(v1, v2);
				Edge edge = edges.get(key);
				if (edge == null) {
					edge = new Edge(v1, v2);
					edge.d_face1 = face;
					edges.put(key, edge);
				} else {
					edge.d_face2 = face;
				}
			}
		}
		d_edges = edges.values().toArray(new Edge[edges.size()]);
	}

	/** Faces in the order given to the constructor. */
	public Face[] getFaces() { return d_faces; }

	public Vertex[] getVerts() { return d_verts; }

	public Edge[] getEdges() { return d_edges; }

	/** A face: indexes into the vertices, and its plane. */
	public class Face
	{
		private final int[] d_ixes;
		private final Plane3d d_plane;

		private Face(int... ixes)
		{
			d_ixes = ixes;
			d_plane = new Plane3d(true, getPoints());
		}

		public final Point3d[] getPoints()
		{
			Point3d[] points = new Point3d[d_ixes.length];
			for (int m = 0; m < d_ixes.length; m++)
				points[m] = d_verts[d_ixes[m]].d_loc;
			return points;
		}

		/** The face plane, with the unit normal of the face's right hand winding. */
		public final Plane3d getPlaneEquation() { return d_plane; }

		public final Vector3d getNormal() { return d_plane.getNormal(); }
	}

	/** A vertex: a point and the faces using it. */
	public class Vertex
	{
		private final Point3d d_loc;
		private final List<Face> d_faces = new ArrayList<>(3);

		private Vertex(Point3d loc) { d_loc = loc; }

		public Point3d getLocation() { return d_loc; }

		public List<Face> getFaces() { return d_faces; }
	}

	/**
	 * An edge between two vertices, with its unit direction and the faces on it (the second is
	 * null if only one face has the edge).
	 */
	public class Edge
	{
		private final int d_v1;
		private final int d_v2;
		private final Vector3d d_dir;
		private Face d_face1;
		private Face d_face2;

		private Edge(int v1, int v2)
		{
			d_v1 = v1;
			d_v2 = v2;
			d_dir = Util3D.vectorN(d_verts[v1].d_loc, d_verts[v2].d_loc);
		}

		public final Vertex getP1() { return d_verts[d_v1]; }

		public final Vertex getP2() { return d_verts[d_v2]; }

		public final Vector3d getDirection() { return d_dir; }

		public final Face getFace1() { return d_face1; }

		public final Face getFace2() { return d_face2; }
	}
}
