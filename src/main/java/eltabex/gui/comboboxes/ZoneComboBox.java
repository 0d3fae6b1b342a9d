package eltabex.gui.comboboxes;

import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;

/**
 * A Combo Box that lists the zones of a model, the outer zone included.
 */
public class ZoneComboBox extends PyroComboBox<Zone> {
	/**
	 * Fixed so serialized forms of this class keep matching across builds.
	 */
	private static final long serialVersionUID = -1540218773601880163L;

	/**
	 * @param manager Corresponding manager
	 */
	public ZoneComboBox(ZoneMgr manager) {
		// No null entry; the first zone is selected by default.
		super(manager, Zone.class);
	}
}
