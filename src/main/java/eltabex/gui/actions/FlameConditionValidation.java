package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;

/**
 * Flags the enabled objects that carry a burner surface when the model has no active reaction:
 * without a reaction FDS has no fuel to burn, so the fire cannot be simulated.
 */
public class FlameConditionValidation extends ARunFDSValidation {

	public FlameConditionValidation(EltaBex app, PyroMod mod) {
		super(app, mod);
	}	// end of Constructor()


	@Override
	public Collection<IPyroObject> validateModel() {
		// Any active reaction passes the whole model, so burners are looked for only when no
		// reaction is active.
		if (!d_pyroMod.getReactions().getActiveReactions().isEmpty()) {
			return Collections.emptyList();
		}

		Collection<IPyroObject> burners = new ArrayList<>();
		// Disabled objects are skipped even if they carry a burner surface.
		for (ISurfObj obj : d_pyroMod.getObstructions().flatten(ISurfObj.class, (ISurfObj o) -> o.isEnabled())) {
			for (Surface surf : obj.getSurfaces()) {
				// Null surfaces are skipped. One burner face is enough, whatever the object's
				// other surfaces are.
				if (surf != null && surf.getSurfDesc() instanceof BurnerSurfDesc) {
					// Each object is reported once, whatever number of burner faces it has.
					burners.add(obj);
					break;
				}
			}
		}
		// Empty when no enabled object has a burner surface, even with no reaction active.
		return burners;
	}	// end of validateModel()


	@Override
	public Prompt getPrompt(Window owner, int issueSize) {
		String instructions = String.format(Intl.intl(
				"The model contains %d objects with a burner surface, but no reaction is active.\n" +
				"Without a reaction there is no flame and the fire will not be simulated.\n" +
				"Reactions are set in Model -> Edit Reactions...\n\n" +
				"Click OK to select the burning objects and return to EltaBex.\n\n" +
				"Click Ignore to continue."), issueSize);

		Prompt p = new Prompt(owner, instructions);
		p.overrideButtonDesc(8, Intl.intl("Ignore"));
		return p;
	}	// end of getPrompt()


	@Override
	public String getValidationDescription() {
		return Intl.intl("Flame Condition Validation");
	}	// end of getValidationDescription()

}	// end of class FlameConditionValidation
