// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): entry point that picks start from.
package thunderheadeng.scene3d.picking;

/**
 * Entry point that a pick starts from: each pick runs in a session of its own.
 */
public interface IPickRoot {

	/** A new session; the picker calls begin() before and end() after using it. */
	public IPickSession beginPicking();
}
