/*
 * Builds a constrained Delaunay triangulation from points added with addPoint or addPoints and
 * segments added with addEdge, then lets callers read back the kept triangles, locate points, or
 * derive a clipped Voronoi diagram. triangulate() encloses all points in a large super triangle
 * and inserts them one by one: it walks to the containing triangle, splits it, and flips edges
 * until they are locally Delaunay. It then forces each segment into the mesh by flipping away the
 * edges it crosses. classify() flood-fills triangles into nesting levels bounded by constrained
 * edges, and a filter turns whole regions to color 0; optional refinement then splits encroached
 * segments and inserts circumcenters of poor triangles. The vertex and triangle lists, the id
 * fields that mirror list positions, the color fields and the cached output index list are shared
 * by all these steps, so points and edges must be added before triangulate() and output or
 * location queries made after it.
 */
package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;

import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/** Delaunay triangulator mesh data structure. Supports edge constraints and
    mesh quality refinement.
    
    The following triangulation output options can be specified by performing the
    bitwise inclusive OR (the '|' operator in JAVA) of the desired output options:
        OPTION_REFINE : Refine the triangulated mesh. Enforces the minimum triangle
            angle and maximum triangle area constraints (if one has been specified).
        OPTION_COLOR_DISPLAY : Assigns display colors (color2) to the triangles so
            that adjacent triangles get different colors where possible.
    
    The following getOutput() options can be specified by performing the bitwise
    inclusive OR (the '|' operator in JAVA) of the desired output options:
        OUTOPT_ADJACENCY : Returns triangle adjacency information in the TriangulatorInfo
            object.
        OUTOPT_COLORS : Returns triangle color information in the TriangulatorInfo
            object.

    Mesh topology is queried through triangles and triangle handles. Each triangle 
    specifies a counterclockwise ordering of three vertices, its adjacent 
    triangles (the tri.tri array), and its constrained edge flags (the fixed array). A
    Handle is simply a reference to a triangle plus an orientation (an
    integer between 0 and 2). If the orientation is 'o', and the vertices of
    the triangle are <A,B,C>, then this orientation specifies which vertex of
    the triangle is to be considered the 'A' vertex. The other vertices and
    edges are implied by the ordering as the vertices and edges of the triangle
    are always listed in counterclockwise order.
 */
public class Mesh {    
    /** includes triangle adjacency information in the returned TriangulatorInfo */
    public static final int OUTOPT_ADJACENCY = 0x01;
    /** includes triangle color information in the returned TriangulatorInfo */
    public static final int OUTOPT_COLORS = 0x02;
    
    private static final double UNUSED_AREA = Double.MAX_VALUE;
    
    /**
     * Every vertex added, in order; newVertex sets each id to its one-based position, so
     * d_verts.get(id-1) finds a vertex, and init() appends the three super-triangle vertices after
     * the input points.
     */
    private List<Vertex> d_verts = new ArrayList<Vertex>();
    /**
     * Every live triangle, including those touching the super triangle; a triangle's id is its
     * one-based position, which stays valid because deleteTriangle only ever removes the last one.
     */
    private List<Triangle> d_tris = new ArrayList<Triangle>(25000);
    /**
     * Constraint segments, holding one-based vertex ids as converted by addEdge.
     */
    private List<Edge> d_edges = new ArrayList<Edge>();
    /**
     * Handle to a triangle that is never put in d_tris: init() gives it the super vertices in
     * clockwise order and bonds it to the three outer edges, so a walk in findTriangle that steps
     * into it reports OUTSIDE, and colorTriangles starts its flood from it.
     */
    private Handle d_outside;
    /**
     * The three far-away vertices set by init(); triangles using any of them are colored 0 by
     * initAndMarkBoundary and skipped by the Voronoi code.
     */
    private Vertex d_infV1;
    private Vertex d_infV2;
    private Vertex d_infV3;
    /**
     * Reseeded with 0 by each triangulate() call so the random start sampling in findTriangle, and
     * hence every walk, repeats for the same input; findTriangle with a null start, and so
     * findEdge and updateVoronoiData, need it set.
     */
    private Random d_random;
    
    /**
     * Ascending zero-based d_tris indices of the triangles with nonzero color, used as the output
     * numbering; null means it must be rebuilt, which updateOutputTris does on demand and init()
     * forces.
     */
    private int[] d_resultTris;
    
    /**
     * Set only by setMaxArea; while false, checkQuality ignores both d_maxArea and every vertex's
     * own maxArea.
     */
    private boolean d_checkArea = false;
    private double d_maxArea = Double.MAX_VALUE;
    
    // refinement data members/methods///////////////////////////////////////
    /** performs mesh refinement */
    public static final int OPTION_REFINE = 0x01;
    public static final int OPTION_COLOR_DISPLAY = 0x02;

    public static final double DEF_MIN_ANGLE = 20;
    /**
     * Minimum angle in degrees, kept together with the cosine and squared cosine below;
     * triangulate and setMinAngle reset all three at once.
     */
    double minAngle = DEF_MIN_ANGLE;
    double cosmin = Math.cos(minAngle*Math.PI/180);
    /**
     * A triangle's smallest angle is at most 60 degrees, a range where cosine falls as the angle
     * grows, so the smallest angle is below minAngle exactly when its squared cosine exceeds this;
     * for 20 degrees cos is about 0.940 and cos2min about 0.883.
     */
    double cos2min = cosmin*cosmin;

    /**
     * Poor triangles waiting for a circumcenter; QTri orders by squared shortest edge, so the
     * triangle with the shortest edge comes out first.
     */
    PriorityQueue<QTri> badTriQ = new PriorityQueue<QTri>();
    /**
     * Encroached constrained edges, first in first out; refine always empties this queue before
     * taking another triangle.
     */
    Queue<QEdge> badEdgeQ = new ArrayDeque<QEdge>();
    
    /**
     * Handles flipped by swap2 during the most recent insertVertex, newest on top, so undoVertex
     * can unswap them in reverse order; each insertion clears it first.
     */
    Deque<Handle> d_undoStack = new ArrayDeque<Handle>();
    /**
     * How the most recent insertVertex placed its point (INTRIANGLE or ONEDGE) and the two
     * triangles it created, whose C vertex is the new point; undoVertex needs all three.
     */
    int d_undoType = 0;
    Handle d_undoVertexTri1;
    Handle d_undoVertexTri2;
    
    /**
     * Status codes of insertVertex, which can also return OUTSIDE and ONVERTEX; they do not clash,
     * since INTRIANGLE, the only location code equal to ENCROACHING, is never returned by
     * insertVertex.
     */
    private static int SUCCESS = 0, ENCROACHING = 1, ERROR = -1;
    // end refinement data members/methods //////////////////////////////////
    
    public static class Vertex {
        /**
         * id stays -1 until newVertex appends the vertex to d_verts. maxArea caps the area of
         * triangles using this vertex, Double.MAX_VALUE meaning no cap, and it only counts after
         * setMaxArea.
         */
        public int id = -1;
        public Point2d pt;
        public double maxArea;
        public Vertex(double x, double y) {
            this(x, y, Double.MAX_VALUE);
        }
        public Vertex(double x, double y, double maxArea) {
            this.pt = new Point2d(x, y);
            this.maxArea = maxArea;
        }
        public String toString() { return pt.toString(); }
    } // end Vertex
    
    /**
     * v lists the corners counterclockwise; tri[m] and fixed[m] describe the edge from v[m] to
     * v[(m+1)%3]: the neighbor across it, as a handle whose A and B are that edge's ends reversed,
     * and whether the edge is constrained. color is the nesting level from classify, 0 for
     * triangles left out of the output and -1 while unclassified; color2 is the display color.
     */
    public static class Triangle {
        public int id = -1;
        public short color = -1;
        public Vertex[] v = new Vertex[3];
        public Handle[] tri = new Handle[3]; // adjacent triangles
        public boolean[] fixed = new boolean[3];
        public int color2 = -1;

        public Triangle(Vertex a, Vertex b, Vertex c) {
            v[0] = a; v[1] = b; v[2] = c;
        }
        /**
         * Average of the corners, the point classify hands to the filter.
         */
        public Point2d centroid() { return Mesh.centroid(v[0].pt, v[1].pt, v[2].pt); }
    } // end Triangle
    
    /**
     * A triangle seen from one corner: orient picks the A vertex, B and C follow counterclockwise,
     * and the edge from A to B is the one whose neighbor and constraint flag getNeighborA and
     * isConstrained use; the B and C variants read the next edges round.
     */
    public static class Handle {
        public Triangle tri;
        public int orient;
        /**
         * Index tables for (o+1)%3 and (o+2)%3; with orient 2, B is v[0] and C is v[1].
         */
        static final int[] plus1mod3 = {1,2,0};
        static final int[] plus2mod3 = {2,0,1};
        public Handle() { this(null,0); }
        public Handle(Triangle t, int o) {
            tri = t; orient = o;
        }
        public Handle(Handle h) {
            tri = h.tri; orient = h.orient;
        }
        public Vertex getA() { return tri.v[orient]; }
        public Vertex getB() { return tri.v[plus1mod3[orient]]; }
        public Vertex getC() { return tri.v[plus2mod3[orient]]; }
        public void setA(Vertex v) { tri.v[orient] = v; }
        public void setB(Vertex v) { tri.v[plus1mod3[orient]] = v; }
        public void setC(Vertex v) { tri.v[plus2mod3[orient]] = v; }
        public Handle getNeighborA() { return tri.tri[orient]; }
        public Handle getNeighborB() { return tri.tri[plus1mod3[orient]]; }
        public Handle getNeighborC() { return tri.tri[plus2mod3[orient]]; }
        /**
         * Stores a copy, so the stored adjacency does not follow later changes to the caller's
         * handle object, such as the field writes findTriangle and findEdgeStart make to their
         * result.
         */
        public void setNeighborA(Handle nbr) { tri.tri[orient] = new Handle(nbr); }
        public void setNeighborB(Handle nbr) { tri.tri[plus1mod3[orient]] = new Handle(nbr); }
        public void setNeighborC(Handle nbr) { tri.tri[plus2mod3[orient]] = new Handle(nbr);}
        /**
         * Same triangle viewed from the next corner: its A is this handle's B, so its A to B edge
         * is this handle's B to C edge.
         */
        public Handle getHandleB() { return new Handle(tri,plus1mod3[orient]); }
        public Handle getHandleC() { return new Handle(tri,plus2mod3[orient]); }
        /**
         * Touches only this triangle's side of the edge; markEdge flags both sides.
         */
        public void setConstrained(boolean flag) { tri.fixed[orient] = flag; }
        public boolean isConstrained() { return tri.fixed[orient]; }
    } // end Handle
    
    /**
     * v1 and v2 are one-based vertex ids; toString prints them zero-based.
     */
    public static class Edge {
        public int v1, v2;
        /** assume one based vertex indices */
        public Edge(int pt1, int pt2) { v1 = pt1; v2 = pt2; }
        public String toString() { return "[Edge: " + (v1-1) + " -> " + (v2-1) + "]"; }
    } // end Edge
    
    private Vertex newVertex(double x, double y) {
        return newVertex(x, y, Double.MAX_VALUE);
    }
    
    /**
     * Appends the vertex and sets its id to the new list size, one more than its index; the first
     * vertex gets id 1.
     */
    private Vertex newVertex(double x, double y, double maxArea) {
        Vertex v = new Vertex(x, y, maxArea);
        d_verts.add(v);
        v.id = d_verts.size();
        return v;
    } // end newVertex()
    
    /**
     * Appends the triangle with id equal to its one-based position and returns a handle with
     * orient 0, so its A, B, C are the arguments in order.
     */
    private Handle newTriangle(Vertex a, Vertex b, Vertex c) {
        Triangle t = new Triangle(a,b,c);
        d_tris.add(t);
        t.id = d_tris.size();
        return new Handle(t,0);
    } // end newTriangle()
    
    public void addPoint(double x, double y) {
        addPoint(x, y, Double.MAX_VALUE);
    }
    
    /**
     * Only records the point; the mesh is rebuilt from all points by the next triangulate(), and
     * the order of calls gives the zero-based index addEdge expects.
     */
    public void addPoint(double x, double y, double maxArea) {
        newVertex(x, y, maxArea);
    }
    
    /**
     * Reads x,y pairs; with assertions off a trailing odd value is skipped, since for length 5 the
     * loop runs for m = 0 and 2 and stops at 4.
     */
    public void addPoints(double ...  points) {
        assert(points.length % 2 == 0);
        for ( int m = 0; m < points.length-1; m += 2 )
            addPoint(points[m], points[m+1]);
    }
    
    public void addPoints(Collection<? extends Point2d> points) {
        for ( Point2d pt : points )
            addPoint(pt.x, pt.y);
    }
    
    /** expects zero based point indices */
    public void addEdge(int v1, int v2) {
        d_edges.add(new Edge(v1+1,v2+1));
    }
    
    public void addEdges(int ... edges) {
        assert(edges.length % 2 == 0);
        for ( int m = 0; m < edges.length-1; m += 2 )
            addEdge(edges[m], edges[m+1]);
    }
    
    /**
     * Pairs consecutive elements; a final unpaired element is dropped and a null list adds
     * nothing.
     */
    public void addEdges(List<Integer> edges) {
        if ( edges == null ) return;
        for ( Iterator<Integer> it = edges.iterator(); it.hasNext(); ) {
            int ix1 = it.next();
            if ( it.hasNext() ) {
                int ix2 = it.next();
                addEdge(ix1,ix2);
            }            
        }
    }
    
    ///////////////////////////////////////////////////////////////////
    // Beginning of Mesh refinement code.
    ///////////////////////////////////////////////////////////////////
    private static class QTri implements Comparable {
        /**
         * Holds the triangle's three vertices at queue time so refine can tell that a flip or
         * split has since reused the Triangle object and skip the entry; key is the squared length
         * of the shortest edge.
         */
        public Triangle tri;
        public Vertex a, b, c;
        public double key;
        public QTri(Triangle t, Vertex v1, Vertex v2, Vertex v3, double k) {
            tri = t; a = v1; b = v2; c = v3; key = k;
        }
        /**
         * Compares keys by the sign of their difference rather than casting it to int, so small
         * fractional differences still order correctly.
         */
        public int compareTo(Object o) {
            double diff = key - ((QTri)o).key;
            if ( diff < 0 ) return -1;
            else if ( diff > 0 ) return 1;
            return 0;
        } // end compareTo()
    } // end QTri class
    
    /**
     * A constrained edge as a handle whose A and B were a and b when queued; refine drops the
     * entry once they no longer match.
     */
    private static class QEdge {
        public Handle tri;
        public Vertex a, b;
        public QEdge(Handle t, Vertex v1, Vertex v2) {
            tri = t; a = v1; b = v2;
        } // end QEdge()
    } // end QEdge
    
    /**
     * Returns the squared cosine of the triangle's smallest angle, or 0.0 for a triangle colored
     * 0, which is never queued. A triangle that is both too large and too sharp is offered twice,
     * each time keyed by the squared shortest edge.
     */
    private double checkQuality(PriorityQueue<QTri> badTriQ, Handle tri) {
        if ( tri.tri.color == 0 ) return 0.0;
        double cos2;
        Vertex v1 = tri.getA(), v2 = tri.getB(), v3 = tri.getC();
        Point2d a = v1.pt;
        Point2d b = v2.pt;
        Point2d c = v3.pt;
        
        // Find the squared length of the shortest edge.
        // The smallest angle is opposite that edge.
        Handle minAngleVertex;
        // Edge vectors a-b, b-c and c-a; their squared lengths locate the shortest edge, and the
        // angle opposite it is the smallest.
        double dxab = a.x-b.x;
        double dyab = a.y-b.y;
        double dxbc = b.x-c.x;
        double dybc = b.y-c.y;
        double dxca = c.x-a.x;
        double dyca = c.y-a.y;
        
        // find x^2 and y^2 for all 3 edges
        double dxab2 = dxab * dxab;
        double dyab2 = dyab * dyab;
        
        double dxbc2 = dxbc * dxbc;
        double dybc2 = dybc * dybc;
        
        double dxca2 = dxca * dxca;
        double dyca2 = dyca * dyca;
        
        double ab2 = dxab2 + dyab2;
        double bc2 = dxbc2 + dybc2;
        double ca2 = dxca2 + dyca2;

        double min2;
        
        // ab is strictly shortest, so the smallest angle is at C, between edges CA and BC; cos² is
        // their squared dot product over the product of squared lengths, the vectors' signs not
        // mattering once squared. Ties fall to the next branches, which still pick a shortest
        // edge.
        if (ab2 < bc2 && ab2 < ca2) {
            min2 = ab2;
            minAngleVertex = tri.getHandleC();
            double C = dxca * dxbc + dyca * dybc;
            cos2 = C * C / (ca2 * bc2);
        } else if (bc2 < ca2) {
            min2 = bc2;
            minAngleVertex = tri;
            double A = dxab * dxca + dyab * dyca;
            cos2 = A * A / (ab2 * ca2);
        } else {
            min2 = ca2;
            minAngleVertex = tri.getHandleB();
            double B = dxbc*dxab + dybc*dyab;
            cos2 = B * B / (bc2 * ab2);
        }
        
        if ( d_checkArea ) {
            // Half the cross product of a-b and b-c, positive for a counterclockwise triangle.
            double area = 0.5*(dxab*dybc-dyab*dxbc);
            double maxArea = d_maxArea;
            // The limit is the least of the global maximum and the three vertices' own limits.
            if ( v1.maxArea < maxArea ) maxArea = v1.maxArea;
            if ( v2.maxArea < maxArea ) maxArea = v2.maxArea;
            if ( v3.maxArea < maxArea ) maxArea = v3.maxArea;
            if ( area > maxArea ) {
                badTriQ.offer(new QTri(tri.tri,tri.tri.v[0],tri.tri.v[1],
                        tri.tri.v[2],min2));
            }
        }
        
        // Angle below minAngle. When both edges meeting at that vertex are constrained the angle
        // comes from the input and inserting points cannot remove it, so the triangle is only
        // reported, not queued.
        if (cos2 > cos2min) {
            boolean constrained = minAngleVertex.isConstrained() && minAngleVertex.getHandleC().isConstrained();
            if ( constrained ) System.out.println("Small input angle -- skipping refinement");
            
            if ( !constrained )
                badTriQ.offer(new QTri(tri.tri,tri.tri.v[0],tri.tri.v[1],tri.tri.v[2],min2));
        }
        return cos2;
    }
    
    /** @return 1 if c lies in the diametral circle of segment ab, 0 otherwise */
    private int encroachSeg(Point2d a, Point2d b, Point2d c) {
        // Returns 1 when c sees segment ab at 90 degrees or more, that is when c→a and c→b have
        // non-positive dot product, placing c inside or on the circle with diameter ab; for
        // a=(0,0), b=(2,0), c=(1,1) the vectors are (-1,-1) and (1,-1), the dot is 0 and c counts.
        double v1x = a.x - c.x;
        double v1y = a.y - c.y;
        double v2x = b.x - c.x;
        double v2y = b.y - c.y;
        double dot = v1x*v2x + v1y*v2y;
        if (dot > 0.0) return 0;
        return 1;
    }
    
    /**
     * Tests only the A to B edge, and only if it is constrained, against this triangle's C vertex;
     * on encroachment both sides of the edge are queued as copies, so the split still happens from
     * whichever entry is still current. Returns whether it queued anything.
     */
    private boolean checkEncroach(Queue<QEdge> badEdgeQ, Handle tri) {
        Point2d a = tri.getA().pt;
        Point2d b = tri.getB().pt;
        Point2d c = tri.getC().pt;
        if ( tri.isConstrained() ) {
            if ( encroachSeg(a, b, c) == 1 ) {
                badEdgeQ.offer(new QEdge(new Handle(tri.tri,tri.orient),tri.getA(),tri.getB()));
                Handle mate = tri.getNeighborA();
                badEdgeQ.offer(new QEdge(new Handle(mate.tri,mate.orient),tri.getB(),tri.getA()));
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tests all three edges of one triangle against their opposite vertices.
     */
    private void checkEncroach(Queue<QEdge> badEdgeQ, Triangle tri) {
        checkEncroach(badEdgeQ, new Handle(tri,0));
        checkEncroach(badEdgeQ, new Handle(tri,1));
        checkEncroach(badEdgeQ, new Handle(tri,2));
    } // end checkEncroach()

    /** splits encroached constrained edges and inserts circumcenters of bad
        quality triangles until both queues are empty */
    private boolean refine() {
        // Seeds both queues from the whole mesh first; the quality scan uses orient 0 only, since
        // checkQuality finds the smallest angle itself.
        for (Triangle tri : d_tris) {
                checkEncroach(badEdgeQ, new Handle(tri,0));
                checkEncroach(badEdgeQ, new Handle(tri,1));
                checkEncroach(badEdgeQ, new Handle(tri,2));    
        }
        for (Triangle tri : d_tris) {
                checkQuality(badTriQ,new Handle(tri,0));
        }
        // Encroached edges are handled before any poor triangle, so no circumcenter is placed
        // while a segment is known to be encroached.
        while (!badTriQ.isEmpty() || !badEdgeQ.isEmpty()) {
            if (!badEdgeQ.isEmpty()) {
                // Both sides of a segment are queued, and later splits or flips can change the
                // handle, so an entry whose A and B no longer match is stale.
                QEdge qedge = badEdgeQ.remove();
                // Skip flipped or split edges.
                if (qedge.tri.getA() != qedge.a || qedge.tri.getB() != qedge.b) continue;
                // check for constrained edges meeting this one at either end
                boolean smallA = false, smallB = false;
                // smallA marks a constrained edge of an interior triangle meeting this segment at
                // a, smallB one meeting it at b; on this side the C and B edges touch a and b, and
                // on the mate, whose A is b, the roles swap.
                if ( qedge.tri.tri.color != 0 && qedge.tri.getHandleC().isConstrained() )
                    smallA = true;
                if ( qedge.tri.tri.color != 0 && qedge.tri.getHandleB().isConstrained() )
                    smallB = true;
                Handle mate = qedge.tri.getNeighborA();
                if ( mate.tri.color != 0 && mate.getHandleC().isConstrained() )
                    smallB = true;
                if ( mate.tri.color != 0 && mate.getHandleB().isConstrained() )
                    smallA = true;

                double ax = qedge.a.pt.x, ay = qedge.a.pt.y;
                double bx = qedge.b.pt.x, by = qedge.b.pt.y;
                double split = .5;
                // Constraints at both ends split at the midpoint. With one at a single end, the
                // split point lies a power-of-two distance p from that end with len/3 <= p <=
                // len/1.5, so repeated splits near that end fall on a common set of circles around
                // it; for len 5, p doubles from 1 to 2, split is 2/5 = 0.4, and 0.6 when measured
                // from b.
                if ( smallA && smallB ) {
                    split = .5;
                } else if ( smallA || smallB ) {
                    // get the length of the edge
                    double len = Math.sqrt((bx - ax)*(bx - ax) + (by - ay)*(by-ay));
                    // find a power of 2 between len/3 and len/1.5
                    double nearestpoweroftwo = 1;
                    while ( len > 3.0*nearestpoweroftwo ) nearestpoweroftwo *= 2;
                    while ( len < 1.5*nearestpoweroftwo ) nearestpoweroftwo *= 0.5;
                    // get the split percentage
                    split = nearestpoweroftwo / len;
                    if ( smallB ) split = 1.0 - split;
                }
                // Interpolated from a toward b.
                Point2d ctr = new Point2d(ax + split*(bx-ax),ay + split*(by-ay));
                // the split point collapsed onto an end point
                if ((ctr.x == ax && ctr.y == ay)
                        || (ctr.x == bx && ctr.y == by)) {
                    System.out.println("Split edge too many times!");
                    return false;
                }
                // The new vertex becomes B of qedge.tri, which splitEdge keeps as the a-side half,
                // so getHandleC below has the new vertex as C.
                Vertex v = newVertex(ctr.x,ctr.y);
                Handle[] newtri = new Handle[2];
                splitEdge(qedge.tri, v, newtri);
                Handle h1 = qedge.tri.getHandleC(), start = h1, tri = h1;
                // Flips each unconstrained edge opposite the new vertex that fails the in-circle
                // test, re-testing the same handle afterwards since swap keeps its A and C, and
                // steps round the vertex until it is back at start; once an edge stays, that
                // triangle is checked for encroachment and quality.
                while ( true ) {
                    Vertex opp = tri.getNeighborA().getC();
                    Point2d a = tri.getA().pt;
                    Point2d b = tri.getB().pt;
                    Point2d c = tri.getC().pt;
                    if ( !tri.isConstrained() && GeomTests.inCircle(a,b,c,opp.pt) > 0 ) {
                        if ( !swap(tri) ) return false;   // flip
                        continue;
                    }
                    checkEncroach(badEdgeQ, tri.tri);
                    checkQuality(badTriQ, tri);
                    // Crosses the B to C edge and turns the neighbor's handle so the new vertex is
                    // C again, moving to the next triangle around it.
                    tri = tri.getNeighborB().getHandleB();
                    if ( sameHandle(tri,start) ) break;
                }
            } else {
                // Takes the queued triangle with the smallest key.
                QTri qtri = badTriQ.remove();
                Triangle tri = qtri.tri;
                // Skip flipped or split triangles.
                if (tri.v[0] != qtri.a || tri.v[1] != qtri.b
                    || tri.v[2] != qtri.c) continue;
                // Inserts the circumcenter, searching from this triangle. If a constrained edge
                // ends up encroached the insertion is rolled back, but the edge checks made during
                // insertion have already queued that edge, so it is split next.
                Point2d ctr = circumcenter(new Handle(tri,0));
                Vertex v = newVertex(ctr.x,ctr.y);
                int result = insertVertex(v,new Handle(tri,0),true);
                if (result == ENCROACHING) {
                    undoVertex();
                }
            } // end quality branch
        } // end while loop
        return true;
    }
    
    /**
     * Consistency check: prints a message for each triangle that uses a super-triangle vertex but
     * is not colored 0.
     */
    private void CheckSuperTriColor() {
        for ( Triangle tri : d_tris ) {
            if ((tri.v[0].id == d_infV1.id || tri.v[0].id == d_infV2.id
                        || tri.v[0].id == d_infV3.id)
                    || (tri.v[1].id == d_infV1.id || tri.v[1].id == d_infV2.id
                        || tri.v[1].id == d_infV3.id)
                    || (tri.v[2].id == d_infV1.id || tri.v[2].id == d_infV2.id
                        || tri.v[2].id == d_infV3.id)) {
                if ( tri.color != 0 ) System.out.println(" bad color on outer triangle");
            }
        }
    }
    
    /**
     * Circumcenter from coordinates relative to a, with (xdo,ydo) = b-a and (xao,yao) = c-a and
     * orient2d(b,c,a) in the denominator, which is zero for collinear corners. For a=(0,0),
     * b=(2,0), c=(0,2) both squared lengths are 4; if orient2d gives 4, the denominator is 0.125
     * and the center is (1,1).
     */
    private Point2d circumcenter(Handle tri) {
        Point2d a = tri.getA().pt;
        Point2d b = tri.getB().pt;
        Point2d c = tri.getC().pt;
        
        double xdo = b.x-a.x;
        double ydo = b.y-a.y;
        double xao = c.x-a.x;
        double yao = c.y-a.y;
        double dodist = xdo*xdo+ydo*ydo;
        double aodist = xao*xao+yao*yao;
        double denominator = 0.5/GeomTests.orient2d(b,c,a);
        
        // Calculate the components of the circumcenter relative to vertex a.
        double dx = (yao*dodist-ydo*aodist)*denominator;
        double dy = (xdo*aodist-xao*dodist)*denominator;
        
        // offset by vertex a
        dx += a.x;
        dy += a.y;
        return new Point2d(dx,dy);
    }    
    ///////////////////////////////////////////////////////////////////////////
    // End refinement methods //////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    public void setMinAngle(double angle) { 
        // Takes effect for triangulateConvexHull(int), which passes the current minAngle; the
        // other triangulate calls overwrite it with their own argument.
        minAngle = angle; 
        cosmin = Math.cos(angle*Math.PI/180.0);
        cos2min = cosmin*cosmin;
    }
    
    public void setMaxArea(double area) {
        // Turns area checking on for every later refinement of this Mesh, including per-vertex
        // limits given to addPoint; nothing turns it off again.
        d_maxArea = area;
        d_checkArea = true;
    }
    
    /** uses default min angle (20 degrees), performs even/odd classification method */
    public boolean triangulateEvenOdd(int options) {
        // Always 20 degrees, whatever setMinAngle stored.
        return triangulateEvenOdd(options, 20.0);
    }
    
    /** performs even/odd classification method */
    public boolean  triangulateEvenOdd(int options, double minAngleDeg) {
        // Fewer than three segments cannot enclose a region, so it fails early. The filter drops
        // odd levels: level 1, reachable from outside without crossing a segment, is dropped,
        // level 2 inside the first boundary is kept, a level 3 hole is dropped, and so on.
        if ( d_edges.size() < 3 ) return false;
        return triangulate(options, minAngleDeg, new TriangulateFilter() {
            public boolean filter(int level, Point2d p) { return level % 2 != 0; } });
    }
    
    /** uses the current min angle, performs convex hull classification method */
    public boolean triangulateConvexHull(int options) {
        return triangulateConvexHull(options, minAngle);
    }
    
    /**
     * The filter never drops a region, so every triangle not touching a super vertex is kept.
     */
    public boolean triangulateConvexHull(int options, double minAngleDeg) {
        return triangulate(options, minAngleDeg, new TriangulateFilter() {
            public boolean filter(int level, Point2d p) { return false; } });
    }
    
    /**
     * Returns false with fewer than three points, on a failed flip, or when a segment cannot be
     * imposed; the result of refine() is not passed on. Each call discards the previous triangles
     * and rebuilds them from all points and segments.
     */
    public boolean triangulate(int options, double minAngleDeg, TriangulateFilter filter) {
        if ( d_verts.size() < 3 ) return false;

        minAngle = minAngleDeg;
        cosmin = Math.cos(minAngleDeg*Math.PI/180.0);
        cos2min = cosmin*cosmin;
        
        d_random = new Random(0);
        init();

        Handle h1;
        // Starting handle for the segment searches; findTriangle overwrites it for each segment.
        h1 = new Handle(d_tris.get(0),0);
 
        // add new points
        for ( Vertex v : d_verts ) {
            // After init() the last three vertices are the super ones, the first with id size-2;
            // with four input points the ids are 1 to 4 and the super vertices 5 to 7, so the loop
            // stops at id 5.
            if ( v.id == d_verts.size()-2 ) break; // stop at the super triangle vertices
            // A null start makes findTriangle sample for a start. A point equal to an earlier one
            // comes back ONVERTEX, which leaves the mesh unchanged and is not treated as an error.
            int success = insertVertex(v,null);
            if ( success == ERROR ) return false;
        }
        // end insert new points

        Deque<Edge> queue = new ArrayDeque<Edge>(), newEdges = new ArrayDeque<Edge>();
        int findResult, v1, v2;
        // Each segment is imposed by finding the wedge at its first end that faces the second end,
        // listing by vertex ids the edges it crosses, flipping them away, and restoring the
        // Delaunay property around the new diagonals.
        for ( Edge e : d_edges ) {
            // find a triangle containing the first point in this edge
            Point2d p1 = d_verts.get(e.v1-1).pt, p2 = d_verts.get(e.v2-1).pt;
            // p1 is a mesh vertex, so this returns ONVERTEX with h1's A at p1.
            findResult = findTriangle(p1,null,h1);
            
            // find the first triangle around p1 in the direction of p2
            findResult = findEdgeStart(new Handle(h1),p2,h1);
            queue.clear();
            newEdges.clear();
            
            // if the edge is already part of the mesh, mark it and skip current edge                        
            if ( findResult == ONEDGE ) {
                // The direction runs along an existing edge from p1: if that edge ends at p2 it
                // becomes the constraint; if it ends elsewhere a vertex lies on the segment and
                // the method fails.
                if ( h1.getB().pt.equals(p2) ) {
                    markEdge(h1);
                } else if ( h1.getC().pt.equals(p2) ) {
                    markEdge(h1.getHandleC());
                } else {
                    System.out.println("Tiangulation error imposing constraints");
                    return false;
                }
                continue;
            }
            
            // otherwise intersect the mesh with the current edge, setting up the queue
            queue.offer(new Edge(h1.getB().id,h1.getC().id));
            // The first crossed edge is h1's B to C edge, opposite p1. Each step enters the next
            // triangle across the crossed edge, whose C is the far corner; the corner's side of
            // the line p1 to p2 picks the edge the segment leaves by, and the walk stops when the
            // corner lies on the line, which must be p2.
            Handle tri = h1.getNeighborB();
            while ( true ) {
                double orient = GeomTests.orient2d(p1,p2,tri.getC().pt);

                if ( orient > 0 ) {
                    queue.offer(new Edge(tri.getB().id,tri.getC().id));
                    tri = tri.getNeighborB();
                } else if ( orient < 0 ) {
                    queue.offer(new Edge(tri.getA().id,tri.getC().id));
                    tri = tri.getNeighborC();
                } else if ( orient == 0 ) {
                    assert(tri.getC().pt.equals(p2)); 
                    break;
                }
            }
                 
            // swap crossing edges
            while ( !queue.isEmpty() ) {
                // Crossing edges are kept as vertex id pairs rather than handles, because flips
                // change handles; findEdge locates each again.
                Edge edg = queue.remove();
                Handle diag = null;
                diag = findEdge(edg.v1,edg.v2);
                
                // A crossing edge in a non-convex quad cannot be flipped yet and goes to the back
                // of the queue to wait for other flips. After a flip, the handle's B to C edge is
                // the new diagonal, whose ends are read into v1 and v2.
                if ( isConvex(diag) ) {
                    if ( !swap(diag) ) return false;
                    v1 = diag.getB().id;                    
                    v2 = diag.getC().id;

                    // A diagonal that shares an end with the segment cannot cross it; otherwise it
                    // still crosses only if each pair of ends lies strictly on opposite sides of
                    // the other's line, and then it is queued again.
                    if ( v1 == e.v1 || v1 == e.v2 || v2 == e.v1 || v2 == e.v2 ) {
                        ;   // shares an end point with the new edge, cannot cross it
                    } else {
                        double ccw1 = GeomTests.orient2d(p1,p2,diag.getB().pt);
                        double ccw2 = GeomTests.orient2d(p1,p2,diag.getC().pt);
                        if ((ccw1 < 0 && ccw2 > 0) || (ccw1 > 0 && ccw2 < 0)) {
                            ccw1 = GeomTests.orient2d(diag.getB().pt,diag.getC().pt,p1);
                            ccw2 = GeomTests.orient2d(diag.getB().pt,diag.getC().pt,p2);
                            if ((ccw1 < 0 && ccw2 > 0) || (ccw1 > 0 && ccw2 < 0)) {
                                
                                queue.offer(new Edge(v1,v2));    // still crosses, add edge to queue
                                continue;   // go to next edge in queue
                            }
                        }
                    }
                    
                    // The diagonal is the segment itself, so both sides are flagged; any other
                    // non-crossing diagonal is kept for the Delaunay pass.
                    if ( (v1 == e.v1 || v1 == e.v2) && (v2 == e.v1 || v2 == e.v2) ) {
                        markEdge(diag.getHandleB()); // part of new edge
                    } else {
                        newEdges.offer(new Edge(v1,v2));    // edge isn't part of new edge
                    }
                } else { // non-convex quad
                    queue.offer(edg);
                }
            }   // end remove edge from queue
            
            // restore the Delaunay property around the new edges
            int numSwaps;
            // Repeats full passes over the new diagonals until a pass makes no flip, updating each
            // record to the diagonal that replaced it; an edge findEdge can no longer find is
            // skipped.
            do {
                numSwaps = 0;
                for ( Edge edg : newEdges ) {
                    Handle abc;
                    abc = findEdge(edg.v1,edg.v2);
                    
                    if ( abc == null ) continue;
                    
                    Point2d a = abc.getA().pt;
                    Point2d b = abc.getB().pt;
                    Point2d c = abc.getC().pt;
                    Point2d d = abc.getNeighborA().getC().pt;
                    
                    if ( GeomTests.inCircle(a,b,c,d) > 0 ) {
                        // Convexity is tested here because swap does not test it; a non-convex
                        // quad at this point ends triangulation with false.
                        if ( !isConvex(abc) ) {
                            return false; // hard failure
                        }
                        if ( !swap(abc) ) return false;
                        edg.v1 = abc.getB().id;
                        edg.v2 = abc.getC().id;
                        ++numSwaps;
                    }
                }
            } while (numSwaps > 0);
            
        } // end add edge
        
        // Even/odd/convexhull classification
        int numRegions = classify(filter);
        assert(numRegions > 0);

        // Options postprocessing
        if ( (options & OPTION_REFINE) == OPTION_REFINE ) {
            // Runs after classify, because refinement skips triangles colored 0 and reads the
            // constraint flags.
            refine();
        }
        
        if ( (options & OPTION_COLOR_DISPLAY) == OPTION_COLOR_DISPLAY ) {
            // Runs last so display colors cover the final, refined triangles.
            colorTriangles();
        }
        
        return true;
    } // end triangulate()
    
    
    private int insertVertex(Vertex v, Handle searchTri) {
        return insertVertex(v,searchTri,false);
    }
    
    /**
     * Locates v from searchTri, or by sampling when it is null. A point inside a triangle splits
     * it in three, one on an edge splits the two triangles sharing it into four; OUTSIDE and
     * ONVERTEX return without changing the mesh. In refine mode a point in a triangle colored 0 or
     * on a constrained edge is also refused as OUTSIDE.
     */
    private int insertVertex(Vertex v, Handle searchTri, boolean refine) {
        int findResult;
        Handle h1 = new Handle();
        findResult = findTriangle(v.pt,searchTri,h1);
        Handle[] newtri = new Handle[2];
        if ( findResult == INTRIANGLE ) {
            if ( refine && h1.tri.color == 0 ) return OUTSIDE;
            split(h1, v, newtri);
        } else if ( findResult == ONEDGE ) {
            if ( refine && h1.isConstrained() ) return OUTSIDE;
            splitEdge(h1, v, newtri);
            // Turns h1 so its C is v and its A to B edge is an outer edge opposite v, the same
            // shape split leaves.
            h1 = h1.getHandleC();
        } else if ( findResult == OUTSIDE ) {
            return OUTSIDE;
        } else if ( findResult == ONVERTEX ) {
            System.out.println("***ERROR - hit vertex during insert");
            return ONVERTEX;
        }
        
        // remember the split and the swaps for undoVertex()
        d_undoType = findResult;
        d_undoVertexTri1 = newtri[0];
        d_undoVertexTri2 = newtri[1];
        d_undoStack.clear();
        
        boolean encroaching = false;
        // start is the A of the first triangle; only edges opposite v are ever flipped, never
        // spokes from v, so that vertex stays adjacent to v and the rotation comes back to it.
        Handle tri = h1; Vertex start = tri.getA();  
        while ( true ) {
            Vertex opp = tri.getNeighborA().getC();
            Point2d a = tri.getA().pt;
            Point2d b = tri.getB().pt;
            Point2d c = tri.getC().pt;
            
            // A failing edge is flipped with swap2 and pushed for undo; swap2 relabels so
            // getHandleC again has v as C and the newly exposed outer edge as A to B, which is
            // tested next.
            if ( !tri.isConstrained() && GeomTests.inCircle(a,b,c,opp.pt) > 0 ) {                
                if ( !swap2(tri) ) return ERROR; // flip
                
                d_undoStack.push(tri);
                tri = tri.getHandleC();
                continue;
            } else {
                // In refine mode each settled triangle is checked for quality and for encroachment
                // of its three edges; the || stops at the first encroached edge of a triangle, but
                // one is enough to return ENCROACHING.
                if (refine) {
                    checkQuality(badTriQ,tri);
                    if (checkEncroach(badEdgeQ, tri)
                        || checkEncroach(badEdgeQ, tri.getHandleB())
                        || checkEncroach(badEdgeQ, tri.getHandleC())) {
                        encroaching = true;
                    }
                }
                // Steps across the B to C edge to the next triangle around v, turned so v is C
                // again.
                tri = tri.getNeighborB().getHandleB();  // one ccw
            }
            if ( tri.getA() == start ) break;
        }
        if (encroaching ) return ENCROACHING;
        return SUCCESS;
    } // end insertVertex()
    
    /**
     * Reverses the most recent insertVertex: unswaps its flips newest first, then merges its split
     * triangles and removes the vertex. This works only while that vertex and its triangles are
     * still the last entries in d_verts and d_tris, as deleteVertex and deleteTriangle assert.
     */
    private boolean undoVertex() {
        while ( !d_undoStack.isEmpty() ) {
            Handle tri = d_undoStack.pop();
            unswap(tri);
        }
        
        // deal with the vertex
        Vertex v = d_undoVertexTri1.getC();
        if ( d_undoType == INTRIANGLE ) {
            unsplit(d_undoVertexTri1,d_undoVertexTri2);
            deleteVertex(v);
        } else if ( d_undoType == ONEDGE ) {
            unsplitEdge(d_undoVertexTri1,d_undoVertexTri2);
            deleteVertex(v);
        }
        return true;
    } // end undoVertex()
    
    /**
     * t1 and t2 are split's (b,c,v) and (c,a,v). The original triangle is reached across t1's C to
     * A edge, gets c back as its C, is rebonded to the outer neighbors cb and ac and takes their
     * constraint flags; t2 is deleted before t1 because it was created last.
     */
    private void unsplit(Handle t1, Handle t2) {
        assert (t1.getC().id == t2.getC().id);
        Handle cb = t1.getNeighborA();
        Handle ac = t2.getNeighborA();

        Vertex c = t1.getB();
        Handle tri = t1.getNeighborC().getHandleC();
        
        // restore the original vertex and reconnect the outer neighbors
        tri.setC(c);
        bond(tri.getHandleB(),cb);
        bond(tri.getHandleC(),ac);
        assert (!tri.getHandleB().isConstrained());
        assert (!tri.getHandleC().isConstrained());
        
        if (cb.isConstrained()) tri.getHandleB().setConstrained(true);
        if (ac.isConstrained()) tri.getHandleC().setConstrained(true);
        
        deleteTriangle(t2.tri);
        deleteTriangle(t1.tri);
    } // end unsplit()
    
    /**
     * For splitEdge's t1=(b,c,v) and t2=(d,b,v), the two shrunk triangles are reached across t1's
     * B edge and t2's C edge, their v corner is set back to b, and they are rebonded to the outer
     * neighbors cb and bd with those edges' flags; t2 goes before t1 for the same last-entry
     * reason.
     */
    private void unsplitEdge(Handle t1, Handle t2) {
        assert (t1.getC().id == t2.getC().id );
        Handle cb = t1.getNeighborA();
        Handle bd = t2.getNeighborA();
        Vertex b = t1.getA();
        Handle tri = t1.getNeighborB().getHandleC();
        Handle mate = t2.getNeighborC().getHandleB();
        tri.setB(b);
        mate.setA(b);
        
        // reconnect the outer neighbors
        bond(tri.getHandleB(),cb);
        bond(mate.getHandleC(),bd);
        
        if (cb.isConstrained()) tri.getHandleB().setConstrained(true);
        if (bd.isConstrained()) mate.getHandleC().setConstrained(true);

        deleteTriangle(t2.tri);
        deleteTriangle(t1.tri);
    } // end unsplitEdge()
    
    /**
     * Only the last triangle may go, so every other id still equals its position; remove(Object)
     * matches by identity, as Triangle does not override equals. Its references are cleared so a
     * stale handle to it no longer reaches other triangles.
     */
    private void deleteTriangle(Triangle tri) {
        assert(tri.id == d_tris.size());
        d_tris.remove(tri);
        tri.id = -1;
        tri.v[0] = tri.v[1] = tri.v[2] = null;
        tri.tri[0] = tri.tri[1] = tri.tri[2] = null;
    }
    
    /**
     * Same last-entry rule as deleteTriangle, keeping vertex ids equal to positions.
     */
    private void deleteVertex(Vertex v) {
        assert(v.id == d_verts.size());
        d_verts.remove(v);
    } // end deleteVertex()
    
    /** vertex info for voronoi diagram calculation */
    private List<Point2d> d_voronoiVerts;
    /** (p1,p2) -> voronoi vertex, one based indices */
    private Map<Pair<Integer,Integer>,Integer> d_voronoiMidPts;
    /** zero based indices to pts in d_voronoiVerts list */
    private List<List<Integer>> d_polys;
        
    /** returns the 1 based ID of the Voronoi diagram vertex */
    private int addVoronoiVertex(Point2d pt) {
        // Returns the one-based id, one more than the point's index in d_voronoiVerts.
        d_voronoiVerts.add(pt);
        return d_voronoiVerts.size();
    }
                
    /** get the Voronoi diagram vertex (id, one based index) for the midpoint
        between triangulation vertices v1 and v2 (one based indices).  create
        the midpoint if it doesnt exist */
    private int getVoronoiMidVertex(int v1, int v2) {
        // The key puts the smaller id first, so (7,3) and (3,7) share one midpoint and neighboring
        // cells reuse the same index.
        assert(v1 != v2);
        Pair<Integer,Integer> key;
        if (v1 < v2) key = new Pair<Integer,Integer>(v1,v2);
        else key = new Pair<Integer,Integer>(v2,v1);
        
        if (d_voronoiMidPts.containsKey(key)) {
            return d_voronoiMidPts.get(key);
        } else {
            Point2d p1 = d_verts.get(v1-1).pt, p2 = d_verts.get(v2-1).pt;
            double x = (p1.x+p2.x)/2.0, y = (p1.y+p2.y)/2.0;
            Point2d mid = new Point2d(x,y);
            int id = addVoronoiVertex(mid);
            d_voronoiMidPts.put(key,id);
            return id;
        }
    } // end getVoronoiMidVertex()
    
    private List<Integer> newPolygon() {
        List<Integer> poly = new ArrayList<Integer>();
        d_polys.add(poly);
        return poly;
    }

    /**
     * Rebuilds the Voronoi data from the current triangulation. Cell vertices inside the domain
     * are circumcenters, added one per triangle in d_tris order, so triangle id-1 indexes its own.
     * Where the ring of triangles around a vertex leaves or re-enters the kept region, midpoints
     * of the boundary edges and the vertex itself are used instead, clipping boundary cells to the
     * domain.
     */
    private void updateVoronoiData() {
        d_polys = new ArrayList<List<Integer>>();
        d_voronoiVerts = new ArrayList<Point2d>();
        d_voronoiMidPts = new HashMap<Pair<Integer,Integer>,Integer>();
        int count = 0;
        for ( Triangle tri : d_tris ) {
            ++count;
            assert(count == tri.id);
            Point2d ctr = circumcenter(new Handle(tri,0));
            addVoronoiVertex(ctr);
        }
        
        // TOL scales a collinearity threshold by the super triangle's size; it decides whether the
        // corner at the vertex between two midpoints adds anything.
        double big_area = GeomTests.orient2d(d_infV1.pt, d_infV2.pt, d_infV3.pt);
        double TOL = big_area*1.0E-20;

        for ( Vertex v : d_verts ) {
            if ( v.id == d_infV1.id || v.id == d_infV2.id || v.id == d_infV3.id ) continue;
            // Needs triangulate() to have run, since the null start makes findTriangle sample with
            // d_random; the result handle has A at v.
            Handle tri = new Handle(d_tris.get(0),0);
            int result = findTriangle(v.pt,null,tri);
            if ( result != ONVERTEX ) {
                System.out.println("not ONVERTEX in updateVoronoiData");
                continue;
            }
            List<Integer> polys = newPolygon();
            int start = tri.tri.id;
            Point2d exitPt = null, enterPt = null;
            do {
                // Around v the handles keep A = v: next crosses the C to A edge, and prev is the
                // neighbor across A to B turned by one, both with v as A.
                Handle prev = tri.getNeighborA().getHandleB();
                Handle next = tri.getNeighborC();
                // Leaving the kept region across edge v to B, so that edge's midpoint closes this
                // stretch of the cell.
                if ( prev.tri.color != 0 && tri.tri.color == 0 ) {
                    // add midpoint on exit edge
                    int mid = getVoronoiMidVertex(v.id,tri.getB().id);
                    exitPt = d_voronoiVerts.get(mid-1);
                    addPolyPoint(polys,mid-1);
                    // The kept region resumes right after this one triangle, so the corner at v,
                    // unless collinear with the two midpoints, and the entry midpoint are added
                    // together.
                    if ( tri.tri.color == 0 && next.tri.color != 0 ) {
                        // add corner and entry midpoint all in one
                        int mid2 = getVoronoiMidVertex(v.id,next.getB().id);
                        Point2d midPt = d_voronoiVerts.get(mid2-1);
                        double ccw = GeomTests.orient2d(exitPt,midPt,v.pt);
                        if ( Math.abs(ccw) > TOL ) addPolyPoint(polys,addVoronoiVertex(v.pt)-1);
                        addPolyPoint(polys,mid2-1);
                    } else if ( enterPt != null ) {
                        // or check for clipping the first edge
                        Point2d corner = d_voronoiVerts.get(polys.get(0));
                        double ccw = GeomTests.orient2d(exitPt,enterPt,corner);
                        if ( Math.abs(ccw) > TOL ) ; // do nothing
                        else polys.remove(0);                        
                    }
                } else if ( tri.tri.color == 0 && next.tri.color != 0 ) {
                    // add corner when entering mesh if first edge isn't clipped
                    if ( exitPt != null ) {
                        // Re-entering after an exit: the corner at v is added unless collinear
                        // with the exit and entry midpoints, then the entry midpoint.
                        Point2d lastPt = exitPt;
                        int mid = getVoronoiMidVertex(v.id,next.getB().id);
                        Point2d midPt = d_voronoiVerts.get(mid-1);
                        enterPt = midPt;
                        double ccw = GeomTests.orient2d(lastPt, midPt, v.pt);
                        if ( Math.abs(ccw) > TOL )
                            addPolyPoint(polys,addVoronoiVertex(v.pt)-1);
                        addPolyPoint(polys,mid-1);
                    } else {
                        // No exit seen yet, so the corner at v is added unconditionally and the
                        // entry remembered for the test at a later exit.
                        addPolyPoint(polys,addVoronoiVertex(v.pt)-1);
                        int mid = getVoronoiMidVertex(v.id,next.getB().id);
                        addPolyPoint(polys,mid-1);
                        enterPt = d_voronoiVerts.get(mid-1);
                    }
                } else if ( prev.tri.color == 0 && tri.tri.color == 0 && next.tri.color == 0 ) {
                    ;   // triangle all outside -- ignore
                } else if ( prev.tri.color != 0 && tri.tri.color == 0 && next.tri.color != 0 ) {
                    // only two adjacent triangles around the vertex are interior
                } else {
                    // add cell center
                    addPolyPoint(polys,tri.tri.id-1);
                }
                // Stops when the ring returns to the starting triangle.
                tri = next;                
            } while ( tri.tri.id != start );
            
            checkPoly(polys);
        }
    } // end updateVoronoiData()
    
    /** add vert to poly if the vertex isn't already at the end of the list */
    private void addPolyPoint(List<Integer> poly, int vert) {
        // Compares coordinates, not indices, so distinct triangles sharing a circumcenter yield
        // one polygon point.
        int size = poly.size();
        if ( size > 0 && d_voronoiVerts.get(poly.get(size-1)).equals(d_voronoiVerts.get(vert)) )
            return;
        poly.add(vert);
    } // end addPolyPoint()

    /** removes a last point that repeats the first one */
    private void checkPoly(List<Integer> poly) {
        if ( poly.isEmpty() ) return;
        
        if ( d_voronoiVerts.get(poly.get(0)).equals(d_voronoiVerts.get(poly.get(poly.size()-1))) )
            poly.remove(poly.size()-1);        
    } // end checkPoly()
    
    /**
     * Keeps only points some polygon uses and renumbers them in order: pLookup maps an old index
     * to its new one, so if indices 2 and 5 are the only ones used they become 0 and 1.
     */
    public VoronoiInfo getVoronoiOutput() {
        updateVoronoiData();
        
        VoronoiInfo vi = new VoronoiInfo();
        Point2d[] usedPoints = new Point2d[d_voronoiVerts.size()];
        
        int id;
        for ( int i = 0; i < d_polys.size(); i++ ) {
            List<Integer> poly = d_polys.get(i);
            for ( int j = 0; j < poly.size(); j++ ) {
                id = poly.get(j);
                usedPoints[id] = d_voronoiVerts.get(id);
            }
        }
        
        // count all the non-null points
        int numUsed = 0;
        for ( Point2d p : usedPoints ) 
            if ( p != null ) ++numUsed;
        
        int pix = 0, newix;
        vi.points = new Point2d[numUsed];
        int[] pLookup = new int[usedPoints.length];
        
        // copy the used points and build new point indices
        for ( int i = 0; i < usedPoints.length; i++ ) {
            Point2d p = usedPoints[i];
            if ( p == null ) continue;
            newix = pix++;
            pLookup[i] = newix;
            vi.points[newix] = p;
        }
            
        // build polygon point indices using the new indices
        vi.polys = new int[d_polys.size()][];
        for ( int i = 0; i < d_polys.size(); i++ ) {
            List<Integer> poly = d_polys.get(i);
            vi.polys[i] = new int[poly.size()];
            for ( int j = 0; j < poly.size(); j++ ) {
                vi.polys[i][j] = pLookup[poly.get(j)];
            }
        }
        
        return vi;
    }
    
    /** writes voronoi data from the triangulation to voronoi.data */
    public void writeVoronoi() {
        // Writes voronoi.data in the working directory: the point count, one "x y" line per point,
        // the polygon count, then per polygon its size followed by its point indices; I/O errors
        // are printed, not thrown.
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("voronoi.data")));
            VoronoiInfo vi = getVoronoiOutput();
            out.println(vi.points.length);
            for ( int i = 0; i < vi.points.length; i++ ) {
                Point2d ctr = vi.points[i];                
                out.println(ctr.x + " " + ctr.y);
            }
            out.println(vi.polys.length);
            for ( int i = 0; i < vi.polys.length; i++ ) {
                int[] poly = vi.polys[i];
                out.print(poly.length);
                for ( int j = 0; j < poly.length; j++ ) {
                    out.print(" " + poly[j]);
                }
                out.println();
            }
            out.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Writes voronoi.data without the collinearity and duplicate-point checks, printing a trace of
     * the walk; it appends to whatever Voronoi lists updateVoronoiData last created and writes
     * d_verts.size()-3 as the polygon count.
     */
    public void writeVoronoiOld() {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("voronoi.data")));
            int count = 0;
            for ( Triangle tri : d_tris ) {
                ++count;
                assert(count == tri.id);
                Point2d ctr = circumcenter(new Handle(tri,0));
                addVoronoiVertex(ctr);
            }
            
            for ( Vertex v : d_verts ) {
                if ( v.id == d_infV1.id || v.id == d_infV2.id || v.id == d_infV3.id ) continue;
                System.out.println("around v " + v.id);
                Handle tri = new Handle(d_tris.get(0),0);
                int result = findTriangle(v.pt,null,tri);
                assert(result == ONVERTEX);
                List<Integer> polys = newPolygon();
                int start = tri.tri.id;
                do {
                    Handle prev = tri.getNeighborA().getHandleB();
                    Handle next = tri.getNeighborC();
                    System.out.println(prev.tri.color + " " + tri.tri.color + " " + next.tri.color);
                    if ( prev.tri.color != 0 && tri.tri.color == 0 ) {
                        // add midpoint on exit edge
                        System.out.println("leaving mesh, use midpoint " + v.id);
                        int mid = getVoronoiMidVertex(v.id,tri.getB().id);
                        System.out.println("  mid: " + mid);
                        polys.add(mid-1);
                    } else if ( tri.tri.color == 0 && next.tri.color != 0 ) {
                        // add corner when entering mesh
                        System.out.println("entering mesh, use midpoint " + v.id);
                        polys.add(addVoronoiVertex(v.pt)-1);
                        int mid = getVoronoiMidVertex(v.id,next.getB().id);
                        polys.add(mid-1);
                        System.out.println("  mid: " + mid);
                    } else if ( prev.tri.color == 0 && tri.tri.color == 0 && next.tri.color == 0 ) {
                        System.out.println("corner??? " + v.id);
                    } else if ( prev.tri.color != 0 && tri.tri.color == 0 && next.tri.color != 0 ) {
                        System.out.println("corner 2 ??? " + v.id);
                    } else {
                        polys.add(tri.tri.id-1);
                    }
                    tri = next;
                } while ( tri.tri.id != start );
            }
            
            out.println(d_voronoiVerts.size());
            for ( int i = 0; i < d_voronoiVerts.size(); i++ ) {
                Point2d ctr = d_voronoiVerts.get(i);
                out.println(ctr.x + " " + ctr.y);
            }
            out.println(d_verts.size()-3);
            for ( int i = 0; i < d_polys.size(); i++ ) {
                List<Integer> poly = d_polys.get(i);
                out.print(poly.size());
                for ( int j = 0; j < poly.size(); j++ ) 
                    out.print(" " + String.valueOf(poly.get(j)));                
                out.println();
            }
            out.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    /** true if the quad formed by abc and its neighbor across edge ab is convex */
    boolean isConvex(Handle abc) {
        // With d the vertex across edge ab, the quad is strictly convex when b is left of c to d
        // and a is left of d to c, which is when the edge can be flipped to c–d; collinear cases
        // count as not convex.
        Point2d a = abc.getA().pt;
        Point2d b = abc.getB().pt;
        Point2d c = abc.getC().pt;
        Point2d d = abc.getNeighborA().getC().pt;
        double ccw1 = GeomTests.orient2d(c, d, b);
        double ccw2 = GeomTests.orient2d(d, c, a);
        return ccw1 > 0 && ccw2 > 0;
    } // end isConvex()
    
    /** constrain the tri-a edge */
    void markEdge(Handle abc) {
        // Flags the edge on this triangle and on its neighbor, the state every constrained edge
        // must keep.
        abc.setConstrained(true);
        abc.getNeighborA().setConstrained(true);
    } // end markEdge()
    
    /** find an edge, one based indices */
    Handle findEdge(int v1, int v2) {
        // Finds v1 as a vertex, then turns around it across C to A edges, which keep A at v1,
        // until B is v2; returns null if v2 is not adjacent. It samples, so d_random must be set.
        Handle tri = new Handle(d_tris.get(0),0);
        
        int result = findTriangle(d_verts.get(v1-1).pt,null,tri);
        assert(result == ONVERTEX);
        
        int start = tri.getB().id;
        do {
            if ( tri.getB().id == v2 ) return tri;
            tri = tri.getNeighborC();            
        } while ( tri.getB().id != start );

        return null;
    }
    
    /** Rotates around the A vertex of start to the triangle whose wedge at A
        contains the direction to end and returns it in "result".
        Returns ONEDGE if the direction runs along an edge, INTRIANGLE otherwise. */
    int findEdgeStart(Handle start, Point2d end, Handle result) {
        // Turns around start's A until the direction toward end lies between edges A to B and A to
        // C: first across C to A edges while C is right of the line, then back across A to B edges
        // while B is left of it. The handle found is written into result.
        double bOrient, cOrient;
        boolean aRight, bLeft;
           
        Point2d a = start.getA().pt;
        Point2d c = start.getC().pt;
        if ( (cOrient = GeomTests.orient2d(a,end,c)) < 0 ) aRight = true;  // c is to the right of a-end
        else aRight = false;
        
        while ( aRight ) {
            start = start.getNeighborC();
            cOrient = GeomTests.orient2d(start.getA().pt, end, start.getC().pt);
            if ( cOrient < 0 ) aRight = true;
            else aRight = false;
        }

        // test the found triangle orientation for the remaining CCW condition
        if ( (bOrient = GeomTests.orient2d(start.getA().pt, end, start.getB().pt)) > 0 ) bLeft = true;
        else bLeft = false;
        
        while ( bLeft ) {
            start = start.getNeighborA().getHandleB();    // one CCW
            bOrient = GeomTests.orient2d(start.getA().pt, end, start.getB().pt);
            if ( bOrient > 0 ) bLeft = true;
            else bLeft = false;
        }
        result.tri = start.tri;
        result.orient = start.orient;
               
        cOrient = GeomTests.orient2d(start.getA().pt, end, start.getC().pt);
        // A zero means the direction toward end runs along edge A to C or A to B.
        if ( cOrient == 0 || bOrient == 0 ) return ONEDGE;
        return INTRIANGLE;
    } // end findEdgeStart()
    
    /** Returns true on success. Flips an edge between two triangles. Works with the 
        Handle associated with the triangle abc edge. */
    private boolean swap(Handle edge) {
        // Flips edge A to B of (a,b,c), whose neighbor is (b,a,d): this triangle becomes (a,d,c)
        // and the neighbor (b,c,d), keeping the same objects and orients, so the handle's B to C
        // edge is the new diagonal d to c. Outer adjacency and constraint flags move to the slots
        // their edges now occupy; constrained edges are refused.
        if ( edge.isConstrained() ) {
            System.out.println("error -- trying to swap constrained edge");
            return false;
        }
        Vertex c = edge.getC();
        Handle mate = edge.getNeighborA();
        Vertex d = mate.getC();
        // Each new triangle covers part of both old ones, so one colored 0 makes both 0.
        if ( edge.tri.color == 0 || mate.tri.color == 0 ) 
            edge.tri.color = mate.tri.color = 0;
        
        edge.setB(d);
        mate.setB(c);
        bond(mate.getNeighborB(),edge);
        bond(edge.getNeighborB(),mate);
        bond(edge.getHandleB(),mate.getHandleB());
            
        // Edge a to d sat in the neighbor's B slot and is now this triangle's A slot, so its flag
        // moves; the next block does the same for edge b to c.
        if ( mate.getHandleB().isConstrained() ) {
            markEdge(edge);
            mate.getHandleB().setConstrained(false);
        }
        if ( edge.getHandleB().isConstrained() ) {
            markEdge(mate);
            edge.getHandleB().setConstrained(false);
        }
        
        return true;
    } // end swap()
    
    /** (full rotation version, undone by unswap()) Returns true on success. Flips an edge between two 
        triangles. Works with the Handle associated with the triangle abc edge. */
    private boolean swap2(Handle edge) {
        // Flips like swap but relabels both triangles: (a,b,c) becomes (d,c,a) and its neighbor
        // (b,a,d) becomes (c,d,b). For an inserted vertex c, getHandleC of the same handle is then
        // (a,d,c), the next edge to test, and unswap can reverse the change exactly.
        if ( edge.isConstrained() ) {
            System.out.println("error -- trying to swap constrained edge");
            return false;
        }
        Vertex a = edge.getA();
        Vertex b = edge.getB();
        Vertex c = edge.getC();
        Handle mate = edge.getNeighborA();
        Vertex d = mate.getC();
        if ( edge.tri.color == 0 || mate.tri.color == 0 ) 
            edge.tri.color = mate.tri.color = 0;
        
        edge.setA(d);
        edge.setB(c);
        edge.setC(a);
        mate.setA(c);
        mate.setB(d);
        mate.setC(b);
           
        // check CONSTRAINTS
        Handle cb = edge.getNeighborB();
        Handle ac = edge.getNeighborC();
        Handle da = mate.getNeighborB();
        Handle bd = mate.getNeighborC();
        bond(edge.getHandleB(),ac);
        bond(edge.getHandleC(),da);
        bond(mate.getHandleB(),bd);
        bond(mate.getHandleC(),cb);
        
        // clear the flags, then restore them from the outer neighbors
        edge.tri.fixed[0] = edge.tri.fixed[1] = edge.tri.fixed[2] = false;
        mate.tri.fixed[0] = mate.tri.fixed[1] = mate.tri.fixed[2] = false;

        if ( cb.isConstrained() ) markEdge(cb);
        if ( ac.isConstrained() ) markEdge(ac);
        if ( da.isConstrained() ) markEdge(da);
        if ( bd.isConstrained() ) markEdge(bd);
        
        return true;
    } // end swap2()
    
    /**
     * Inverse of swap2 on the same handle: (d,c,a) with neighbor (c,d,b) goes back to (a,b,c) and
     * (b,a,d), with neighbors and flags rebuilt the same way.
     */
    private boolean unswap(Handle edge) {
        if ( edge.isConstrained() ) {
            System.out.println("error -- trying to swap constrained edge");
            return false;
        }
        Vertex a = edge.getA();
        Vertex b = edge.getB();
        Vertex c = edge.getC();
        Handle mate = edge.getNeighborA();
        Vertex d = mate.getC();
        if ( edge.tri.color == 0 || mate.tri.color == 0 ) 
            edge.tri.color = mate.tri.color = 0;
        
        edge.setA(c);
        edge.setB(d);
        edge.setC(b);
        mate.setA(d);
        mate.setB(c);
        mate.setC(a);
           
        // check CONSTRAINTS
        Handle cb = edge.getNeighborB();
        Handle ac = edge.getNeighborC();
        Handle da = mate.getNeighborB();
        Handle bd = mate.getNeighborC();
        bond(mate.getHandleB(),ac);
        bond(mate.getHandleC(),da);
        bond(edge.getHandleB(),bd);
        bond(edge.getHandleC(),cb);
        
        // clear the flags, then restore them from the outer neighbors
        edge.tri.fixed[0] = edge.tri.fixed[1] = edge.tri.fixed[2] = false;
        mate.tri.fixed[0] = mate.tri.fixed[1] = mate.tri.fixed[2] = false;

        if ( cb.isConstrained() ) markEdge(cb);
        if ( ac.isConstrained() ) markEdge(ac);
        if ( da.isConstrained() ) markEdge(da);
        if ( bd.isConstrained() ) markEdge(bd);
        
        return true;
    } // end unswap()
    
    /** assigns each triangle its nesting level (color, 0 when filtered out)
        and returns the number of levels */
    private int classify(TriangulateFilter filter) {
        // Levels are processed one at a time with two deques: work holds seeds of the current
        // level and neighbors collects triangles met across constraints for the next; when work
        // runs dry, level rises and the two swap. A seed already colored when popped, having been
        // reached earlier without crossing a constraint, is skipped.
        initAndMarkBoundary();

        Deque<Triangle> stack1 = new ArrayDeque<Triangle>();
        Deque<Triangle> stack2 = new ArrayDeque<Triangle>();
        Deque<Triangle> neighbors, work;
        neighbors = stack1;

        // first mark level 1 tris
        boolean trisOnLevel1 = markLevel1Tris(filter,neighbors);

        // now mark the rest, one level at a time
        work = neighbors;
        neighbors = stack2;
        int level = 2;
        while ( !work.isEmpty() ) {
            Triangle tri = work.pop();
            if ( tri.color == -1 ) markTriangle(tri,(short)level,neighbors,filter);
            if ( work.isEmpty() ) {
                level++;
                Deque<Triangle> tmp = work;
                work = neighbors;
                neighbors = tmp;
            }
        }
        int numLevels = level;
        if ( !trisOnLevel1 ) numLevels--;
        return numLevels;
    } // end classify()
    
    /** marks the triangles touching the super triangle as outside (0) and all others unmarked (-1) */
    private void initAndMarkBoundary() {
        // Triangles touching any super vertex are set to 0 and seed the search; all others start
        // at -1, unclassified.
        for ( Triangle tri : d_tris ) {
            if ((tri.v[0].id == d_infV1.id || tri.v[0].id == d_infV2.id
                        || tri.v[0].id == d_infV3.id)
                    || (tri.v[1].id == d_infV1.id || tri.v[1].id == d_infV2.id
                        || tri.v[1].id == d_infV3.id)
                    || (tri.v[2].id == d_infV1.id || tri.v[2].id == d_infV2.id
                        || tri.v[2].id == d_infV3.id)) {
                tri.color = 0;
            } else {
                tri.color = -1;
            }
        }
    } // end initAndMarkBoundary()
    
    /** marks the unmarked triangles reachable from the outside without crossing a
        constraint as level 1 and returns whether there was at least one */
    private boolean markLevel1Tris(TriangulateFilter filter, Deque<Triangle> neighbors) {
        // From each triangle colored 0, an unclassified neighbor across a constrained edge is
        // saved as a level-2 seed, and one across a free edge is flooded as level 1.
        boolean trisOnLevel1 = false;
        for ( Triangle tri : d_tris ) {
            if ( tri.color != 0 ) continue;     // only start from outside triangles

            for ( int m = 0; m < 3; m++ ) {
                if ( tri.tri[m].tri.color == -1 && tri.fixed[m] ) {
                    // across a constraint, belongs to the next level
                    neighbors.add(tri.tri[m].tri);
                } else if ( tri.tri[m].tri.color == -1 && !tri.fixed[m] ) {
                    trisOnLevel1 = true;
                    markTriangle(tri.tri[m].tri,(short)1,neighbors,filter);
                }
            }        
        }
        return trisOnLevel1;        
    } // end markLevel1Tris()
    
    // helper fn  (Point2d)
    private static Point2d centroid(Point2d p1, Point2d p2, Point2d p3) {
        return new Point2d((p1.x + p2.x + p3.x) / 3.,
                (p1.y + p2.y + p3.y) / 3.);
    }
    
    /**
     * Colors the region of unclassified triangles connected to t without crossing constraints. The
     * filter is asked once, at t's centroid, and a filtered region gets 0 instead of the level;
     * unclassified triangles across constraints are pushed onto neighbors for the next level. A
     * triangle reachable by two paths may be pushed twice and is simply colored again.
     */
    private void markTriangle(Triangle t, short color, Deque<Triangle> neighbors,
            TriangulateFilter filter) {
        assert(t.color == -1);  // only handle unmarked triangles

        boolean shouldFilter = filter.filter(color,t.centroid());
        if ( shouldFilter ) color = 0;

        // mark connected
        Deque<Triangle> stack = new ArrayDeque<Triangle>();
        stack.push(t);
        while ( !stack.isEmpty() ) {
            Triangle tri = stack.pop();
            tri.color = color;

            for ( int m = 0; m < 3; m++ ) {
                if ( tri.fixed[m] && tri.tri[m].tri.color == -1 ) {
                    // across a constraint, belongs to the next level
                    neighbors.push(tri.tri[m].tri);
                } else if ( !tri.fixed[m] && tri.tri[m].tri.color == -1 ) {
                    // same level
                    stack.push(tri.tri[m].tri);
                }
            }
        }
    } // end markTriangle()

    
    /**
     * Greedy flood from d_outside: each popped triangle takes the lowest display color its three
     * neighbors do not currently use, and uncolored neighbors are pushed; a triangle pushed more
     * than once is recolored from its neighbors at each pop.
     */
    private void colorTriangles() {
        Deque<Handle> stack = new ArrayDeque<Handle>();
        stack.push(d_outside);
        
        while ( !stack.isEmpty() ) {
            Handle tri = stack.pop();
            int colorA = tri.getNeighborA().tri.color2;
            int colorB = tri.getNeighborB().tri.color2;
            int colorC = tri.getNeighborC().tri.color2;
            
            tri.tri.color2 = chooseColor(colorA,colorB,colorC);
            
            // add neighbor triangles if not already colored
            if ( colorA == -1 ) stack.push(tri.getNeighborA());
            if ( colorB == -1 ) stack.push(tri.getNeighborB());
            if ( colorC == -1 ) stack.push(tri.getNeighborC());
        } // end while not stack empty
    } // end colorTriangles()
    
    /** choose a color from 0 to 3 */
    private int chooseColor(int a, int b, int c) {
        // Three neighbor colors can use at most three of the four values, so one is always free
        // and -1 is never returned.
        boolean used0 = false, used1 = false, used2 = false, used3 = false;
        
        if ( a == 0 || b == 0 || c == 0 ) used0 = true;
        if ( a == 1 || b == 1 || c == 1 ) used1 = true;
        if ( a == 2 || b == 2 || c == 2 ) used2 = true;
        if ( a == 3 || b == 3 || c == 3 ) used3 = true;
        
        if ( !used0 ) return 0;
        if ( !used1 ) return 1;
        if ( !used2 ) return 2;
        if ( !used3 ) return 3;
        return -1;        
    } // end chooseColor()
    
    /**
     * Discards all triangles and the output cache, then surrounds the bounding box of all vertices
     * with a super triangle many box widths away. For points spanning [0,10] by [0,10], w is 10
     * and the corners are (-500,-400), (510,-400) and (5,610); if all points coincide, w is 0 and
     * so do the three corners.
     */
    private void init() {
        d_resultTris = null;
        d_tris.clear();
        
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE,
                ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        
        // get box bounds of all the vertices
        for ( Vertex v : d_verts ) {
            xmin = Math.min(xmin,v.pt.x);
            xmax = Math.max(xmax,v.pt.x);
            ymin = Math.min(ymin,v.pt.y);
            ymax = Math.max(ymax,v.pt.y);
        }

        double w = Math.max(xmax-xmin, ymax-ymin);
        // generate 3 far away super triangle verts
        Vertex v1 = d_infV1 = newVertex(xmin-50*w, ymin-40*w);
        Vertex v2 = d_infV2 = newVertex(xmax+50*w, ymin-40*w);
        Vertex v3 = d_infV3 = newVertex(xmin+0.5*w, ymax+60*w);
        
        // connect outside triangle
        Triangle out;
        // The outside triangle lists the corners clockwise and is left out of d_tris; it is bonded
        // edge by edge to the one real triangle.
        out = new Triangle(v1,v3,v2);
        d_outside = new Handle(out,0);

        Handle tri = newTriangle(v1,v2,v3);
        bond(tri,d_outside.getHandleC());
        bond(tri.getHandleB(),d_outside.getHandleB());
        bond(tri.getHandleC(),d_outside);
    } // end init()

    /**
     * Requires the two handles to name the same edge in opposite directions, and records each, as
     * a copy, as the other's A-edge neighbor.
     */
    private void bond(Handle t1, Handle t2) {        
        assert(t1.getA() == t2.getB());
        assert(t2.getA() == t1.getB());

        t1.setNeighborA(t2);
        t2.setNeighborA(t1);    
    } // end bond()
    
    /**
     * (a,b,c) keeps its object and becomes (a,b,v), while t1=(b,c,v) and t2=(c,a,v) take over the
     * outer edges b to c and c to a with their neighbors, color and constraint flags. The outer
     * neighbors are read through tri before tri's own slots are rebonded to t1 and t2; the edges
     * to v are new and unconstrained. newtri hands t1 and t2 to undoVertex.
     */
    private void split(Handle tri, Vertex v, Handle[] newtri) {
        Vertex a = tri.getA();
        Vertex b = tri.getB();
        Vertex c = tri.getC();
        tri.setC(v);
        Handle t1 = newTriangle(b, c, v);
        Handle t2 = newTriangle(c, a, v);
        t1.tri.color = tri.tri.color;
        t2.tri.color = tri.tri.color;
        bond(t1,tri.getNeighborB());
        bond(t2,tri.getNeighborC());
        bond(t1.getHandleB(),t2.getHandleC());
        bond(t2.getHandleB(),tri.getHandleC());
        bond(tri.getHandleB(),t1.getHandleC());
        t1.setConstrained(tri.getHandleB().isConstrained());
        t2.setConstrained(tri.getHandleC().isConstrained());
        tri.getHandleB().setConstrained(false);
        tri.getHandleC().setConstrained(false);
        newtri[0] = t1;
        newtri[1] = t2;

    } // end split()

    /** Splits the tri-a edge at v.
      @post tri is updated */
    private void splitEdge(Handle tri, Vertex v, Handle[] newtri) {        
        // With v on edge a to b of (a,b,c), whose neighbor is (b,a,d), the two become (a,v,c) and
        // (v,a,d), and the new t1=(b,c,v) and t2=(d,b,v) take the outer edges b to c and d to b.
        // Both halves of the split edge keep its constraint flag, and each new triangle copies the
        // color of the triangle it was cut from.
        Vertex b = tri.getB();
        Vertex c = tri.getC();
        Handle mate = tri.getNeighborA();
        Vertex d = mate.getC();
        tri.setB(v);
        mate.setA(v);
        Handle t1 = newTriangle(b, c, v);
        Handle t2 = newTriangle(d, b, v);
        t1.tri.color = tri.tri.color;
        t2.tri.color = mate.tri.color;
        bond(t1,tri.getNeighborB());
        bond(t2,mate.getNeighborC());
        bond(mate.getHandleC(),t2.getHandleC());
        bond(tri.getHandleB(),t1.getHandleB());
        bond(t1.getHandleC(),t2.getHandleB());
        t1.getHandleC().setConstrained(tri.isConstrained());
        t2.getHandleB().setConstrained(mate.isConstrained());
        t1.setConstrained(tri.getHandleB().isConstrained());
        t2.setConstrained(mate.getHandleC().isConstrained());
        tri.getHandleB().setConstrained(false);
        mate.getHandleC().setConstrained(false);
        newtri[0] = t1;
        newtri[1] = t2;
    } // end splitEdge()
    
    /**
     * Checks every triangle, accepting only points strictly inside; a point on an edge or vertex
     * gives null.
     */
    public Triangle findTriangleSlow(Point2d p) {
        for ( Triangle t : d_tris ) {
            Point2d a = t.v[0].pt;
            Point2d b = t.v[1].pt;
            Point2d c = t.v[2].pt;
            if ( GeomTests.orient2d(a,b,p) > 0 && GeomTests.orient2d(b,c,p) > 0 &&
                    GeomTests.orient2d(c,a,p) > 0 ) return t;
        }
        return null;
    } // end findTriangleSlow()

    /** returns the output index of the triangle containing (x,y), or -1 if it
        isn't an output triangle */
    public int findOutputTriangle(double x, double y) {
        // The triangle's d_tris index is id-1, found by binary search in the ascending
        // d_resultTris; -1 when that triangle is not in the output.
        Triangle t = findTriangle(new Point2d(x,y));
        if ( t == null ) return -1;
        updateOutputTris();
        int ix = Arrays.binarySearch(d_resultTris,t.id-1);
        return ix < 0 ? -1 : ix;
    } // end findOutputTriangle()
    
    /**
     * Walks from the triangle bonded to d_outside's A edge, so no random sampling is used.
     */
    private Triangle findTriangle(Point2d p) {
        if ( d_tris.isEmpty() ) return null;
        Handle find = new Handle(d_tris.get(0),0);
        findTriangle(p,d_outside.getNeighborA(),find);
        return find.tri;
    } // end findTriangle()

    /**
     * Returns the zero-based d_tris index, not the output index, and does so for triangles colored
     * 0 too.
     */
    public int find(Point2d p) {
        Triangle t = findTriangle(p);
        if ( t == null ) return -1;
        return t.id-1;
    } // end find()
    
    /**
     * Number of random start samples; it only grows, to the least s with s³ at least the triangle
     * count, so 1000 triangles give 10 and 1001 give 11, and it carries over between
     * triangulations.
     */
    private int SAMPLES = 0;
    /**
     * Results of findTriangle: for ONVERTEX the result's A is the hit vertex, for ONEDGE its A to
     * B edge holds the point, and for INTRIANGLE it is the containing triangle.
     */
    public static final int INTRIANGLE = 1, ONEDGE = 2, ONVERTEX = 3, OUTSIDE = 4;
    /** point location by walking the mesh, if start == null, sample
        to get a starting triangle */
    public int findTriangle(Point2d p, Handle start, Handle result) {
        // Starts the walk at start or, when null, at the sampled triangle whose first corner is
        // nearest p. Each triangle is entered across its A to B edge with p on its inner side; p
        // is then tested against the other two edges, the walk crosses one that p lies beyond, and
        // it stops when p is inside, on an edge or on a vertex.
        Handle tri;
        Point2d a, b, c;
        double a1;
        boolean left;
        
        if ( start == null ) {
            // sample about the cube root of the triangle count
            while ( SAMPLES*SAMPLES*SAMPLES < d_tris.size() ) ++SAMPLES;
            // Distance is measured to each sample's v[0] only.
            double minDist = Double.MAX_VALUE;
            double dist;
            int best = 0;
            for ( int i = 0; i < SAMPLES; i++ ) {
                int idx = (int)(d_random.nextDouble()*d_tris.size());
                Point2d test = d_tris.get(idx).v[0].pt;
                if ( (dist=test.distance(p)) < minDist ) {
                    minDist = dist; best = idx;
                }
            }
            
            // start at the closest sampled triangle
            start = new Handle(d_tris.get(best),0);
            // p equal to the sampled triangle's A or B is answered at once; C is checked inside
            // the loop.
            if ( start.getA().pt.equals(p) ) {
                result.tri = start.tri;
                result.orient = start.orient;
                return ONVERTEX;
            } else if ( start.getB().pt.equals(p) ) {
                start = start.getHandleB();
                result.tri = start.tri;
                result.orient = start.orient;
                return ONVERTEX;
            }
        }
            
        tri = start;
        
        // make sure p isn't on the far side of edge ab
        if ( GeomTests.orient2d(tri.getA().pt, tri.getB().pt, p) < 0 ) {
            // p is right of the first edge, so the walk starts in the neighbor across it, which
            // sees p on its inner side.
            tri = tri.getNeighborA();
        }
        
        while ( true ) {
            a = tri.getA().pt;
            b = tri.getB().pt;
            c = tri.getC().pt;
            
            if ( c.x == p.x && c.y == p.y ) {
                tri = tri.getHandleC();
                result.tri = tri.tri;
                result.orient = tri.orient;
                return ONVERTEX;
            }
            
            // a1 > 0 puts p beyond edge B to C, a2 > 0 beyond edge C to A.
            a1 = GeomTests.orient2d(c, b, p);
            double a2 = GeomTests.orient2d(a, c, p);
            
            // pick the edge to walk across toward p
            if ( a1 > 0 ) {
                if ( a2 > 0 ) {
                    // Beyond both edges, the sign of (c-p)·(b-a) picks one: positive crosses C to
                    // A, otherwise B to C.
                    double dot = (c.x-p.x)*(b.x-a.x) + (c.y-p.y)*(b.y-a.y);
                    if ( dot > 0 ) left = true;
                    else left = false;
                } else {
                    left = false;
                }
            } else {
                if ( a2 > 0 ) {
                    left = true;
                } else {
                    // Not beyond either edge: a zero puts p on that edge, returned as the A to B
                    // edge of a turned handle; otherwise p is strictly inside.
                    if ( a1 == 0 ) {
                        tri = tri.getHandleB();
                        result.tri = tri.tri;
                        result.orient = tri.orient;
                        return ONEDGE;
                    } else if ( a2 == 0 ) {
                        tri = tri.getHandleC();
                        result.tri = tri.tri;
                        result.orient = tri.orient;
                        return ONEDGE;
                    }
                    result.tri = tri.tri;
                    result.orient = tri.orient;
                    return INTRIANGLE;
                }
            }
            
            // The neighbor handle's A to B edge is the crossed edge reversed, which keeps p on the
            // inner side of the next triangle's entry edge.
            if ( left ) tri = tri.getNeighborC();
            else tri = tri.getNeighborB();
            
            // Stepping into the outside triangle means p lies outside the super triangle; result
            // is not written.
            if ( tri.tri == d_outside.tri) return OUTSIDE;
        }
    } // end findTriangle()
    
    /** given an output triangle index, return the triangle in the triangulation.
        The output triangles are cached until the next triangulation. */
    public Triangle getOutputTriangle(int ix) {
        // ix counts only output triangles, in d_tris order.
        updateOutputTris();
        return d_tris.get(d_resultTris[ix]);
    } // end getOutputTriangle()
    
    private void updateOutputTris() {
        // Built once after each triangulate(); collecting in increasing m keeps it sorted, which
        // the binary searches rely on.
        if ( d_resultTris != null ) return;
        int[] result = new int[d_tris.size()];
        int count = 0;        
        for ( int m = 0; m < d_tris.size(); m++ ) {
            Triangle tri = d_tris.get(m);
            if ( tri.color != 0 ) result[count++] = m;
        }
        d_resultTris = Arrays.copyOfRange(result,0,count);
    } // end updateOutputTris()

    public TriangulatorInfo getOutput() {
        // Without adjacency or colors.
        return getOutput(0);
    } // end getOutput()
    
    /**
     * Builds the output from the cached triangle list: marks each vertex used by an output
     * triangle, renumbers the used points in id order, writes three point indices per triangle,
     * and optionally the display colors and, per edge in v[n] to v[n+1] order, the output index of
     * the neighbor or -1.
     */
    public TriangulatorInfo getOutput(int options) {        
        TriangulatorInfo ti = new TriangulatorInfo();
        updateOutputTris();
        
        // keeps track of used points
        Point2d[] usedPoints = new Point2d[d_verts.size()];        
        // Super vertices never appear, as every triangle using one is colored 0.
        for ( int triix : d_resultTris ) {
            Triangle tri = d_tris.get(triix);
            for ( int m = 0; m < 3; m++ ) {
                Vertex vert = tri.v[m];
                usedPoints[vert.id-1] = vert.pt;
            }
        }
        
        // count all the non-null points
        int numUsed = 0;
        for ( Point2d p : usedPoints ) 
            if ( p != null ) ++numUsed;        
                
        // create a new point index mapping without holes
        int pix = 0, newix;
        ti.points = new Point2d[numUsed];
        int[] pLookup = new int[usedPoints.length];
        
        // copy the used points and build new point indices
        for ( int i = 0; i < usedPoints.length; i++ ) {
            Point2d p = usedPoints[i];
            if ( p == null ) continue;
            newix = pix++;
            pLookup[i] = newix;
            ti.points[newix] = p;
        }
            
        boolean includeColors;
        includeColors = (options & OUTOPT_COLORS) != 0;
        
        // copy the output triangles with new point indices
        ti.triangles = new int[d_resultTris.length*3];
        ti.colors = includeColors ? new int[d_resultTris.length] : null;
        int ix = 0;
        for ( int triix : d_resultTris ) {
            Triangle tri = d_tris.get(triix);
            // ix is a multiple of three before each triangle's corners are written, so ix/3 is its
            // output index; the third triangle has ix 6 and color slot 2.
            if ( includeColors ) ti.colors[ix/3] = tri.color2;
            for ( int m = 0; m < 3; m++ ) ti.triangles[ix++] = pLookup[tri.v[m].id-1];
        }
        
        if ( (options & OUTOPT_ADJACENCY) != 0 ) {
            
            ti.adjTris = new int[d_resultTris.length*3];

            // iterate again for adjacency information
            int adjix = 0;
            for ( int m = 0; m < d_resultTris.length; m++ ) {
                int triix = d_resultTris[m];
                Triangle tri = d_tris.get(triix);
                
                Triangle adjTri;
                for ( int n = 0; n < 3; n++ ) {
                    Handle adjHandle = tri.tri[n];
                    
                    adjTri = adjHandle != null ? adjHandle.tri : null;
                    
                    // A neighbor colored 0 is not in the output, so the edge is a border.
                    if ( adjTri == null || adjTri.color == 0 ) {
                        // no adjacent output triangle, border
                        ti.adjTris[adjix++] = -1;
                    } else {
                        // find the triangle in d_resultTris
                        int adjTriIx = Arrays.binarySearch(d_resultTris,adjTri.id-1);
                        assert(adjTriIx >= 0);
                        
                        ti.adjTris[adjix++] = adjTriIx;
                    }
                }
            } // end count triangles for..
        } // end adjacency check
        
        return ti;
    } // end getOutput()
    
    /**
     * Writes triangle.data in the working directory: the count and "x, y" lines for every vertex
     * including the super ones, then the count and lines of three zero-based vertex indices plus a
     * value for triangles colored 1 or more, the value being 1 for any triangle with a constrained
     * edge and its level otherwise.
     */
    public void writeMesh() {
        int tricount = 0;
        for ( Triangle t : d_tris ) {
            if (t.color < 1) continue;
            ++tricount;
        }
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("triangle.data")));
            out.println(d_verts.size());
            for ( Vertex v : d_verts ) {
                out.println(v.pt.x + ", " + v.pt.y);
            }
            out.println(tricount);
            for ( Triangle tri : d_tris ) {
                if ( tri.color < 1 ) continue;
                int color = tri.color;
                if (tri.fixed[0] || tri.fixed[1] || tri.fixed[2]) {
                    color = 1;
                }
                out.println((tri.v[0].id-1) + " " + (tri.v[1].id-1) + " " + (tri.v[2].id-1) + " " + color);                
            }
            out.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }
            
    /** check that all the triangles are delaunay */
    public boolean checkDelaunay() {        
        // Tests every unconstrained edge not on the outside triangle from each triangle that holds
        // it, counting and printing in-circle violations, and also reports triangles with
        // non-positive orientation; returns true when no violation was found. Each constrained
        // edge is flagged on both sides, so the count is halved when printed.
        int count = 0, fixed = 0;
        Point2d a, b, c, d;
        
        for ( Triangle tri : d_tris ) {
            Handle h = new Handle(tri,0);
            a = h.getA().pt;
            b = h.getB().pt;
            c = h.getC().pt;
            Handle nbr = h.getNeighborA();
        
            if ( nbr.isConstrained() ) ++fixed;
            if ( nbr.tri != d_outside.tri && !nbr.isConstrained() ) {                
                d = nbr.getC().pt;
                if ( GeomTests.inCircle(a,b,c,d) > 0 ) {
                    ++count;
                    System.out.println("non D: " + h.getA().id + " " + h.getB().id);
                    System.out.println(GeomTests.inCircle(a,b,c,d));
                }
            } 

            nbr = h.getNeighborB();
            if ( nbr.isConstrained() ) ++fixed;
            if ( nbr.tri != d_outside.tri && !nbr.isConstrained() ) {
                d = nbr.getC().pt;
                if ( GeomTests.inCircle(a,b,c,d) > 0 ) {
                    ++count;
                    System.out.println("non D: " + h.getB().id + " " + h.getC().id);
                    System.out.println(GeomTests.inCircle(a,b,c,d));
                }
            } 

            nbr = h.getNeighborC();
            if ( nbr.isConstrained() ) ++fixed;
            if ( nbr.tri != d_outside.tri && !nbr.isConstrained() ) {
                d = nbr.getC().pt;
                if ( GeomTests.inCircle(a,b,c,d) > 0 ) {
                    ++count;
                    System.out.println("non D: " + h.getC().id + " " + h.getA().id);
                    System.out.println(GeomTests.inCircle(a,b,c,d));
                }
            } // end not constrained 

            // check for negative area
            if ( GeomTests.orient2d(a,b,c) <= 0 || GeomTests.orient2d(b,c,a) <= 0 || 
                    GeomTests.orient2d(c,a,b) <= 0 ) {
                System.out.println("***** NEGATIVE AREA TRIANGLE ****");
            }
        }
        if ( count > 0 ) System.out.println("non-Delaunay: " + count);
        System.out.println("Constraints: " + fixed/2);
            
        return count == 0 ? true : false;
    } // end checkDelaunay
    
    /**
     * Equal when they name the same triangle and corner, even as different Handle objects.
     */
    private boolean sameHandle(Handle t1, Handle t2) {
        return t1.tri == t2.tri && t1.orient == t2.orient;
    } // end sameHandle()
    
    /**
     * True only when the three corners match in this rotation, not in any other.
     */
    private boolean hasVerts(Handle tri, Vertex a, Vertex b, Vertex c) {
        if (tri.getA() == a && tri.getB() == b && tri.getC() == c) return true;
        return false;
    }
} // end Mesh
