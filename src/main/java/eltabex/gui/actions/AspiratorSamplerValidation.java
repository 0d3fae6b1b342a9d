package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.aspiration.Aspirator;

/**
 * Flags the enabled aspiration detectors that have no enabled sampler connected: FDS needs at
 * least one sampling location for each aspiration detector, and disabled samplers are not
 * written.
 */
public class AspiratorSamplerValidation extends ARunFDSValidation {

	public AspiratorSamplerValidation(EltaBex app, PyroMod mod) {
		super(app, mod);
	}	// end of Constructor()


	@Override
	public Collection<IPyroObject> validateModel() {
		Collection<IPyroObject> invalid = new ArrayList<>();
		// Only enabled aspirators are checked, so a disabled aspirator is never reported.
		for (Aspirator asp : d_pyroMod.getDevices().flatten(Aspirator.class, (Aspirator a) -> a.isEnabled())) {
			// An aspirator with no sampler lines counts as unsampled, because anyMatch on an empty
			// stream is false. So does one whose samplers are all disabled.
			boolean sampled = asp.getSamplerLines().stream()
					.anyMatch(line -> line.d_sampler.isEnabled());
			if (!sampled) {
				invalid.add(asp);
			}
		}
		// An empty list means the model passes this rule.
		return invalid;
	}	// end of validateModel()


	@Override
	public Prompt getPrompt(Window owner, int issueSize) {
		String instructions = String.format(Intl.intl(
				"The model contains %d aspiration detectors that are not connected to any\n" +
				"enabled sampler. FDS requires at least one sampler for each aspiration detector.\n\n" +
				"Click OK to select the aspiration detectors.\n\n" +
				"Click Ignore to continue."), issueSize);

		Prompt p = new Prompt(owner, instructions);
		p.overrideButtonDesc(8, Intl.intl("Ignore"));
		return p;
	}	// end of getPrompt()


	@Override
	public String getValidationDescription() {
		return Intl.intl("Aspirator Sampler Validation");
	}	// end of getValidationDescription()

}	// end of class AspiratorSamplerValidation
