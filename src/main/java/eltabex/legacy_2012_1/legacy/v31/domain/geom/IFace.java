/*
 * Face of a legacy geometry object that reports its assigned surface.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;

public interface IFace extends Cloneable
{
	public Surface getSurface();
}
