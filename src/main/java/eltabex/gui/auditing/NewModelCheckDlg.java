package eltabex.gui.auditing;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;

import eltabex.Intl;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * A dialog for requesting the name and check type of a new model/library check 
 *
 */

public class NewModelCheckDlg extends guiDialog {
	
	/**
	 * Generated version UID
	 */
	private static final long serialVersionUID = 2841147844264291311L;
	/**
	 * The model check manager which controls the list containing the checks
	 */
	private ModelCheckManager d_mcMgr = null;
	/**
	 * The name of the model check
	 */
	private guiTextField d_name = null;
	/**
	 * The type of the model check (e.g. surface check, record check, etc.)
	 */
	private guiComboBox<String> d_checkType;
	
	/**
	 * Constructor for NewModelCheckDlg class
	 * @param parent The dialog which owns this one
	 * @param modelCheckMgr The model check manager to which this dialog will add the new model check
	 */
	public NewModelCheckDlg (Window parent, ModelCheckManager modelCheckMgr) {
		
		super (parent, Intl.intl("New Model Check"), 9);
		
		setSize (new Dimension (250, 150));
		
		// Set member data
		d_mcMgr = modelCheckMgr;
				
		
		// Set up GUI component values
		
		// Set up text field for name, use a unique name as a default name
		d_name = new guiTextField(generateUniqueName());
		
		d_checkType = new guiComboBox<String>();
		// These strings must match the constants that NewAction compares against. Any other entry
		// makes NewAction create no check.
		d_checkType.addItem(ModelCheckEditor.SURFACE_CHECK);
		d_checkType.addItem(ModelCheckEditor.RECORD_CHECK);
		
		// Set up the dialog's layout
		
		// Get the panel on which we'll lay out our GUI components
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		
		int row = 0;
		
		// Add text field in which user will enter the check's name
		GridBagUtil.add (dlgPanel, new guiLabel(Intl.intl("Check Name") + ":"), 0, row, 1, 1, 0, 0, 
				6, 12, 0, 0.0, 0.0, 17);
		// The label and the field share a row, and row++ after the field moves the next pair down
		// one row.
		GridBagUtil.add (dlgPanel, d_name, 1, row++, 1, 1, 0, 0, 
			6, 0, 2, 1.0, 0.0);
		
		// Add combo box in which user will choose the check type
		GridBagUtil.add (dlgPanel, new guiLabel(Intl.intl("Check Type") + ":"), 0, row, 1, 1, 0, 0, 
				6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add (dlgPanel, d_checkType, 1, row++, 1, 1, 0, 0, 
			6, 0, 2, 1.0, 0.0);
	} // constructor

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		
		String reqName = d_name.getText();
		
		// check/verify name
		if (nameInUse(reqName)) {
			String msg = Intl.intl("Rule name already in use.") + "\n" + Intl.intl("Each rule must have a unique name.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		else if (d_name.getText().length() < 1) {
			String msg = Intl.intl("You must name the rule.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		
		return true;
	}

	@Override
	public String getName() {
		// NewAction reads the chosen name through this override, which returns the text field's
		// value.
		return d_name.getValue();
	}
	
	/**
	 * Returns true if the specified name is already in use by another model check
	 */
	private boolean nameInUse(String name) {
		// Uniqueness is checked against the domain's registry of ModelCheck names, not against the
		// manager's list.
		return d_mcMgr.getDomain().getNames(ModelCheck.class).isRegistered(name);
	}
	
	/**
	 * Accessor for the check type the user selected
	 * @return one of the strings from ModelCheckEditor that corresponds to a class of checks
	 */
	public String getCheckType() {
		return d_checkType.getSelectedItem();
	}
	
	/**
	 * Returns a unique, unused ModelCheck name
	 */
	private String generateUniqueName() {
		return d_mcMgr.getDomain().getNames(ModelCheck.class).generateName();
	}	
}
