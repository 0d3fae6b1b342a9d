package eltabex.legacy_2006_2;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * Class that contains methods for <code>Rectifying</code> pairs of points.
 * Rectifying swaps the coordinates of a minimum and maximum point as needed,
 * so that afterwards each coordinate of the minimum is not greater than the
 * matching coordinate of the maximum.
 */
public class Rectifier {

	/**
	 * Rectify Points3D 
	 * @param min	<code>minimum</code> point
	 * @param max	<code>maximum</code> point
	 * @return	<code>true</code> if points needed to be rectified, <code>false</code> otherwise
	 */
	public static boolean rectify( final UnitPoint3D min, final UnitPoint3D max ) {
		boolean rectified = false;

		// Each axis is checked and swapped on its own, so only inverted axes change. For example,
		// min (3,1,0) and max (1,2,0) become min (1,1,0) and max (3,2,0), and the method returns
		// true.
		if ( max.xu().compareTo( min.xu() ) < 0 ) {
   // The value of max is held before max is overwritten, because otherwise both points would end
   // with the old minimum.
   final UnitDouble temp = max.xu();
			max.setX( min.xu() );
			min.setX( temp );
			rectified = true;
		}

		if ( max.yu().compareTo( min.yu() ) < 0 ) {
			final UnitDouble temp = max.yu();
			max.setY( min.yu() );
			min.setY( temp );
			rectified = true;
		}

		if ( max.zu().compareTo( min.zu() ) < 0 ) {
			final UnitDouble temp = max.zu();
			max.setZ( min.zu() );
			min.setZ( temp );
			rectified = true;
		}
		
		return rectified;
	}
	
	/**
	 * Rectify Points3D 
	 * @param min	<code>minimum</code> point
	 * @param max	<code>maximum</code> point
	 * @return	<code>true</code> if points needed to be rectified, <code>false</code> otherwise
	 */
	public static boolean rectify( final Point3d min, final Point3d max ) {
		boolean rectified = false;

		// Equal values are not swapped, so a flat box leaves the points as they are and returns
		// false.
		if ( max.x < min.x ) {
			final double temp = max.x;
			max.x = min.x;
			min.x = temp;
			rectified = true;
		}

		if ( max.y < min.y ) {
			final double temp = max.y;
			max.y = min.y;
			min.y = temp;
			rectified = true;			
		}

		if ( max.z < min.z ) {
			final double temp = max.z;
			max.z = min.z;
			min.z = temp;
			rectified = true;			
		}
		
		return rectified;
	}

	/**
	 * Rectify Points2D 
	 * @param min	<code>minimum</code> point
	 * @param max	<code>maximum</code> point
	 * @return	<code>true</code> if points needed to be rectified, <code>false</code> otherwise
	 */
	public static boolean rectify( final Point2d min, final Point2d max ) {
		boolean rectified = false;

		// This is the same rule as the 3D version, applied to only two axes.
		if ( max.x < min.x ) {
			final double temp = max.x;
			max.x = min.x;
			min.x = temp;
			rectified = true;
		}

		if ( max.y < min.y ) {
			final double temp = max.y;
			max.y = min.y;
			min.y = temp;
			rectified = true;			
		}

		return rectified;
	}
}
