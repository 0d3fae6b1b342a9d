/*
 * Holds an immutable free point placement: a location, an orientation vector and a rotation angle.
 * Each change returns a new instance. fromLegacy turns the converted location into a Point in
 * Geometry.LU units, toTransform builds a 4x4 placement matrix, and transform maps the whole
 * placement through a matrix. The shorter constructors default the orientation to (0,0,-1) and the
 * rotation to 0 degrees.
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

import thunderheadeng.geometry.objs.Point;

public class FreePointLoc implements Serializable, ILegacy_2012_1 {
    static final long serialVersionUID = 1L;

    public final UnitPoint3D d_location;
    public final Vector3d d_orientation;
    public final UnitDouble d_rotation;


    public FreePointLoc() {
	this(Geometry.UP3D_ZERO);
    }
    public FreePointLoc(UnitPoint3D location) {
	this(location, new Vector3d(0,0,-1));
    }
    public FreePointLoc(UnitPoint3D location, Vector3d orientation) {
	this(location, orientation, new UnitDouble(0, NonSI.DEGREE_ANGLE));
    }

    public FreePointLoc(
	    UnitPoint3D location,
	    Vector3d orientation,
	    UnitDouble rotation)
    {
	super();
	d_location = location;
	d_orientation = orientation;
	d_rotation = rotation;
    }

    @Override
    public eltabex.domain.geom.FreePointLoc fromLegacy(LegacyDictionary_2012_1 dict) {
	// The location is converted through dict and read as a Point3d in Geometry.LU before being
	// wrapped in a Point; the orientation vector is passed as the same object.
	return new eltabex.domain.geom.FreePointLoc(
		new Point(d_location.fromLegacy(dict).getPoint3dValue(Geometry.LU)),
		d_orientation,
		d_rotation.fromLegacy(dict));
    }

    public FreePointLoc setLoc(Point3d p) {
	// p is read in Geometry.LU units; the orientation and rotation are kept.
	return new FreePointLoc(new UnitPoint3D(p, Geometry.LU), d_orientation,
		d_rotation);
    }

    /**
     * Equals the default orientation, so a default placement yields a pure translation.
     */
    private static final Vector3d s_baseRotVec = new Vector3d(0,0,-1);

    public Matrix4d toTransform() {
	Matrix4d xform = new Matrix4d();
	xform.setIdentity();
	// mul later appends the rotation, giving translate times rotate: the rotation is about the
	// local origin, then the result is moved to the location.
	xform.setTranslation(d_location.getVector3dValue(Geometry.LU));

	// rotate
	if (!s_baseRotVec.equals(d_orientation)) {
	    // For an orientation of (0,1,0), the cross of (0,0,-1) with it is (1,0,0) and the angle is
	    // pi/2 radians, a quarter turn about +x.
	    Vector3d axis = Util3D.cross(s_baseRotVec, d_orientation);
	    double angle = s_baseRotVec.angle(d_orientation);
	    xform.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
	}
	return xform;
    }

    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof FreePointLoc))
	    return false;
	FreePointLoc loc = (FreePointLoc)obj;
	return d_location.equals(loc.d_location) &&
		d_orientation.equals(loc.d_orientation) &&
		d_rotation.equals(loc.d_rotation);
    }

    @Override
    public int hashCode() {
	// The hash sums the same three fields that equals compares.
	return 16851725 + d_location.hashCode() +
		d_orientation.hashCode() +
		d_rotation.hashCode();
    }

    public void getBounds(AABox bb, Unit u) {
	// The box is only grown, by the location expressed in unit u.
	bb.add(d_location.getValue(u));
    }

    public UnitAABox getBounds() {
	AABox box = new AABox();
	getBounds(box, Geometry.LU);
	return new UnitAABox(box, Geometry.LU);
    }

    public FreePointLoc transform(Matrix4d xform) {
	UnitPoint3D newLoc = Geometry.xform(xform, d_location);

	Vector3d newOrient = Util3D.xform(xform, d_orientation);
	// Normalized because the matrix may scale the vector; the rotation angle is copied unchanged.
	newOrient.normalize();

	return new FreePointLoc(
		newLoc,
		newOrient,
		d_rotation
	);
    }
}
