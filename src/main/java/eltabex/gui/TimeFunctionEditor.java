package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.JButton;

import org.jscience.physics.units.SI;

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
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.theUtil;

/**
 * An editor for a {@link TimeFunction} (how a value ramps up over time): a combo box chooses the
 * default function, a hyperbolic tangent or t-squared ramp-up with its time, or a custom ramp
 * edited in a table; the editor next to the combo box shows what the choice needs.
 */
public class TimeFunctionEditor {

	/**
	 * Bit flags for the constructor's options, which choices the combo box offers; they are listed
	 * in this order.
	 */
	public static final int DEFAULT = 1;
	public static final int TANH = 4;
	public static final int TSQUARED = 8;
	public static final int CUSTOM = 16;

	// Combo box choices (compared by identity)
	public static final String STR_DEFAULT = Intl.intl("Default");
	/**
	 * getSelectedItem returns the very object that was added, so == against these constants works.
	 * An equal string made elsewhere would match no choice.
	 */
	public static final String STR_TANH = Intl.intl("Tanh");
	public static final String STR_TSQUARED = Intl.intl("T-squared");
	public static final String STR_CUSTOM = Intl.intl("Custom");

	private final guiLabel d_label;
	private final guiComboBox<String> d_combo;

	/** Holds the field or button of the current choice. */
	private final guiPanel d_editor;
	/** Shows the default function's time; read-only. */
	private final ValueField<UnitDouble> d_defaultFld;
	/** The ramp-up time of the tanh and t-squared functions. */
	private final ValueField<UnitDouble> d_timeFld;
	/** Opens the table of the custom ramp. */
	private final JButton d_button;
	private final RampAction d_rampAction;

	/**
	 * @param title what the function ramps up (shown in the label)
	 * @param options the choices to offer, an | of DEFAULT, TANH, TSQUARED and CUSTOM
	 */
	public TimeFunctionEditor(String title, int options) {
		d_label = new guiLabel(title + ":");
		d_combo = new guiComboBox<String>();

		d_defaultFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TIME));
		d_defaultFld.setEditable(false);
		d_defaultFld.setValue((UnitDouble) TimeFunction.newDefault().val);
		// Starts at the default function's value and is checked against a lower bound of 0 s.
		d_timeFld = ValueFields.udFld((UnitDouble) TimeFunction.newDefault().val,
				UnitDoubleVR.above(0.0, SI.SECOND, false), UnitSystem.getSource(UnitSystem.TIME));
		d_button = new JButton(Intl.intl("Edit Values") + "...");

		// the fields and the button share one size, so the editor keeps its width
		Dimension d = d_timeFld.getPreferredSize();
		// Takes the wider of the field and the button, so the button label is not cut.
		d.width = Math.max(d.width, d_button.getPreferredSize().width);
		d_defaultFld.setPreferredSize(d);
		d_timeFld.setPreferredSize(d);
		d_button.setPreferredSize(d);

		d_editor = new guiPanel(new GridBagLayout());
		// The ramp dialog marks d_editor modified, so a changed custom ramp shows up as a change
		// of this editor.
		d_rampAction = new RampAction(d_editor);
		d_button.addActionListener(d_rampAction);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.;
		d_editor.add(d_defaultFld, gbc);
		d_editor.add(d_timeFld, gbc);
		d_editor.add(d_button, gbc);

		// The choices are listed in this fixed order, whatever the bit values are.
		if ((options & DEFAULT) != 0)
			d_combo.addItem(STR_DEFAULT);
		if ((options & TANH) != 0)
			d_combo.addItem(STR_TANH);
		if ((options & TSQUARED) != 0)
			d_combo.addItem(STR_TSQUARED);
		if ((options & CUSTOM) != 0)
			d_combo.addItem(STR_CUSTOM);
		// Set after the items are added, so the combo box is never narrower than its longest
		// choice.
		d_combo.setMinimumSize(d_combo.getPreferredSize());
		d_combo.addActionListener(e -> updateComponents());

		// If DEFAULT is not offered, the default function is shown under its own kind when that
		// kind is offered. Otherwise no choice is selected.
		loadFunction(TimeFunction.newDefault());
	}

	/**
	 * Adds the label, combo box and editor to a panel with a GridBagLayout, in one row.
	 * 
	 * @param beginCol the column of the label
	 * @param beginRow the row
	 */
	public void addToPanel(Container panel, int beginCol, int beginRow, int top, int left, int bottom, int right) {
		GridBagUtil.add(panel, d_label, beginCol, beginRow, 1, 1, top, left, bottom, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_combo, beginCol + 1, beginRow, 1, 1, top, 0, bottom, 6, GridBagConstraints.HORIZONTAL,
				0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_editor, beginCol + 2, beginRow, 1, 1, top, 0, bottom, right,
				GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
	}

	/** Shows the field or button of the chosen function (none without a choice). */
	private void updateComponents() {
		Object sel = d_combo.getSelectedItem();
		// A null selection hides the fields and the button.
		d_defaultFld.setVisible(sel == STR_DEFAULT);
		d_timeFld.setVisible(sel == STR_TANH || sel == STR_TSQUARED);
		d_button.setVisible(sel == STR_CUSTOM);
		d_editor.revalidate();
		d_editor.repaint();
	}

	/**
	 * Shows the function. A function equal to the default is shown as the default choice if that
	 * is offered; null, or a function of a kind not offered, leaves no choice selected.
	 */
	public void loadFunction(TimeFunction func) {
		String choice = null;
		if (func != null) {
			// Checked first so that a function equal to the default shows as Default rather than
			// as its own kind.
			if (TimeFunction.newDefault().equals(func) && hasChoice(STR_DEFAULT)) {
				choice = STR_DEFAULT;
			} else if (func instanceof TimeFunction.TanH) {
				choice = STR_TANH;
				d_timeFld.setValue(((TimeFunction.TanH) func).val);
			} else if (func instanceof TimeFunction.TSquared) {
				choice = STR_TSQUARED;
				d_timeFld.setValue(((TimeFunction.TSquared) func).val);
			} else if (func instanceof TimeFunction.Custom) {
				choice = STR_CUSTOM;
				d_rampAction.setRamp(((TimeFunction.Custom) func).val);
			}
		}
		// A kind that is not offered leaves no choice, although its time or ramp is still loaded.
		if (choice != null && hasChoice(choice))
			d_combo.setSelectedItem(choice);
		else
			d_combo.setSelectedIndex(-1);
		updateComponents();
		// Loading is not a user edit.
		d_combo.setModified(false);
		d_timeFld.setModified(false);
	}

	private boolean hasChoice(String choice) {
		for (int m = 0; m < d_combo.getItemCount(); m++) {
			if (d_combo.getItemAt(m) == choice)
				return true;
		}
		return false;
	}

	/** @return the chosen function, or null if none is chosen */
	public TimeFunction<?> saveFunction() {
		Object sel = d_combo.getSelectedItem();
		if (sel == STR_DEFAULT)
			return TimeFunction.newDefault();
		if (sel == STR_TANH)
			return new TimeFunction.TanH(d_timeFld.getValue());
		if (sel == STR_TSQUARED)
			return new TimeFunction.TSquared(d_timeFld.getValue());
		if (sel == STR_CUSTOM)
			return new TimeFunction.Custom(d_rampAction.getRamp());
		return null;
	}

	/**
	 * Checks the time of a tanh or t-squared function, and that a custom ramp has values. A
	 * disabled editor is valid.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!isEnabled())
			return true;
		Object sel = d_combo.getSelectedItem();
		if (sel == STR_TANH || sel == STR_TSQUARED)
			return d_timeFld.validateData(showWarn, allowModify);
		if (sel == STR_CUSTOM && d_rampAction.getRamp().isEmpty()) {
			if (showWarn)
				guiDialog.showInvalidEntryMessage(d_editor,
						String.format(Intl.intl("The custom ramp of %s has no values."), d_label.getText()));
			if (allowModify)
				d_button.requestFocusInWindow();
			return false;
		}
		return true;
	}

	public void setEnabled(boolean enabled) {
		for (Component c : getComponents())
			c.setEnabled(enabled);
	}

	public boolean isEnabled() {
		// setEnabled changes all the components together, so the combo box alone stands for them.
		return d_combo.isEnabled();
	}

	public void setVisible(boolean visible) {
		for (Component c : getComponents())
			c.setVisible(visible);
	}

	/** @return the label, combo box and editor, e.g. for enabling them together */
	public Component[] getComponents() {
		return new Component[] { d_label, d_combo, d_editor };
	}

	public guiLabel getLabel() {
		return d_label;
	}

	public guiComboBox<String> getCombo() {
		return d_combo;
	}

	public guiPanel getEditor() {
		return d_editor;
	}

	/**
	 * Action listener that edits a custom ramp-up ramp (a fraction over time) in a table dialog,
	 * and marks its owner modified when the ramp changes.
	 */
	public static class RampAction implements ActionListener {

		private final Modifiable d_owner;
		private Ramp d_ramp;

		/**
		 * @param owner the object marked modified when the ramp is changed
		 */
		public RampAction(Modifiable owner) {
			d_owner = owner;
			// Matches newTimeFracDlg: a fraction without units over time, with no entries.
			d_ramp = new Ramp(Collections.emptyList(), RampInputs.TIME, UnitSystem.UNITLESS);
		}

		public Ramp getRamp() {
			return d_ramp;
		}

		public void setRamp(Ramp ramp) {
			d_ramp = ramp;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RampFuncDlg rampDlg = RampFuncDlg.newTimeFracDlg(d_ramp);
			boolean committed = rampDlg.doModal() == guiDialog.OK;
			if (committed) {
				Ramp postRamp = rampDlg.getRamp();
				// Only a ramp that differs replaces the old one and marks the owner modified.
				// Pressing OK with the same values leaves the flag unchanged.
				if (!theUtil.equal(d_ramp, postRamp)) {
					d_ramp = postRamp;
					d_owner.setModified(true);
				}
			}
			// Called on both OK and cancel.
			rampEdited(committed);
		}

		/**
		 * Called after the table dialog is closed.
		 * 
		 * @param committed whether the dialog was closed with OK
		 */
		protected void rampEdited(boolean committed) {
		}
	}
}
