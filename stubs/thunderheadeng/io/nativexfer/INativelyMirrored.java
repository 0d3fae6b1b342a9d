// Stand-in for the maker's thunderheadeng library (not available): INativelyMirrored, a Java
// object whose state is mirrored by a native display peer.
package thunderheadeng.io.nativexfer;

/**
 * Object whose state is mirrored by a native peer.
 */
public interface INativelyMirrored
{
	/**
	 * Writes the whole mirrored state; the order of writes is the layout the peer reads.
	 */
	void writeNativeData( INativeStream stream );

	/**
	 * Called once the state has been written, so that later changes mark the object dirty again.
	 */
	void markNativeClean();
}
