/*
 * Builds a variant profile with three entries (a default, a ramp driven by time and x position,
 * and a constant temperature of 5.00), loads a constant 0.00 Celsius variant into a VariantEditor
 * for it, and shows the editor in a dialog for a manual check.
 */
package eltabex.gui;

import java.awt.GridBagLayout;

import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * VariantEditorTest has a main() that tests VariantEditor.
 */
public class VariantEditorTest {
	
	public static void main(String[] args) {
		// Called before any profile, editor or dialog is created.
		EltaBex.initSharedTestInstance();
		
	// Create Profile:
		final VariantProfile profile = new VariantProfile(
				new DefaultProfile("Default"),
				new DefRampProfile("Ramp",
					UnitSystem.ACCEL,
					new DefRampProfile.Input[] {
						DefRampProfile.Input.TIME,
						DefRampProfile.Input.XPOS
					}),
				new ConstProfile("Temperature",
					UnitSystem.TEMP,
					SIUS.newud(5.00, UnitSystem.TEMP)));
		
		final VariantEditor ve = new VariantEditor("Editor", profile, false);
		final guiPanel gp = new guiPanel(new GridBagLayout());
		ve.addToPanel(gp, 0, 0, 0, 0, 0, 0);
		
		final Variant testVar = Variant.constant(0.00, SI.CELSIUS);
		// The editor gets its value only after it has been added to the panel.
		ve.init(testVar);

		final guiDialog dlg = new guiDialog(null, "Testing...", 9);
		dlg.getDialogPane().add(gp);
		dlg.doModal();

		// Ends the JVM once doModal returns, so the Swing threads that are still running cannot
		// keep the test process alive.
		System.exit(0);
	}	// end of main()

}	// end of class VariantEditorTest
