package eltabex.legacy_2012_1.geom;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IPickable;

/**
 * Interface for a geometry model provides required information for modeling
 */
public interface IGeomSource extends eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IGeomSource, IPickable {

	/**
	 * Gets the bounds of this geometry.
	 * @return Dimensions of the bounding box
	 */
	public AABox getBounds();
}
