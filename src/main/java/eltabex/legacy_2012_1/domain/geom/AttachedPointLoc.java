/*
 * Holds an immutable point attached to a face: a location, a face normal and a rotation angle.
 * Each change returns a new instance. fromLegacy converts it through a LegacyDictionary_2012_1,
 * toTransform builds a 4x4 placement matrix, and the bounds are the single location point. The
 * shorter constructors default the normal to (0,0,-1) and the rotation to 0 degrees.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class AttachedPointLoc implements Serializable, ILegacy_2012_1 {
    static final long serialVersionUID = 1L;

    public final UnitPoint3D d_location;
    public final Vector3d d_faceNormal;
    public final UnitDouble d_rotation;


    public AttachedPointLoc() {
	this(Geometry.UP3D_ZERO);
    }
    public AttachedPointLoc(UnitPoint3D location) {
	this(location, new Vector3d(0,0,-1));
    }
    public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal) {
	this(location, faceNormal, new UnitDouble(0, NonSI.DEGREE_ANGLE));
    }

    public AttachedPointLoc(
	    UnitPoint3D location,
	    Vector3d faceNormal,
	    UnitDouble rotation)
    {
	super();
	d_location = location;
	d_faceNormal = faceNormal;
	d_rotation = rotation;
    }

    @Override
    public eltabex.domain.geom.AttachedPointLoc fromLegacy(LegacyDictionary_2012_1 dict)
    {
	// Location and rotation are converted through dict; the same face normal Vector3d is handed to
	// the new object.
	return new eltabex.domain.geom.AttachedPointLoc(
		d_location.fromLegacy(dict),
		d_faceNormal,
		d_rotation.fromLegacy(dict)
	);
    }

    public AttachedPointLoc setLoc(Point3d p) {
	// p is read in Geometry.LU units; the normal and rotation are carried over unchanged.
	return new AttachedPointLoc(new UnitPoint3D(p, Geometry.LU), d_faceNormal,
		d_rotation);
    }

    /**
     * Matches the default normal, so a location built with the default normal gets no rotation in
     * toTransform.
     */
    private static final Vector3d s_baseRotVec = new Vector3d(0,0,-1);

    public Matrix4d toTransform() {
	Matrix4d xform = new Matrix4d();
	xform.setIdentity();
	// The translation is set first and the rotation is appended with mul, giving translate times
	// rotate, so a point is rotated about the local origin before it is moved to the location.
	xform.setTranslation(d_location.getVector3dValue(Geometry.LU));

	// rotate
	if (!s_baseRotVec.equals(d_faceNormal)) {
	    // For a normal of (1,0,0), the cross of (0,0,-1) with it is (0,-1,0) and the angle is pi/2
	    // radians, a quarter turn about -y.
	    Vector3d axis = Util3D.cross(s_baseRotVec, d_faceNormal);
	    double angle = s_baseRotVec.angle(d_faceNormal);
	    xform.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
	}
	return xform;
    }

    public FreePointLoc toFreePoint() {
	return new FreePointLoc(
		d_location,
		d_faceNormal,
		d_rotation
	);
    }

    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof AttachedPointLoc))
	    return false;
	AttachedPointLoc loc = (AttachedPointLoc)obj;
	return d_location.equals(loc.d_location) &&
		d_faceNormal.equals(loc.d_faceNormal) &&
		d_rotation.equals(loc.d_rotation);
    }

    @Override
    public int hashCode() {
	// The hash sums the same three fields that equals compares, so equal locations hash alike.
	return 596934774 + d_location.hashCode() +
		d_faceNormal.hashCode() +
		d_rotation.hashCode();
    }

    public void getBounds(AABox bb, Unit u) {
	// The caller's box only grows, by this one point expressed in unit u.
	bb.add(d_location.getValue(u));
    }

    public UnitAABox getBounds() {
	AABox box = new AABox();
	getBounds(box, Geometry.LU);
	return new UnitAABox(box, Geometry.LU);
    }

    public AttachedPointLoc transform(Matrix4d xform) {
	// The location takes the full transform; the normal goes through Util3D.xform and is then
	// normalized back to unit length; the rotation angle is copied unchanged.
	UnitPoint3D newLoc = Geometry.xform(xform, d_location);

	Vector3d newNormal = Util3D.xform(xform, d_faceNormal);
	newNormal.normalize();

	return new AttachedPointLoc(
		newLoc,
		newNormal,
		d_rotation
	);
    }
}
