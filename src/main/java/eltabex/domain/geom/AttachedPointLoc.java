package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** A position+rotation defined by a (location & normal vector) point. */
public class AttachedPointLoc implements Serializable {
	static final long serialVersionUID = 1L;
	
	// data
	public final UnitPoint3D		d_location;
	public final Vector3d 			d_faceNormal;
	public final UnitDouble        d_rotation;
	
	
	// ctors
	public AttachedPointLoc() {
		this(Geometry.UP3D_ZERO);
	}
	public AttachedPointLoc(UnitPoint3D location) {
		// The default normal (0,0,-1) matches the base rotation vector, so toTransform adds no
		// rotation.
		this(location, new Vector3d(0,0,-1));
	}
	public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal) {
		this(location, faceNormal, new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
	}
	public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal, UnitDouble rotation) {
		d_location = location;
		d_faceNormal = faceNormal;
		d_rotation = rotation;
	}
	// works on a copy
	public AttachedPointLoc setLoc(Point3d p) {
		// Returns a new instance in Geometry.LU units and leaves this one unchanged.
		return new AttachedPointLoc(new UnitPoint3D(p, Geometry.LU), d_faceNormal, d_rotation);
	}
	
	
	// access
	private static final Vector3d s_baseRotVec = new Vector3d(0,0,-1);
	
	/** See class comments. */
	public Matrix4d toTransform() {
		// cf FreePointLoc.toTransform()
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		xform.setTranslation( d_location.getVector3dValue(Geometry.LU) );
		// Skipping the identical case keeps the zero cross product from being used as a rotation
		// axis.
		if ( !s_baseRotVec.equals(d_faceNormal) ) {
			Vector3d axis = Util3D.cross(s_baseRotVec,d_faceNormal);
			if ( axis.lengthSquared() == 0 ) axis.set(1,0,0); // any axis perpendicular to the base vector
			// Rotates the base vector onto the normal about their cross product; for example, a
			// normal of (1,0,0) gives a 90-degree turn about the y axis. An exactly opposite
			// normal (0,0,1) has a zero cross product, so it turns 180 degrees about the x axis.
			double angle = s_baseRotVec.angle(d_faceNormal);
			// The rotation is applied after the translation, so it turns the point about its own
			// location.
			xform.mul(Util.rotMat(axis.x,axis.y,axis.z,angle));
		}
		// Turning about the base vector first is the same turn about the face normal.
		xform.mul(Util.rotMat(s_baseRotVec.x,s_baseRotVec.y,s_baseRotVec.z,d_rotation.getValue(SI.RADIAN)));
		return xform;
	}

	public FreePointLoc toFreePoint() {
		return new FreePointLoc(new Point(d_location.getPoint3dValue(Geometry.LU)),d_faceNormal,d_rotation);
	}


	// overrides
	@Override 
	public boolean equals(Object obj) {
		if (false == (obj instanceof AttachedPointLoc)) {
			return false;
		}
		AttachedPointLoc loc = (AttachedPointLoc)obj;
		return d_location.equals(loc.d_location) && d_faceNormal.equals(loc.d_faceNormal) && d_rotation.equals(loc.d_rotation);
	}
	@Override	public int hashCode() {
		// The sum is consistent with equals because it uses the same three fields.
		return 596934774 + d_location.hashCode() + d_faceNormal.hashCode() + d_rotation.hashCode();
	}
	public void getBounds( AABox bb, Unit u ) {
		// Only the single location point is added, so the bounds have no extent.
		bb.add(d_location.getValue(u));
	}
	public UnitAABox getBounds() {
		AABox box = new AABox();
		getBounds(box,Geometry.LU);
		return new UnitAABox(box,Geometry.LU);
	}
	
	
	public AttachedPointLoc transform(Matrix4d xform) {
		UnitPoint3D newLoc = Geometry.xform(xform, d_location);
		Vector3d newNormal = Util3D.xform(xform, d_faceNormal);
		// The transformed normal is renormalized because a scaling transform would change its
		// length.
		newNormal.normalize();
		// The rotation angle is kept as is and is not affected by the transform.
		return new AttachedPointLoc(newLoc, newNormal, d_rotation);
	}

}
