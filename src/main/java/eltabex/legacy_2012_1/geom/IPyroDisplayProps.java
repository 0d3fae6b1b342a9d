package eltabex.legacy_2012_1.geom;

import eltabex.legacy_2012_1.domain.rasterization.FDSRasterization;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * Additional properties used for EltaBex's specific geometry ndoes.
 */
public interface IPyroDisplayProps extends IDisplayProps {
	/**
	 * Should we cut holes in any other object geometries?
	 * @return True if holes should be cut in other objects.
	 */
    public boolean getCutHoles();
    /** Gets the rasterizer used by this geometry */
    public FDSRasterization getRasterizer();
}
