package eltabex.mv.displays;

import java.util.Collection;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * The display of one object in the model view. It hands its display objects to the scenes of
 * each render target and picks for the object it shows.
 */
public interface IPyroDisplay extends IPickable {

	/** Adds the display objects drawn for the given render target. */
	public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays);

	/** Rebuilds the display from the current state of its object. */
	public void update();

	/**
	 * Displays that ignore this keep reporting true from isVisible.
	 */
	public void setVisible(boolean visible);

	/** Displays that do not track their visibility report true. */
	public default boolean isVisible() { return true; }

	/**
	 * Displays that ignore this keep reporting false from isSelected, so callers cannot rely on
	 * the state being kept.
	 */
	public void setSelected(boolean selected);

	/** Displays that do not track their selected state report false. */
	public default boolean isSelected() { return false; }
}
