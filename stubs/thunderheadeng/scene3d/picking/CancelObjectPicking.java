// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): thrown to stop picking the current object.
package thunderheadeng.scene3d.picking;

public class CancelObjectPicking extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelObjectPicking() {
	}
}
