package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

/**
 * Supplies display geometry and its visibility flag to a scene.
 */
public interface IGeomSource {
	/**@return collated geometric display primitives*/
	public DisplayGeom getDisplayGeom(IDisplayProps props);
	
	/**@return true if this geometry is displayed*/
	public boolean isVisible();
	
	/**Sets visibility of geometry.
	 * @param v		if true, geometry becomes displayed
	 */
	public void setVisible(boolean v);
}
