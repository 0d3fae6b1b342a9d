// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): display settings that also give the renderer's copy of each material.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

/** Display settings with the renderer's materials. */
public interface INativeDisplayProps extends IDisplayProps
{
	/** @return the renderer's copy of the material. */
	NativeMaterial getNativeMat(IMaterial m);
}
