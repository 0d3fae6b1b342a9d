// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): an object that hands display geometry to the scene.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

/** Supplies display geometry and its visibility to a scene. */
public interface IDisplayableGeomSrc
{
	/** @return the bounds of the geometry, or null if unknown. */
	public AABox getBounds();

	public boolean isVisible();

	public void setVisible(boolean visible);

	/** @return the geometry with its per-primitive display properties. */
	public DisplayGeom getDisplayGeom(IDisplayProps props);
}
