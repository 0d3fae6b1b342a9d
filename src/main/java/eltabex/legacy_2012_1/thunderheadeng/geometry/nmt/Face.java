package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.delaunay.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.delaunay.MeshBuilder;
import eltabex.legacy_2012_1.thunderheadeng.delaunay.TriangulatorInfo;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A Face is a trimmed, bounded plane. The boundaries (trim) of the face are
 * called FaceLoops in this library. A FaceLoop
 * contains a list of EdgeUses, and an EdgeUse is an Edge with an
 * orientation. The first loop is the outer loop.
 * <p>
 * Internal edges are those used more than once in the face's edge loops.
 */

public class Face extends AModelObj
  {
    static final long serialVersionUID = 1;

    public static final int ORIENT_NONE = 0;
    public static final int ORIENT_CCW = 1;
    public static final int ORIENT_CW = 2;

    // Plane form (Ax + By + Cz + D = 0).
    public Plane3d plane;

    // Boundary loops.
    public List<FaceLoop> edgeLoops;

    /**
     * Both caches are transient. The bounds are rebuilt lazily, and the internal edges are rebuilt
     * in readObject.
     */
    private transient AABox d_cachedBounds = null;
    private transient Set<Edge> d_internalEdges = null;

    ////////////////////////////////////////////////////////
    // Building
    ////////////////////////////////////////////////////////

    // If calcInternalEdges is false, then the internal edges set is
    // left empty and recalcInternalEdges should be called after the
    // edge loops have been set.
    public Face(
            final Plane3d plane,
            final List<FaceLoop> edgeLoops,
            boolean calcInternalEdges)
      {
        this.plane = plane;
        // The loop list is copied so later changes to the caller's list don't affect the face; the
        // FaceLoop objects themselves are shared.
        this.edgeLoops = new ArrayList<FaceLoop>(edgeLoops);

        if (!isValid())
          System.err.println("6 Invalid face orient");

        if (calcInternalEdges)
          recalcInternalEdges();
        else
          d_internalEdges = new IdentityHashSet<Edge>();
      } // Face

    /**
     * d_internalEdges is transient, so it must be recomputed after deserialization, or
     * isInternalEdge would see null.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
      {
        in.defaultReadObject();
        recalcInternalEdges();
      } // readObject

    ////////////////////////////////////////////////////////
    // Query
    ////////////////////////////////////////////////////////

    public boolean isInternalEdge(final Edge edge)
      { return getInternalEdges().contains(edge); }

    /**
     * An edge seen a second time across any of the loops is internal, whatever its orientation.
     * For example, a loop a, b, a gives {a}.
     */
    private Set<Edge> calcInternalEdges()
      {
        Set<Edge> internalEdges = new IdentityHashSet<Edge>();
        Set<Edge> encounteredEdges = new IdentityHashSet<Edge>();
        for (FaceLoop loop : this.edgeLoops)
          for (EdgeUse eu : loop.edges)
            if (!encounteredEdges.add(eu.edge))
              internalEdges.add(eu.edge);
        return internalEdges;
      } // calcInternalEdges

    /**
     * For consistency checks: compares the cached set with a fresh computation.
     */
    public boolean checkInternalEdgesCorrect() {
      return calcInternalEdges().equals(d_internalEdges);
    }

    /**
     * This returns the live cached set, not a copy; the add and remove methods below change it
     * directly.
     */
    public Set<Edge> getInternalEdges() {
      return d_internalEdges;
    }

    // Recalculate the plane for this face from its outer loop. The
    // plane is kept if it cannot be calculated.
    public void calcPlane()
      {
        // Only the outer loop is used. If the plane cannot be found, the old plane stays and an
        // error is printed.
        final Plane3d newPlane = NmtUtil.calcLoopPlane(edgeLoops.get(0).edges);
        if (newPlane == null)
          System.err.println("0x83229f Could not calculate plane");
        else
          this.plane = newPlane;
      } // calcPlane

    ////////////////////////////////////////////////////////
    // Editing
    ////////////////////////////////////////////////////////

    // Flip the orientation of the face: negates the plane and reverses
    // every edge loop.
    public void flipOrient()
      {
        // The plane and the loops must be flipped together, or the loop winding will no longer
        // match the normal. The plane may be shared with other faces, so a new one is made.
        plane = plane.negate();

        for (FaceLoop loop : this.edgeLoops)
          loop.flipOrient();
      } // flipOrient

    ////////////////////////////////////////////////////////
    // Statistics
    ////////////////////////////////////////////////////////

    // Return face area.
    public double getArea()
      {
        // The loop areas are signed with respect to the plane, so holes wound opposite to the
        // outer loop subtract. The absolute value makes the total independent of the overall
        // winding.
        double area = 0;
        for (FaceLoop loop : this.edgeLoops)
          area += NmtUtil.loopArea(loop.edges, this.plane);
        return Math.abs(area);
      } // area

    public boolean isValid()
      {
        return true;
      } // isValid

    public Face clone(CloneMap cloneMap)
      {
        // The shallow clone shares this face's plane object; flipOrient replaces the plane rather
        // than changing it.
        Face clone = (Face) clone();
        clone.edgeLoops = new ArrayList<FaceLoop>(this.edgeLoops.size());
        for (FaceLoop loop : this.edgeLoops)
          clone.edgeLoops.add(loop.clone(cloneMap));

        // The internal edges are remapped instead of recomputed, which keeps any manual additions
        // made with addInternalEdge.
        clone.d_internalEdges = new IdentityHashSet<Edge>();
        for (Edge iedge : this.d_internalEdges)
          clone.d_internalEdges.add(cloneMap.get(iedge));

        if (!clone.isValid())
          System.err.println("129 Invalid face orient");

        return clone;
      } // clone

    ////////////////////////////////////////////////////////
    // Query
    ////////////////////////////////////////////////////////

    // Return bounding box.
    public AABox getBounds()
      {
        // The cache is never cleared automatically; call invalidateBounds after moving vertices or
        // changing loops. Only the outer loop is used, since the holes lie inside it.
        if (d_cachedBounds == null)
          {
            AABox bb = new AABox();
            FaceLoop outerLoop = outerLoop();
            for (EdgeUse eu : outerLoop.edges)
              { bb.add(eu.edge.getBounds()); }
            d_cachedBounds = bb;
          }
        return d_cachedBounds;
      } // getBounds

    // Return bounding box in this face's frame of reference.
    public AABox getLocalBounds()
      {
        // All 8 corners of the world box are transformed, because a rotated box's extremes can lie
        // at any corner.
        Matrix4d wlXform = Util.getWorldToLocalXform(plane);
        final AABox worldBounds = getBounds();
        final AABox localBounds = new AABox();
        localBounds.add(Util3D.xform(wlXform, worldBounds.mmm()));
        localBounds.add(Util3D.xform(wlXform, worldBounds.mmM()));
        localBounds.add(Util3D.xform(wlXform, worldBounds.mMm()));
        localBounds.add(Util3D.xform(wlXform, worldBounds.mMM()));
        localBounds.add(Util3D.xform(wlXform, worldBounds.Mmm()));
        localBounds.add(Util3D.xform(wlXform, worldBounds.MmM()));
        localBounds.add(Util3D.xform(wlXform, worldBounds.MMm()));
        localBounds.add(Util3D.xform(wlXform, worldBounds.MMM()));
        return localBounds;
      } // getLocalBounds

    public void invalidateBounds()
      { this.d_cachedBounds = null; }

    ////////////////////////////////////////////////////////
    // Connectivity functions.
    ////////////////////////////////////////////////////////

    public void recalcInternalEdges()
      { this.d_internalEdges = calcInternalEdges(); }

    public void addInternalEdge(Edge edge)
      { getInternalEdges().add(edge); }

    public void removeInternalEdge(Edge edge)
      { getInternalEdges().remove(edge); }

    // Disconnect this Face from the rest of the model.
    public void clearConnections()
      {
        for (FaceLoop loop : this.edgeLoops)
          loop.removeFace(this);
      }

    // Connect this Face to the edges and vertices of its loops.
    public void buildConnections()
      {
        for (FaceLoop loop : this.edgeLoops)
          loop.addFace(this);
      }

    // Return the outer loop. This is the first loop in edgeLoops.
    // The outer loop must exist.
    public FaceLoop outerLoop() {
      // Checked only when assertions are on; otherwise an empty face throws
      // IndexOutOfBoundsException.
      assert !this.edgeLoops.isEmpty();
      return this.edgeLoops.get(0);
    }

    // Return all EdgeUses of all loops in this face.
    public List<EdgeUse> getEdges()
      {
        int count = 0;
        for (int i = 0; i < this.edgeLoops.size(); i++)
          count += this.edgeLoops.get(i).edges.size();
        List<EdgeUse> edges = new ArrayList<EdgeUse>(count);

        for (int i = 0; i < this.edgeLoops.size(); i++)
          edges.addAll(this.edgeLoops.get(i).edges);

        return edges;
      } // getEdges

    ////////////////////////////////////////////////////////
    // Triangulation
    ////////////////////////////////////////////////////////

    // Triangulate this face and return its points and triangle indexes.
    public Triangulation
      triangulate(
              final double minEdgeAngleDeg)
      {
        final Map<Point3d, Integer> pointIxMap
                = new LinkedHashMap<Point3d, Integer>();
        final List<Integer> resultTris = new ArrayList<Integer>();
        triangulate(minEdgeAngleDeg, pointIxMap, resultTris);
        return new Triangulation(
                pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]),
                theUtil.toIntArray(resultTris));
      } // triangulate

    // Triangulate this face and append the triangle indexes to resultTris.
    // pointIxMap maps a vertex position to its point index; existing
    // entries are kept, so a set of Faces can be triangulated with
    // consistent indexes. Returns false if triangulation failed.
    public boolean
      triangulate(
              final double minEdgeAngleDeg,
              final Map<Point3d, Integer> pointIxMap,
              final List<Integer> resultTris)
      {
        // Maps projected 2D points back to the original vertices, so that shared vertices keep
        // their exact 3D location instead of a round-tripped one.
        Map<Point2d, Vertex> localVertMap = new HashMap<Point2d, Vertex>();
        Matrix4d
                wlXform = Util.getWorldToLocalXform(this.plane),
                lwXform = Util.getLocalToWorldXform(this.plane);

        // Holes are drawn as extra edges; the even-odd fill below removes them. 1e-6 is the merge
        // tolerance of the mesh builder.
        MeshBuilder mb = new MeshBuilder(1e-6);
        for (FaceLoop loop : this.edgeLoops)
          for (EdgeUse eu : loop.edges)
            {
              Point2d
                p1 = Util3D.xform2d(wlXform, eu.v1().loc),
                p2 = Util3D.xform2d(wlXform, eu.v2().loc);
              localVertMap.put(p1, eu.v1());
              localVertMap.put(p2, eu.v2());

              mb.addEdge(p1, p2);
            }

        Mesh mesh = mb.build();
        // Option 1 is used only when a minimum edge angle is requested.
        final int triOptions
                = (minEdgeAngleDeg > 0 ? 1 : 0);
        boolean triangulated
                = mesh.triangulateEvenOdd(triOptions, minEdgeAngleDeg);

        if (!triangulated)
          return false;

        TriangulatorInfo result = mesh.getOutput();

        // Convert the local point indexes into indexes of pointIxMap.
        int localWorldIxes[] = new int[result.points.length];
        for (int i = 0; i < result.points.length; i++)
          {
            Point2d p2d = result.points[i];
            Vertex vert = localVertMap.get(p2d);

            Point3d p3d;
            if (vert != null)
              p3d = vert.loc;
            else
              {
                // A point added by the triangulator has no vertex, so it is lifted from the
                // plane's local z = 0 back into world space.
                p3d = new Point3d(p2d.x, p2d.y, 0);
                lwXform.transform(p3d);
              }
            // Points are matched by exact equality, so only identical coordinates share an index.
            // A new point gets the next index, which is the map's size; for example, with 5 points
            // it gets 4.
            Integer ix = pointIxMap.get(p3d);
            if (ix == null)
              {
                ix = pointIxMap.size();
                pointIxMap.put(p3d, ix);
              }
            localWorldIxes[i] = ix;
          }

        // The local triangle indexes are rewritten in place to global ones before being appended.
        for (int i = 0; i < result.triangles.length; i++)
          result.triangles[i] = localWorldIxes[result.triangles[i]];

        resultTris.addAll(Arrays.asList(theUtil.toIntArray(result.triangles)));

        return true;
      } // triangulate

  } // Face
