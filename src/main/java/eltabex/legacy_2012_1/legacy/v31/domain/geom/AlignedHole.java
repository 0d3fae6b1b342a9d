/*
 * Axis-aligned hole that converts into a domain Hole with its box geometry and no option flags.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.IPyroObject;

public final class AlignedHole extends AAlignedFDSObject
{
	static final long serialVersionUID = 1L;
	
	private static final double ALPHA = 0.4;
	/**
	 * Gray with alpha (int)(255 * 0.4) = 102.
	 */
	public static final Color DEF_COLOR =
		new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(),
				Color.GRAY.getBlue(), (int)(255 * ALPHA));

	public AlignedHole()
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
