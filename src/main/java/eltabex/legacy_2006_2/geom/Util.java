package eltabex.legacy_2006_2.geom;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * A helper class to do geometric conversions (e.g. Quad to a plane
 * or UnitPoint3D[] to Point3d[])
 */
public class Util
{
	public Util()
	{

	}

	/**
	 * Retrieves a plane (i.e. a Vector4d object) from a Quad.
	 * 
	 * @param quad  The quad to retrieve the plane from.
	 * @return      The Vector4D object that is the plane.
	 */
	public static Vector4d planeFromQuad(Quad quad)
	{
		// Each coefficient is a 3x3 determinant over the first three corners only; the fourth quad
		// point is never read, so a non-planar quad yields the plane through its first three
		// corners.
		Matrix3d minorX = new Matrix3d(1, quad.getPoint(0).y, quad.getPoint(0).z,
			                             1, quad.getPoint(1).y, quad.getPoint(1).z,
			                             1, quad.getPoint(2).y, quad.getPoint(2).z);

		Matrix3d minorY = new Matrix3d(quad.getPoint(0).x, 1, quad.getPoint(0).z,
                                   quad.getPoint(1).x, 1, quad.getPoint(1).z,
                                   quad.getPoint(2).x, 1, quad.getPoint(2).z);

		Matrix3d minorZ = new Matrix3d(quad.getPoint(0).x, quad.getPoint(0).y, 1,
                         					     quad.getPoint(1).x, quad.getPoint(1).y, 1,
                                     	 quad.getPoint(2).x, quad.getPoint(2).y, 1);

		Matrix3d minorD = new Matrix3d(quad.getPoint(0).x, quad.getPoint(0).y, quad.getPoint(0).z,
                         				     quad.getPoint(1).x, quad.getPoint(1).y, quad.getPoint(1).z,
                                     quad.getPoint(2).x, quad.getPoint(2).y, quad.getPoint(2).z);

		// The result holds (a, b, c, d) for a*x + b*y + c*z + d = 0. Example: corners (0,0,1),
		// (1,0,1), (0,1,1) give (0, 0, 1, -1), the plane z = 1. Collinear corners give all zeros.
		return new Vector4d(minorX.determinant(),
		                              minorY.determinant(),
		                              minorZ.determinant(),
		                              -minorD.determinant());
	}

	/**
	 * Converts a Thunderhead Point3d object to a regular Point3d
	 * object.
	 * 
	 * @param teciPoint  The point to convert.
	 * @return           The converted point.
	 */
	public static Point3d convertPoint(Point3D teciPoint)
	{
		return new Point3d(teciPoint.x, teciPoint.y, teciPoint.z);
	}

	/**
	 * Converts an array of UnitDoubles to an array of doubles, converting
	 * to the desired unit.
	 * 
	 * @param src          The array to convert.
	 * @param desiredUnit  The desired unit.
	 * @return             The converted values as an array of doubles.
	 */
	public static double[] convertArray(UnitDouble[] src, Unit desiredUnit)
	{
		// An empty source gives an empty result; a null element throws before the array is
		// returned.
		double[] dest = new double[src.length];
		
		for(int i=0; i<dest.length; i++)
			dest[i] = src[i].getValue(desiredUnit);
		
		return dest;
	}

	/**
	 * Converts an array of UnitPoint3D objects too an array
	 * of regular Point3d objects, converting to a desired
	 * unit.
	 * 
	 * @param desiredUnit  The desired unit.
	 * @param src          The source array.
	 * @return             The converted values.
	 */
	public static Point3d[] convertArray(Unit desiredUnit, UnitPoint3D... src)
	{
		// Output order matches the input order one for one.
		Point3d[] dest = new Point3d[src.length];

		for(int i=0; i<dest.length; i++)
			dest[i] = src[i].getPoint3dValue(desiredUnit);

		return dest;
	}

	/**
	 * Converts an array of Point3d objects to an array
	 * of UnitPoint3D objects, specifying the source
	 * units.
	 * 
	 * @param srcUnit  The unit that all points are given in.
	 * @param src      The source array.
	 * @return         The converted values.
	 */
	public static UnitPoint3D[] convertArray(Unit srcUnit, Point3d... src)
	{
		// Every point is tagged with the same source unit; no value is converted here.
		UnitPoint3D[] dest = new UnitPoint3D[src.length];

		for(int i=0; i<dest.length; i++)
			dest[i] = new UnitPoint3D(src[i], srcUnit);

		return dest;
	}
}
