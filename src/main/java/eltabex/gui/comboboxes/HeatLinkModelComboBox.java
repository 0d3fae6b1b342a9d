package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;

public class HeatLinkModelComboBox extends PyroComboBox<HeatLinkModel>
{
	private static final long serialVersionUID = -4383410147128845797L;

	/**
	 * Constructor for a type ahead list without a default value
	 * @param manager HeatLinkModelMgr corresponding to the combobox
	 */
	public HeatLinkModelComboBox(HeatLinkModelMgr manager)
	{
		// No null entry; the first model is selected by default.
		super(manager, HeatLinkModel.class);
	}
	
	/**
	 * Constructor for a type ahead list with a default value
	 * @param manager HeatLinkModelMgr corresponding to the combobox
	 * @param defObj Default selected HeatLinkModel
	 */
	public HeatLinkModelComboBox(HeatLinkModelMgr manager, HeatLinkModel defObj)
	{
		// No null entry; when defObj is null nothing is selected, because selectFirstInstance is
		// not called.
		super(manager, defObj, HeatLinkModel.class);
	}

}
