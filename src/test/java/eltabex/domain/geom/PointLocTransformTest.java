/*
 * Checks how a device location's rotation and orientation show up in its matrices, for both a free
 * point location and one attached to a face. With a quarter-turn rotation, toTransform must turn
 * local X by pi/2 compared with the unturned transform, and local -Z must still map onto the
 * normal. Turning a location with transform(...) must turn its orientation or face normal as the
 * matrix turns the vector (0,0,-1).
 */
package eltabex.domain.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.junit.jupiter.api.Test;

import eltabex.geom.Geometry;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;

/** The transform of a device location turns it by its rotation about its orientation. */
class PointLocTransformTest {

	@Test
	void rotationTurnsTheLocationAboutItsOrientation() {
		Vector3d normal = new Vector3d(0, 1, 0), side = new Vector3d(1, 0, 0);
		UnitDouble quarter = new UnitDouble(90, NonSI.DEGREE_ANGLE);
		Matrix4d unturned = new FreePointLoc(new Point(new Point3d()), normal).toTransform();
		for (Matrix4d turned : List.of(new FreePointLoc(new Point(new Point3d()), normal, quarter).toTransform(),
				new AttachedPointLoc(Geometry.UP3D_ZERO, normal, quarter).toTransform())) {
			// Local X is sent through the turned and unturned transforms, and the two results must
			// be pi/2 apart; the tolerance is 1e-9 rad.
			assertEquals(Math.PI / 2, apply(turned, side).angle(apply(unturned, side)), 1e-9);
			assertEquals(0, apply(turned, new Vector3d(0, 0, -1)).angle(normal), 1e-9);
		}
	}

	@Test
	void turningTheLocationTurnsItsOrientation() {
		Matrix4d quarterAboutX = new Matrix4d();
		quarterAboutX.rotX(Math.PI / 2);
		Vector3d down = new Vector3d(0, 0, -1), turned = apply(quarterAboutX, down);
		assertEquals(0, new FreePointLoc(new Point(new Point3d()), down).transform(quarterAboutX).d_orientation.angle(turned), 1e-9);
		assertEquals(0, new AttachedPointLoc(Geometry.UP3D_ZERO, down).transform(quarterAboutX).d_faceNormal.angle(turned), 1e-9);
	}

	/**
	 * Matrix4d.transform on a Vector3d uses only the rotation part and ignores translation, so the
	 * location's position has no effect on these angles. The input is copied first so that callers
	 * can reuse it.
	 */
	private static Vector3d apply(Matrix4d xform, Vector3d v) {
		Vector3d out = new Vector3d(v);
		xform.transform(out);
		return out;
	}
}
