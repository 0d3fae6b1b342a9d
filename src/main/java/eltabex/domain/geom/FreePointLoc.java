package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;

/** A location given by a geom, oriented according to the orientation vector, with a rotation. */
public class FreePointLoc implements Serializable {
	static final long serialVersionUID = 1L;
	
	// data
	public final IGeom			d_geom;		// non-null
	public final Vector3d 		d_orientation;	
	public final UnitDouble        d_rotation;
	
	/** @deprecated always 0 */
	@Deprecated public final int d_numPoints = 0;
	
	
	// ctors
	public FreePointLoc() {
		this(new Point(Geometry.UP3D_ZERO.getPoint3dValue(Geometry.LU)));
	}
	public FreePointLoc( IGeom geom ) {
		// The default orientation equals the base vector, giving an identity transform.
		this(geom,new Vector3d(0,0,-1));
	}
	public FreePointLoc( IGeom geom, Vector3d orientation ) {
		this(geom,orientation,new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
	}
	public FreePointLoc( IGeom geom, Vector3d orientation, UnitDouble rotation ) {
		d_geom = geom;
		d_orientation = orientation;
		d_rotation = rotation;
	}
	// works on a copy
	public FreePointLoc setGeom(IGeom p) {
		return new FreePointLoc(p,d_orientation,d_rotation);
	}
	public FreePointLoc setGeom(IGeom p, Vector3d v) {
		return new FreePointLoc(p,v,d_rotation);
	}
	
	
	// access
	private static final Vector3d s_baseRotVec = new Vector3d(0,0,-1);
	
	/** See class comments. */
	public Matrix4d toTransform() {
		// cf AttachedPointLoc.toTransform()
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		if ( !s_baseRotVec.equals(d_orientation) ) {
			Vector3d axis = Util3D.cross(s_baseRotVec,d_orientation);
			if ( axis.lengthSquared() == 0 ) axis.set(1,0,0);
			double angle = s_baseRotVec.angle(d_orientation);
			xform.mul(Util.rotMat(axis.x,axis.y,axis.z,angle));
		}
		// Turning about the base vector first is the same turn about the orientation.
		xform.mul(Util.rotMat(s_baseRotVec.x,s_baseRotVec.y,s_baseRotVec.z,d_rotation.getValue(SI.RADIAN)));
		return xform;
	}


	// overrides
	@Override 
	public boolean equals(Object obj) {
		if (false == (obj instanceof FreePointLoc)) {
			return false;
		}
		FreePointLoc loc = (FreePointLoc)obj;
		return d_geom.equals(loc.d_geom) && d_orientation.equals(loc.d_orientation) && d_rotation.equals(loc.d_rotation);
	}
	@Override	public int hashCode() {
		return 16851725 + d_geom.hashCode() + d_orientation.hashCode() + d_rotation.hashCode();
	}
	public void getBounds( AABox bb, Unit u ) {
		// The unit argument is ignored, and the box takes the geom's own coordinates.
		d_geom.getBoundingBox(bb);
	}
	public UnitAABox getBounds() {
		AABox box = new AABox();
		getBounds(box,Geometry.LU);
		return new UnitAABox(box,Geometry.LU);
	}
	
	
	
	public FreePointLoc transform(Matrix4d xform) {
		IGeom newGeom = d_geom.transform(new TransformInfo(xform),1);
		// The orientation turns with the geometry, as AttachedPointLoc.transform turns its normal,
		// and is renormalized because a scaling transform would change its length.
		Vector3d newOrientation = Util3D.xform(xform, d_orientation);
		newOrientation.normalize();
		return new FreePointLoc(newGeom,newOrientation,d_rotation);		
	}
	
}
