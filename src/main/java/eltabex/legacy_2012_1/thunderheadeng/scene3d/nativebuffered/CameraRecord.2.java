package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Util2D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class CameraRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d loc, ref;
	public final Vector3d up;
	public final double zoom;
	public final Point2d zoomLoc;
	public final double near, far;
	public final double extra; // either FOV or ortho size
	
	public CameraRecord( Point3d loc,Point3d ref,Vector3d up,
	                     double zoom,Point2d zoomLoc, double near,double far,double extra ) {
		this.loc = new Point3d( loc );
		this.ref = new Point3d( ref );
		this.up = new Vector3d( up );
		this.zoom = zoom;
		this.zoomLoc = new Point2d( zoomLoc );
		this.near = near;
		this.far = far;
		this.extra = extra;
	}
	
	/*
	 * Spherically interpolates direction, linearly interpolates distance from reference
	 */
	public CameraRecord slerp( CameraRecord ct,double t ) {
		Point3d newLoc,newRef;
		
		if ( ref.epsilonEquals( ct.ref,1e-9 )) {
			Vector3d vec1 = Util3D.vector( loc,ref );
			Vector3d vec2 = Util3D.vector( ct.loc,ct.ref );
			double dist1 = vec1.length();
			double dist2 = vec2.length();
			newRef = ct.ref;
			Vector3d vect = Util3D.slerp( vec1,vec2,t );		
			vect.normalize();
			vect.scale( theUtil.lerp( dist1,dist2,t ));
			// The eye is placed at ref minus the interpolated loc→ref vector.
			newLoc = Util3D.sub( newRef,vect );		
		} else {
			newLoc = Util3D.lerp( loc,ct.loc,t );
			newRef = Util3D.lerp( ref,ct.ref,t );
		}

		Vector3d newUp = Util3D.slerp( up,ct.up,t );
		// Ensure orthogonality of up:
		Vector3d newView = Util3D.vectorN( newLoc,newRef );
		// Re-orthogonalizing keeps up perpendicular to the interpolated view. This becomes
		// degenerate when view and up are parallel.
		Vector3d right = Util3D.cross (newView, newUp);
		newUp = Util3D.cross (right, newView);
		newUp.normalize ();
		
		return new CameraRecord(
			newLoc,newRef,newUp,
			theUtil.lerp( zoom,ct.zoom,t ),
			Util2D.lerp( zoomLoc,ct.zoomLoc,t ),
			theUtil.lerp( near,ct.near,t ),
			theUtil.lerp( far,ct.far,t ), 
			theUtil.lerp( extra,ct.extra, t ));
	}

	@Override
	public boolean equals( Object obj ) {
		if ( obj == this ) {
			return true;
		}

		if ( !(obj instanceof CameraRecord )) {
			return false;
		}

		final CameraRecord cc = (CameraRecord)obj;
		// Exact floating equality is used and hashCode is not overridden, so equal records may
		// hash differently.
		return (( zoom == cc.zoom ) &&
		        ( near == cc.near ) &&
		        ( far == cc.far ) &&
		        ( extra == cc.extra ) &&
		        zoomLoc.equals( cc.zoomLoc ) &&
		        loc.equals( cc.loc ) &&
		        ref.equals( cc.ref ) &&
		        up.equals( cc.up ));
	}
}
