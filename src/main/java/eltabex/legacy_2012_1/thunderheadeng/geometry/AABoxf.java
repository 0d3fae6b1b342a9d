/*
 * Holds a float axis-aligned box as six separate min/max bounds and offers growing, containment,
 * overlap, volume and corner queries over it. The empty state has each min at Float.MAX_VALUE and
 * each max at -Float.MAX_VALUE, so isValid() fails and the first point or box merged through add()
 * or addPoint() sets both bounds of every axis. Box-against-box checks in test() go through one
 * static classifier returning INSIDE, INTERSECTS or OUTSIDE, and the deprecated int overloads
 * convert that result. Instances are mutable, while getMin(), getMax() and the corner getters
 * return fresh Point3f objects.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3f;

import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/** Axis Aligned Box, defined by a min and max point on each (x,y,z) axis */
public class
    AABoxf
implements
    Serializable, Cloneable, ISearchVol,
ITest<AABoxf>
{
    static final long serialVersionUID = 1L;
    /**
     * Equal to 2^-23, about 1.19e-7; volumeEps() adds it to each extent so a box flat on an axis
     * still yields a small positive volume.
     */
    public static final float   VOL_EPS = 1.0f / (1 << 23);

    // 6 values: {x,y,z, min and max}.

    private float   d_minx;
    private float   d_miny;
    private float   d_minz;
    private float   d_maxx;
    private float   d_maxy;
    private float   d_maxz;


    public
    AABoxf()
    {
        // Starts in the same empty state reset() produces; min above max on every axis keeps
        // isValid() false until something is added.
        this(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
             -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }
    public
        AABoxf(AABoxf box)
    {
        this(box.d_minx, box.d_miny, box.d_minz,
             box.d_maxx, box.d_maxy, box.d_maxz);
    }

    /**
     * With exactly two points Java picks this overload over the varargs one, so the points are
     * taken as corners without merging, and passing them in the wrong order leaves an invalid box.
     */
    public
    AABoxf(Point3f minCorner, Point3f maxCorner) {
        set(minCorner,maxCorner);
    }

    public
    AABoxf(float minx, float miny, float minz,
            float maxx, float maxy, float maxz)
    {
        d_minx = minx;
        d_miny = miny;
        d_minz = minz;
        d_maxx = maxx;
        d_maxy = maxy;
        d_maxz = maxz;
    }

    /**
     * Starts empty and merges every point, so their order does not matter; with no arguments the
     * box stays in the invalid empty state.
     */
    public
    AABoxf(Point3f ... pts)
    {
        this();
        add(pts);
    }

    public
    float getWidth() {
        return d_maxx - d_minx;
    }

    /**
     * Depth is the y extent and height the z extent; scale() relies on this pairing.
     */
    public
    float getDepth() {
        return d_maxy - d_miny;
    }

    public
    float getHeight() {
        return d_maxz - d_minz;
    }

    /** Returns a box with -Infinity, Infinity for each face */
    public static
    AABoxf infinite()
    {
        // The result is valid as well as infinite, and volume() on it is positive infinity.
        return new AABoxf(
            new Point3f(Float.NEGATIVE_INFINITY,
                        Float.NEGATIVE_INFINITY,
                        Float.NEGATIVE_INFINITY),
            new Point3f(Float.POSITIVE_INFINITY,
                        Float.POSITIVE_INFINITY,
                        Float.POSITIVE_INFINITY)
        );
    }
    /**
     * True if any one face is infinite. The empty state uses Float.MAX_VALUE rather than infinity,
     * so a reset box is not reported as infinite.
     */
    public
    boolean isInfinite()
    {
        return Float.isInfinite(d_minx) ||
               Float.isInfinite(d_miny) ||
               Float.isInfinite(d_minz) ||
               Float.isInfinite(d_maxx) ||
               Float.isInfinite(d_maxy) ||
               Float.isInfinite(d_maxz);
    }

    /** Reset the bounds to be invalid, such that of
     *  call add() afterwards will set them*/
    public
    void reset()
    {
        // NOTE: See isValid() for when this is basically unset
        d_minz =  Float.MAX_VALUE;
        d_miny =  Float.MAX_VALUE;
        d_minx =  Float.MAX_VALUE;
        d_maxz = -Float.MAX_VALUE;
        d_maxy = -Float.MAX_VALUE;
        d_maxx = -Float.MAX_VALUE;
    }

    /**
     * Closed per axis, so a single point with min equal to max counts as valid.
     */
    @Override
    public
    boolean isValid()
    {
        return
            d_minx <= d_maxx &&
            d_miny <= d_maxy &&
            d_minz <= d_maxz
            ;
    }

    /**
     * Copies components as given with no ordering check; min above max on any axis makes the box
     * invalid.
     */
    public void
    set(
        Point3f min,
        Point3f max
    ) {
        d_minx = min.x;
        d_miny = min.y;
        d_minz = min.z;

        d_maxx = max.x;
        d_maxy = max.y;
        d_maxz = max.z;
    }

    public void
    set(
        float minx, float miny, float minz,
        float maxx, float maxy, float maxz
    ) {
        d_minx = minx;
        d_miny = miny;
        d_minz = minz;

        d_maxx = maxx;
        d_maxy = maxy;
        d_maxz = maxz;
    }

    @Override
    public
    String toString() {
        StringBuffer sb = new StringBuffer("AABoxf{");
        sb.append(getMin().toString() + " --> ");
        sb.append(getMax().toString() + "}");
        return sb.toString();
    }

    /**
     * On an empty box each sum is MAX_VALUE plus -MAX_VALUE, so the center comes out as the
     * origin.
     */
    public
    Point3f getCenter() {
        return new Point3f (
            (d_minx + d_maxx) * 0.5f,
            (d_miny + d_maxy) * 0.5f,
            (d_minz + d_maxz) * 0.5f
        );
    }


    public
    Point3f getMin() {
        return new Point3f(d_minx, d_miny, d_minz);
    }

    public
    Point3f getMax() {
        return new Point3f(d_maxx, d_maxy, d_maxz);
    }
    /**	@see #mmm() */
    public
    Point3f[] getVerts()
    {
        // Index bits select the max side, bit 2 for x, bit 1 for y, bit 0 for z, so verts[5],
        // binary 101, is MmM = (maxx, miny, maxz).
        Point3f verts[] = new Point3f[8];

        verts[0] = mmm();
        verts[1] = mmM();
        verts[2] = mMm();
        verts[3] = mMM();

        verts[4] = Mmm();
        verts[5] = MmM();
        verts[6] = MMm();
        verts[7] = MMM();

        return verts;
    }

    public float getMinX() { return d_minx; }
    public float getMinY() { return d_miny; }
    public float getMinZ() { return d_minz; }
    public float getMaxX() { return d_maxx; }
    public float getMaxY() { return d_maxy; }
    public float getMaxZ() { return d_maxz; }

    @Override
    public
    void add(ISearchVol bounds) {
        // Other ISearchVol types are ignored, leaving this box unchanged.
        if (bounds instanceof AABoxf) {
            add((AABoxf)bounds);
        }
    }
    public
    void add(AABoxf box) {
        // Merging an empty box changes nothing, since its MAX_VALUE minima and -MAX_VALUE maxima
        // never win a comparison.
        if (box.d_minx < d_minx) d_minx = box.d_minx;
        if (box.d_maxx > d_maxx) d_maxx = box.d_maxx;

        if (box.d_miny < d_miny) d_miny = box.d_miny;
        if (box.d_maxy > d_maxy) d_maxy = box.d_maxy;

        if (box.d_minz < d_minz) d_minz = box.d_minz;
        if (box.d_maxz > d_maxz) d_maxz = box.d_maxz;
    }

    public
    void add( Point3f ... points )
    {
        for (Point3f p: points)
            add(p);
    }
    public
    void add(Point3f p) {
        addPoint(p.x, p.y, p.z);
    }

    public
    void addPoint(float x, float y, float z)
    {
        // Each bound is tested on its own rather than with else, so on an empty box the first
        // point passes both tests; addPoint(1,2,3) sets min and max to (1,2,3).
        if (x < d_minx) d_minx = x;
        if (x > d_maxx) d_maxx = x;

        if (y < d_miny) d_miny = y;
        if (y > d_maxy) d_maxy = y;

        if (z < d_minz) d_minz = z;
        if (z > d_maxz) d_maxz = z;
    }

    /**
     * Moves only the lower corner; on an empty box the maxima stay at -MAX_VALUE, so the box stays
     * invalid until addForMax() or an add() supplies upper bounds.
     */
    public
    void addForMin(Point3f p) {
        if (p.x < d_minx) d_minx = p.x;

        if (p.y < d_miny) d_miny = p.y;

        if (p.z < d_minz) d_minz = p.z;
    }

    public
    void addForMax(Point3f p) {
        if (p.x > d_maxx) d_maxx = p.x;

        if (p.y > d_maxy) d_maxy = p.y;

        if (p.z > d_maxz) d_maxz = p.z;
    }


    public
    float volume()
    {
        // No validity check: on an empty box each difference overflows to negative infinity and so
        // does the product.
        return (d_maxx - d_minx) * (d_maxy - d_miny) * (d_maxz - d_minz);
    }

    public
    float volume(float epsilon)
    {
        float        dx = ((d_maxx - d_minx) + epsilon);
        float        dy = ((d_maxy - d_miny) + epsilon);
        float        dz = ((d_maxz - d_minz) + epsilon);

        return dx * dy * dz;
    }

    /** As volume but adds an epsilon to each side to avoid
     * zero volumes from bounds that are flat in any axis */
    @Override
    public
    double volumeEps()
    {
        // Example: a 2 by 3 box flat in z gives (2+eps)(3+eps)(eps), about 7.2e-7 instead of 0.
        return volume(VOL_EPS);
    }

    /** Sets a box of +/- invalidSize if the bounds are invalid,
     * grows a single point by invalidSize on each side, and
     * widens each flat axis by flatDiff */
    public
    AABoxf ensureValidSize(
        float invalidSize, float flatDiff
    ) {
        // Copies taken before any change; the valid path edits these per axis and writes them back
        // once through set().
        Point3f        min = getMin();
        Point3f        max = getMax();

        // An invalid box is replaced by a cube of half-size invalidSize around the origin,
        // whatever its old bounds were.
        if ( !isValid() ) {
            set(
                new Point3f(-invalidSize, -invalidSize, -invalidSize),
                new Point3f( invalidSize,  invalidSize,  invalidSize)
            );
            return this;
        }

        // A box collapsed to one point grows by invalidSize on every side around that point;
        // flatDiff is not used here.
        if ( min.equals(max) ) {
            set(
                new Point3f(min.x - invalidSize, min.y - invalidSize, min.z - invalidSize),
                new Point3f(max.x + invalidSize, max.y + invalidSize, max.z + invalidSize)
            );
            return this;
        }

        // Example: bounds (1,2,3) to (4,2,6) with flatDiff 0.5 become (1,1.5,3) to (4,2.5,6); only
        // flat axes change.
        if (min.x == max.x) {
            min.x -= flatDiff;
            max.x += flatDiff;
        }
        if (min.y == max.y) {
            min.y -= flatDiff;
            max.y += flatDiff;
        }
        if (min.z == max.z) {
            min.z -= flatDiff;
            max.z += flatDiff;
        }
        set(min, max);
        return this;
    }

    public
    boolean cull(Point3f point) {
        // Open test: a point on any face returns false, so only strictly interior points give
        // true.
        if (point.x <= d_minx || point.x >= d_maxx ||
            point.y <= d_miny || point.y >= d_maxy ||
            point.z <= d_minz || point.z >= d_maxz) {
            return false;
        }
        return true;
    }
    @Override
    public
        boolean equals(Object obj)
    {
        // Fields compare with float ==, so a box with any NaN bound is never equal, even to
        // itself.
        if ( !(obj instanceof AABoxf) )
        {
            return false;
        }
        AABoxf e = (AABoxf)obj;
        return
            d_minx == e.d_minx &&
            d_miny == e.d_miny &&
            d_minz == e.d_minz &&

            d_maxx == e.d_maxx &&
            d_maxy == e.d_maxy &&
            d_maxz == e.d_maxz;
    }
    @Override
    public
        int hashCode()
    {
        // Hashes the sum of the six bounds, which equal boxes share; different boxes whose bounds
        // add to the same sum share it as well.
        return theUtil.hashCode(
            d_minx + d_miny + d_minz +
            d_maxx + d_maxy + d_maxz);
    }

    @Override
    public
        Object clone()
    {
        // Copies through the copy constructor rather than Object.clone(), so a subclass instance
        // clones to a plain AABoxf.
        return new AABoxf(this);
    }

    /** Point containment CLOSED.  (points on the edge count as inside) */
    public
    boolean contains(Point3f pt) {
        if (d_minx <= pt.x && pt.x <= d_maxx &&
            d_miny <= pt.y && pt.y <= d_maxy &&
            d_minz <= pt.z && pt.z <= d_maxz)
        {
            return true;
        }
        return false;
    }

    public
    boolean containsOneOf(Point3f ... pts)
    {
        for (Point3f p: pts)
            if (contains(p))
                return true;
        return false;
    }

    public
    boolean contains(Point3f pt, float tol) {
        // Moves every face outward by tol before the closed test; a negative tol shrinks the box
        // instead.
        if (d_minx - tol <= pt.x && pt.x <= d_maxx + tol &&
            d_miny - tol <= pt.y && pt.y <= d_maxy + tol &&
            d_minz - tol <= pt.z && pt.z <= d_maxz + tol)
        {
            return true;
        }
        return false;
    }

    public
    boolean innerPt(Point3f pt)
    {
        // Open form of contains(Point3f): points on a face are outside.
        return d_minx < pt.x && pt.x < d_maxx &&
            d_miny < pt.y && pt.y < d_maxy &&
            d_minz < pt.z && pt.z < d_maxz;
    }


    @Override
    public Containment test(final AABoxf bb)
    {
        // Example with this box at 0..10 on every axis: bb at 2..3 gives INSIDE, bb at 10..12 only
        // touches a face and gives INTERSECTS, bb at 11..12 gives OUTSIDE.
        return
        contains(
            d_minx,d_miny,d_minz,
            d_maxx,d_maxy,d_maxz,
            bb.d_minx,bb.d_miny,bb.d_minz,
            bb.d_maxx,bb.d_maxy,bb.d_maxz);
    }

    public Containment test(final AABoxf bb, final float tol)
    {
        // Both boxes grow by tol, so the INSIDE comparisons cancel the tolerance up to float
        // rounding while the overlap check accepts gaps up to 2*tol.
        return
            contains(
                d_minx - tol, d_miny - tol, d_minz - tol,
                d_maxx + tol, d_maxy + tol, d_maxz + tol,
                bb.d_minx - tol, bb.d_miny - tol, bb.d_minz - tol,
                bb.d_maxx + tol, bb.d_maxy + tol, bb.d_maxz + tol
            );
    }

    // INSIDE if box 2 lies within box 1, INTERSECTS if they overlap, else OUTSIDE
    private
        static final Containment contains(
                    final float b1_minx, final float b1_miny, final float b1_minz,
                    final float b1_maxx, final float b1_maxy, final float b1_maxz,
                    final float b2_minx, final float b2_miny, final float b2_minz,
                    final float b2_maxx, final float b2_maxy, final float b2_maxz
    )
    {
        // Overlap first, closed on every axis: any axis whose two intervals are apart gives
        // OUTSIDE.
        if (b1_minx <= b2_maxx &&
            b2_minx <= b1_maxx &&

            b1_miny <= b2_maxy &&
            b2_miny <= b1_maxy &&

            b1_minz <= b2_maxz &&
            b2_minz <= b1_maxz)
        {
            // Given overlap, INSIDE needs box 2's interval within box 1's on all three axes; equal
            // bounds count, so a box tested against itself is INSIDE.
            if (
                        b1_minx <= b2_minx &&
                                 b2_maxx <= b1_maxx &&

                        b1_miny <= b2_miny &&
                                 b2_maxy <= b1_maxy &&

                        b1_minz <= b2_minz &&
                                 b2_maxz <= b1_maxz)
                        return Containment.INSIDE;
            return      Containment.INTERSECTS;
        }
        return          Containment.OUTSIDE;
    }

    /**
     * @deprecated Use {@link #test(AABoxf)}.  Supported for legacy methods.
     */
    @Deprecated
    public
    int contains(AABoxf bb)
    {
        // Keeps the int API by converting the Containment from test(bb) through
        // geometry.Containment.convert.
        return eltabex.legacy_2012_1.thunderheadeng.geometry.Containment.convert(this.test(bb));
    }
    /**
     * @deprecated Use {@link #test(AABoxf, float)}.  Supported for legacy methods.
     */
    @Deprecated
    public
    int contains(AABoxf bb, float tol)
    {
        return eltabex.legacy_2012_1.thunderheadeng.geometry.Containment.convert(this.test(bb, tol));
    }

    /**	intersects: does this box as closed (points on an edge count) intersect
        another box?
     */
    public
    boolean intersects(AABoxf bb)
    {
        // Builds four Point3f copies per call; intersects(bb, 0) compares the same fields without
        // allocating.
        Point3f p1Min = this.getMin();
        Point3f p1Max = this.getMax();

        Point3f p2Min = bb.getMin();
        Point3f p2Max = bb.getMax();

        if (p1Min.x <= p2Max.x && p1Max.x >= p2Min.x &&
            p1Min.y <= p2Max.y && p1Max.y >= p2Min.y &&
            p1Min.z <= p2Max.z && p1Max.z >= p2Min.z)
        {
            return true;
        }
        return false;
    }

    /**	intersects: does this box as closed (points on an edge count) intersect
        another box, letting you specify the size of the tolerance?
        (for example, the AABoxes could be adjacent but separate by some tiny
         amount - so you want to count them as intersecting)
     */
    public
        boolean intersects(AABoxf bb, float tol)
    {
        // Both boxes grow by tol, so a gap up to 2*tol still counts. Example: this max x 1.0, bb
        // min x 1.05, tol 0.03 gives 1.03 >= 1.02, true on that axis.
        float p1MinX = d_minx - tol;
        float p1MinY = d_miny - tol;
        float p1MinZ = d_minz - tol;

        float p2MinX = bb.d_minx - tol;
        float p2MinY = bb.d_miny - tol;
        float p2MinZ = bb.d_minz - tol;

        float p1MaxX = d_maxx + tol;
        float p1MaxY = d_maxy + tol;
        float p1MaxZ = d_maxz + tol;

        float p2MaxX = bb.d_maxx + tol;
        float p2MaxY = bb.d_maxy + tol;
        float p2MaxZ = bb.d_maxz + tol;

        if (p1MinX <= p2MaxX && p1MaxX >= p2MinX &&
            p1MinY <= p2MaxY && p1MaxY >= p2MinY &&
            p1MinZ <= p2MaxZ && p1MaxZ >= p2MinZ)
        {
            return true;
        }
        return false;
    }

    public
        Point3f mmm()   { return getMin(); }
    /**
     * Corner names list x, y, z in order, lower-case m taking the min bound and upper-case M the
     * max bound.
     */
    public
        Point3f mmM()   { return new Point3f(d_minx, d_miny, d_maxz); }
    public
        Point3f mMm()   { return new Point3f(d_minx, d_maxy, d_minz); }
    public
        Point3f mMM()   { return new Point3f(d_minx, d_maxy, d_maxz); }

    public
        Point3f Mmm()   { return new Point3f(d_maxx, d_miny, d_minz); }
    public
        Point3f MmM()   { return new Point3f(d_maxx, d_miny, d_maxz); }
    public
        Point3f MMm()   { return new Point3f(d_maxx, d_maxy, d_minz); }
    public
        Point3f MMM()   { return getMax(); }

    /**
     * These overloads write the corner into the caller's p and return it instead of allocating; p
     * must be non-null.
     */
    public Point3f mmm(Point3f p) { p.set(d_minx, d_miny, d_minz); return p; }
    public Point3f mmM(Point3f p) { p.set(d_minx, d_miny, d_maxz); return p; }
    public Point3f mMm(Point3f p) { p.set(d_minx, d_maxy, d_minz); return p; }
    public Point3f mMM(Point3f p) { p.set(d_minx, d_maxy, d_maxz); return p; }

    public Point3f Mmm(Point3f p) { p.set(d_maxx, d_miny, d_minz); return p; }
    public Point3f MmM(Point3f p) { p.set(d_maxx, d_miny, d_maxz); return p; }
    public Point3f MMm(Point3f p) { p.set(d_maxx, d_maxy, d_minz); return p; }
    public Point3f MMM(Point3f p) { p.set(d_maxx, d_maxy, d_maxz); return p; }

    /** 	Returns 6 faces, the 4 points for each face indexed by a corner
        {mmm, mmM, mMm, mMM, Mmm, MmM, MMm, MMM}
        ie mmm ("low","low","low") is the minimum corners.
     */
    public
    Point3f[][] getFaces()
    {
        Point3f mmm = mmm();
        Point3f mmM = mmM();
        Point3f mMm = mMm();
        Point3f mMM = mMM();
        Point3f Mmm = Mmm();
        Point3f MmM = MmM();
        Point3f MMm = MMm();
        Point3f MMM = MMM();

        // Each row holds the four corners sharing one fixed bound: Left min x, Right max x, Down
        // min y, Up max y, Front min z, Back max z.
        return new Point3f[][] {
            {mMm, mmm,		  mmM, 	mMM},  // Left
            {Mmm, MMm,		  MMM, 	MmM},  // Right
            {mmm, Mmm,		  MmM, 	mmM}, // Down
            {MMm, mMm,		  mMM, 	MMM},// Up
            {mmm, mMm,		  MMm, 	Mmm}, // Front
            {mmM, MmM,		  MMM, 	mMM}  // Back
        };
    }

    /** Returns a new box scaled by s about the center */
    public
    AABoxf scale(float s)
    {
        // Half-extents are scaled about the center and a new box returned, leaving this one
        // unchanged. Example: 0..4, 0..2, 0..6 with s 0.5 gives 1..3, 0.5..1.5, 1.5..4.5; a
        // negative s puts each min above its max, so the result is invalid.
        Point3f c = getCenter();
        float w = (getWidth() * s) * 0.5f;
        float h = (getHeight() * s) * 0.5f;
        float d = (getDepth() * s) * 0.5f;

        return new AABoxf(
            c.x - w, c.y - d, c.z - h,
            c.x + w, c.y + d, c.z + h
        );
    }
}
