package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

/**
 * An interface for objects that wrap (and thus dispose) native resources.
 */
public interface IDisplayable {
	/**
	 * Releases the wrapped native resources.
	 */
	void dispose();
}
