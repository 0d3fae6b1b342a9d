package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;

/**
 * Entry point that a pick starts from. It exposes the pick configurations and spatial queries,
 * plus the visibility, occlusion and draw-order checks used to rank hits.
 */
public interface IPickRoot {
	/**
	 * Get list of current pick configurations.  Each pick configuration
	 * represents a cache of ray intersections that can be tested against.
	 * Therefore this should be viewed like an camera.
	 */
	public IPickConfig[] getPickConfigs();
	
	/**
	 * Do a query of the objects, find all objects
	 * that touch the query box. The query box will be in the object 
	 * space of the root.
	 */
	public void find( IPickConfig config, ITest<AABox> test, IResult<IPickable> result ); 
	
	
	/**
	 * Return true if the object is visible and selectable.
	 */
	public boolean isVisible( Object obj );
	
	/**
	 * Return true if the object should be rendered in wfram mode
	 */
	public boolean isWireframe( Object obj );
	
	
	/**
	 * Return true if the object should be used actively to occlude 
	 * other objects.
	 */
	public boolean isOcclusionSource( Object obj );
	
	/**
	 * Return true if the object can be occluded by OcclusionSuource(s)
	 */
	public boolean isOcclusionTarget( Object obj );
	
	/**
	 * Compare two objects to determine which objects 
	 * should be drawn first (background) and second (foreground)
	 * to ensure that this object comes out on top for rendering.
	 * Return -1 if a should be obj1 should be drawn first, 
	 * background, obj2 second, foreground.
	 * Return 0 if it does not matter: independent objects
	 * Return 1 if obj2 should be drawn first and obj1 second.
	 */
	public int compare( Object obj1, Object obj2 );
	
	
}
