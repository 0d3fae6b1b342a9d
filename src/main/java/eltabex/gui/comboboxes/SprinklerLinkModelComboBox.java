package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;

/**
 * A Combo Box that handles the sprinkler link models of the given manager.
 */
public class SprinklerLinkModelComboBox extends PyroComboBox<SprinklerLinkModel>
{
	private static final long serialVersionUID = 2291871513016740823L;

	/**
	 * Constructor for a type ahead list without a default value
	 * @param manager SprinklerLinkModelMgr corresponding to the combobox
	 */
	public SprinklerLinkModelComboBox(SprinklerLinkModelMgr manager)
	{
		// No null entry; the first model is selected by default.
		super(manager, SprinklerLinkModel.class);
	}
}
