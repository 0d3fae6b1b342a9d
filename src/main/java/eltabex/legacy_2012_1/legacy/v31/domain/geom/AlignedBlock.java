/*
 * Axis-aligned solid block that converts into an Obstruction carrying its box geometry, face
 * surfaces and option flags.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.Obstruction;

public final class AlignedBlock extends AAlignedFDSObject
{
	static final long serialVersionUID = 1L;

	private boolean d_thicken;
	private boolean d_permitHole;
	private boolean d_sawtooth;

	public AlignedBlock()
	{
		// These defaults give options 4 in convertOptions: holes permitted, no thicken, sawtooth
		// on.
		d_thicken = false;
		d_permitHole = true;
		d_sawtooth = true;
	}

	public IPyroObject convert()
	{
		Surface[] surfs = convertSurfs();
		Obstruction obst = new Obstruction(d_name, convertGeom(), surfs);
		convertProps(obst, convertOptions(d_permitHole, d_thicken, d_sawtooth));
		return obst;
	}
}
