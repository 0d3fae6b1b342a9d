package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.FractionalRampProfile;
import eltabex.domain.variant.IRampProfile;
import eltabex.domain.variant.IVarTypeProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * An editor for a {@link Variant}: a combo box chooses one of the variant types its
 * {@link VariantProfile} allows (FDS default, constant, ramp or fractional ramp), and the editor
 * next to it shows what that type needs: a value field for a constant, a button that edits the
 * ramp in a table, or both for a fractional ramp. Each type keeps its own value while the user
 * switches between them.
 */
public class VariantEditor {

	private final VariantProfile d_profile;
	/** What the ramp's function values are (the header of their table column). */
	private final String d_valueDesc;
	/** Whether "no value" (an empty choice, a null variant) may be chosen. */
	private final boolean d_nullable;

	private final guiLabel d_label;
	private final guiComboBox<IVarTypeProfile> d_combo;
	private final guiPanel d_editor;

	/** The editor panel of each type. */
	private final Map<IVarTypeProfile, guiPanel> d_typePanels = new IdentityHashMap<>();
	/** The constant field of each constant or fractional ramp type. */
	private final Map<IVarTypeProfile, ValueField<UnitDouble>> d_constFlds = new IdentityHashMap<>();
	/** The ramp of each ramp or fractional ramp type. */
	private final Map<IVarTypeProfile, Ramp> d_ramps = new IdentityHashMap<>();

	/**
	 * An editor whose ramps are described by the title.
	 */
	public VariantEditor(String title, VariantProfile profile, boolean nullable) {
		this(title, title, profile, nullable);
	}

	/**
	 * An editor that always has a value.
	 */
	public VariantEditor(String title, String valueDesc, VariantProfile profile) {
		this(title, valueDesc, profile, false);
	}

	/**
	 * @param title what the variant is (shown in the label)
	 * @param valueDesc what a ramp's function values are
	 * @param profile the variant types allowed; the first one gives the initial value
	 * @param nullable whether an empty choice (a null variant) is offered
	 */
	public VariantEditor(String title, String valueDesc, VariantProfile profile, boolean nullable) {
		d_profile = profile;
		d_valueDesc = valueDesc;
		d_nullable = nullable;

		d_label = new guiLabel(title + ":");

		List<IVarTypeProfile> types = new ArrayList<>();
		// The empty choice comes first.
		if (nullable)
			types.add(null);
		types.addAll(profile.getAllowableTypes());
		d_combo = new guiComboBox<IVarTypeProfile>(types.toArray(new IVarTypeProfile[types.size()]));
		d_combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// A space rather than empty text keeps the empty row as tall as the others.
				setText(value == null ? " " : ((IVarTypeProfile) value).getDisplayName());
				return this;
			}
		});
		d_combo.setMinimumSize(d_combo.getPreferredSize());

		d_editor = new guiPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.;
		// The panels sit side by side in one row; updateComponents keeps only the chosen one
		// visible.
		for (IVarTypeProfile type : profile.getAllowableTypes()) {
			guiPanel pnl = newTypePanel(type);
			d_typePanels.put(type, pnl);
			d_editor.add(pnl, gbc);
		}

		d_combo.addActionListener(e -> updateComponents());
		init(profile.getDefault());
	}

	/** The editor of one variant type; types with nothing to edit get an empty panel. */
	private guiPanel newTypePanel(IVarTypeProfile type) {
		guiPanel pnl = new guiPanel(new GridBagLayout());
		Variant def = type.getDefaultValue();
		int col = 0;
		switch (type.getType()) {
			case CONSTANT: {
				// For a CONSTANT type the default variant's value is a UnitDouble.
				ValueField<UnitDouble> fld = ValueFields.udFld((UnitDouble) def.val,
						UnitSystem.getSource(((ConstProfile) type).unitType));
				d_constFlds.put(type, fld);
				GridBagUtil.add(pnl, fld, col++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
				break;
			}
			case FRACTIONAL_RAMP: {
				Variant.FractionalRamp fr = (Variant.FractionalRamp) def.val;
				ValueField<UnitDouble> fld = ValueFields.udFld(fr.constInput,
						UnitSystem.getSource(((FractionalRampProfile) type).constUnitType));
				d_constFlds.put(type, fld);
				// Each ramp type starts with its default ramp. Later edits replace the ramp in
				// d_ramps, so the next edit starts from the last committed ramp.
				d_ramps.put(type, fr.fractionalRamp);
				GridBagUtil.add(pnl, fld, col++, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
				GridBagUtil.add(pnl, newRampButton(type), col++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0);
				break;
			}
			case RAMP:
				d_ramps.put(type, (Ramp) def.val);
				GridBagUtil.add(pnl, newRampButton(type), col++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
				break;
			default:
				break;
		}
		return pnl;
	}

	/** A button that edits the ramp of the type in a table dialog. */
	private JButton newRampButton(final IVarTypeProfile type) {
		JButton btn = new JButton(Intl.intl("Edit Values") + "...");
		btn.addActionListener(e -> {
			Ramp ramp = d_ramps.get(type);
			// The inputs offered depend on the devices in the current model when the button is
			// pressed.
			RampFuncDlg dlg = new RampFuncDlg(ramp.getDefaultInput(), ramp.getFUnitType(), d_valueDesc,
					((IRampProfile) type).getRampInputs(EltaBex.getApp().getMediator()));
			dlg.loadData(ramp);
			if (dlg.doModal() == guiDialog.OK) {
				Ramp postRamp = dlg.getRamp();
				// Only a ramp that differs is stored and marks the editor modified.
				if (!theUtil.equal(ramp, postRamp)) {
					d_ramps.put(type, postRamp);
					d_editor.setModified(true);
				}
			}
		});
		return btn;
	}

	/** Shows the editor of the chosen type only. */
	private void updateComponents() {
		Object sel = d_combo.getSelectedItem();
		for (Map.Entry<IVarTypeProfile, guiPanel> entry : d_typePanels.entrySet())
			entry.getValue().setVisible(entry.getKey() == sel);
		d_editor.revalidate();
		d_editor.repaint();
	}

	/**
	 * Shows the variant: its type is chosen and its value loaded into that type's editor. A null
	 * variant leaves no type chosen.
	 */
	public void init(Variant val) {
		init(val, false);
	}

	/**
	 * Shows the variant, as {@link #init(Variant)}.
	 * 
	 * @param useDefaultIfNull whether a null variant shows the profile's default instead
	 */
	public void init(Variant val, boolean useDefaultIfNull) {
		if (val == null && useDefaultIfNull)
			val = d_profile.getDefault();

		IVarTypeProfile type = null;
		if (val != null) {
			// Takes the first allowed type of the variant's kind. A kind the profile does not
			// allow leaves no type chosen.
			for (IVarTypeProfile t : d_profile.getAllowableTypes()) {
				if (t.getType() == val.getType()) {
					type = t;
					break;
				}
			}
		}

		if (type != null) {
			switch (type.getType()) {
				case CONSTANT:
					// Only the matched type's value is overwritten. The other types keep their
					// values, so switching back shows them again.
					d_constFlds.get(type).setValue((UnitDouble) val.val);
					break;
				case FRACTIONAL_RAMP:
					Variant.FractionalRamp fr = (Variant.FractionalRamp) val.val;
					d_constFlds.get(type).setValue(fr.constInput);
					d_ramps.put(type, fr.fractionalRamp);
					break;
				case RAMP:
					d_ramps.put(type, (Ramp) val.val);
					break;
				default:
					break;
			}
			d_combo.setSelectedItem(type);
		} else {
			d_combo.setSelectedIndex(-1);
		}
		updateComponents();
		// Loading is not a user edit.
		d_combo.setModified(false);
		d_editor.setModified(false);
	}

	/** @return the variant of the chosen type, or null if no type is chosen */
	public Variant getValue() {
		IVarTypeProfile type = d_combo.getSelectedItem();
		if (type == null)
			return null;
		switch (type.getType()) {
			case CONSTANT:
				return Variant.constant(d_constFlds.get(type).getValue());
			case RAMP:
				return Variant.ramp(d_ramps.get(type));
			case FRACTIONAL_RAMP:
				return Variant.fracRamp(d_constFlds.get(type).getValue(), d_ramps.get(type));
			default:
				// Any other kind, such as the FDS default, carries no value.
				return Variant.def();
		}
	}

	/** Checks the value field of the chosen type; a disabled editor is valid. */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!d_combo.isEnabled())
			return true;
		// Possible after init with a null or a disallowed variant, even when the editor is not
		// nullable.
		if (!d_nullable && d_combo.getSelectedItem() == null) {
			if (showWarn)
				guiDialog.showInvalidEntryMessage(d_combo,
						String.format(Intl.intl("Please choose a type for %s"), d_label.getText()));
			if (allowModify)
				d_combo.requestFocusInWindow();
			return false;
		}
		// Ramp-only types and the empty choice have no field and pass. Their ramps are not
		// checked.
		ValueField<UnitDouble> fld = d_constFlds.get(d_combo.getSelectedItem());
		return fld == null || fld.validateData(showWarn, allowModify);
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

	/** Adds the label, combo box and editor as one row of the helper, each with its fill. */
	public void addToPanel(GridBagHelper gbh, GridBagHelper.Fill labelFill, GridBagHelper.Fill comboFill,
			GridBagHelper.Fill editorFill) {
		gbh.addRow(d_label, labelFill, d_combo, comboFill, d_editor, editorFill);
	}

	/** @return the label, combo box and editor, e.g. for enabling them together */
	public Component[] getComponents() {
		return new Component[] { d_label, d_combo, d_editor };
	}

	public guiLabel getLabel() {
		return d_label;
	}

	/** The label to show beside the combo box (the same as {@link #getLabel()}). */
	public guiLabel getVisLabel() {
		return d_label;
	}

	public guiComboBox<IVarTypeProfile> getCombo() {
		return d_combo;
	}

	public guiPanel getEditor() {
		return d_editor;
	}
}
