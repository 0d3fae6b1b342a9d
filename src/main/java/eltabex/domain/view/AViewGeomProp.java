/*
 * Adds a visibility flag, visible by default, to a view property that supplies geometry; changing
 * the flag fires a visibility-changed event.
 */
package eltabex.domain.view;

import java.io.Serializable;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;

public abstract class AViewGeomProp<T> extends ViewProp<T> implements IPyroGeomSrc, Serializable
{
	static final long serialVersionUID = 1L;

	private boolean d_visible = true;
	
	public AViewGeomProp(T val)
	{
		super(val);
	}
	
	@Override
	public boolean isVisible() { return d_visible; }
	
	@Override
	public void setVisible(boolean visible)
	{
		// Skips unchanged values so no event fires.
		if (d_visible==visible) return;
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}
}
