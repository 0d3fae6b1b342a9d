/*
 * Represents a plane as the four coefficients of Ax + By + Cz + D = 0, built from raw
 * coefficients, from a normal and a point, or from points fitted by Util3D.simplePolygonPlane. The
 * x, y and z fields form the normal and w is D. Most queries work straight from these fields.
 * projectOntoPlane, isParallel, transformBy and the first branch of getPointOnPlane give geometric
 * results only when the normal has unit length, so callers normalize first. fromLegacy copies the
 * four coefficients into the current Plane3d type.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A plane in 3D: Ax + By + Cz + D = 0
 * 
 */
public class Plane3d implements Serializable, ILegacy_2012_1 {

    static final long serialVersionUID = 1;

    public double x,y,z;
    public double w;
    
    public Plane3d() {
    }

    public Plane3d(Plane3d p) {
        this(p.x,p.y,p.z,p.w);
    }
    
    public Plane3d(double x, double y, double z, double w) {
        this.set(x,y,z,w);
    }            
    
    public Plane3d(Vector3d normal, Point3d pointOnPlane) {
        this.x = normal.x;
        this.y = normal.y;
        this.z = normal.z;
        // D = -(n·p), so the given point satisfies the equation; normal (0,0,1) and point (0,0,5)
        // give w = -5, the plane z - 5 = 0.
        this.w = calcD(normal,pointOnPlane);
    }            
    
    public Plane3d( Point3d ... points ) {
        this.set( points );
    }
    
    @Override
    public Object fromLegacy( LegacyDictionary_2012_1 dict ) {
        return new thunderheadeng.geometry.Plane3d(this.x,this.y,this.z,this.w);
    }
    
    public Plane3d normalize() {
        // All four coefficients are divided by the normal's length, so the plane stays the same:
        // (0,0,2,-10) becomes (0,0,1,-5). A zero normal yields infinite or NaN values.
        double ilen = 1.0 / Math.sqrt(x*x+y*y+z*z);
        return new Plane3d(x*ilen,y*ilen,z*ilen,w*ilen);
    }
    
    public static Vector4d normalizeEq(Vector4d val) {
        // Scales the given vector in place and returns that same object rather than a copy.
        double ilen = 1.0 / Math.sqrt(val.x*val.x+val.y*val.y+val.z*val.z);
        val.x *= ilen;
        val.y *= ilen;
        val.z *= ilen;
        val.w *= ilen;
        return val;
    }
    
    public boolean isValid() {
        return (x!=0 || y!=0 || z!=0);
    }
    
    public boolean isParallel(Plane3d plane,double tol) {
        double ndot = plane.x*x+plane.y*y+plane.z*z;
        // Opposite normals also count as parallel, because the absolute dot product is compared
        // with 1; this holds only for unit normals.
        return theUtil.eq(Math.abs(ndot),1.0, tol);
    }
    
    public void set( double tol, Point3d ... points ) {
        Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points),tol);        
        // When no plane can be fitted, the coefficients become all zero, which isValid then
        // reports as invalid.
        if (plane == null)
            set(0,0,0,0);
        else
            set(plane);
    }        
    
    public void set( Point3d ... points ) {
        this.set(0.0,points);
    }        
    
    public void set( Vector4d vec ) {
        this.set(vec.x,vec.y,vec.z,vec.w);
    }    
    
    public void set( Plane3d p ) {
        this.set(p.x,p.y,p.z,p.w);
    }    
    
    public void set( double x, double y, double z, double w ) {
        this.x=x;
        this.y=y;
        this.z=z;
        this.w=w;        
    }
    
    public Vector4d toVec4d() {
        return new Vector4d(x,y,z,w);
    }
    
    @Override
    public boolean equals( Object o ) {
        if (!(o instanceof Plane3d))
            return false;
        Plane3d p = (Plane3d)o;
        return this == p || (x==p.x && y==p.y && z==p.z && w==p.w) ;
    }                
    
    public boolean epsilonEquals(Plane3d p2, double epsilon) {
        if (this == p2) return true;
        // Compares coefficients by their largest absolute difference, so (0,0,1,-5) and its
        // negation or a scaled copy are not equal even though they describe the same plane.
        double linf = Math.max(Math.abs(x-p2.x),Math.abs(y-p2.y));
        linf        = Math.max(linf, Math.abs(z-p2.z));
        linf        = Math.max(linf, Math.abs(w-p2.w));
        return linf <= epsilon;
    }
    
    public Vector3d getNormal() {
    	return new Vector3d(x,y,z);
    }
    
    public void getNormal(Vector3d normal) {
    	normal.set(this.x,this.y,this.z);
    }
    
    public void negateEq() {
        x = -x; y = -y; z = -z; w = -w;
    }
    
    public Plane3d negate() {
        return new Plane3d(-x,-y,-z,-w);
    }
    
    
    private static double calcD( Vector3d normal, Point3d pointOnPlane ) {
        return -normal.x*pointOnPlane.x - normal.y*pointOnPlane.y - normal.z*pointOnPlane.z;
    }
    
    /** Compute smallest (unsigned) distance from point to plane */
    public double distance(Point3d p) {
        // Dividing by the normal length makes the distance correct for any scale: plane
        // (0,0,2,-10) and point (0,0,8) give |16 - 10| / 2 = 3.
        double m = Math.abs(x*p.x+y*p.y+z*p.z+w);
        double n = Math.sqrt(x*x+y*y+z*z);
        return m/n;
    }
    
    public Point3d projectOntoPlane( Point3d p ) {
        // The signed value is used as the distance along the normal. The input is copied, so it is
        // not changed: plane (0,0,1,-5) and p (1,2,8) give dist 3 and result (1,2,5).
        double dist = dot(p);
        p = new Point3d(p);
        p.x -= x * dist;
        p.y -= y * dist;    
        p.z -= z * dist;    
        return p;
    }        
    
	public double dot(Point3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	public double dot(double x, double y, double z) {
		return (this.x * x) + (this.y * y) + (this.z * z) + this.w;
	}
    
    public Point3d getPointOnPlane() {
    	
    	// With a unit normal, -w·n lies on the plane, since n·(-w·n) + w = -w + w = 0.
    	if (theUtil.eq(1.0,x*x+y*y+z*z, 1.0e-9 ))
    		return new Point3d(-x*w,-y*w,-z*w);
    	
    	// Otherwise returns where the plane crosses the first axis with a non-zero coefficient; a
    	// near-zero normal falls through to the origin.
    	if (!theUtil.eq0(x, 1.0e-9))
    		return new Point3d(-w/x,0,0); 
    	
    	if (!theUtil.eq0(y, 1.0e-9))
    		return new Point3d(0,-w/y,0); 
    	
    	if (!theUtil.eq0(z, 1.0e-9))
    		return new Point3d(0,0,-w/z);
    	
    	return new Point3d(0,0,0);

    }

    @Override
    public String toString() {
        return "("+x+", "+y+", "+z+", "+w+")";
    }    
    
    public Plane3d transformBy( Matrix4d xform ) {
        // Takes -w·n as a point on the plane, which is exact for a unit normal. Matrix4d.transform
        // applies no translation to a Vector3d, so the normal is only rotated or scaled, then
        // renormalized, so the result has a unit normal.
        Point3d pOnPlane = new Point3d(-x*w,-y*w,-z*w);
        Vector3d normal = new Vector3d(x,y,z);
        xform.transform(pOnPlane);
        xform.transform(normal);
        normal.normalize();
        return new Plane3d(normal,pOnPlane);
    }
    
}
