package eltabex.legacy_2012_1.thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Constant points, vectors and matrices. They are shared instances: copy them before changing.
 */
public class GeomConstants
{
	/**
	 * These are mutable vecmath objects; writing to one changes it for every user.
	 */
	public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);

	public static final Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);
	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	public static final Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
	public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
	public static final Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
	public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);

	/**
	 * The Matrix4d constructor takes values row by row, so this is the identity.
	 */
	public static final Matrix4d IDENTITY4d = new Matrix4d(
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1);
}
