// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): base of the objects of a scene; holds visibility and gives bounds; draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.INativelyMirrored;
import thunderheadeng.io.nativexfer.Native;

/**
 * Base of the objects of a scene. There is no native renderer: an object keeps its state in Java
 * and subclasses add their bounds through addBounds.
 */
public class Object3D
{
	private boolean d_visible = true;

	/**
	 * Called at the end of a subclass constructor. An object that mirrors its own state
	 * (INativelyMirrored) sends it the first time.
	 */
	protected void nativeConstructed(Class<?> type)
	{
		if (this instanceof INativelyMirrored)
			Native.manager.update((INativelyMirrored) this);
	}

	public void setVisible(boolean vis)
	{
		d_visible = vis;
	}

	public boolean isVisible()
	{
		return d_visible;
	}

	/** @return the bounds of the object (not valid if it is hidden or has none). */
	public AABox getBoundingBox()
	{
		return getBounds(new BoundsCalculator()).getBounds();
	}

	/** Adds the bounds of the object, if it is visible, to bc. */
	public BoundsCalculator getBounds(BoundsCalculator bc)
	{
		if (d_visible)
			addBounds(bc);
		return bc;
	}

	/** Adds the bounds of the object; objects without geometry add nothing. */
	protected void addBounds(BoundsCalculator bc)
	{
	}

	/** The object holds no resources outside Java: nothing to release. */
	public void dispose()
	{
	}
}
