package eltabex.gui;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Asks for the thickness and height of the walls that CAD lines are converted into.
 */
public class ConvertCadLinesDlg extends guiDialog {

	private static final long serialVersionUID = -6188932431577210563L;

	private final ValueField<UnitDouble> d_thickness;
	private final ValueField<UnitDouble> d_height;

	public ConvertCadLinesDlg(JFrame owner) {
		// 9 selects the OK and Cancel buttons
		super(owner, Intl.intl("Convert CAD Lines into Walls"), 9);

		// the same defaults as the wall drawing tool
		d_thickness = ValueFields.udFld(new UnitDouble(0.2, SI.METER),
				UnitDoubleVR.above(0.0, SI.METER, false), UnitSystem.getSource(UnitSystem.LENGTH));
		// Both fields accept only lengths above 0 m, given in the unit system's length unit.
		d_height = ValueFields.udFld(new UnitDouble(1.0, SI.METER),
				UnitDoubleVR.above(0.0, SI.METER, false), UnitSystem.getSource(UnitSystem.LENGTH));

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Wall Thickness:"), d_thickness, 1.0);
		gb.addRow(Intl.intl("Wall Height:"), d_height, 1.0);
		gb.finalizeRows();
	}

	public UnitDouble getWallThickness() {
		// Returns the value in whatever unit the field holds; callers convert it as needed.
		return d_thickness.getValue();
	}

	public UnitDouble getWallHeight() {
		return d_height.getValue();
	}
}
