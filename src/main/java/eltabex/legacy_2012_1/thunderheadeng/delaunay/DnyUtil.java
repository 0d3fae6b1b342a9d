package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point2d;

/**
 * Helpper class for locating point in delaunay triangulation.
 */
public class DnyUtil {

  // -----------------------------------------------------------------------------------------------------------------
  //  data structures
  // -----------------------------------------------------------------------------------------------------------------
  
  public static enum FindClass {
    INSIDE,
    ONVERT,
    ONEDGE
  }
  
  /**
   * tri is a triangle index, not a position in the flat array, since callers divide by 3 before
   * building a result.
   */
  public static class FindResult {
    public final int tri;
    public final FindClass where;
    
    public FindResult(int tri, FindClass where) {
      this.tri = tri;
      this.where = where;
    }
  };
  
  // -----------------------------------------------------------------------------------------------------------------
  //  api
  // -----------------------------------------------------------------------------------------------------------------
  
  /**
   * Find containing triangle for a point in a delaunay triangulation.
   * @param ti  Delaunay triangulation.
   * @param p   Point in question.
   * @return  Result detailing location of point within triangulation.
   */
  public static FindResult findTriangle(TriangulatorInfo ti, Point2d p) {
    List<Point2d> verts = Arrays.asList(ti.points);
    return findTriangle(verts, ti.triangles, ti.adjTris, p);
  }
  
  /**
   * Find containing triangle for a point in a delaunay triangulation.
   * @param ti         Delaunay triangulation.
   * @param p          Point in question.
   * @param startHint  Triangle with which to start searching, or negative to pick one near the point.
   * @return  Result detailing location of point within triangulation.
   */
  public static FindResult findTriangle(TriangulatorInfo ti, Point2d p, int startHint) {
    List<Point2d> verts = Arrays.asList(ti.points);
    return findTriangle(verts, ti.triangles, ti.adjTris, p, startHint);
  }
  
  /**
   * Find containing triangle for a point in a delaunay triangulation.
   * @param verts      List of vertex points.
   * @param tris       Indexes of vertex points, defining triangulation's triangles.
   * @param adj        Indexes of adjacent triangles to the adjacent sides of corresponding triangle.
   * @param p          Point in question.
   * @return  Result detailing location of point within triangulation.
   */
  public static FindResult findTriangle(List<? extends Point2d> verts, int[] tris, int[] adj, Point2d p) {
    return findTriangle(verts, tris, adj, p, -1);
  }
  
  /**
   * Find containing triangle for a point in a delaunay triangulation.
   * @param verts      List of vertex points.
   * @param tris       Indexes of vertex points, defining triangulation's triangles.
   * @param adj        Indexes of adjacent triangles to the adjacent sides of corresponding triangle.
   * @param p          Point in question.
   * @param startHint  Triangle with which to start searching, or negative to pick one near the point.
   * @return  Result detailing location of point within triangulation.
   */
  public static FindResult findTriangle(List<? extends Point2d> verts, int[] tris, int[] adj, Point2d p,
      int startHint) {
    //  Walks from a starting triangle across neighboring triangles towards p,
    //  until a triangle containing p is reached or the walk leaves the mesh.

    if (tris.length == 0) {
      return null;
    }

    double closest;
    int tri;
    int simp1;

    // tris holds three vertex indexes per triangle, so the triangle count is the length divided by
    // 3.
    int npoly = tris.length/3;

    //  if no starting guess is given, pick a random starting point
    //  try x random points and find the closest one to the desired point
    if (startHint < 0) {
      int ntrials = 0;
      // Samples the smallest count whose cube reaches the triangle count, e.g. 1000 triangles give
      // 10 samples.
      while(ntrials * ntrials * ntrials < npoly) {
        ntrials++;
      }

      closest = Double.MAX_VALUE;
      tri = 0;
      simp1 = 0;

      // A fixed seed makes the starting triangle, and so the result, repeatable for the same
      // input.
      Random rand = new Random(0);
      for (int i = 0; i < ntrials; ++i) {
        // simp1 is a position in the flat array (a multiple of 3), not a triangle index.
        simp1 = 3*(int)(rand.nextDouble() * npoly);
        Point2d test = verts.get(tris[simp1 + 0]);
        double tb1 = test.distanceSquared(p);
        if (tb1 < closest) {
          tri = simp1;
          closest = tb1;
        }
      }

      // attempt to walk from starting triangle
      
      simp1 = tri;
      // Only vertices a and b are checked here; vertex c is checked on each step of the walk.
      if (verts.get(tris[simp1 + 0]).equals(p) || verts.get(tris[simp1 + 1]).equals(p)) {
        return new FindResult(tri/3, FindClass.ONVERT);
      }
    }
    else {
      // The hint is a triangle index, turned here into a flat-array position.
      simp1 = startHint * 3;
    }

    //  if p lies right of the first edge, step across it once
    Handle tri2 = new Handle(tris, adj, simp1, 0);
    // A negative orientation puts p on the far side of edge a-b, so the walk first crosses into
    // the neighbouring triangle.
    if(GeomTests.orient2d(verts.get(tri2.getA()), verts.get(tri2.getB()), p) < 0) {
      int newtri = tri2.getNeighborA();  // circle around p0
      tri2.moveToNeighbor(newtri);
    }

    // A neighbor value below zero marks the mesh boundary; leaving through it ends the walk.
    while(tri2.tri >= 0) {
      Point2d p1 = verts.get(tri2.getA());
      Point2d p2 = verts.get(tri2.getB());
      Point2d p3 = verts.get(tri2.getC());

      // check for equivilence with the third vertex
      if (p3.equals(p)) {
        return new FindResult(tri2.tri/3, FindClass.ONVERT);
      }

      double tb1 = GeomTests.orient2d(p3, p2, p); 
      double tb2 = GeomTests.orient2d(p1, p3, p);

      boolean traverse = false;
      if(tb1 > 0d) {
        if(tb2 > 0d) {
          // When p lies beyond both edges at c, the sign of this dot product decides which
          // neighbor to step into.
          double len = (p3.x - p.x) * (p2.x - p1.x) + (p3.y - p.y) * (p2.y - p1.y);
          if (len > 0) {
            traverse = true;
          }
        }
        else {
          traverse = false;
        }
      }
      else {
        if (tb2 > 0) {
          traverse = true;
        }
        else {
          int tb = tri2.tri;
          FindClass ft;

          // A zero orientation means p lies on an edge of the triangle rather than strictly inside
          // it.
          if(tb1 == 0 || tb2 == 0) {
            ft = FindClass.ONEDGE;
          }
          else {
            ft = FindClass.INSIDE;
          }
          return new FindResult(tb/3, ft);
        }
      }

      if (traverse) {
        int newtri = tri2.getNeighborC();
        tri2.moveToNeighbor(newtri);
      }
      else {
        int newtri = tri2.getNeighborB();
        tri2.moveToNeighbor(newtri);
      }
    }

    // somehow traversed outside of mesh
    return null;
  }
    
  /**
   * tri is a triangle index; the points are expected in counterclockwise order, and a point on an
   * edge counts as contained.
   */
  public static boolean contains(Point2d[] points, int[] tris, int tri, Point2d p) {
    tri *= 3;
    Point2d a = points[tris[tri + 0]];
    Point2d b = points[tris[tri + 1]];
    Point2d c = points[tris[tri + 2]];
    return contains(a, b, c, p);
  }
  
  public static boolean contains(Point2d ta, Point2d tb, Point2d tc, Point2d p) {
    if (GeomTests.orient2d(ta, tb, p) >= 0
      && GeomTests.orient2d(tb, tc, p) >= 0
      && GeomTests.orient2d(tc, ta, p) >= 0) return true;

    return false;
  }

  // -----------------------------------------------------------------------------------------------------------------
  //  TEST
  // -----------------------------------------------------------------------------------------------------------------
  
  private static TriangulatorInfo testTriangulate(double... coords) {
    Mesh mesh = new Mesh();
    for (int m = 0; m < coords.length; ) {
      double x = coords[m++];
      double y = coords[m++];
      mesh.addPoint(x, y);
    }
    if (!mesh.triangulateConvexHull(0)) {
      return null;
    }
    return mesh.getOutput(1);
  }

  // -----------------------------------------------------------------------
  //  Handle
  // -----------------------------------------------------------------------

  public static class Handle {
    /**
     * Lookup tables for the next corner and the one after it, avoiding modulo arithmetic.
     */
    private static final int[] plus1mod3 = { 1, 2, 0 };
    private static final int[] plus2mod3 = { 2, 0, 1 };

    public final int[] tris;
    public final int[] adj;
    public int tri;    // location of first of 3 elements in a triple
    public int orient;    // 0, 1, 2  which corner of the triangle is vertex a

    public Handle(int[] tris, int[] adj, int t, int o) {
      this.tris = tris;
      this.adj = adj;
      tri = t;
      orient = o;
    }

    //  vertexes a, b, and c follow the triangle's order, starting at orient

    public int getA() {
      return tris[tri+orient];
    }

    public int getB() {
      return tris[tri+plus1mod3[orient]];
    }

    public int getC() {
      return tris[tri+plus2mod3[orient]];
    }

    public int getNeighborA() {
      // The adjacency array stores triangle indexes; multiplying by 3 gives flat-array positions,
      // so -1 becomes -3 and stays negative.
      return adj[tri+orient]*3;
    }

    public int getNeighborB() {
      return adj[tri+plus1mod3[orient]]*3;
    }

    public int getNeighborC() {
      return adj[tri+plus2mod3[orient]]*3;
    }

    //  moves to neighboring triangle, matching up the edges
    public void moveToNeighbor(int neighbor) {
      // Only corners 1 and 2 are searched; if the link back to the old triangle sits at corner 0,
      // or is not found at all, orient stays 0.
      int ortbl = 0;  // orient stays 0 if no edge matches
      if (neighbor >= 0) {
        for (int i = 1; i < 3; ++i) {
          if (adj[neighbor + i] * 3 == tri) {
            ortbl = i;
            break;
          }
        }
      }
      tri = neighbor;
      orient = ortbl;
    }
  }
}
