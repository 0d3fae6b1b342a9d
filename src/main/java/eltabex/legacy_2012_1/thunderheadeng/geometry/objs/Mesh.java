package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A somewhat optimized collection of point, line, or poly vertex references
 * into a collection vertices.
 * 
 */
public class Mesh implements IGeom, IManipulatable
{
	static final long serialVersionUID = 1;
	
	/** Geom primType types. Types are mutually exclusive. */
	public static final byte
		PT_POINTS = 0,
		PT_LINESEGS = 1,
		PT_TRIANGLES = 2,
		PT_QUADS = 3;
	
	/**
	 * If set, when rendering this mesh try to detect and render smooth normals.
	 */
	public static final int FLAG_SMOOTHNORMALS = 1 << 1;
	
	/**
	 * If set, the mesh is a closed shape: the inside/outside concept is meaningful.
	 */
	public static final int FLAG_SOLID = 1 << 2;
	
	public final byte primtype;
	public final Point3d[] vertices;
	public final int []indices;
	public final int flags;
	
	public Mesh(final Point3d[] vertices, final int []vixes, byte primtypeSet)
	{
		this(vertices, vixes, primtypeSet, 0);
	}
	
	public Mesh(final Point3d[] vertexAry, final int []vixes, byte primtypeSet, int flagBits)
	{
		// With assertions enabled, the index count must be a whole multiple of the verts per
		// element. An unknown type gives a divisor of 0 and an ArithmeticException.
		assert(vixes.length % getNumVertsPerElement(primtypeSet) == 0);
		
		vertices = vertexAry;
		indices = vixes;
		flags = flagBits;
		primtype = primtypeSet;
	}

	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		return new thunderheadeng.geometry.objs.Mesh(vertices, indices, primtype, flags);
	}

	/**
	 * Flesh out mesh and return the optimized prim.
	 * I.e. if the mesh contains one prim, return that.
	 */
	public IGeom optimize(IPointOptimizer pool)
	{
		// 7 sets all three type bits (1 | 2 | 4), so this counts prims of whatever type the mesh
		// holds.
		int numPrims = getNumPrims(7);	// faces, edges and points
		if(numPrims == 1)
		{
			// A mesh with exactly one prim is replaced by that primitive's own optimized form, not
			// by a mesh.
			return getPrimitive(0).optimize(pool);
		}
		else
		{
			if(pool instanceof NullOptimizer)
				return this;
			
			boolean changed = false;
			Point3d [] npoints = new Point3d[vertices.length];
			for(int i = 0; i < vertices.length; ++i)
			{
				npoints[i] = pool.getExisting(vertices[i]);
				// Compares by reference: a new Mesh is built only if the pool returned a different
				// instance for at least one vertex. Otherwise this mesh is returned unchanged.
				changed |= (npoints[i] != vertices[i]);
			}
			return (changed ? new Mesh(npoints, indices, primtype, flags) : this);
		}
	}
	
	/**
	 * To be considered solid, the following must be true:
	 * - the mesh is a closed shape
	 * - face vertices are coplanar
	 * - the octreePolys are convex, and oriented so that normals always point outward
	 * There is no guarantee that these criteria are actually checked, so make sure they
	 * are always adhered to.
	 * @return a copy of this with the solid flag set.
	 */
	public Mesh toSolid()
	{
		// Returns this when the flag is already set. Otherwise the new mesh shares the vertex and
		// index arrays.
		if(testFlag(FLAG_SOLID))
			return this;
		else
			return new Mesh(vertices, indices, primtype, flags | FLAG_SOLID);
	}
	
	/**
	 * @returns a copy of this with the solid flag unset.
	 */
	public Mesh toShell()
	{
		if(!testFlag(FLAG_SOLID))
			return this;
		else
			return new Mesh(vertices, indices, primtype, flags & ~FLAG_SOLID);
	}
	
	public boolean testFlag(int f)
	{
		return ((flags & f) == f);
	}
	
	/**
	 * @return the number of vertices in each mesh primtype.
	 */
	public int getNumVertsPerPrim()
	{
		switch(primtype)
		{
		case PT_POINTS: return 1;
		case PT_LINESEGS: return 2;
		case PT_TRIANGLES: return 3;
		case PT_QUADS: return 4;
		}
		
		// Unknown types give -1 here, while getNumVertsPerElement gives 0.
		return -1;
	}
	
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(vertices);
		return aabb;
	}
	
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}
	
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		// Only vertices are transformed. Indices, type and flags carry over as is.
		return new Mesh(GeomUtil.xformVerts(vertices, xform), indices, primtype, flags);
	}
	
	public boolean isAxisAlignedBlock(Matrix4d parentXform)
	{
		return false;
	}
	
	public boolean isShell()
	{
		return (!testFlag(FLAG_SOLID));
	}
	
	private static int getNumVertsPerElement(byte type)
	{
		switch(type)
		{
		case PT_POINTS: return 1;
		case PT_LINESEGS: return 2;
		case PT_TRIANGLES: return 3;
		case PT_QUADS: return 4;
		default: return 0;
		}
	}

	public boolean canExplode() { return true; }
	/**
	 * Returns 0 unless a requested bit matches this mesh's type. For example, asking for edges (2)
	 * on a triangle mesh gives 0, because face edges are not counted.
	 */
	public int getNumPrims(int types)
	{
		// type bits: 1 = faces, 2 = edges, 4 = points
		if((types & 1) != 0 && (primtype == PT_TRIANGLES || primtype == PT_QUADS))
			return indices.length / getNumVertsPerElement(primtype);
		else if((types & 2) != 0 && primtype == PT_LINESEGS)
			return indices.length / 2;
		else if((types & 4) != 0 && primtype == PT_POINTS)
			return indices.length;
		
		return 0;
	}
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		Point3d[] verts = vertices;
		switch(primtype)
		{
		case PT_POINTS:
			for(int ix = 0; ix < indices.length;)
			{
				Point3d p1 = verts[indices[ix++]];
				prims.add(new Point(p1));
			}
			break;
			
		case PT_LINESEGS:
			for(int ix = 0; ix < indices.length;)
			{
				Point3d p1 = verts[indices[ix++]];
				Point3d p2 = verts[indices[ix++]];
				prims.add(new LineSeg(p1, p2));
			}
			break;
			
		case PT_TRIANGLES:
			for(int ix = 0; ix < indices.length;)
			{
				Point3d p1 = verts[indices[ix++]];
				Point3d p2 = verts[indices[ix++]];
				Point3d p3 = verts[indices[ix++]];
				prims.add(new Triangle(p1, p2, p3));
			}
			break;
			
		case PT_QUADS:
			for(int ix = 0; ix < indices.length;)
			{
				Point3d p1 = verts[indices[ix++]];
				Point3d p2 = verts[indices[ix++]];
				Point3d p3 = verts[indices[ix++]];
				Point3d p4 = verts[indices[ix++]];
				prims.add(new Quad(p1, p2, p3, p4));
			}
			break;
		}
		
		return prims;
	}
	
	/**
	 * Test if this mesh is valid:<br>
	 * 1) All indexes point to an existing vertexes<br>
	 */
	public boolean isValid()
	{
		for(int i : indices)
		{
			// Negative indices are rejected as well as indices past the end.
			if(i >= vertices.length || i < 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Results of a #testClosed() call.
	 */
	public static enum ClosedTest
	{
		CLOSED,			// mesh is a closed solid
		WRONG_TYPE,		// mesh is not a triangle or quad mesh
		ONE_FACE,		// mesh has only one face
		EDGE_OPEN		// mesh has an unconnected edge
	}
	
	/**
	 * @return true if the mesh is a closed solid.
	 */
	public boolean isClosed()
	{
		return testClosed().v1 == ClosedTest.CLOSED;
	}
	
	/**
	 * <p>Test if this mesh is a closed solid. The criteria are as follows:
	 * <ul>
	 * <li>the mesh is comprised of triangles or quads only</li>
	 * <li>the mesh has 2 or more triangles or quads</li>
	 * <li>no edge is left open (i.e. every edge in the mesh is adjacent to at least two faces)
	 * </ul>
	 * @return the results of this test
	 */
	public Pair<ClosedTest, Object> testClosed()
	{
		if(primtype != PT_TRIANGLES && primtype != PT_QUADS)
			return new Pair<ClosedTest, Object>(ClosedTest.WRONG_TYPE, null);
		
		int elCount = (primtype == PT_TRIANGLES ? 3 : 4);
		// A single triangle or quad cannot enclose anything, so it is reported before any edge
		// counting.
		if(indices.length == elCount)
			return new Pair<ClosedTest, Object>(ClosedTest.ONE_FACE, null);
		
		Map<EdgeHash, Integer> edgeCounts = new HashMap<EdgeHash, Integer>();
		for(int start = 0; start < indices.length; start += elCount)
		{
			for(int k = 0; k < elCount; ++k)
			{
				// The modulo wraps the last corner back to the first. For a quad, k = 3 pairs
				// indices[start + 3] with indices[start + 0], closing the loop.
				int e1 = indices[start + k],
					e2 = indices[start + (k + 1) % elCount];
				
				EdgeHash edge = new EdgeHash(e1, e2);
				Integer count = edgeCounts.get(edge);
				if(count == null)
					count = 1;
				else
					++count;
				edgeCounts.put(edge, count);
			}
		}
		
		for(Map.Entry<EdgeHash, Integer> entry : edgeCounts.entrySet())
		{
			int adjCount = entry.getValue();
			// Each face adds one to every edge it uses. A count of 1 means only one face touches
			// the edge. On a cube of 6 quads, all 12 edges reach a count of 2.
			if(adjCount > 1)	// edge is shared by more than one face, it's fine
				continue;
			
			Point3d e1 = vertices[entry.getKey().e1],
					e2 = vertices[entry.getKey().e2];
			
			// Reports only the first single-use edge found, along with its two end points. HashMap
			// iteration order is unspecified, so which open edge is returned can vary.
			return new Pair<ClosedTest, Object>(ClosedTest.EDGE_OPEN, new Point3d[] { e1, e2 });
		}
		
		return new Pair<ClosedTest, Object>(ClosedTest.CLOSED, null);
	}
	
	private static class EdgeHash
	{
		private int e1, e2;
		
		public EdgeHash() { }
		public EdgeHash(int e1, int e2) { this.e1 = e1; this.e2 = e2; }
		public void set(int e1, int e2) { this.e1 = e1; this.e2 = e2; }
		
		@Override
		public int hashCode()
		{
			// Symmetric in e1 and e2, so an edge walked a→b by one face and b→a by its neighbour
			// lands in the same bucket. The equals method below relies on this, since it treats
			// both orders as equal.
			return e1 + e2;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if(obj instanceof EdgeHash == false)
				return false;
			
			EdgeHash eh = (EdgeHash)obj;
			
			// Equality ignores direction: (3,7) equals (7,3). Faces of a consistently wound closed
			// mesh traverse each shared edge in opposite directions, and both traversals must
			// count toward the same edge.
			return (obj instanceof EdgeHash && eh.e1 == e1 && eh.e2 == e2) ||
					(eh.e1 == e2 && eh.e2 == e1);
		}
	}
	
	/**
	 * Create a mesh comprised of all prims of the argument meshes. Optimizes vertexes
	 * when possible.
	 * @param meshes meshes to merge together. All meshes must be of the same type.
	 * @return the merged mesh
	 */
	public static Mesh merge(Mesh...meshes)
	{
		if(meshes.length == 0)
			return new Mesh(new Point3d[0], new int[0], (byte)0);
		
		byte type = meshes[0].primtype;
		
		// Point3d compares by coordinate value, so equal points from different meshes collapse to
		// one index. Insertion order is kept, so position in keySet() matches the assigned index.
		// For example, merging two triangles that share two corners yields 4 vertices, not 6.
		Map<Point3d, Integer> pmap = new LinkedHashMap<Point3d, Integer>(); // <vertex, ix>
		List<Integer> ixes = new ArrayList<Integer>();
		
		for(Mesh mesh : meshes)
		{
			assert(mesh.primtype == type);
			
			// collect vertices
			int[] vixes = new int[mesh.vertices.length];
			for(int i = 0; i < mesh.vertices.length; ++i)
			{
				Point3d p = mesh.vertices[i];
				Integer ix = pmap.get(p);
				if(ix == null)
				{
					// The next index is the map size before insertion, so indices run 0, 1, 2...
					// in first-seen order.
					ix = pmap.size();
					pmap.put(p, ix);
				}
				vixes[i] = ix;
			}
			// assemble ixes
			for(int ix : mesh.indices)
				ixes.add(vixes[ix]);
		}
		
		return new Mesh(pmap.keySet().toArray(new Point3d[pmap.size()]), theUtil.toIntArray(ixes), type);
	}

    /**
     * Test if this prim intersects a region in space described by a convex hull.
     * This operation is not guaranteed to be exact (implementations may
     * return false positives), but is expected to exact (ie no false
     * negatives).
     */
    public boolean intersectsBox(Object source, IIsectFilter isectFilter, ConvexHull region)
    {
        switch(primtype)
        {
        case PT_POINTS:
            if(isectFilter.acceptGeomType(source, GeomType.VERTEX))
            {
                for(int i = 0; i < indices.length; ++i)
                {
                    if(region.contains(vertices[indices[i]]))
                        return true;
                }
            }
            break;
            
        case PT_LINESEGS:
            if(isectFilter.acceptGeomType(source, GeomType.EDGE))
            {
                for(int i = 0; i < indices.length;)
                {
                    Point3d p1 = vertices[indices[i++]],
                            p2 = vertices[indices[i++]];
                    if(region.intersectsLineSeg(p1, p2, 1e-6))
                        return true;
                }
            }
            else if(isectFilter.acceptGeomType(source, GeomType.VERTEX))
            {
                for(Point3d p : vertices)
                {
                    if(region.contains(p, 1e-6))
                        return true;
                }
            }
            break;
            
        case PT_TRIANGLES:
        case PT_QUADS:
            if(isectFilter.acceptGeomType(source, GeomType.FACE))
            {
                // One buffer is reused for every face, so its contents are valid only within one
                // loop pass.
                Point3d[] meshFace = new Point3d[getNumVertsPerElement(primtype)];
                for(int i = 0; i < indices.length;)
                {
                    for(int j = 0; j < meshFace.length; ++j)
                    {
                        meshFace[j] = vertices[indices[i++]];
                    }
                    if(region.intersectsConvexPoly(1e-6, meshFace))
                        return true;
                }
            }
            else if(isectFilter.acceptGeomType(source, GeomType.FACE_EDGE))
            {
                int vertsPerPrim = getNumVertsPerElement(primtype);
                for(int i = 0; i < indices.length; i += vertsPerPrim)
                {
                    for(int j = 0; j < vertsPerPrim; ++j)
                    {
                        Point3d p1 = vertices[indices[i + j]],
                                p2 = vertices[indices[i + (j + 1) % vertsPerPrim]];
                        if(region.intersectsLineSeg(p1, p2, 1e-6))
                            return true;
                    }
                }
            }
            else if(isectFilter.acceptGeomType(source, GeomType.FACE_VERTEX))
            {
                for(Point3d p : vertices)
                {
                    if(region.contains(p))
                        return true;
                }
            }
            break;
        }
        
        return false;
    }

    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
        Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
        ITest<AABox> tester)
    {
        GeomType vType = null, eType = null, fType = null;
        switch(primtype)
        {
        case PT_POINTS:     vType = GeomType.VERTEX; break;
        case PT_LINESEGS:   vType = GeomType.VERTEX; eType = GeomType.EDGE; break;
        case PT_TRIANGLES:
        case PT_QUADS:      vType = GeomType.FACE_VERTEX; eType = GeomType.FACE_EDGE; fType = GeomType.FACE; break;
        }
        
        // Each accepted category adds its hits independently, so one pick can report vertices,
        // edges and faces together.
        if(vType != null && filter.acceptGeomType(source, vType))
            pickVerts(isects, source, vType);
        
        if(eType != null && filter.acceptGeomType(source, eType))
            pickEdges(isects, source, rayBegin, rayEnd, rayDirN, tester);
        
        if(fType != null && filter.acceptGeomType(source, fType))
            pickFaces(isects, source, rayBegin, rayEnd, rayDirN, tester);
    }
    
    /**Add all vertices in this prim to the collector. */
    private void pickVerts(IIsectCollector isects, Object source, GeomType vType)
    {
        // Every vertex is added, not only those near the ray, and the ray arguments are not used
        // here.
        for(Point3d p : vertices)
            isects.add(source, p, vType, new Point(p));
    }

    /**Add any edge intersections with the ray to the collector using an AABox as a convenience. */
    private void pickEdges(IIsectCollector isects, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        AABox testBounds = new AABox();
        if(primtype == PT_LINESEGS)
        {
            for(int i = 0; i < indices.length;)
            {
                Point3d p1 = vertices[indices[i++]],
                        p2 = vertices[indices[i++]];
                testBounds.reset();
                testBounds.add(p1, p2);
                if(!tester.test(testBounds).positive)
                    continue;
                // isect[1] is the parameter along p1-p2 that locates the hit point on the edge.
                double[] isect = Inter3D.lineSegLineSegProximityT(rayBegin, rayEnd, p1, p2, 1e-6);
                if(isect != null)
                    isects.add(source, Util3D.linesegPoint(p1, p2, isect[1]), GeomType.EDGE, new LineSeg(p1, p2));
                else
                    isects.getProgress().check();
            }
        }
        else
        {
            int vPerPrim = getNumVertsPerPrim();
            Point3d[] pverts = new Point3d[vPerPrim];
            for(int i = 0; i < indices.length; i += vPerPrim)
            {
                IPrimitive fprim = null;
                for(int j = 0; j < vPerPrim; ++j)
                {
                    int i1 = indices[i+j], i2 = indices[i + (j+1)%vPerPrim];
                    Point3d p1 = vertices[i1], p2 = vertices[i2];
                    testBounds.reset();
                    testBounds.add(p1, p2);
                    if(tester.test(testBounds).positive)
                    {
                        double[] isect = Inter3D.lineSegLineSegProximityT(rayBegin, rayEnd, p1, p2, 1e-6);
                        if(isect != null)
                        {
                            // The face polygon is built at most once per face and shared by all of
                            // that face's edge hits.
                            if(fprim == null)
                            {
                                for(int k = 0; k < vPerPrim; ++k)
                                    pverts[k] = vertices[indices[i+k]];
                                fprim = PolyUtil.newPoly(pverts);
                            }
                            isects.add(source, Util3D.linesegPoint(p1, p2, isect[1]), GeomType.FACE_EDGE, fprim);
                        }
                        else
                            isects.getProgress().check();
                    }
                }
            }
        }
    }

    /**Add any face intersections with the ray to the collector. */
    private void pickFaces(IIsectCollector isects, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        Plane3d plane = new Plane3d();
        int vPerPrim = getNumVertsPerPrim();
        Point3d[] parr = new Point3d[vPerPrim];
        for(int i = 0; i < indices.length; i += vPerPrim)
        {
            for(int j = 0; j < vPerPrim; ++j)
                parr[j] = vertices[indices[i+j]];
            // Faces whose plane cannot be built are skipped, and no progress check is made for
            // them.
            plane.set(1e-6, parr);
            if(plane.isValid())
            {
                Point3d isect = Inter3D.lineSegPlaneIntersection(rayBegin, rayEnd, plane, 1e-6);
                if( isect != null && Inter3D.pointInPoly(1e-6, isect, parr))
                {
                    IPolygon face = PolyUtil.newPoly(parr);
                    isects.add(source, isect, GeomType.FACE, face);
                }
                else
                    isects.getProgress().check();
            }
        }
    }

    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        AABox testBox = new AABox();
        // The capacity is sized by the prim count, so the list does not grow while exploding.
        Collection<IGeom> prims = explode(new ArrayList<IGeom>(getNumPrims(7)));
        for(IGeom prim : prims)
        {
            testBox.reset();
            prim.getBoundingBox(testBox);
            Containment ctmt = test.test(testBox);
            if(ctmt.positive)
                result.mark((IPrimitive)prim, ctmt);
        }
    }

    public void getAll(IResult<? super IPrimitive> result)
    {
        Collection<IGeom> prims = explode(new ArrayList<IGeom>(getNumPrims(7)));
        for(IGeom prim : prims)
            result.mark((IPrimitive)prim, Containment.INSIDE);
    }

    /**
     * Find and remove any errors that might be in the mesh.
     * Currently, this only applies to quads. The method searches for degenerate quads
     *   (ie triangles or lines). It then rebuilds the mesh as a triangle mesh.
     * Other type of meshes are returned unchanged.
     * @return the fixed mesh (the same mesh instance if no fix was applied).
     */
    public Mesh fix()
    {
        if(primtype != PT_QUADS)
            return this;
        
        boolean needsFix = false;
        for(int idx = 0; idx < indices.length;)
        {
            Point3d
                p1 = vertices[indices[idx++]],
                p2 = vertices[indices[idx++]],
                p3 = vertices[indices[idx++]],
                p4 = vertices[indices[idx++]];
            
            // A single degenerate or non-planar quad is enough to trigger a rebuild of the whole
            // mesh. The rebuild then triangulates every quad, not just the bad ones.
            if( p1.equals(p2) || p2.equals(p3) ||
                p3.equals(p4) || p4.equals(p1) ||
                !Util3D.areCoplanar(1e-6, p1, p2, p3, p4))
                {
                    needsFix = true;
                    break;
                }
        }
        
        if(!needsFix)
            return this;
        
        // Each quad yields at most two triangles. For example, 5 quads give up to 10 triangles,
        // which is 30 indices.
        int maxNumTris = (indices.length / 4) * 2;
        int[] newIndices = new int[maxNumTris * 3];
        int newIxCount = 0;
        
        for(int k = 0; k < indices.length;)
        {
            int i1 = indices[k++],
                i2 = indices[k++],
                i3 = indices[k++],
                i4 = indices[k++];
            Point3d
                p1 = vertices[i1],
                p2 = vertices[i2],
                p3 = vertices[i3],
                p4 = vertices[i4];
            
            if(p1.equals(p2))
            {
                newIxCount = addTri(newIndices, newIxCount, i1, i3, i4);        // turn into 1 tri: 1-3-4
            }
            else if(p2.equals(p3))
            {
                newIxCount = addTri(newIndices, newIxCount, i1, i2, i4);        // turn into 1 tri: 1-2-4
            }
            else if(p3.equals(p4))
            {
                newIxCount = addTri(newIndices, newIxCount, i1, i2, i3);        // turn into 1 tri: 1-2-3
            }
            else if(p4.equals(p1))
            {
                newIxCount = addTri(newIndices, newIxCount, i1, i2, i3);        // turn into 1 tri: 1-2-3
            }
            else
            {
                newIxCount = addTri(newIndices, newIxCount, i1, i2, i3);        // turn into 2 tris: 1-2-3, 1-3-4
                newIxCount = addTri(newIndices, newIxCount, i1, i3, i4);
            }
        }
        
        // The array is shorter when degenerate quads collapsed to one triangle. For example, 5
        // quads with 2 degenerate give 8 triangles and 24 indices.
        if(newIxCount < newIndices.length)
            newIndices = Arrays.copyOf(newIndices, newIxCount);
        // The vertex array is shared with this mesh, and unused vertices are kept.
        return new Mesh(vertices, newIndices, PT_TRIANGLES, flags);
    }
    
    /** Utility method for #fix(). Adds a tri ix to an array. Returns the new index count. */
    private static int addTri(int[] ixes, int start, int i1, int i2, int i3)
    {
        ixes[start++] = i1;
        ixes[start++] = i2;
        ixes[start++] = i3;
        return start;
    }

    public IPrimitive getPrimitive(int ix)
    {
        int vertsPer = getNumVertsPerElement(primtype);
        int i1 = vertsPer * ix;
        
        switch(primtype)
        {
        case PT_POINTS:
            return new Point(vertices[indices[i1]]);
        case PT_LINESEGS:
        {
            Point3d p1 = vertices[indices[i1++]],
                    p2 = vertices[indices[i1++]];
            return new LineSeg(p1, p2);
        }
        case PT_TRIANGLES:
        {
            Point3d p1 = vertices[indices[i1++]],
                    p2 = vertices[indices[i1++]],
                    p3 = vertices[indices[i1++]];
            return new Triangle(p1, p2, p3);
        }
        case PT_QUADS:
        {
            Point3d p1 = vertices[indices[i1++]],
                    p2 = vertices[indices[i1++]],
                    p3 = vertices[indices[i1++]],
                    p4 = vertices[indices[i1++]];
            return new Quad(p1, p2, p3, p4);
        }
        }
        
        return null;
    }

    public Collection<? extends IHandle> generateManipHandles()
    {
        ArrayList<IHandle> handles = new ArrayList<IHandle>(vertices.length);
        for(int i = 0; i < vertices.length; ++i)
            handles.add(new VertHandle(this, i));
        return handles;
    }
    
    private static class VertHandle implements IHandle
    {
        private Mesh d_geom;
        private final int d_vertIx;
        private Point3d[] t_verts;
        
        public VertHandle(Mesh geom, int vertIx)
        {
            d_geom = geom;
            d_vertIx = vertIx;
        }
        
        public boolean equals(Object obj)
        {
            return (obj == this || (obj instanceof VertHandle && ((VertHandle)obj).d_vertIx == d_vertIx));
        }

        public IGeom getGeom() { return new Point(d_geom.vertices[d_vertIx]); }
        public IIsectFilter getPickFilter() { return null; }
        public ISnapConstraint getConstraint(Point3d handleLoc) { return null; }

        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
            // Works on a copy taken at drag start, so the mesh the handle started from keeps its
            // own vertex array.
            t_verts = Arrays.copyOf(d_geom.vertices, d_geom.vertices.length);
        }

        public Object modify(Point3d newLoc) throws Exception
        {
            t_verts[d_vertIx] = newLoc;
            // Mesh fields are final, so each drag step produces a new instance. All steps in one
            // drag share t_verts, so they see earlier moves.
            d_geom = new Mesh(t_verts, d_geom.indices, d_geom.primtype, d_geom.flags);
            return d_geom;
        }

        public Object end()
        {
            // Drops the working copy. The last modified mesh, or the original if modify was never
            // called, is the result.
            t_verts = null;
            return d_geom;
        }
        
    }
}
