package eltabex.mv.snappers;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * Something the cursor snaps to in the model view (origin, grids, points). It is found by the
 * pick root like other pickable geometry and may show itself.
 */
public interface ISnapper extends IPickable, IDisplayableGeomSrc
{
}
