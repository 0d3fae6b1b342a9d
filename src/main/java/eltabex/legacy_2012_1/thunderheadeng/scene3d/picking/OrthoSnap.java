/*
 * Offers axis lines through an origin as pickable edge geometry that a pick ray can snap to. For
 * each axis direction it builds a LineConstraint through origin and asks the filter about it both
 * as a pick object and as EDGE geometry. When the filter accepts, it reports the point on the axis
 * nearest the ray to the collector as an infinite intersection.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;

public class OrthoSnap implements IPickable {

	public final Point3d    origin;
	public final Vector3d[] axes;
	public OrthoSnap( Point3d origin ) { 
		// The single-argument form uses the positive X, Y and Z directions.
		this( origin, GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS );
	}
	
	public OrthoSnap( Point3d origin, Vector3d... axes ) {
		super();
		this.origin = origin;
		this.axes = axes;
	}
	
	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
		
	}
	
	@Override
	public void pickPoints(
			IIsectCollector isects, 
			IIsectFilter filter, 
			Point3d rayBegin,
			Point3d rayEnd, 
			Vector3d rayDirN, 
			ITest<AABox> tester)
	{
		for ( Vector3d dir : axes ) {
			LineConstraint constraint = new LineConstraint( origin, dir );
			// A fresh constraint is built per axis, so the filter sees a distinct object for each
			// axis, and that same object is what the collector receives.
			if( filter.acceptPickObject( constraint ) 
					&& 
				filter.acceptGeomType( constraint, GeomType.EDGE ) ) 
			{
			    double[] t = Inter3D.lineLineProximityT( rayBegin, rayDirN, origin, dir, 1e-9 );
	            if( t != null && !Double.isNaN( t[0] ) && !Double.isNaN( t[1] ) ) {
	                // The point on the axis is taken at t[1], the axis parameter.
	                Point3d isect = Util3D.linePoint( origin, dir, t[1] );
	                isects.addInfinite( 
	                		constraint, 
	                		isect, 
	                		GeomType.EDGE, 
	                		new LineSeg( origin, Util3D.add( origin, dir ) ) );
	            }
			}
		}
		

		
	}
	
	@Override
	public void getAll( IBoxCollector result, IIsectFilter filter ) {
		
	}
	
}
