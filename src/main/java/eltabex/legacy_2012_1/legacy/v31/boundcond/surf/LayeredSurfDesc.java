/*
 * Keeps the fields of an older layered surface description and rebuilds the current
 * LayeredSurfDesc from them in convert. The fields are public, and convert is the only place here
 * that reads them.
 */
package eltabex.legacy_2012_1.legacy.v31.boundcond.surf;

import eltabex.legacy_2012_1.domain.boundcond.surf.AOutFlowSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Fuel;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISlip;
import eltabex.legacy_2012_1.domain.boundcond.surf.SpecInjList;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition;
import eltabex.legacy_2012_1.domain.boundcond.surf.ZonePath;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class LayeredSurfDesc extends AOutFlowSurfDesc
{
	static final long serialVersionUID = 1L;
	
	public Fuel.IReaction d_iReac;
	public SurfComposition d_surfComp;
	public SpecInjList d_specInj;
	public boolean d_burnAway;
	public ZonePath d_leakPath;
	public UnitDouble d_surfDensity;

	public boolean invokesMixFrac()
	{
		// Reports no mixture fraction use, whatever the fields hold.
		return false;
	}

	public eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc convert()
	{
		// Geometry is always FLAT and slip is always ISlip.DEFAULT; d_partInj is not declared here
		// and comes from AOutFlowSurfDesc.
		return new eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc(
				eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc.Geometry.FLAT, ISlip.DEFAULT,
				d_iReac, d_surfComp,
				d_specInj, d_partInj,
				d_burnAway, d_leakPath, d_surfDensity);
	}
}
