package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.Object3D;

/**
 * Draws the displays of all extent grids as one scene object, so the grids of a model are put in
 * (and taken out of) the scene once rather than one by one.
 */
public class GridRenderer extends Object3D implements IDisplayable
{
	/**
	 * The renderer owns these displays: dispose disposes each of them.
	 */
	private final List<GridDisplay> d_displays = new ArrayList<>();

	public GridRenderer()
	{
		nativeConstructed(GridRenderer.class);
	}

	public void addDisplay(GridDisplay display)
	{
		// A display added twice would be disposed twice and have its bounds added twice.
		if (!d_displays.contains(display))
			d_displays.add(display);
	}

	public void removeDisplay(GridDisplay display)
	{
		d_displays.remove(display);
	}

	public List<GridDisplay> getDisplays()
	{
		return Collections.unmodifiableList(d_displays);
	}

	@Override
	protected void addBounds(BoundsCalculator bc)
	{
		for (GridDisplay display : d_displays) {
			AABox bounds = display.getBounds();
			// A display without bounds yet adds nothing to the renderer's bounds.
			if (bounds != null)
				bc.add(bounds);
		}
	}

	@Override
	public void dispose()
	{
		for (GridDisplay display : d_displays)
			display.dispose();
		// Cleared so a second dispose, or a later add, does not dispose the same displays again.
		d_displays.clear();
	}
}
