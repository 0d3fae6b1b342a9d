// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): an object that can be placed in a scene.
package thunderheadeng.scene3d.nativebuffered;

/** An object that can be placed in a scene. */
public interface IDisplayable
{
	/** Releases what the object holds for display. */
	void dispose();
}
