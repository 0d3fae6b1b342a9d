// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): receives the objects found by a box (region) pick.
package thunderheadeng.scene3d.picking;

/**
 * Receives each object found by a box query or by a collect-all call.
 */
public interface IBoxCollector {

	/** Add object found within the box to the collection. */
	public void add(Object obj);
}
