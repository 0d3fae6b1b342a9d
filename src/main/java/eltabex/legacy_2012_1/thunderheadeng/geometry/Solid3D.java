package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * This class is used to maintain vertices, edges, and faces which implicitly represent a solid (3D) object.
 */
public class Solid3D
{
   /**
    * Constructs a Solid3D from face vertex lists. This will create the vertices and build the vertex to face and face to vertex lookups.
    */
   public Solid3D(Point3d[]... facePoints)
   {
      // Each array is one face; its points are in winding order.
      this(Arrays.asList(facePoints));
   }


   /**
    * Constructs a Solid3D from face vertex lists. This will create the vertices and build the vertex to face and face to vertex lookups.
    */
   public Solid3D(Collection<Point3d[]> facePoints)
   {
      // Add all the unique points to a set.
      final Set<Point3d> uniquePoints = new HashSet<Point3d>();
      // Point3d equality and hashing use exact coordinates, so faces share a vertex only when
      // their points are equal values, not just close ones.
      for (final Point3d[] points : facePoints)
         for (final Point3d point : points)
            uniquePoints.add(point);

      // Add the vertices.
      d_verts = new Vertex[uniquePoints.size()];
      // Every face point is in uniquePoints, so the lookups below always find an index.
      final Map<Point3d, Integer> pointIxMap = new HashMap<Point3d, Integer>();
      int ix = 0;
      // HashSet iteration order decides vertex indices, so the index of a point is not its input
      // position.
      for (final Point3d point : uniquePoints)
      {
         pointIxMap.put(point, ix);
         d_verts[ix++] = new Vertex(point);
      }

      // Create faces from list of indices via map.
      d_faces = new Face[facePoints.size()];
      // Faces keep input order: d_faces[i] comes from the i-th point array. d_verts must be filled
      // first, because the Face constructor reads vertex locations.
      ix = 0;
      for (final Point3d[] points : facePoints)
      {
         final int[] faceIxes = new int[points.length];
         for (int m = 0; m < points.length; m++)
            faceIxes[m] = pointIxMap.get(points[m]);
         d_faces[ix++] = new Face(faceIxes);
      }

      // Link all vertices to parent faces.
      for (int vertix = 0; vertix < d_verts.length; vertix++)
      {
         // This costs vertices times total face indices; each face is checked once per vertex.
         final Vertex vert = d_verts[vertix];
         for (int faceix = 0; faceix < d_faces.length; faceix++)
         {
            final Face face = d_faces[faceix];
            for (int faceVertIx = 0; faceVertIx < face.d_ixes.length; faceVertIx++)
            {
               if (face.d_ixes[faceVertIx] == vertix)
               {
                  // Found. Link vert to child.
                  vert.d_faces.add(face);
                  // Stopping at the first match links a face once even if it lists the same vertex
                  // twice.
                  break;
               }
            }
         }
      }

      // Build the edges list. Because an edge is a vert1->vert2 we do not know
      // the edge list until we have processed all faces. The first face found
      // for an edge is stored as d_face1, a later one as d_face2.
      final Map<EdgeKey, Edge> edges = new HashMap<EdgeKey, Edge>(d_verts.length);
      // Runs only after every face exists, because edges store face references.
      for (int faceix = 0; faceix < d_faces.length; faceix++)
      {
         final Face face = d_faces[faceix];
         for (int edgeix1 = 0; edgeix1 < face.d_ixes.length; edgeix1++)
         {
            // The wrap-around index closes the loop, so a face with n indices gives n edges,
            // including last to first.
            int edgeix2 = (edgeix1 + 1) % face.d_ixes.length;
            int edgeVertIx1 = face.d_ixes[edgeix1];
            int edgeVertIx2 = face.d_ixes[edgeix2];
            // The edge key is a unique (in case order swaps across faces)
            // key structure holding the edge vertex indices.
            final EdgeKey key = new EdgeKey(edgeVertIx1, edgeVertIx2);

            // Look for existing edge, else create it.
            Edge edge = edges.get(key);
            // A third face on the same edge replaces d_face2, so d_face2 holds the last such face
            // in input order.
            if (edge == null)
            {
               edge = new Edge(edgeVertIx1, edgeVertIx2);
               edge.d_face1 = face;
               edges.put(key, edge);
            }
            else
               edge.d_face2 = face;
         }
      }

      // We have all the edges that were found, now create the edge array.
      d_edges = edges.values().toArray(new Edge[edges.size()]);
   }


   /**
    * Returns the internal array; changes to it are seen by this solid.
    */
   public Face[] getFaces()
   {
      return d_faces;
   }


   public Vertex[] getVerts()
   {
      return d_verts;
   }


   /**
    * The internal array, in HashMap iteration order rather than face order.
    */
   public Edge[] getEdges()
   {
      return d_edges;
   }

   /**
    * A face is a vertex list which defines either a convex, concave, or general
    * polygon. Includes a plane equation for culling coplanar points and
    * retrieving the face normal.
    */
   public class Face
   {
      // A Face is a list of indices into the d_verts array.
      private final int[] d_ixes;


      // The plane equation for the face.
      private final Plane3d d_planeEq;


      // Constructor.
      private Face(int... ixes)
      {
         // Checked only with assertions enabled; with fewer indices, getVert(2) below throws
         // instead.
         assert ixes.length >= 3;

         d_ixes = ixes;
         // The face plane comes from its first three vertices, so their winding sets the normal
         // direction and they must not be collinear.
         d_planeEq = planeOf(getVert(0).getLocation(), getVert(1).getLocation(), getVert(2).getLocation());
      }


      public final Vertex getVert(int ix)
      {
         return d_verts[d_ixes[ix]];
      }


      public final Point3d[] getPoints()
      {
         final Point3d[] points = new Point3d[d_ixes.length];
         for (int m = 0; m < d_ixes.length; m++)
            points[m] = d_verts[d_ixes[m]].getLocation();
         return points;
      }

      public final Plane3d getPlaneEquation()
      {
         return d_planeEq;
      }


      public final Vector3d getNormal()
      {
         return new Vector3d(d_planeEq.x, d_planeEq.y, d_planeEq.z);
      }
   }

   /**
    * A vertex is a 3D point.
    */
   public class Vertex
   {
      // Vertex location.
      private final Point3d d_loc;


      // The list of faces incident to this vertex.
      private final List<Face> d_faces;


      // Creates a 3D point vertex.
      private Vertex(Point3d loc)
      {
         // One of the input Point3d instances, the one the set kept; it is not copied.
         d_loc = loc;
         // The list is filled only after construction, by the Solid3D constructor.
         d_faces = new ArrayList<Face>(3);
      }


      public Point3d getLocation()
      {
         return d_loc;
      }


      public List<Face> getFaces()
      {
         return d_faces;
      }
   }

   /**
    * Edge is a structure designed to hold one edge of a face, as well as the
    * direction of the edge and the faces the edge neighbors. Only edges that
    * are neighbors with 2 faces will have d_face2 set.
    */
   public class Edge
   {
      // The indices of the two neighboring verts.
      private final int d_v1;
      private final int d_v2;


      // The unit normalized direction of the edge.
      private final Vector3d d_dir;


      // The faces on this edge (only faces for manifold mesh).
      private Face d_face1;
      private Face d_face2;


      // Constructor. Calculating normalized dir.
      private Edge(int v1, int v2)
      {
         d_v1 = v1;
         d_v2 = v2;
         d_dir = new Vector3d();
         // The direction runs from d_v1 to d_v2 as first seen in the face that created the edge,
         // so for the second face it may run against that face's winding.
         d_dir.sub(getP2().getLocation(), getP1().getLocation());
         // If both vertices have the same location, the vector is zero and normalize leaves NaN
         // components.
         d_dir.normalize();
      }


      public final Vertex getP1()
      {
         return d_verts[d_v1];
      }


      public final Vertex getP2()
      {
         return d_verts[d_v2];
      }


      public final Vector3d getDirection()
      {
         return d_dir;
      }


      public final Face getFace1()
      {
         return d_face1;
      }


      public final Face getFace2()
      {
         return d_face2;
      }
   }


   /**
    * Helper class for indexing edges into map. The ordering of the verts does
    * not matter in the key, so the constructor stores the vertex indices in
    * ascending order.
    */
   private static class EdgeKey
   {
      private final int d_i1;
      private final int d_i2;


      private EdgeKey(int i1, int i2)
      {
         // Example: (5, 2) and (2, 5) both store d_i1 = 2, d_i2 = 5.
         if (i1 <= i2)
         {
            d_i1 = i1;
            d_i2 = i2;
         }
         else
         {
            d_i1 = i2;
            d_i2 = i1;
         }
      }


      public int hashCode()
      {
         // The sum is symmetric, and so is the ascending storage in the constructor. Collisions
         // like (0,3) and (1,2) are resolved by equals.
         return d_i1 + d_i2;
      }


      public boolean equals(Object obj)
      {
         // Only EdgeKey values are compared inside the map, so any other type is a programming
         // error.
         assert obj instanceof EdgeKey;
         final EdgeKey key2 = (EdgeKey) obj;
         return d_i1 == key2.d_i1 && d_i2 == key2.d_i2;
      }
   }



   /**
    * The plane through three points: the normal is the normalized cross product of (p1 - p0) and
    * (p2 - p0).
    */
   private static Plane3d planeOf(Point3d p0, Point3d p1, Point3d p2)
   {
      final Vector3d v1 = new Vector3d();
      v1.sub(p1, p0);
      final Vector3d v2 = new Vector3d();
      v2.sub(p2, p0);
      final Vector3d normal = new Vector3d();
      normal.cross(v1, v2);
      normal.normalize();
      // The w term makes normal·p + w zero on the plane. Example: p0 (0,0,1), p1 (1,0,1), p2
      // (0,1,1) give the normal (0,0,1) and w = -1.
      return new Plane3d(normal.x, normal.y, normal.z, -(normal.x * p0.x + normal.y * p0.y + normal.z * p0.z));
   }

   /**
    * The array of faces for this triangulation.
    */
   private final Face[] d_faces;


   /**
    * The array of verts for this triangulation.
    */
   private final Vertex[] d_verts;


   /**
    * The array of edges in this triangulation.
    */
   private final Edge[] d_edges;
}
