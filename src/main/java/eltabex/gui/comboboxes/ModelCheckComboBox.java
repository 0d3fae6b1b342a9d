/*
 * Combo box of the ModelCheck objects found under a model check manager, with no null entry and
 * the first check selected.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;

public class ModelCheckComboBox extends PyroComboBox<ModelCheck> {

  private static final long serialVersionUID = 6424981658258295174L;

  public ModelCheckComboBox(ModelCheckManager mCheckMgr) {
    super(mCheckMgr, ModelCheck.class);
  }
}
