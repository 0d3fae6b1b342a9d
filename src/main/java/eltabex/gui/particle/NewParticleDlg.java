package eltabex.gui.particle;

import java.awt.Component;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.gui.comboboxes.ParticleComboBox;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;

//
//	NewParticleDlg
//
//	A class derived from guiDialog used to query the user for a particle name and template for creation of a new particle.
//
public class NewParticleDlg extends guiDialog {

	private static final long	serialVersionUID	= -8132843260894962985L;

	//
	//---------- Data Members ----------
	//

	// The particle manager passed upon construction.
	private final ParticleList d_partMgr;

	// Particle name.
	private final guiTextField d_name;

	// Particle type selector.
	private final guiRadioButton d_typeCB;

	// Particle description combo box.
	private final PartDescCombo d_typeCombo;

	// Particle template selector.
	private final guiRadioButton d_templateCB;

	// Particle template combo box.
	private final ParticleComboBox d_templateCombo;

	//
	//---------- Construction ----------
	//

	//	Constructs a new particle dialog for the given list.
	//
	public NewParticleDlg(final ParticleList partMgr) {
		// The trailing 9 is passed through to guiDialog unchanged.
		super(Application.getApp().getActiveFrame(), Intl.intl("New Particle"), 9);
		d_partMgr = partMgr;

		// Particle name.
		d_name = new guiTextField(d_partMgr.getDomain().getNames(Particle.class).generateName());

		// Particle type.
		d_typeCB = new guiRadioButton(Intl.intl("Particle Type:"));
		d_typeCombo = new PartDescCombo();
		LinkStatus.link(d_typeCB, new Component[]{d_typeCombo});

		// Particle template.
		d_templateCB = new guiRadioButton(Intl.intl("Particle Template:"));
		d_templateCombo = new ParticleComboBox(partMgr);
		LinkStatus.link(d_templateCB, new Component[]{d_templateCombo});
		guiUtil.group(new AbstractButton[]{d_typeCB, d_templateCB});

		final GridBagHelper gb = new GridBagHelper(getDialogPane());

		// Add particle name.
		gb.addRow(Intl.intl("Particle Name:"), d_name, 0, 1.0);

		// With no particles to copy, the template choice is left out and the type combo gets a
		// plain label, so d_typeCB is never shown but is still selected below, which makes
		// create() always take the type branch.
		if (d_partMgr.flatten(Particle.class).isEmpty())
			gb.addRow(Intl.intl("Particle Type:"), d_typeCombo, 0);
		else {
			gb.addRow(d_typeCB, d_typeCombo, 1.0);
			gb.addRow(d_templateCB, d_templateCombo, 1.0);
		}
		gb.finalizeRows();
		// Selecting the type button after grouping means create() builds from a type by default,
		// and the template combo starts disabled through its link.
		d_typeCB.setSelected(true);
	}

	//
	//---------- IEditor interface ----------
	//

	//	Override validateData to ensure that the particle name is present and was not already used in partMgr.
	//
	@Override
	public boolean validateData(boolean showWarn, final boolean allowModify) {
		if (!super.validateData(showWarn, allowModify))
			return false;

		// The name is trimmed before the empty and duplicate checks, so a name of only spaces is
		// rejected.
		final String reqName = d_name.getText().trim();
		if (reqName.length() < 1) {
			final String msg = Intl.intl("You must name the particle.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		// Uniqueness is checked against the domain's particle name registry, the same one that
		// produced the suggested name.
		if (d_partMgr.getDomain().getNames(Particle.class).isRegistered(reqName)) {
			final String msg = Intl.intl("Particle name is already in use.") + "\n" + Intl.intl("Each particle must have a unique name.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		return true;
	}

	//
	//---------- Operations ----------
	//

	//	Creates the particle.
	//
	public Particle create() {

		// Create a new particle from scratch if user selected to build one using type dropdown.
		if (d_typeCB.isSelected()) {
			final PyroMod domain = d_partMgr.getDomain();

			// Retrieve the selected particle type.
			final String sType = d_typeCombo.getSelectedItem();

			// Massless tracer.
			if (sType == PartDescCombo.MASSLESS_TRACER)
				return new Particle(d_name.getValue(), Particle.Type.TRACER, new Output(1), null);

			// The liquid droplet.
			if (sType == PartDescCombo.LIQUID) {
				// Create a new liquid particle.
				final Particle result = new Particle(d_name.getValue(), Particle.Type.LIQUID, new Output(10), null);

				// Assign water vapor as default liquid species provided there is a valid PyroMod domain.
				final ExSpec spec = domain != null ? domain.getExSpecList().find(ExSpecList.Predefined.WATER_VAPOR.getName(), ExSpec.class, true) : null;
				// When the domain is not a PyroMod or water vapor is not found, the species is set
				// to null.
				result.setSpecies(spec);
				return result;
			}

			// Otherwise assume the only option left is a solid particle.
			else {
				// Create a new solid particle.
				final Particle result = new Particle(d_name.getValue(), Particle.Type.SOLID, new Output(10), null);

				// Assign the default surface object for the new particle if a valid PyroMod domain exists.
				final Surface surf = domain != null ? domain.getSurfaceMgr().getDefaultSurfaceObj() : null;
				// The surface is null when no PyroMod domain is available.
				result.setSurface(surf);
				return result;
			}
		}

		// Otherwise build a particle from the selected template within the template particle combo box.
		else {
			// Reaching here means the template button was selected, which can only happen when at
			// least one particle existed and the template row was added.
			assert d_templateCB.isSelected();
			final Particle tpart = d_templateCombo.getSelectedItem();
			// The template is cloned so that renaming the new particle leaves the selected
			// template unchanged.
			final Particle newPart = (Particle) tpart.clone();
			newPart.setName(d_name.getValue());
			return newPart;
		}
	}
}
