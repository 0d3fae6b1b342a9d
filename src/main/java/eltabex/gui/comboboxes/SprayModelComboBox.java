package eltabex.gui.comboboxes;

import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;

/**
 * A Combo Box that handles spray models.
 */
public class SprayModelComboBox extends PyroComboBox<SprayModel> {
	private static final long serialVersionUID = -3046342278447405286L;

	/**
	 * Constructor for a list without a default value
	 * @param manager SprayModelMgr corresponding to the combobox
	 */
	public SprayModelComboBox(SprayModelMgr manager) {
		// No null entry; the first model is selected by default.
		super(manager, SprayModel.class);
	}

	/**
	 * Selects the first spray model whose particle is of the type; the selection is left alone if
	 * there is none.
	 */
	public void selectFirstOfType(Particle.Type type) {
		for (int m = 0; m < getItemCount(); m++) {
			SprayModel spray = getItemAt(m);
			// Null items and models without a particle are skipped. The search runs from the top
			// and stops at the first match.
			if (spray != null && spray.getParticle() != null && spray.getParticle().isType(type)) {
				setSelectedIndex(m);
				return;
			}
		}
	}
}
