/*
 * Unaligned hole that converts into a domain Hole, using the wall geometry built from its segment,
 * elevations and thickness, with option flags 0.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.IPyroObject;

public class Hole extends AUnalignedFDSObject
{
	static final long serialVersionUID = 1L;
	
	public static class BlockFace extends AUnalignedFDSObject.BlockFace
		implements Serializable
	{
		static final long serialVersionUID = 1L;
	}

	public Hole()
	{
	}
	
	public IPyroObject convert()
	{
		eltabex.legacy_2012_1.domain.geom.Hole obst = new eltabex.legacy_2012_1.domain.geom.Hole(
				d_name, convertGeom());
		convertProps(obst, 0);
		return obst;
	}
}
