/*
 * Base face that holds the surface assigned to one face of a legacy geometry object.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;

public abstract class AbstractFace implements IFace, Serializable
{
	static final long serialVersionUID = 1L;
	
	protected Surface d_surface;
	
	public Surface getSurface()
	{
		return d_surface;
	}
}
