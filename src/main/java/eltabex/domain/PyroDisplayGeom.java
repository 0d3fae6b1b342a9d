package eltabex.domain;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Display geometry of a model object with what the 3D view needs beyond the geometry: the
 * properties of the inside of thickened geometry and the object's display options (bit 1: draw as
 * outline).
 */
public class PyroDisplayGeom extends DisplayGeom {

	/** Properties used to draw the interior (source side) of thickened geometry. */
	public final IPrimProps innerProps;

	/** Display options; bit 1 draws the geometry as an outline. */
	public final int options;

	public PyroDisplayGeom(DisplayGeom disp, IPrimProps innerProps, int options) {
		// Takes disp's node and props. disp itself is not kept.
		super(disp.node, disp.props);
		this.innerProps = innerProps;
		this.options = options;
	}
}
