/*
 * Display properties that also map a scene material to its native Material.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IMaterial;

public interface INativeDisplayProps extends IDisplayProps {
	Material getNativeMat(IMaterial m);
}
