package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Dimension;

/**
 * A virtual buffer for rendering scenes.
 */
public interface IVirtualRenderSurface extends IRenderSurface {

	/**
	 * The largest size this virtual buffer can take.
	 */
	Dimension getMaximumSize();
}
