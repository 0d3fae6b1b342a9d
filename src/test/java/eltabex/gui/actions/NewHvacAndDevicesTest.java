package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import eltabex.PyroMod;
import eltabex.ScriptApi;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;

/**
 * Model > Edit HVAC... (New... twice), New HVAC Node..., New HVAC Duct... and the Devices menu's
 * Gas-phase, Thermocouple, Time and FED devices, each dialog taken with its defaults and OK.
 */
class NewHvacAndDevicesTest {

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// a dialog that never opens
	void hvacAndDevicesAreMadeWithTheirDefaults() throws Exception {
		PyroMod pyMod = new ScriptApi().create(new String[0]).getMediator();
		pyMod.resetModel(true);

		// Each button is pressed in whichever dialog is on top at that moment: New... opens a
		// nested dialog, its OK returns to Edit HVAC, and the last OK closes Edit HVAC.
		run(Actions.EDIT_HVAC, "New...", "OK", "New...", "OK", "OK");
		run(Actions.ADD_HVAC_NODE_ACTION, "OK");
		run(Actions.ADD_HVAC_DUCT_ACTION, "OK");
		for (Action a : List.of(Actions.NEW_GAS_POINT_DEVICES_ACTION, Actions.NEW_THERMOCOUPLE_ACTION,
				Actions.NEW_TIME_DEVC_ACTION, Actions.NEW_FED_DEVICE_ACTION))
			run(a, "OK");
		// Waits until every event queued before it has run, so the model changes made by the last
		// OK are in place before the counts are read.
		SwingUtilities.invokeAndWait(() -> {});

		assertEquals(2, pyMod.getHvacList().flatten().size());
		assertEquals(1, pyMod.getObstructions().flatten(HvacNode.class).size());
		assertEquals(1, pyMod.getObstructions().flatten(HvacDuct.class).size());
		assertEquals(List.of("GAS", "THCP", "Time", "FED"),
				pyMod.getDevices().flatten().stream().map(d -> d.getName()).collect(Collectors.toList()));
	}

	/** Runs the action as its menu item does and presses the buttons in turn in the dialog on top. */
	private static void run(Action action, String... buttons) throws Exception {
		// Queued on the event thread, so the action's modal dialog blocks that thread and not this
		// one, which goes on to press the buttons.
		SwingUtilities.invokeLater(() -> action.actionPerformed(null));
		for (String text : buttons) {
			Dialog dlg;
			AbstractButton btn;
			// The dialog can be on top before its button is added, so both are polled for.
			while ((dlg = top()) == null || (btn = find(dlg, AbstractButton.class, text)) == null)
				Thread.sleep(50);
			SwingUtilities.invokeLater(btn::doClick);
			// Waits for this dialog to leave the top, so the next press cannot go to the dialog
			// that was just closed.
			while (top() == dlg)
				Thread.sleep(50);
			// A message box on top after a press is taken as an error and fails the test at once,
			// rather than blocking until the timeout.
			JOptionPane msg = top() == null ? null : find(top(), JOptionPane.class, null);
			if (msg != null)
				fail(dlg.getTitle() + ": " + msg.getMessage());
		}
	}

	/**
	 * A showing dialog becomes top only if none is found yet or the current top owns it, so a
	 * dialog opened from the top one wins; null when none is showing.
	 */
	private static Dialog top() {
		Dialog top = null;
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && (top == null || w.getOwner() == top))
				top = (Dialog) w;
		return top;
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// The text is read through an AbstractButton cast, so a non-null text may only be
			// given for button types; the JOptionPane lookup passes null.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
