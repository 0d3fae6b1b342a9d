package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;

/**
 * Supplies per-view settings used to filter pick results.
 */
public interface IPickConfig {
	
	/** 
	 * Get the current clipping planes, these are checked for any 
	 * objects that did intersect the ray that do or do not occur the in 
	 * clippings.  Intersections outside allowed clippings are dropped.
	 */
	public ConvexHull getClippingRegion();
	
	
}
