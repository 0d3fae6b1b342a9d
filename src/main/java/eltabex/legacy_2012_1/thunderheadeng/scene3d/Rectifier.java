package eltabex.legacy_2012_1.thunderheadeng.scene3d;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Swaps each coordinate on its own axis, so corners given in any order become a valid min/max
 * pair.
 */
public class Rectifier {
	
	//--Box
	/**rectifies a Box so that lower < upper, if it isn't already.*/
	public static boolean rectify(Point3d lower, Point3d upper){
		boolean valueChanged = false;
		// x
		if(upper.x<lower.x){
			double temp = upper.x;
			upper.x = lower.x;
			lower.x = temp;
			valueChanged = true;
		}
		// y
		if(upper.y<lower.y){
			double temp = upper.y;
			upper.y = lower.y;
			lower.y = temp;
			valueChanged = true;
		}
		// z
		if(upper.z<lower.z){
			double temp = upper.z;
			upper.z = lower.z;
			lower.z = temp;
			valueChanged = true;
		}
		
		return valueChanged;
	}//end_rectify
	
	//--Rectangle
	/**rectifies a Rectangle so that lower < upper, if it isn't already.*/
	public static boolean rectify(Point2d lower, Point2d upper){
		boolean valueChanged = false;
		// x
		if(upper.x<lower.x){
			double temp = upper.x;
			upper.x = lower.x;
			lower.x = temp;
			valueChanged = true;
		}
		// y
		if(upper.y<lower.y){
			double temp = upper.y;
			upper.y = lower.y;
			lower.y = temp;
			valueChanged = true;
		}

		return valueChanged;
	}//end_rectify
}
