// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): displays the geometry of a source; reads the source's display geometry on creation and update and keeps its bounds; draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * Shows the display geometry of a source. The geometry is read when the display is made and on
 * update(); only its bounds are kept.
 */
public class GeomDisplay extends Object3D implements IDisplayable
{
	private final INativeDisplayProps d_dispProps;
	private IDisplayableGeomSrc d_source;
	private IPrimTransformAnim d_anim;
	private boolean d_selected = false;
	private AABox d_bounds = new AABox();

	public GeomDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source)
	{
		this(dispProps, source, null);
	}

	/** @param anim moves primitives while a transform is previewed (null for none) */
	public GeomDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source, IPrimTransformAnim anim)
	{
		d_dispProps = dispProps;
		d_source = source;
		d_anim = anim;
		update();
	}

	public INativeDisplayProps getDisplayProps()
	{
		return d_dispProps;
	}

	public IDisplayableGeomSrc getSource()
	{
		return d_source;
	}

	public void setSource(IDisplayableGeomSrc source)
	{
		d_source = source;
		update();
	}

	/** Reads the display geometry of the source again. */
	public void update()
	{
		DisplayGeom dg = d_source.getDisplayGeom(d_dispProps);
		d_bounds = (dg != null) ? dg.node.getBoundingBox(new AABox()) : new AABox();
	}

	public void setSelected(boolean selected)
	{
		d_selected = selected;
	}

	public boolean isSelected()
	{
		return d_selected;
	}

	public void setTransformAnim(IPrimTransformAnim anim)
	{
		d_anim = anim;
	}

	public IPrimTransformAnim getTransformAnim()
	{
		return d_anim;
	}

	@Override
	protected void addBounds(BoundsCalculator bc)
	{
		bc.add(d_bounds);
	}
}
