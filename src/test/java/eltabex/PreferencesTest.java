package eltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import eltabex.gui.PreferencesDialog;
import eltabex.gui.PyroCheckForUpdatesDlg;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.actions.UnitsAction;
import eltabex.mv.ModelView;
import eltabex.unitsystem.SIUS;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.util.TeciProps;

/**
 * Preferences, units and shortcuts as the menus and the toolbar reach them: the Preferences
 * dialog, the SI / English buttons, the keyboard shortcuts editor and file, and Help > Check for
 * Updates against a local server named by thunderheadeng.updateURL. The user's home (where the
 * preferences and shortcuts files are kept) is a temporary folder.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// a dialog left open would block
class PreferencesTest {

	/**
	 * One server serves the whole class; each test starts and stops it as it needs.
	 */
	private static final HttpServer SERVER;
	private static String s_latest;
	static {
		try {
			// Port 0 lets the system pick a free port, which the URL below reads back from the
			// bound address.
			SERVER = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		// This path is what the URL below gives with EltaBex in place of %s.
		SERVER.createContext("/EltaBex/latest.txt", ex -> {
			// First line is the latest version (set by the test before each check), second a
			// download link.
			byte[] body = (s_latest + "\nhttp://localhost/download\n").getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, not its character count.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// read once, by the update check's first use
		System.setProperty("thunderheadeng.updateURL", "http://localhost:" + SERVER.getAddress().getPort() + "/%s/latest.txt");
	}

	@TempDir Path home;
	private String d_userHome;
	private EltaBex app;

	@BeforeEach
	void showViews() throws Exception {
		app = new ScriptApi().create(new String[0]);
		// setProperty returns the previous home, which hideViews puts back after each test.
		d_userHome = System.setProperty("user.home", home.toString());
		setView(new ModelView(app.getMediator(), app.getColorManager()));
	}

	@AfterEach
	void hideViews() throws Exception {
		setView(null);
		System.setProperty("user.home", d_userHome);
	}

	private void setView(ModelView view) throws Exception {
		Field f = EltaBex.class.getDeclaredField("d_3dView");
		f.setAccessible(true);
		f.set(app, view);
	}

	@Test
	void preferenceSetInTheDialogIsInTheFileReadAfresh() throws Exception {
		// The preference is shared, so its value is kept here and restored in finally.
		boolean backup = PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN);
		try {
			PreferencesDialog dlg = openDialog(app.createFileMenu(), "Preferences...", PreferencesDialog.class, d -> true);
			EventQueue.invokeAndWait(() -> {
				find(dlg, AbstractButton.class, b -> "Create Backup on Open".equals(b.getText())).doClick();
				dlg.getButton(PreferencesDialog.OK).doClick();
			});
			EventQueue.invokeAndWait(() -> {});	// the action saves after its dialog closes
			TeciProps fresh = new TeciProps();
			fresh.load(app.getPreferencesFile());
			// One click on the checkbox inverts the value, so the file must hold the opposite.
			assertEquals(!backup, fresh.get(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
		} finally {
			PyroPrefs.set(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, backup);
		}
	}

	@Test
	void englishUnitsShowTheAmbientTemperatureInFahrenheit() throws Exception {
		List<String> si = simulationParameterFields();
		// The default ambient is 20 °C; in English units this is 20 × 9/5 + 32 = 68 °F.
		assertTrue(si.contains("20.0 \u00b0C"), si::toString);
		// the toolbar's SI and English buttons, as updateToolbar adds them
		JToolBar tb = new JToolBar();
		guiUtil.addMEToolbarItems(tb, UnitsAction.SI_ACTION, UnitsAction.NON_SI_UNITS_ACTION);
		// Component 0 is the SI button and 1 the English one, in the order they were passed above.
		EventQueue.invokeAndWait(((AbstractButton) tb.getComponent(1))::doClick);
		try {
			assertFalse(UnitsAction.SI_ACTION.isSelected());
			List<String> shown = simulationParameterFields();
			assertTrue(shown.contains("68.0 \u00b0F"), shown::toString);
			assertFalse(shown.contains("20.0 \u00b0C"));
		} finally {
			// SI is put back even on failure, as the last assertion and later tests expect.
			EventQueue.invokeAndWait(((AbstractButton) tb.getComponent(0))::doClick);
		}
		assertEquals(SIUS.getInstance(), app.getUnitSystem());
	}

	/** The texts of the value fields of Model > Simulation Parameters (not shown). */
	private static List<String> simulationParameterFields() throws Exception {
		List<String> texts = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(EltaBex.getApp().getMainFrame());
			// add always returns true, so the negated result rejects every field and the walk
			// visits them all.
			find(dlg, ValueField.class, f -> !texts.add(f.getText()));	// collects them all
			dlg.dispose();
		});
		return texts;
	}

	@Test
	void shortcutSetInTheEditorIsReadBackFromItsFileAndAnUnknownKeyStrokeIsSkipped() throws Exception {
		Action find = Actions.FIND_ACTION, save = app.getSaveAction();
		Object findKey = find.getValue(Action.ACCELERATOR_KEY), saveKey = save.getValue(Action.ACCELERATOR_KEY);
		int ctrlShift = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
		KeyStroke ctrlShiftF = KeyStroke.getKeyStroke(KeyEvent.VK_F, ctrlShift);
		try {
			// Preferences > Keyboard Shortcuts > Edit...: pick Find, press Ctrl+Shift+F, OK
			EventQueue.invokeAndWait(() -> {
				PyroActionMap.PyroShortcutUIHelper ui = new PyroActionMap.PyroShortcutUIHelper();
				CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(app.getMainFrame(), ui);
				int row = ui.getActionIDs().indexOf("find");
				find(dlg, JTable.class, t -> true).setRowSelectionInterval(row, row);
				JTextField keyFld = find(dlg, JTextField.class, t -> true);
				// The key press goes straight to the field's listeners, so the field needs no
				// focus.
				for (KeyListener l : keyFld.getKeyListeners())
					l.keyPressed(new KeyEvent(keyFld, KeyEvent.KEY_PRESSED, 0, ctrlShift, KeyEvent.VK_F, 'F'));
				dlg.saveData();
				dlg.dispose();
			});
			Path file = home.resolve(".EltaBex/hotkeys.properties");
			assertTrue(Files.readAllLines(file).contains("find=" + ctrlShiftF));

			// the next start reads the file; a key stroke it does not know leaves the action's key
			Files.writeString(file, "save=ctrl NOSUCHKEY\n", StandardOpenOption.APPEND);
			// Resetting the key first shows the stroke asserted next comes from the file and not
			// from the editor.
			find.putValue(Action.ACCELERATOR_KEY, findKey);
			KeyboardAcceleratorIO.loadHotKeys(new PyroActionMap.PyroShortcutIOHelper(app));
			assertEquals(ctrlShiftF, find.getValue(Action.ACCELERATOR_KEY));
			assertEquals(saveKey, save.getValue(Action.ACCELERATOR_KEY));
		} finally {
			find.putValue(Action.ACCELERATOR_KEY, findKey);
			save.putValue(Action.ACCELERATOR_KEY, saveKey);
		}
	}

	@Test
	void checkForUpdatesTellsOfANewerVersionTheSameVersionAndNoServer() throws Exception {
		JMenu help = app.createHelpMenu();
		SERVER.start();
		try {
			// Newer than the installed 2023.3.1206, so the message offers the update.
			s_latest = "2024.1.0101";
			assertEquals("<html>A new version is available: 2024.1.0101 (you have 2023.3.1206).</html>", checkForUpdates(help));
			s_latest = "2023.3.1206";
			assertEquals("<html>You have the latest version (2023.3.1206).</html>", checkForUpdates(help));
		} finally {
			// stop(0) stops at once; the last check then finds no server.
			SERVER.stop(0);
		}
		assertTrue(checkForUpdates(help).startsWith("Unable to check for updates: "));
	}

	/** Help > Check for Updates...: the dialog's message once the answer is in; then Close. */
	private static String checkForUpdates(JMenu help) throws Exception {
		PyroCheckForUpdatesDlg dlg = openDialog(help, "Check for Updates...", PyroCheckForUpdatesDlg.class,
			d -> find(d, JLabel.class, l -> "Checking for updates...".equals(l.getText())) == null);
		// A one-element array, since the lambda cannot assign a local.
		String[] msg = new String[1];
		EventQueue.invokeAndWait(() -> {
			msg[0] = find(dlg, JLabel.class, l -> l.getText() != null && !l.getText().isEmpty()).getText();
			find(dlg, AbstractButton.class, b -> "Close".equals(b.getText())).doClick();
		});
		// Runs after the events queued by Close, so the dialog is gone before the next call.
		EventQueue.invokeAndWait(() -> {});
		return msg[0];
	}

	/** Clicks the menu's item (its modal dialog blocks the event thread's task) and waits for the dialog. */
	private static <T extends Window> T openDialog(JMenu menu, String item, Class<T> type, Predicate<T> ready) throws Exception {
		// A menu's items live in its popup menu, not among the menu's own components.
		AbstractButton menuItem = find(menu.getPopupMenu(), AbstractButton.class, b -> item.equals(b.getText()));
		// invokeLater, because a modal dialog keeps doClick from returning; invokeAndWait would
		// wait until it closed.
		EventQueue.invokeLater(menuItem::doClick);
		List<T> shown = new ArrayList<>();
		while (shown.isEmpty()) {
			// Polls every 100 ms; the class timeout bounds the wait if the dialog never shows.
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (type.isInstance(w) && w.isShowing() && ready.test(type.cast(w)))
						shown.add(type.cast(w));
			});
		}
		return shown.get(0);
	}

	/** The first component of the type, in the container's tree, that the test accepts. */
	private static <T> T find(Container c, Class<T> type, Predicate<? super T> test) {
		// Depth first, a parent before its children; null when nothing matches.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
