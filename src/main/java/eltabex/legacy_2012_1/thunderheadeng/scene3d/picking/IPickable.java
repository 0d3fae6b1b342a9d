package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;

/**
 * Camera picking interface for indentifying the closest intersection object to the camera
 */
public interface IPickable {
	
	
	/**
	 * Pick points in the ray frustrum. In the scene graph there may be a number of different 
	 * kinds of geometry sets, faces, volumes, etc.  Picking can only
	 * pick 1 type at a time.  To check for others, the test will need
	 * to repeat the operation for each type.
	 * @param result Results from the hit detection, may be null to indicate no result required
	 * @param test may be null for indicating no test required
	 */
	public void pickPoints( 
			IIsectCollector result, 
			IIsectFilter    filter,
			Point3d         rayEnd0, 
			Point3d         rayEnd1,
			Vector3d        rayNDir,
			ITest<AABox>    test );
	
	/**
	 * Pick boxes in the box frustrum. In the scene graph there may be a number of different 
	 * kinds of geometry sets, faces, volumes, etc.  Picking can only
	 * pick 1 type at a time.  To check for others, the test will need
	 * to repeat the operation for each type.
	 * @param region the test region to compare the boxes against
	 */
	public void pickBox( 
			IBoxCollector result, 
			IIsectFilter  filter,
			ConvexHull    region );

	
	
	/**
	 * Collect every object in the pickable and add them to 
	 * the result.
	 */
	public void getAll( 
		IBoxCollector result, 
		IIsectFilter  filter );
	
	
	
	
}
