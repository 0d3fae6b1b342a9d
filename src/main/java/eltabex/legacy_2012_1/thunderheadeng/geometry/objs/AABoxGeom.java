/*
 * Represents an axis-aligned box by its min and max corners plus a packed face order (the
 * swizzle), and serves it to picking, region tests, searching, transforms and interactive editing.
 * Most geometric queries work straight on the six planes, eight corners and twelve edges, or build
 * a six-quad Mesh through toMesh. That mesh's quad slots follow the swizzle, so faces keep their
 * identity after transforms that mirror or swap axes. Editing goes through corner and face
 * handles. They copy the coordinates into a SettableBox, clamp each change so a min can't pass its
 * max, and build a new box on every step rather than changing the current one.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.APlaneHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;

public class AABoxGeom implements IGeom, IManipulatable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Face names, which also index the six-entry coordinate arrays in SettableBox and the rows of
     * s_faces; each min is even and its max is the next odd value, which oppositeix relies on.
     */
    public static final int MIN_X = 0;
    public static final int MAX_X = 1;
    public static final int MIN_Y = 2;
    public static final int MAX_Y = 3;
    public static final int MIN_Z = 4;
    public static final int MAX_Z = 5;

    /**
     * Packs one face name per nibble: the nibble for slot 0 holds the face put in mesh slot 0, and
     * likewise for slots 2 and 4; natural is 0 | 2<<4 | 4<<8 = 1056.
     */
    private static final short NATURAL_SWIZZLE = encodeSwzl(0, 2, 4);
    private static final int[] NATURAL_ORDER = { MIN_X, MAX_X, MIN_Y, MAX_Y, MIN_Z, MAX_Z };
    
    public final Point3d min;
    public final Point3d max;
    /**
     * A 0 passed to the constructor is stored as NATURAL_SWIZZLE, so natural boxes compare equal
     * however they were built.
     */
    public final short swizzle;

    public AABoxGeom(AABox box) {
        this(box.getMin(), box.getMax(), 0);
    }

    public AABoxGeom(Point3d min, Point3d max, int swizzle) {
        this.min = min;
        this.max = max;

        //0 stands for the natural ordering
        this.swizzle = swizzle == 0 ? NATURAL_SWIZZLE : (short)swizzle;
    }
    
    /**
     * Each value must fit in 4 bits; only 0–5 are used. Example: encodeSwzl(1, 2, 4) = 1 + 32 +
     * 1024 = 1057.
     */
    private static short encodeSwzl(int minx, int miny, int minz) {
        return (short)(minx | (miny << 4) | (minz << 8));
    }
    
    /**
     * Inverse of encodeSwzl, returning the nibbles low to high, e.g. 1057 gives {1, 2, 4}.
     */
    private static int[] decodeSwzl(short s) {
        return new int[] { (s & 0xf), (s & 0xf0) >> 4, (s & 0xf00) >> 8 };
    }

    @Override
    public Object fromLegacy(LegacyDictionary_2012_1 dict) {
        // Passes min, max and the packed swizzle unchanged to the newer box type.
        return 
                new thunderheadeng.geometry.objs.AABoxGeom(
                        min, max, swizzle, false);
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals; Point3d hashes by value, so equal boxes hash
        // alike.
        return 4739 + min.hashCode() + max.hashCode() + swizzle;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || 
               (obj instanceof AABoxGeom &&
                ((AABoxGeom)obj).min.equals(min) &&
                ((AABoxGeom)obj).max.equals(max) &&
                ((AABoxGeom)obj).swizzle == swizzle);
    }
    
    public boolean isNaturallyOrdered() {
        return swizzle == NATURAL_SWIZZLE;
    }
    
    /**
     * Returns, for each mesh slot, the face name whose quad goes there, which is how toMesh reads
     * it. Each decoded min face is followed by its opposite. Example: swizzle {1, 2, 4} gives
     * {MAX_X, MIN_X, MIN_Y, MAX_Y, MIN_Z, MAX_Z}, so slot 0 holds the MAX_X quad. Natural boxes
     * get the shared NATURAL_ORDER array, which callers must not modify.
     */
    public int[] getIndexToNameFaceOrder() {
        if (isNaturallyOrdered())
            return NATURAL_ORDER;

        int[] minixes = decodeSwzl(swizzle);
        
        int xmin = minixes[0];
        int xmax = oppositeix(xmin);
        
        int ymin = minixes[1];
        int ymax = oppositeix(ymin);
        
        int zmin = minixes[2];
        int zmax = oppositeix(zmin);
        
        int[] result = new int[6];
        result[0] = xmin;
        result[1] = xmax;
        result[2] = ymin;
        result[3] = ymax;
        result[4] = zmin;
        result[5] = zmax;
        return result;
    }
    
    /**
     * Inverse mapping: for each face name, the slot it occupies; FaceHandle.getGeom uses it to
     * find a face's quad. With swizzle {1, 2, 4}, result[MAX_X] = 0 and result[MIN_X] = 1. It is a
     * true inverse only when the six decoded values are distinct.
     */
    public int[] getNameToIndexFaceOrder() {
        if (isNaturallyOrdered())
            return NATURAL_ORDER;

        int[] minixes = decodeSwzl(swizzle);
                
        int xmin = minixes[0];
        int xmax = oppositeix(xmin);
        
        int ymin = minixes[1];
        int ymax = oppositeix(ymin);
        
        int zmin = minixes[2];
        int zmax = oppositeix(zmin);
        
        int[] result = new int[6];
        result[xmin] = MIN_X;
        result[xmax] = MAX_X;
        result[ymin] = MIN_Y;
        result[ymax] = MAX_Y;
        result[zmin] = MIN_Z;
        result[zmax] = MAX_Z;
        return result;
    }

    @Override
    public AABoxGeom optimize(IPointOptimizer pool) {
        // The pool may hand back an equal existing point; identity comparison then decides whether
        // anything changed, so an unchanged box is returned as itself.
        Point3d newMin = pool.getExisting(min);
        Point3d newMax = pool.getExisting(max);
        return newMin == min && newMax == max ? 
                this : 
                new AABoxGeom(newMin, newMax, swizzle);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        // Grows the caller's box in place and returns it, so calls can be chained over many
        // geometries.
        aabb.add(new AABox(min, max));
        return aabb;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public IGeom transform(Matrix4d xform, IGeom.XformOp op) {
        // Axis-aligned transforms keep the result a box: both corners are mapped and passed to
        // Util3D.rectify, and the swizzle is rebuilt to track where each min face moved.
        if (IDOF.ALIGNED.accept(xform)) {
            Point3d newMin = Util3D.xform(xform, min);
            Point3d newMax = Util3D.xform(xform, max);
            
            Util3D.rectify(newMin, newMax);
            
            //get axis-aligned transforms of the existing swizzle vectors
            Vector3d[] swizzleVecs = getMinVecs();
            // Each slot's axis vector is mapped through the transform; zero-length results are
            // left unnormalized so no division by zero occurs.
            for(int m = 0; m < swizzleVecs.length; m++) {
                swizzleVecs[m] = Util3D.xform(xform, swizzleVecs[m]);
                if (swizzleVecs[m].lengthSquared() != 0)
                    swizzleVecs[m].normalize();
            }
            
            //and new swizzles indices corresponding to the new axis
            int axisx = getAxis(swizzleVecs[0]);
            int axisy = getAxis(swizzleVecs[1]);
            int axisz = getAxis(swizzleVecs[2]);
            
            // Each slot's new face name is the index of the axis its transformed vector lies
            // closest to, so a face carried to another side of the box keeps its slot.
            short newSwizzle = encodeSwzl(axisx, axisy, axisz);
            
            return new AABoxGeom(newMin, newMax, newSwizzle);
        } else {
            // Other transforms can't stay an AABoxGeom: RETAINED wraps the untouched box with its
            // transform, and any other op bakes the transform into a six-quad mesh.
            switch (op) {
                case RETAINED:
                    return
                            new TransformedGeom(xform, this);
                default:
                    return toMesh(xform);
            }
        }
    }
    
    /**
     * Returns the index of the GeomUtil.AXIS_VECS entry equal to vec's closest axis, which is also
     * the face value stored in the swizzle; falls back to 0 if no entry matches.
     */
    private int getAxis(Vector3d vec) {
        Vector3d closestAxis = GeomUtil.getClosestAxis(vec);
        for(int m = 0; m < GeomUtil.AXIS_VECS.length; m++) 
            if (closestAxis.equals(GeomUtil.AXIS_VECS[m])) return m;
        
        //shouldn't happen...
        return 0;
    }
    
    /**
     * Returns the AXIS_VECS entries themselves, indexed by face value 0–5, which is why transform
     * replaces array elements rather than altering the vectors.
     */
    private Vector3d[] getMinVecs() {
        //unpack indices
        int[] ivecs = decodeSwzl(swizzle);
        Vector3d[] vecs = new Vector3d[3];
        for(int m = 0; m < 3; m++) vecs[m] = GeomUtil.AXIS_VECS[ivecs[m]];                
        return vecs;
    }
    
    @Override
    public boolean isAxisAlignedBlock(Matrix4d parentXform) {
        // Only an absent or exactly identity parent transform counts; any other matrix, even an
        // axis-aligned one, gives false.
        return
                parentXform == null || 
                GeomConstants.IDENTITY4d.equals(parentXform);
    }

    @Override
    public boolean isShell() {
        return Boolean.FALSE;
    }
    
    @Override
    public boolean canExplode() {
        return true;
    }

    @Override
    public int getNumPrims(int types) {
        // Only bit 0 of types counts, and then all six faces are counted.
        return (types & 1) != 0 ? 
                6 : 
                0;
    }

    /**
     * Corner indices of each quad into toMesh's vertex array, one row per face name; each row uses
     * only corners that share that face's bit, e.g. MIN_X uses 0–3, where bit 2 (x) is clear.
     */
    private static final int[][] s_faces = { 
        { 2, 0, 1, 3 }, //MIN_X
        { 4, 6, 7, 5 }, //MAX_X
        
        { 0, 4, 5, 1 }, //MIN_Y
        { 6, 2, 3, 7 }, //MAX_Y
        
        { 0, 2, 6, 4 }, //MIN_Z
        { 5, 7, 3, 1 }, //MAX_Z
    };

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims) {
        // Adds one six-quad mesh, not six separate primitives.
        prims.add(toMesh(null));
        return prims;
    }
    
    /**
     * Builds the eight corners, optionally mapped by parentXform, then fills 24 indices, four per
     * quad, placing the quad for face name faceOrder[m] in slot m.
     */
    private Mesh toMesh(Matrix4d parentXform) {
        //8 corners; in the index, bit 2 selects max x, bit 1 max y, bit 0 max z
        Point3d[] verts = new Point3d[] {
            min,
            new Point3d(min.x, min.y, max.z),
            new Point3d(min.x, max.y, min.z),
            new Point3d(min.x, max.y, max.z),
            new Point3d(max.x, min.y, min.z),
            new Point3d(max.x, min.y, max.z),
            new Point3d(max.x, max.y, min.z),
            max
        };
        
        // Corners 1–6 are new points, so they are transformed in place. Corners 0 and 7 are this
        // box's own min and max fields, which an in-place Matrix4d.transform would alter, so those
        // slots are replaced with Util3D.xform results instead.
        if (parentXform != null) {
            //expensive, but what can you do...
            for(int m = 1; m < 7; m++)
                parentXform.transform(verts[m]);
            
            verts[0] = Util3D.xform(parentXform, verts[0]);
            verts[7] = Util3D.xform(parentXform, verts[7]);
        }

        int[] faceOrder = getIndexToNameFaceOrder();
        int[] ixes = new int[24];
        for(int m = 0; m < 6; m++)
            setFaces(ixes, m, s_faces[faceOrder[m]]);
        
        return 
                new Mesh(verts, ixes, (byte)3, 4);
    }
    
    /**
     * Pairs each min face with its max: even values go up by one and odd values down by one, e.g.
     * 2 → 3 and 5 → 4.
     */
    private static int oppositeix(int ix) {
        if (ix % 2 == 0)
            return ix + 1;
        else
            return ix - 1;
    }
    
    /**
     * Copies one quad's four corner indices into entries 4·foffset to 4·foffset+3.
     */
    private static void setFaces(int[] dstIxes, int foffset, int[] srcIxes) {
        int offset = foffset * 4;
        dstIxes[offset + 0] = srcIxes[0];
        dstIxes[offset + 1] = srcIxes[1];
        dstIxes[offset + 2] = srcIxes[2];
        dstIxes[offset + 3] = srcIxes[3];
    }
    
    
    @Override
    public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region) {
        // Only the first accepted type among FACE, FACE_EDGE and FACE_VERTEX is tested. For faces,
        // a cheap whole-box test against the region runs first, and the mesh is built only if that
        // test is positive.
        if (filter.acceptGeomType(source, GeomType.FACE)) {
            if (region.test(new AABox(min, max)).positive) {
                //intersects - check faces
                Mesh mesh = toMesh(null);
                return mesh.intersectsBox(source, filter, region);
            }
        } else if (filter.acceptGeomType(source, GeomType.FACE_EDGE)) {
            // getVerts orders corners differently from toMesh: the four min-z corners go round a
            // loop, then the four max-z ones, which is the order s_edgeTests assumes.
            Point3d[] boxVerts = getVerts();
            
            for(int m = 0; m < s_edgeTests.length; m++) {
                int[] i = s_edgeTests[m];
                Point3d p1 = boxVerts[i[0]];
                Point3d p2 = boxVerts[i[1]];
                
                if (region.intersectsLineSeg(p1, p2, 1e-6))
                    return true;
            }
            
            return false;
        } else if (filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
            for(Point3d p : getVerts()) {
                // A vertex counts if any corner lies in the region within 1e-6.
                if (region.contains(p, 1e-6))
                    return true;
            }
            
            return false;
        }

        return false;
    }

    @Override
    public void pickPoints(
            IIsectCollector isects, 
            IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
        // Each accepted type adds its own hits to the collector, so one call can report faces,
        // edges and vertices together.
        boolean faces = filter.acceptGeomType(source, GeomType.FACE);
        boolean fedges = filter.acceptGeomType(source, GeomType.FACE_EDGE);
        boolean fverts = filter.acceptGeomType(source, GeomType.FACE_VERTEX);
        
        if (!faces && !fedges && !fverts)
            return;
        
        //unpack vertices if necessary
        Point3d[] verts = !fedges && !fverts ? null : getVerts();
        
        if (faces)
            getFaceIsects(isects, source, rayBegin, rayEnd, rayDirN);
        if (fedges)
            getEdgeIsects(isects, source, verts, rayBegin, rayEnd, rayDirN);
        if (fverts)
            getVertIsects(isects, source, verts);
    }
    
    /**
     * Reports all eight corners without testing them against the ray.
     */
    private void getVertIsects(IIsectCollector isects, Object source, Point3d[] verts) {
        for(Point3d p : verts)
            isects.add(source, p, GeomType.FACE_VERTEX, new Point(p));
    }
    
    private Point3d[] getVerts() {
        AABox box = new AABox(min, max);
        return new Point3d[] {
                box.mmm(),
                box.Mmm(),
                box.MMm(),
                box.mMm(),
                box.mmM(),
                box.MmM(),
                box.MMM(),
                box.mMM()
            };
    }
    
    /**
     * The twelve edges as index pairs into getVerts: four around the min-z face, four around the
     * max-z face, and four joining them (0–4, 1–5, 2–6, 3–7).
     */
    private static final int[][] s_edgeTests = new int[][] {
        { 0, 1 },
        { 1, 2 },
        { 2, 3 },
        { 3, 0 },
        { 4, 5 },
        { 5, 6 },
        { 6, 7 },
        { 7, 4 },
        { 0, 4 },
        { 1, 5 },
        { 2, 6 },
        { 3, 7 },
    };
    
    private void getEdgeIsects(
        IIsectCollector isects, Object source, 
        Point3d[] verts,
        Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN) {
        
        Point3d[] boxVerts = verts;
        
        // The buffer is overwritten for each edge, which is why edgeIsect copies it before handing
        // it to the collector.
        Point3d isect = new Point3d(); //reusable intersection buffer
        for(int m = 0; m < s_edgeTests.length; m++) {
            int[] i = s_edgeTests[m];
            edgeIsect(isects, source, rayBegin, rayDirN, isect, 
                    boxVerts[i[0]], 
                    boxVerts[i[1]]);
        }
    }
    
    /**
     * For each edge not parallel to the ray, adds the point that lineLineSegProximity writes into
     * isect; no distance limit is applied here, and rayEnd is not used.
     */
    private void edgeIsect(IIsectCollector isects, Object source, Point3d rayBegin, Vector3d rayDirN, Point3d isect, Point3d p1, Point3d p2) {
        boolean nonParallel = 
                Inter3D.lineLineSegProximity(null, isect, rayBegin, rayDirN, p1, p2);
        if (nonParallel)
            isects.add(source, new Point3d(isect), GeomType.FACE_EDGE, new LineSeg(p1, p2));
    }
    
    private void getFaceIsects(IIsectCollector isects, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN) {
        // Squared length of the pick segment, compared with t² below so no square root is needed;
        // with rayDirN of unit length, t is a distance. Example: begin (0,0,0) and end (0,0,10)
        // give 100, so a hit at t = 4 (16) is kept and one at t = 12 (144) is dropped.
        double maxtsq = rayBegin.distanceSquared(rayEnd);
        
        double[] xvals = new double[] { min.x, max.x };
        double[] yvals = new double[] { min.y, max.y };
        double[] zvals = new double[] { min.z, max.z };
        
        final double eps = 1e-6;
        for(double x : xvals) {
            // NaN means no hit on that face's rectangle, and a negative t lies behind rayBegin.
            // The AARectangle records the axis (0 = x), the plane value and the bounds on the
            // other two axes.
            double t = Inter3D.lineXFaceIsect(rayBegin, rayDirN, min.y, max.y, min.z, max.z, x, eps);
            if (!Double.isNaN(t) && t >= 0 && t*t <= maxtsq)
                isects.add(source, Util3D.linePoint(rayBegin, rayDirN, t), GeomType.FACE, new AARectangle((byte)0, x, min.y, min.z, max.y, max.z));
        }
        
        for(double y: yvals) {
            double t = Inter3D.lineYFaceIsect(rayBegin, rayDirN, min.x, max.x, min.z, max.z, y, eps);
            if (!Double.isNaN(t) && t >= 0 && t*t <= maxtsq)
                isects.add(source, Util3D.linePoint(rayBegin, rayDirN, t), GeomType.FACE, new AARectangle((byte)1, y, min.x, min.z, max.x, max.z));
        }
        
        for(double z : zvals) {
            double t = Inter3D.lineZFaceIsect(rayBegin, rayDirN, min.x, max.x, min.y, max.y, z, eps);
            if (!Double.isNaN(t) && t >= 0 && t*t <= maxtsq)
                isects.add(source, Util3D.linePoint(rayBegin, rayDirN, t), GeomType.FACE, new AARectangle((byte)2, z, min.x, min.y, max.x, max.y));
        }
    }
    
    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
        // A new mesh is built on each call.
        toMesh(null).find(test, result);
    }
    
    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        toMesh(null).getAll(result);
    }
    
    //Manipulation
    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        // Eight corner handles, each naming one x, y and z face, then six face handles; corners go
        // round min z and then max z, in the same order as getVerts.
        return
                Arrays.asList(
                        //Corners
                        new Handle(this, MIN_X, MIN_Y, MIN_Z),
                        new Handle(this, MAX_X, MIN_Y, MIN_Z),
                        new Handle(this, MAX_X, MAX_Y, MIN_Z),
                        new Handle(this, MIN_X, MAX_Y, MIN_Z),
                        new Handle(this, MIN_X, MIN_Y, MAX_Z),
                        new Handle(this, MAX_X, MIN_Y, MAX_Z),
                        new Handle(this, MAX_X, MAX_Y, MAX_Z),
                        new Handle(this, MIN_X, MAX_Y, MAX_Z),
                        
                        //Planes
                        new FaceHandle(this, MIN_X),
                        new FaceHandle(this, MAX_X),
                        new FaceHandle(this, MIN_Y),
                        new FaceHandle(this, MAX_Y),
                        new FaceHandle(this, MIN_Z),
                        new FaceHandle(this, MAX_Z)
                );
    }
    
    /**
     * Drags one face along its axis; d_faceIx is a face name such as MAX_Y.
     */
    private static class FaceHandle extends APlaneHandle<AABoxGeom> {
        private final int d_faceIx;
        
        public FaceHandle(AABoxGeom geom, int face) {
            super(geom);
            d_faceIx = face;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Equality looks only at the face name, not at which box the handle belongs to.
            return obj == this || (obj instanceof FaceHandle && ((FaceHandle)obj).d_faceIx == d_faceIx);
        }
        
        @Override
        public IGeom getGeom() {
            // d_faceIx is a face name, but the mesh primitives are in slot order, so the name is
            // mapped to its slot first.
            AABoxGeom box = getManipGeom();
            return box.toMesh(null).getPrimitive(box.getNameToIndexFaceOrder()[d_faceIx]);
        }
        
        @Override
        protected Vector3d getPlaneNormal(AABoxGeom geom) {
            // The min and max faces of an axis share the positive axis as normal, so offsets are
            // measured along +x, +y or +z for both; an unknown index gives null.
            switch (d_faceIx) {
                case MIN_X: case MAX_X: return GeomConstants.VEC3D_XPOS;
                case MIN_Y: case MAX_Y: return GeomConstants.VEC3D_YPOS;
                case MIN_Z: case MAX_Z: return GeomConstants.VEC3D_ZPOS;
                default: return null; //error
            }
        }
        
        @Override
        protected AABoxGeom modify(AABoxGeom origGeom, double offset) {
            SettableBox box = new SettableBox(origGeom);
            box.set(d_faceIx, box.get(d_faceIx) + offset);
            return box.toBox();
        }
    }
    
    /**
     * Drags one corner; d_coords holds its x, y and z face names, and d_geom is replaced with each
     * new box during a drag.
     */
    private static class Handle implements IHandle {
        private AABoxGeom d_geom;
        private final int[] d_coords;
        private SettableBox t_box;
        
        public Handle(AABoxGeom geom, int mx, int my, int mz) {
            d_geom = geom;
            d_coords = new int[] { mx, my, mz };
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares only the three face names.
            return obj == this || (obj instanceof Handle && Arrays.equals(((Handle)obj).d_coords, d_coords));
        }
        
        @Override
        public IGeom getGeom() {
            SettableBox box = new SettableBox(d_geom);
            // Reads the corner position from the face values, e.g. MAX_X, MIN_Y, MIN_Z gives
            // (max.x, min.y, min.z).
            Point3d p = new Point3d(box.get(d_coords[0]), box.get(d_coords[1]), box.get(d_coords[2]));
            return new Point(p);
        }

        @Override
        public IIsectFilter getPickFilter() {
            return null; //any
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            return null; //none
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            // Takes a copy of the current box; modify depends on this call coming first, since
            // t_box is set only here.
            t_box = new SettableBox(d_geom);
        }
        
        @Override
        public Object modify(Point3d newLoc) throws Exception {
            t_box.set(d_coords[0], newLoc.x);
            t_box.set(d_coords[1], newLoc.y);
            t_box.set(d_coords[2], newLoc.z);
            d_geom = t_box.toBox();
            return d_geom;
        }

        @Override
        public Object end() {
            // Returns the box from the last modify, or the original if modify was never called.
            return d_geom;
        }
    }
    
    /**
     * Mutable copy of a box's six coordinates, indexed by face name; d_original is kept only to
     * carry its swizzle into toBox.
     */
    private static class SettableBox {
        private final AABoxGeom d_original;
        
        private double[] d_coords;
        
        public SettableBox(AABoxGeom geom) {
            d_original = geom;
            d_coords = getCoords(geom.min, geom.max);
        }
        
        protected static double[] getCoords(Point3d min, Point3d max) {
            double[] coords = new double[6];
            coords[AABoxGeom.MIN_X] = min.x;
            coords[AABoxGeom.MIN_Y] = min.y;
            coords[AABoxGeom.MIN_Z] = min.z;
            coords[AABoxGeom.MAX_X] = max.x;
            coords[AABoxGeom.MAX_Y] = max.y;
            coords[AABoxGeom.MAX_Z] = max.z;
            return coords;
        }
        
        /**
         * Each coordinate is limited only by its partner on the same axis: a min is held at or
         * below the current max, and a max at or above the current min.
         */
        public void set(int coord, double val) {
            //valid range
            double minVal = -Double.MAX_VALUE;
            double maxVal = Double.MAX_VALUE;
            
            switch (coord) {
                case MIN_X: maxVal = d_coords[MAX_X]; break;
                case MAX_X: minVal = d_coords[MIN_X]; break;
                case MIN_Y: maxVal = d_coords[MAX_Y]; break;
                case MAX_Y: minVal = d_coords[MIN_Y]; break;
                case MIN_Z: maxVal = d_coords[MAX_Z]; break;
                case MAX_Z: minVal = d_coords[MIN_Z]; break;
            }
            
            //clamp the value to valid range
            if (val < minVal) val = minVal;
            else if (val > maxVal) val = maxVal;
            
            d_coords[coord] = val;
        }
        
        public double get(int coord) {
            return d_coords[coord];
        }
        
        /**
         * Builds new min and max points and keeps the original swizzle, so face identity survives
         * editing.
         */
        public AABoxGeom toBox() {
            Point3d min = new Point3d(d_coords[MIN_X], d_coords[MIN_Y], d_coords[MIN_Z]);
            Point3d max = new Point3d(d_coords[MAX_X], d_coords[MAX_Y], d_coords[MAX_Z]);
            return new AABoxGeom(min, max, d_original.swizzle);
        }
    }
}
