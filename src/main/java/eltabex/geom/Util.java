package eltabex.geom;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Misc utility functions
 */
public class Util {
	/**
	 * Converts a UnitDouble[] to a double[] to the desired unit
	 * 
	 * @param src				Values specified in the source unit
	 * @param desiredUnit		The unit the values will be converted to
	 * 
	 * @return					The values in the desired unit
	 */
	public static double[] convertArray(UnitDouble[] src, Unit desiredUnit) {
		double[] dest = new double[src.length];
		for(int i = 0; i < dest.length; i++) {
			dest[i] = src[i].getValue(desiredUnit);
		}
		return dest;
	}
	
	/**
	 * Convenience method to convert unit points in bulk
	 */
	public static Point3d[] convertArray(Unit desiredUnit, UnitPoint3D ... src) {
		Point3d[] dest = new Point3d[src.length];
		for(int m = 0; m < dest.length; m++) {
			dest[m] = src[m].getPoint3dValue(desiredUnit);
		}
		return dest;
	}

	/**
	 * Finds the volume between a min and max points, e.g. the bounding box
	 * 
	 * @param minu		Min point
	 * @param maxu		Max point
	 * 
	 * @return			Volume between the two points, in the cube of the min point's unit
	 */
	public static UnitDouble calcVolume(UnitPoint3D minu, UnitPoint3D maxu) {
		Unit u = minu.getUnit();
		Point3d min = minu.getPoint3dValue(u);
		Point3d max = maxu.getPoint3dValue(u);
		
		double dx = max.x - min.x;
		double dy = max.y - min.y;
		double dz = max.z - min.z;
		double volume = dx * dy * dz;
		
		return new UnitDouble(volume, u.pow(3));
	}
}
