package eltabex.legacy_2012_1.thunderheadeng.units;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

/**
 * Geometric helpers on unit-aware points.
 */
public class GeomUtil
{
	/** @return the point transformed by the matrix, in the point's unit. */
	public static UnitPoint3D xform(Matrix4d xform, UnitPoint3D p)
	{
		Point3d v = p.getPoint3dValue(p.getUnit());
		xform.transform(v);
		return new UnitPoint3D(v, p.getUnit());
	}

	/**
	 * Orders two corner points axis by axis.
	 * @return {min, max}, both in p1's unit
	 */
	public static UnitPoint3D[] rectify(UnitPoint3D p1, UnitPoint3D p2)
	{
		Unit u = p1.getUnit();
		double x1 = p1.x(), y1 = p1.y(), z1 = p1.z();
		double x2 = p2.x(u), y2 = p2.y(u), z2 = p2.z(u);
		return new UnitPoint3D[] {
			new UnitPoint3D(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), u),
			new UnitPoint3D(Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2), u) };
	}
}
