/*
 * Maps polygon and triangle-mesh vertices to 2D texture coordinates. Each vertex's offset from a
 * fixed world origin is projected onto a plane perpendicular to a normal, then divided by the
 * surface texture's width and height, so one unit equals one texture repeat. The polygon path
 * takes the face's own normal, while the mesh path averages its triangle normals. Both paths build
 * a tangent/bitangent pair with generateLocalVecs, call generateTexUV for each vertex and append
 * the results to the caller's list.
 */
package eltabex.legacy_2012_1.geom;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;

import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

/**
 * Generates texture coordinates for a single geometric prim.
 */
public class TexCoordGenerator implements ITexCoordGenerator, Serializable {
    static final long serialVersionUID = 1;
    
    /** Reference point in the world for the generated coordinates */
    private final Point3d d_texOrigin;
    
    /**
     * Creates a coordinate generator that generates coordinates in real units.
     * 
     * @param geom          Geometry for a prim, all coordinates will be relative to this prim
     * @param texOrigin     Reference point for the texture, can be null for global (0,0,0)
     */
    public TexCoordGenerator(IGeom geom, TexOrigin texOrigin) {
        // A null TexOrigin means the world origin is used; otherwise the origin is resolved
        // against this prim's geometry in meters.
        this(texOrigin != null ? texOrigin.getWorld(geom).getValue(Geometry.LU) : GeomConstants.PNT3D_ORIGIN);
    }

    public TexCoordGenerator(Point3d texOrigin) {
        d_texOrigin = texOrigin;
    }
    
    @Override
	public IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 dict) {
    	PlanarCoordMapper mapper = eltabex.geom.TexCoordGenerator.newGenerator(d_texOrigin);
    	// When the new mapper equals the shared default, the shared instance is returned instead
    	// of the fresh one.
    	return mapper.equals(eltabex.geom.TexCoordGenerator.DEFAULT_OBJ) ? 
    			eltabex.geom.TexCoordGenerator.DEFAULT_OBJ : mapper;
    }
    
	@Override
	public void generate(int primIx, IPolygon face, IPrimProps props, List<Point2d> texuv) {
		Surface surf = (Surface) props.getMaterial();
		TextureInfo ti = surf.getTextureInfo();
		
        // Reciprocals are taken once so each vertex is scaled by multiplication; a 2 m wide
        // texture gives 0.5 per meter.
        double iwidth = 1.0 / ti.getWidth().getValue(Geometry.LU);
        double iheight = 1.0 / ti.getHeight().getValue(Geometry.LU);

        Vector3d[] localVecs = generateLocalVecs(face.getNormal());
        
        Point3d p;
        Point2d p2d;
        int numLoops = face.getNumLoops();
        // Coordinates are appended loop by loop and vertex by vertex, so their order in texuv
        // matches the order of the face's points.
        for(int m = 0; m < numLoops; m++) {
            int numVerts = face.getNumPoints(m);
            for(int n = 0; n < numVerts; n++) {
                p = face.getPoint(m, n);
                p2d = generateTexUV(d_texOrigin, iwidth, iheight, localVecs[0], localVecs[1], p);
                texuv.add(p2d);
            }
        }        
	}

	@Override
	public void generate(int primIx, IFace face, IPrimProps props, Mesh tmesh, List<Point2d> texuv) {
		// Mesh must be made of triangles
		assert(tmesh.primtype == 2);

    	Point3d[] tempPoints = new Point3d[3];
    	List<Point3d> pList = Arrays.asList(tempPoints);
    	Vector3d avgNormal = new Vector3d(0,0,0);
    	int m = 0;
    	// Every three consecutive indices form one triangle; a triangle whose normal comes back
    	// null is left out of the sum.
    	while(m < tmesh.indices.length) {
    		tempPoints[0] = tmesh.vertices[tmesh.indices[m++]];
    		tempPoints[1] = tmesh.vertices[tmesh.indices[m++]];
    		tempPoints[2] = tmesh.vertices[tmesh.indices[m++]];
    		Vector3d tnorm = Util3D.simplePolygonNormal(pList);
    		if(tnorm != null) {
    			avgNormal.add(tnorm);
    		}
    	}

    	double len = avgNormal.length();
    	// If the summed normals cancel out or every triangle was skipped, the length is zero and
    	// +Z is used instead.
    	if(len > 0) {
	    	int numPolys = tmesh.getNumPrims(1);
	    	avgNormal.scale(1.0 / numPolys);
	    	avgNormal.normalize();
    	} else {
    		avgNormal = GeomConstants.VEC3D_ZPOS;
    	}
    	
        Vector3d[] localVecs = generateLocalVecs(avgNormal);

        Surface surf = (Surface) props.getMaterial();
		TextureInfo ti = surf.getTextureInfo();
		
        double iwidth = 1.0 / ti.getWidth().getValue(Geometry.LU);
        double iheight = 1.0 / ti.getHeight().getValue(Geometry.LU);
        
    	Point2d p2d;
        // One coordinate is made for each entry of the vertex array, in array order, not one for
        // each index.
        for(Point3d p : tmesh.vertices) {
            p2d = generateTexUV(d_texOrigin, iwidth, iheight, localVecs[0], localVecs[1], p);
            texuv.add(p2d);
        }
    }
    
    /**
     * The u and v values are the dot products of the offset with the tangent and bitangent; with a
     * tangent of (1,0,0), an offset of (3,0,0) and a width of 2 m, u is 1.5.
     */
    private static Point2d generateTexUV(Point3d origin, double iwidth, double iheight, Vector3d tangent, Vector3d bitangent, Point3d p) {
		double dx = p.x - origin.x;
		double dy = p.y - origin.y;
		double dz = p.z - origin.z;
		double lx = (tangent.x * dx) + (tangent.y * dy) + (tangent.z * dz);
		double ly = (bitangent.x * dx) + (bitangent.y * dy) + (bitangent.z * dz);
		return new Point2d(lx * iwidth, ly * iheight);    	
    }
    
    private static Vector3d[] generateLocalVecs(Vector3d normal) {
    	Vector3d tangent;
        // A normal along Z gets the X axis as its tangent. Any other normal gets (-ny, nx, 0),
        // which lies in the XY plane at right angles to it; for example, (0,1,0) gives (-1,0,0).
        if((normal.x == 0) && (normal.y == 0)) {
        	tangent = new Vector3d(1, 0, 0);
        } else {
        	tangent = new Vector3d(-normal.y, normal.x, 0);
        	tangent.normalize();
        }
        // The bitangent is normal × tangent; for a normal of (0,1,0) and a tangent of (-1,0,0) it
        // is (0,0,1).
        Vector3d bitangent = Util3D.cross(normal, tangent);
        bitangent.normalize();
        
        return new Vector3d[] { tangent, bitangent };
    }
}
