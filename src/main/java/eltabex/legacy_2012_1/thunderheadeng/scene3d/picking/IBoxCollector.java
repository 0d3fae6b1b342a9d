package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

/**
 * Receives each object found by a box query or by a collect-all call.
 */
public interface IBoxCollector {
	
	/**
	 * Add object found within the box to the collection 
	 */
	public void add( Object obj );

}
