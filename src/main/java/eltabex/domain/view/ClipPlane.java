/*
 * Wraps a plane as a view child object whose equality, and so its equivalence, follows the wrapped
 * plane.
 */
package eltabex.domain.view;

import eltabex.domain.APyroObject;
import eltabex.domain.geom.plane.IPlane;

public class ClipPlane extends APyroObject
{
	static final long serialVersionUID = 1L;

	private IPlane d_plane;
	
	public ClipPlane(IPlane plane)
	{
		d_plane = plane;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return (obj==this) ||
				(obj instanceof ClipPlane && ((ClipPlane) obj).d_plane.equals(d_plane));
	}
	
	public IPlane getPlane() { return d_plane; }
	
	public void setPlane(IPlane plane)
	{
		// Setting an equal plane keeps the current one and fires no change event.
		if (d_plane.equals(plane)) return;
		d_plane = plane;
		changedEvt();
	}

	@Override
	public boolean isEquiv(Object obj) { return equals(obj); }
}
