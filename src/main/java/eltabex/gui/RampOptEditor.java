package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * An editor for a Ramp which uses a ComboBox to choose whether to use a default ramp 
 * or a custom ramp from a table, and provides the means to edit the custom ramp.
 */
public class RampOptEditor {
	
	//ComboBox Indices
	public final int IX_DEFAULT;
	/**
	 * Each index is the position the option was added to the combo box, or -1 when that option was
	 * not requested. The default option is always added first, so with both options IX_DEFAULT is
	 * 0 and IX_FROM_TABLE is 1; with only Custom, IX_FROM_TABLE is 0.
	 */
	public final int IX_FROM_TABLE;
	
	/**
	 * Bit flags for the constructor's comboOptions argument; DEFAULT|CUSTOM (3) requests both
	 * options.
	 */
	public final static int DEFAULT = 1;
	public final static int CUSTOM  = 2;
	
	//ComboBox Options 
	public final static String STR_DEFAULT = Intl.intl("Default");
	public final static String STR_CUSTOM = Intl.intl("Custom");
	
	/**
	 * The combo box used to choose the ramp option.
	 */
	private guiComboBox<String> d_combo;
	
	/**
	 * A label to display the description of what the ramp controls.
	 */
	private guiLabel d_rampLab;
	
	/**
	 * A ValueField that displays a Ramp with default values.
	 */
	private ValueField<UnitDouble> d_defaultFld;

	/**
	 * A read-only ValueField for an automatically generated value.
	 */
	private ValueField<UnitDouble> d_autoFld;

	/**
	 * A button to edit a Ramp in a table.
	 */
	private JButton d_button;
	
	/**
	 * A panel that contains the ValueField (for displaying a default Ramp) and the Button (for editing a Ramp in a table).
	 */
	private guiPanel d_panel;
	
	/**
	 * A lookup table to get the correct tool tip to display according to current combo box index.
	 */
	private Hashtable d_tipTable = null;
	
	/**
	 * Action that opens the table editor for the custom ramp.
	 */
	private RampAction d_rampAction;
	
	/**
	 * Constructor.
	 * 
	 * @param label - a label for the ramp component.
	 * @param comboOptions - the types of ramp editors to include in the combo box. Values can be ORed and include:
	 *                       Default  - default ramp editor is include in combo box.
	 *                       Custom - From Table ramp editor is include in combo box. 
	 */
	public RampOptEditor(String label, int comboOptions) {
		
		// Counts the options added so far and becomes the next option's combo index. Only the
		// first option added starts visible.
		int comboIndex = 0;
		
		// Must exist before the items are added, because adding an item can select it and fire an
		// action event that runs updateComponents.
		d_combo = new PreFireComboBox();
			
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.;

		d_rampLab = new guiLabel(label+":");
		d_defaultFld = ValueFields.<UnitDouble>udFld(UnitSystem.getSource(UnitSystem.TIME));
		d_autoFld = ValueFields.<UnitDouble>udFld(UnitSystem.getSource(UnitSystem.TIME));
		
		d_defaultFld.setEditable(false);
		d_autoFld.setEditable(false);
		d_button = new JButton(Intl.intl("Edit Values")+"...");
		d_defaultFld.setValue((UnitDouble) TimeFunction.newDefault().val);

		//For display pretty
		Dimension d = d_defaultFld.getPreferredSize();
		// The default field, auto field and button share one preferred size, taken from the
		// button's width, so the editor cell keeps its width when the visible component changes.
		d.width = d_button.getPreferredSize().width;
		d_defaultFld.setPreferredSize(d);
		d_autoFld.setPreferredSize(d);
		d_button.setPreferredSize(d);

		d_panel = new guiPanel(gbl);
		
		// The panel is the owner marked modified when the table dialog returns a changed ramp.
		d_rampAction = new RampAction(d_panel);
		d_button.addActionListener(d_rampAction);

		if ((comboOptions&DEFAULT)!=0) {
			d_defaultFld.setVisible(comboIndex==0);
			d_combo.addItem(STR_DEFAULT);
			// Blank finals are assigned on every path of the constructor, so these values cannot
			// change after construction.
			IX_DEFAULT = comboIndex++; //Set here and here only.
			d_panel.add(d_defaultFld, gbc);
		} else {
			IX_DEFAULT = -1;
		}
		
		if ((comboOptions&CUSTOM)!=0) {
			d_button.setVisible(comboIndex==0);
			d_combo.addItem(STR_CUSTOM);
			IX_FROM_TABLE = comboIndex++; //Set here and here only.
			d_panel.add(d_button, gbc);
		} else {
			IX_FROM_TABLE = -1;
		}
		
		// Keeps the combo from shrinking below the width of its longest option.
		d_combo.setMinimumSize(d_combo.getPreferredSize());
		//Start with the default option selected.
		init(null);
	}

	/**
	 * Add the Ramp panel (composed of controls for the ramp and the ramp editor itself) to a panel.
	 * @param panel - the panel to which to add the ramp controls.
	 * @param beginCol - the column at which to start the ramp controls.
	 * @param beginRow - the row at which to start the ramp controls.
	 * @param top - the top padding around the ramp controls.
	 * @param left - the left padding around the ramp controls.
	 * @param bottom - the bottom padding around the ramp controls.
	 * @param right - the right padding around the ramp controls.
	 */
	public void addToPanel(guiPanel panel, int beginCol, int beginRow, int top, int left, int bottom, int right) {
		//Pack label, combo, and editor
		GridBagUtil.add(panel, getLabel(), beginCol+0, beginRow, 1, 1, top, left, bottom, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, getCombo(), beginCol+1, beginRow, 1, 1, top, 0, bottom, 6, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, getEditor(), beginCol+2, beginRow, 1, 1, top, 0, bottom, right, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
	}
	
	
	/**
	 * Combo box that updates the editor components before notifying its action listeners.
	 */
	private class PreFireComboBox extends guiComboBox {

		private static final long serialVersionUID = 4742729770060033745L;

		@Override
		protected void fireActionEvent() {
			// Visibility and the tool tip are updated before listeners run, so a listener reading
			// the editor sees the new option's components.
			updateComponents();
			super.fireActionEvent();
		}
	}
	
	/**
	 * Reflect a potential change in the selected ramp option - show/hide components as necessary and update
	 * the label tool tip.
	 */
	public void updateComponents() {
		// When an option is absent its index is -1; a selected index is never -1 unless nothing is
		// selected, so that option's component stays hidden.
		boolean def = (d_combo.getSelectedIndex()==IX_DEFAULT);
		boolean table = (d_combo.getSelectedIndex()==IX_FROM_TABLE);
		
		d_defaultFld.setVisible(def);
		d_button.setVisible(table);

		//Set tool tips
		if ((d_tipTable!=null) && (d_tipTable.containsKey(d_combo.getSelectedIndex()))) {
			d_rampLab.setToolTipText((String)d_tipTable.get(d_combo.getSelectedIndex()));
		} else {
			d_rampLab.setToolTipText(null);
		}

		// Needed because hiding one child and showing another changes the panel layout.
		d_panel.revalidate();
	}

	/**
	 * Get the chosen ramp depending on the ramp option chosen in this component.
	 * @return null for the default option, or the custom ramp.
	 */
	public Ramp getRamp() {
		Ramp rateRampup = null;
		String selectedItem = d_combo.getSelectedItem();
		// Identity comparison works because the combo holds these exact String constants. If
		// Custom was not offered, the result is null, the same as Default.
		if (selectedItem == STR_CUSTOM) {
			rateRampup = d_rampAction.d_ramp;
		} else if (selectedItem == STR_DEFAULT) {
			//ramp is null -> auto generated
			rateRampup = null;
		}
		return rateRampup;
	}
	
	/**
	 * Initialize the ramp editor with a given ramp. 
	 * @param ramp - the ramp with which to initialize the options editor and the ramp to be edited.
	 * 		 null -> default time function
	 * 		 non-null -> custom
	 */
	public void init(Ramp ramp) {
		// If Default was not offered, selecting STR_DEFAULT leaves the current selection
		// unchanged.
		if (ramp==null) {			
			//Set default
			d_combo.setSelectedItem(STR_DEFAULT);
		} else if (ramp!=null) {
			//Set Table
			d_rampAction.d_ramp = ramp;
			d_combo.setSelectedItem(STR_CUSTOM);
		}
	}

	/**
	 * Get the GUI components that comprise this ramp editor, for enabling and disabling special cases.
	 * @return an array containing the GUI components of this ramp editor.
	 */
	public Component[] getComponents() {
		return new Component[] {d_rampLab, d_combo, d_panel};
	}

	/**
	 * Get the label used by this ramp editor to describe itself.
	 * @return the ramp editor label.
	 */
	public guiLabel getLabel() {
		return d_rampLab;
	}
	
	/**
	 * Get the combo box used in this ramp editor to choose the ramp source.
	 * @return the combo box for this ramp editor.
	 */
	public guiComboBox getCombo() {
		return d_combo;
	}
	
	/**
	 * Get the ramp value fields and button that show the individual ramp source options.
	 * @return the components used to show the ramp options.
	 */
	public guiPanel getEditor() {
		return d_panel;
	}
	
	/**
	 * Get the button to edit a ramp in a table.
	 * @return the Edit Ramp Table button.
	 */
	public JButton getButton() {
		return d_button;
	}
	
	/**
	 * Get the Automatic ramp field.
	 * @return the Automatic ramp field.
	 */
	public ValueField getAutoField() {
		return d_autoFld;
	}

	/**
	 * Set the tool tip lookup table indexed by combo box index.
	 * @param h - the look up table.
	 */
	public void setToolTipLookUp(Hashtable h) {
		d_tipTable = h;
	}
	
	/**
	 * Action listener for using tabular ramp functions.
	 * @see RampFuncDlg
	 */
	public static class RampAction implements ActionListener {

		/**
		 * Object that owns the tabular function.
		 */
		private Modifiable d_owner;
		
		/**
		 * The ramp function being edited.
		 */
		private Ramp d_ramp;

		/**
		 * Construct an action listener to manage the selection, creation, and modification of
		 * tabular ramp functions.
		 * @param owner - the object that owns the current ramp.
		 */
		public RampAction(Modifiable owner) {
			d_owner = owner;
			// Starts with an empty time ramp, so getRamp and the dialog never see null before init
			// supplies a ramp.
			d_ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, UnitSystem.UNITLESS);
		}

		/**
		 * Get the current ramp function.
		 * @return the current ramp function.
		 */
		public Ramp getRamp() {
			return d_ramp;
		}
		
		/**
		 * Set the current ramp function.
		 * @param ramp - the new ramp function.
		 */
		public void setRamp(Ramp ramp) {
			d_ramp = ramp;
		}
		
		/* (non-Javadoc)
		 * A new tabular ramp function has been requested. If it is different, notify owner.
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			RampFuncDlg rampDlg = RampFuncDlg.newTimeFracDlg(d_ramp);
			// A result of 1 is treated as acceptance; any other result leaves the ramp unchanged.
			if (rampDlg.doModal() == guiDialog.OK) {
				Ramp postRamp = rampDlg.getRamp();
				// The owner is marked modified only when the edited ramp differs, so reopening and
				// accepting without changes leaves the model unmodified.
				if (!theUtil.equal(d_ramp, postRamp)) {
					d_ramp = postRamp;
					d_owner.setModified(true);
				}
			}
		}
	}
}
