package eltabex.legacy_2012_1.geom;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

/**
 * Misc utility functions
 */
public class Util {
	/**
	 * Converts a UnitDouble[] to a double[] to the desired unit
	 * 
	 * @param src            	Values specified in the source unit
	 * @param desiredUnit  		The unit the values will be converted to
	 * 
	 * @return              	The values in the desired unit
	 */
	public static double[] convertArray(UnitDouble[] src, Unit desiredUnit) {
		double[] dest = new double[src.length];
		for(int i = 0; i < dest.length; i++) {
			// The result has the same length and order as the source array.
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
     * @param minu    Min point
     * @param maxu    Max point
     * 
     * @return        Volume between the two points, volumes of (0,0,0) and (0,0,-10) will have 0 volume
     */
    public static UnitDouble calcVolume(UnitPoint3D minu, UnitPoint3D maxu) {
        // Both points are read in the first point's unit, so the result is in that unit cubed.
        Unit u = minu.getUnit();
        Point3d min = minu.getPoint3dValue(u);
        Point3d max = maxu.getPoint3dValue(u);
        
        double dx = max.x - min.x;
        double dy = max.y - min.y;
        double dz = max.z - min.z;
        // Negative extents are not clamped; one reversed axis gives a negative volume, and a zero
        // extent gives 0.
        double volume = dx * dy * dz;
        
        return new UnitDouble(volume, u.pow(3));
    }
}
