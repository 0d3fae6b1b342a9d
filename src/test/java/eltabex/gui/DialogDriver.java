package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import thunderheadeng.gui.guiDialog;

/**
 * Drives menus and modal dialogs as a user does: an action runs on the event thread as a menu
 * runs it, the dialog's fields are set while it shows, and OK is pressed, which lets the action
 * go on with what the dialog gave.
 */
public final class DialogDriver {

	private DialogDriver() {
	}

	/** The action of the menu's entry with this text. */
	public static Action entry(JMenu menu, String text) {
		// getItem gives null for entries that are not menu items, such as separators, so those are
		// skipped.
		for (int m = 0; m < menu.getItemCount(); ++m)
			if (menu.getItem(m) != null && text.equals(menu.getItem(m).getText()))
				return menu.getItem(m).getAction();
		throw new AssertionError("no " + text + " in " + menu.getText());
	}

	/** Runs the action, fills in its dialog of the given class and presses OK. */
	public static <D extends guiDialog> void ok(Action action, Class<D> dlgClass, Consumer<D> fill) throws Exception {
		D dlg = open(action, dlgClass);
		// The fields are set on the event thread while the modal dialog shows.
		onEdt(() -> fill.accept(dlg));
		ok(dlg);
	}

	/** Runs the action on the event thread and waits for its dialog. */
	public static <D extends Window> D open(Action action, Class<D> dlgClass) throws InterruptedException {
		// invokeLater, not invokeAndWait, because the action blocks inside the modal dialog and
		// would block this thread too.
		EventQueue.invokeLater(() -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, null)));
		return showing(dlgClass);
	}

	/** Presses OK and waits for the action that showed the dialog to end. */
	public static void ok(guiDialog dlg) throws Exception {
		// Clicking OK closes the dialog, but the action resumes only after the modal loop returns.
		onEdt(() -> dlg.getButton(guiDialog.OK).doClick());
		// the action goes on once the modal loop of the dialog is left
		onEdt(() -> { });
	}

	/** Presses OK where it is refused with a message box, and closes that box. @return its message */
	public static Object okRefused(guiDialog dlg) throws Exception {
		// This is not waited on, because the refusal box is modal and would keep invokeAndWait
		// blocked until it closes.
		EventQueue.invokeLater(() -> dlg.getButton(guiDialog.OK).doClick());
		// The message box is the showing JDialog that holds a JOptionPane, not the dialog under
		// test.
		JOptionPane box = find(showing(JDialog.class, d -> find(d, JOptionPane.class) != null), JOptionPane.class);
		// Setting the value closes the option pane's dialog and ends its modal loop.
		onEdt(() -> box.setValue(JOptionPane.OK_OPTION));
		return box.getMessage();
	}

	public static void onEdt(Runnable run) throws Exception {
		EventQueue.invokeAndWait(run);
	}

	/** Waits (up to 10 s) until a window of the class shows. */
	public static <W extends Window> W showing(Class<W> cls) throws InterruptedException {
		return showing(cls, w -> true);
	}

	private static <W extends Window> W showing(Class<W> cls, Predicate<W> test) throws InterruptedException {
		// 200 tries 50 ms apart gives the 10 s limit.
		for (int m = 0; m < 200; ++m) {
			for (Window w : Window.getWindows())
				if (cls.isInstance(w) && w.isShowing() && test.test(cls.cast(w)))
					return cls.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + cls.getSimpleName() + " showed");
	}

	/** The first component of the class in the container, depth first, or null. */
	public static <T> T find(Container c, Class<T> cls) {
		List<T> found = all(c, cls);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The components of the class in the container, depth first. */
	public static <T> List<T> all(Container c, Class<T> cls) {
		List<T> found = new ArrayList<>();
		for (Component comp : c.getComponents()) {
			// A matching component is not searched inside; only non-matching containers are
			// descended into.
			if (cls.isInstance(comp))
				found.add(cls.cast(comp));
			else if (comp instanceof Container)
				found.addAll(all((Container) comp, cls));
		}
		return found;
	}
}
