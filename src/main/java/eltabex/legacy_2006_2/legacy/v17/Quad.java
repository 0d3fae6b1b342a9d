/*
 * A quad is four 3D corner points with an optional color, and the corner order matters: getNormal
 * uses the winding of the first three corners, flipNormal reverses it, and extrudeAlongNormal
 * treats corners 0 and 2 as opposite corners of a box. Equality accepts any rotation of the same
 * cyclic order, and the order-independent hash matches that rule. The corner objects are shared,
 * not copied, so translate and setPoint change the caller's points; clone is the way to get
 * independent ones.
 */
package eltabex.legacy_2006_2.legacy.v17;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

/**
 * A simple quad defined by four points, with an optional color.
 */

public class Quad implements Serializable {
	static final long serialVersionUID = 1L;

	private Point3D d_points[];
	private Color d_color;

	/**
	 * The coordinates are read flat, three per corner, so {0,0,0, 1,0,0, 1,1,0, 0,1,0} gives
	 * corners (0,0,0), (1,0,0), (1,1,0) and (0,1,0).
	 */
	public Quad( double[] coords )
	{
		if ( coords.length != 12 )
			throw new IllegalArgumentException("This Quad construction requires 12 coordinates (p0.x, p0.y, p0.z, p1.x, ..., p3.z)." );
		
		init( new Point3D[] {
				new Point3D(coords[0], coords[1], coords[2]),
				new Point3D(coords[3], coords[4], coords[5]),
				new Point3D(coords[6], coords[7], coords[8]),
				new Point3D(coords[9], coords[10], coords[11])
		} );
	}
	
	public Quad( Point3D p0, Point3D p1, Point3D p2, Point3D p3 )
	{
		init( new Point3D[] {	p0, p1, p2, p3 } );
	}

	public Quad( Point3D[] points )
	{
		init( points );
	}
	
	private void init(Point3D[] points) {
		if ( points.length != 4)
			throw new IllegalArgumentException("Quad must have 4 points.");
		// The array is stored by reference, so later writes to it by the caller also change this
		// quad.
		d_points = points;
	}

	public boolean equals( Object obj )
	{
		if ( !(obj instanceof Quad) ) return false;
		Quad q = (Quad)obj;
		Point3D p = this.getPoint(0);		
		int ip;
		// Finds where this quad's corner 0 sits in q; that position becomes the rotation offset.
		for (ip=0; ip<4; ip+=1)
		{
			if ( p.equals( q.getPoint(ip) ) ) break;
		}
		if ( ip>=4 ) return false;
		int offset = ip;
		// Checks the remaining corners under that rotation. For this (a,b,c,d) and q (c,d,a,b),
		// the offset is 2 and b is compared with q[(1+2)%4] = q[3] = b, so they are equal. The
		// reversed order (a,d,c,b) is not.
		for (ip=1; ip<4; ip+=1)
		{
			if ( !getPoint(ip).equals(q.getPoint( (ip+offset)%4 ) ) )
				return false;
		}		
		return true;
	}
	
	/**
	 * Order-independent sum of the point hashes, so rotated orderings that compare equal hash alike.
	 */
	public int hashCode()
	{
		int h = 0;
		for ( int i=0; i<4; i+=1 )
			h += getPoint(i).hashCode();
		return h;
	}

	/**
	 * Uses the first three points to determine a normal for the quad.
	 */
	public Vector3d getNormal() {		
		Point3D baseO = getPoint(0);
		Point3D p1O = getPoint(1);
		Point3D p2O = getPoint(2);
		Point3d base = new Point3d( baseO.x, baseO.y, baseO.z );
		Point3d p1 = new Point3d( p1O.x, p1O.y, p1O.z );
		Point3d p2 = new Point3d( p2O.x, p2O.y, p2O.z );
		
		// Create two vectors.
		Vector3d ref1 = new Vector3d();
		ref1.sub( p1, base );
		Vector3d ref2 = new Vector3d();
		ref2.sub( p2, base );
		
		// Cross them together.		
		Vector3d normal = new Vector3d();
		// The normal is (p1-p0)×(p2-p0). Three collinear corners give a zero cross product.
		normal.cross( ref1, ref2 );
		
		// Normalize.
		normal.normalize();
		
		return normal;
	}

	public boolean isParallelZ()
	{
		return (getPoint(0).z == getPoint(1).z) &&
				(getPoint(0).z == getPoint(2).z) &&
				(getPoint(0).z == getPoint(3).z);
	}
	
	public boolean isParallelX()
	{
		return (getPoint(0).x == getPoint(1).x) &&
				(getPoint(0).x == getPoint(2).x) &&
				(getPoint(0).x == getPoint(3).x);
	}

	public boolean isParallelY()
	{
		return (getPoint(0).y == getPoint(1).y) &&
				(getPoint(0).y == getPoint(2).y) &&
				(getPoint(0).y == getPoint(3).y);
	}
	
	public Point3D getPoint(int index) {
		return d_points[index];
	}

	public void setPoint(Point3D point, int index) {
		d_points[index] = point;
	}

	public void translate( double dx, double dy, double dz ) {
		for ( int i=0; i<d_points.length; i+=1)
		{
			d_points[i].x += dx;
			d_points[i].y += dy;
			d_points[i].z += dz;			
		}
	}	
	
	public void flipNormal() {
		// Swapping corners 1 and 3 reverses the winding. For a convex planar quad, that reverses
		// the normal getNormal returns.
		Point3D temp = d_points[1];
		d_points[1] = d_points[3];
		d_points[3] = temp;
	}
	/**
	 * @return the color
	 */
	public Color getColor() {
		return d_color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(Color color) {
		d_color = color;
	}
	
	public eltabex.legacy_2006_2.geom.Prism extrudeAlongNormal( double amount )
	{
		double halfAmount = amount*0.5, minX, maxX, minY, maxY, minZ, maxZ;
	
		// Corners 0 and 2 are taken as opposite corners, so their per-axis min and max give the
		// box.
		minX = Math.min( d_points[0].x, d_points[2].x );
		maxX = Math.max( d_points[0].x, d_points[2].x );
		minY = Math.min( d_points[0].y, d_points[2].y );
		maxY = Math.max( d_points[0].y, d_points[2].y );
		minZ = Math.min( d_points[0].z, d_points[2].z );
		maxZ = Math.max( d_points[0].z, d_points[2].z );		
		// Only the first flat axis is widened, checked as X, then Y, then Z. A quad in the plane
		// z=5 with amount 2 gives minZ 4 and maxZ 6. A quad flat in no axis gets no thickness.
		if ( isParallelX() )
		{
			minX -= halfAmount;
			maxX += halfAmount;
		}
		else if ( isParallelY() )
		{
			minY -= halfAmount;
			maxY += halfAmount;
		}
		else if ( isParallelZ() )
		{	
			minZ -= halfAmount;
			maxZ += halfAmount;
		}
		return new eltabex.legacy_2006_2.geom.Prism( minX, maxX, minY, maxY, minZ, maxZ );
	}

	public Object clone()
	{
		// The corners are copied deeply, while the Color reference is shared.
		Point3D[] points = new Point3D[] {
			new Point3D( d_points[0].x, d_points[0].y, d_points[0].z ),
			new Point3D( d_points[1].x, d_points[1].y, d_points[1].z ),
			new Point3D( d_points[2].x, d_points[2].y, d_points[2].z ),
			new Point3D( d_points[3].x, d_points[3].y, d_points[3].z )
		};
		Quad q = new Quad( points );
		q.setColor( d_color );
		return q;
	}	
	
}
