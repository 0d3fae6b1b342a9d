package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;
import eltabex.geom.Geometry;

import thunderheadeng.util.theUtil;

/**
 * <pre>
 * HT3D Model requires Cell Size to be greater than 0.
 * </pre>
 *
 */
public class Domain3DHeatTransferModelValidation extends ARunFDSValidation {

	protected Domain3DHeatTransferModelValidation(EltaBex app, PyroMod mod) {
		super(app, mod);
	}	// end of Constructor()


	// Return the Surfaces that have HT3D enabled and a Cell Size not greater than 0:
	@Override
	public Collection<IPyroObject> validateModel() {
		// Only enabled geometry that carries surfaces is checked.
		final Collection<ISurfObj> surfObjs = d_pyroMod.getAllGeom().stream()
			.filter(g -> g.isEnabled() && g instanceof ISurfObj)
			.map(g -> (ISurfObj)g)
			.collect(Collectors.toList());

		final Collection<IPyroObject>	invalid = new ArrayList<>();
		
		for(ISurfObj surfObj : surfObjs) {
			for(Surface surface : surfObj.getSurfaces()) {
		// HT3D is on the Layers:
				if(!(surface.getSurfDesc() instanceof LayeredSurfDesc)) { continue; }
				
				final LayeredSurfDesc	desc = (LayeredSurfDesc)surface.getSurfDesc();
				
				final HeatTransfer3D	ht3d = desc.d_ht3d;
				
				// A heat transfer set to the normal direction only is not treated as 3D and needs
				// no cell size.
				final boolean	isHT3D = (ht3d != null) && !ht3d.d_normalDirectionOnly;

				if(!isHT3D) { continue; }

				// The cell size is taken in Geometry.LU units and counts as invalid when at or
				// below zero within a 1e-06 tolerance.
				if(theUtil.le0(ht3d.d_cellSize.getValue(Geometry.LU), 1e-06)) {
					// A surface shared by several objects is added once per object, so it can
					// appear more than once.
					invalid.add(surface);
				}
			}	// end of for(Surface...)
		}	// end of for(ISurfObj...)
		
		return invalid;
	}	// end of validateModel()


	@Override
	public Prompt getPrompt(Window owner, int issueSize) {
		String instructions = Intl.intl("The 3D Heat Transfer Model requires a Cell Size greater than 0."
			+ " \nIt should be set to the smallest cell size of any Mesh where the "
			+ "\nsurface is applied. "
			+ "\n\nClick OK to abort simulation and return to EltaBex.");

		Prompt p = new Prompt(owner, instructions);
		p.overrideButtonDesc(8, Intl.intl("Ignore"));
		return p;
	}	// end of getPrompt()


	@Override
	public String getValidationDescription() {
		return Intl.intl("Domain 3D Heat Transfer Model Validation");
	}	// end of getValidationDescription()

}	// end of class Domain3DHeatTransferModelValidation
