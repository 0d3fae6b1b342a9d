package eltabex.gui.actions;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;

/** This class checks to ensures that the default stop time is not used.
 * 
 *
 */
public class DefaultStopTimeValidation extends ARunFDSValidation {

	public DefaultStopTimeValidation(EltaBex app, PyroMod mod) {
		super(app, mod);
	}	// end of Constructor()


	@Override
	public Collection<IPyroObject> validateModel() {
		// The whole model is reported as the single offending object when the stop time is still
		// the default.
		if (d_pyroMod.getSimParams().getTime().isStopTimeDefault()) {
			return Arrays.asList(new IPyroObject[]{d_pyroMod});
		} else {
			return Collections.EMPTY_LIST;
		}
	}	// end of validateModel()
	
	
	@Override
	public Prompt getPrompt(Window owner, int issueSize) {
		String instructions = Intl.intl("The simulation end time is set to the default 0.001 seconds. "
		+ "\nSimulation end time is set in Analysis -> Simulation Parameters... "
		+ "\n\nClick OK to abort simulation and return to EltaBex.");
		Prompt p = new Prompt(owner, instructions);
		// Button 8 is relabelled so the user can continue past this check.
		p.overrideButtonDesc(8, Intl.intl("Ignore"));
		return p;
	}	// end of getPrompt()


	@Override
	public String getValidationDescription() {
		return Intl.intl("Default Simulation End Time Validation");
	}	// end of getValidationDescription()

}	// end of class DefaultStopTimeValidation
