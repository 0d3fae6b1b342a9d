package eltabex.gui.actions;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Task;

/**
 * A check of the model run before FDS is started (see {@link FdsIoUtil#validateModel}). When the
 * check finds objects at fault, the user is shown the rule's {@link Prompt} and the button
 * pressed decides, through {@link #getResponse}, whether the run goes on.
 */
public abstract class ARunFDSValidation {

	protected final EltaBex d_app;
	protected final PyroMod d_pyroMod;

	protected ARunFDSValidation(EltaBex app, PyroMod mod) {
		d_app = app;
		d_pyroMod = mod;
	}	// end of Constructor()


	/**
	 * @return the objects that break the rule (the model itself when the issue is not tied to an
	 * object); empty when the model passes
	 */
	public abstract Collection<IPyroObject> validateModel();

	/**
	 * @return the dialog telling the user about the issue found
	 */
	public abstract Prompt getPrompt(Window owner, int issueSize);

	/**
	 * @return the name of the rule, also used as the description of the tasks it runs
	 */
	public abstract String getValidationDescription();

	/**
	 * What to do once the user closed the prompt. By default OK stops the run and selects the
	 * objects at fault, and any other button (Cancel, relabelled "Ignore" by most rules) lets the
	 * run go on.
	 *
	 * @param button the button that closed the prompt (guiDialog.OK, guiDialog.CANCEL)
	 * @param conflicts the objects returned by validateModel
	 * @return supplies true if the run may go on
	 */
	public Supplier<Boolean> getResponse(int button, Collection<IPyroObject> conflicts) {
		// Only OK stops the run. Any other button value lets the run go on, whatever button it is.
		if (button == guiDialog.OK) {
			// Nothing is selected when the response is built. The selection is queued only when
			// the returned supplier is called.
			return () -> {
				// The model stands for an issue of the whole model, there is nothing to select.
				List<IPyroObject> toSelect = conflicts.stream()
						.filter(obj -> obj != d_pyroMod)
						.collect(Collectors.toList());
				// If the only conflict is the model itself, there is nothing to select and no task
				// is queued, but the run still stops.
				if (!toSelect.isEmpty()) {
					Task tsk = new SelectTask(d_pyroMod, toSelect);
					// Run after the prompt has closed.
					EventQueue.invokeLater(() -> d_pyroMod.getTaskManager().exec(tsk, getValidationDescription()));
				}
				// OK always stops the run, whether or not anything was selected.
				return false;
			};
		}
		return () -> true;
	}	// end of getResponse()


	/**
	 * The warning shown when a rule fails: the rule's instructions above OK and Cancel buttons.
	 */
	public static class Prompt extends guiDialog {
		private static final long serialVersionUID = -2645380418296557213L;

		public Prompt(Window owner, String instructions) {
			// OK | CANCEL combines the two button flags, so both buttons are shown.
			super(owner, Intl.intl("Warning"), OK | CANCEL);

			guiPanel pane = getDialogPane();
			JLabel icon = new JLabel(UIManager.getIcon("OptionPane.warningIcon"));
			// The icon is top-aligned so it stays beside the first line of a long message.
			icon.setVerticalAlignment(JLabel.TOP);
			pane.add(icon, BorderLayout.WEST);
			MultiLineLabel text = new MultiLineLabel(instructions);
			// The 40 columns set the wrap width of the instructions.
			text.setColumns(40);
			// Leaves a 12 pixel gap between the icon and the text.
			text.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
			pane.add(text, BorderLayout.CENTER);
		}

		/**
		 * Relabels one of the buttons.
		 *
		 * @param button guiDialog.OK or guiDialog.CANCEL
		 */
		public void overrideButtonDesc(int button, String desc) {
			JButton btn = getButton(button);
			// Asking for a button the dialog does not have changes nothing rather than failing.
			if (btn != null) {
				btn.setText(desc);
			}
		}
	}	// end of class Prompt

}	// end of class ARunFDSValidation
