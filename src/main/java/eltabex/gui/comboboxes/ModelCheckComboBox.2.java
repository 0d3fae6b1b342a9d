package eltabex.gui.comboboxes;

import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;

public class ModelCheckComboBox extends PyroComboBox<ModelCheck> {

	private static final long serialVersionUID = 6424981658258295174L;

	/**
	 * Standard constructor
	 *
	 */
	public ModelCheckComboBox(ModelCheckManager mCheckMgr) {
		// No null entry; the first check is selected by default.
		super(mCheckMgr, ModelCheck.class);
	}

}
