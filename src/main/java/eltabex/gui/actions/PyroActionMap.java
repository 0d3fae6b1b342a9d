package eltabex.gui.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;

import eltabex.EltaBex;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.io.KeyboardAcceleratorIO;

/**
 * The actions whose keyboard shortcuts the user may change, by a fixed id (the id is what the
 * shortcuts file stores). The default shortcuts are in {@link eltabex.Accelerators}.
 */
public class PyroActionMap {

	/** Name of the file, next to the preferences, holding the user's shortcuts. */
	private static final String HOTKEY_FILE = "hotkeys.properties";

	private PyroActionMap() {
	}

	/**
	 * @return the actions by id, in the order they are listed to the user; the application's file
	 * actions only while the application runs
	 */
	public static Map<String, Action> getActions() {
		// LinkedHashMap keeps insertion order. That is the order the ids are listed to the user
		// and written out by getKeyStrokes.
		Map<String, Action> actions = new LinkedHashMap<>();
		EltaBex app = EltaBex.getApp();
		if (app != null) {
			// Not there yet while the application is being set up.
			putIfMade(actions, "new", app.getNewAction());
			putIfMade(actions, "open", app.getOpenAction());
			putIfMade(actions, "save", app.getSaveAction());
		}
		actions.put("undo", Actions.getUndoAction());
		actions.put("redo", Actions.getRedoAction());
		actions.put("cut", Actions.getCutAction());
		actions.put("copy", Actions.getCopyAction());
		actions.put("paste", Actions.getPasteAction());
		actions.put("delete", Actions.getDeleteAction());
		actions.put("find", Actions.FIND_ACTION);
		actions.put("hide", Actions.getHideNodeAction());
		actions.put("filter", Actions.getHideUnselectedNodeAction());
		actions.put("show", Actions.getShowNodeAction());
		actions.put("showAll", Actions.getShowAllNodesAction());
		actions.put("newView", Actions.GLOBAL_ADD_VIEW);
		actions.put("saveViewpoint", Actions.GLOBAL_SAVE_VIEW_CAMERA);
		actions.put("showViewpoint", Actions.GLOBAL_SHOW_VIEW_CAMERA);
		actions.put("newSectionBox", Actions.GLOBAL_ADD_SECTION_BOX);
		actions.put("resetSectionBox", Actions.GLOBAL_RESET_SECTION_BOX);
		return actions;
	}

	/**
	 * File actions not made yet are left out rather than mapped to null.
	 */
	private static void putIfMade(Map<String, Action> actions, String id, Action action) {
		if (action != null) {
			actions.put(id, action);
		}
	}

	/** @return the action's shortcut shown on the menus, or null */
	private static KeyStroke getKeyStroke(Action action) {
		Object ks = action.getValue(Action.ACCELERATOR_KEY);
		// A missing or non-KeyStroke accelerator value reads as no shortcut.
		return ks instanceof KeyStroke ? (KeyStroke) ks : null;
	}

	/** Sets the shortcut of the action with the id; unknown ids are ignored. */
	private static void setKeyStroke(String id, KeyStroke ks) {
		// A fresh map is built on each lookup. The shortcut is set on the action object the map
		// holds, not on a copy of the map.
		Action action = getActions().get(id);
		if (action != null) {
			action.putValue(Action.ACCELERATOR_KEY, ks);
		}
	}


	/**
	 * Loads and saves the shortcuts in the user's shortcuts file.
	 */
	public static class PyroShortcutIOHelper implements KeyboardAcceleratorIO.IShortcutIOHelper {
		private final EltaBex d_app;

		public PyroShortcutIOHelper(EltaBex app) {
			d_app = app;
		}

		@Override
		public File getHotKeyFile() {
			// The file sits in the preferences file's directory. With a null parent, java.io.File
			// resolves the name against the working directory.
			return new File(d_app.getPreferencesFile().getParentFile(), HOTKEY_FILE);
		}

		@Override
		public Map<String, KeyStroke> getKeyStrokes() {
			Map<String, KeyStroke> keys = new LinkedHashMap<>();
			for (Map.Entry<String, Action> e : getActions().entrySet()) {
				// Actions without a shortcut are kept with a null value, so every id is still
				// listed.
				keys.put(e.getKey(), getKeyStroke(e.getValue()));
			}
			return keys;
		}

		@Override
		public void setKeyStroke(String id, KeyStroke ks) {
			PyroActionMap.setKeyStroke(id, ks);
		}
	}


	/**
	 * Lists the actions and their shortcuts in the shortcut editor, and tells the tools which keys
	 * undo and redo.
	 */
	public static class PyroShortcutUIHelper implements CustomKeyAcceleratorDlg.ICustomKeyUIHelper {

		@Override
		public List<String> getActionIDs() {
			// The ids come in getActions order.
			return new ArrayList<>(getActions().keySet());
		}

		@Override
		public String getActionName(String id) {
			Action action = getActions().get(id);
			// An unknown id shows as the id itself.
			return action != null ? (String) action.getValue(Action.NAME) : id;
		}

		@Override
		public KeyStroke getKeyStrokeForID(String id) {
			Action action = getActions().get(id);
			return action != null ? getKeyStroke(action) : null;
		}

		@Override
		public void setKeyStroke(String id, KeyStroke ks) {
			PyroActionMap.setKeyStroke(id, ks);
		}

		@Override
		public void saveKeyStrokes() {
			EltaBex app = EltaBex.getApp();
			// Without a running application nothing is written, and the shortcuts set stay only on
			// the actions.
			if (app != null) {
				app.saveKeyboardAccelerators();
			}
		}
	}
}
