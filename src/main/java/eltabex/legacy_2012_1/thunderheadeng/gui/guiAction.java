package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Shared base class for Action objects. Manages a list of Accelerators. Will put them into a menu
 * item with addToMenu.
 */
public abstract class guiAction extends AbstractAction {

	/** Serial ID. */
	private static final long serialVersionUID = -8444922645997932824L;

	/** Constructor. */
	public guiAction(String name) {
		setName(name);
	}

	/** Constructor with optional icon. */
	public guiAction(String name, Icon icon) {
		this(name);
		putValue(SMALL_ICON, icon);
	}

	/** Set the name for this action. Ampersand indicates mnemonic. */
	public void setName(String name) {
		// Detect & delimited mnemonics
		int ix = (name != null ? name.indexOf('&') : -1);
		if (ix >= 0) {
			// The character after the first '&' becomes the mnemonic, for example "&File" gives F.
			// If '&' is the last character, charAt throws.
			char c = name.charAt(ix + 1);
			// Every '&' is removed from the name that is shown, not only the first one.
			name = name.replaceAll("&", "");
			int keyCode = Character.toUpperCase(c);
			putValue(MNEMONIC_KEY, keyCode);
		}
		putValue(NAME, name);
	}

	/** Get the name for this action. */
	public String getName() {
		return (String) getValue(NAME);
	}

	/**
	 * Add an accelerator to the list of keystrokes associated with this action. The first accelerator
	 * will be the one shown on the menu.
	 */
	public void addAccelerator(KeyStroke keystroke) {
		KeyStroke accelerators[] = getAccelerators();
		// Accelerators are kept as ACCELERATOR_KEY, then ACCELERATOR_KEY1, ACCELERATOR_KEY2 and so
		// on, with no gaps.
		String key = accelerators.length == 0 ? ACCELERATOR_KEY : ACCELERATOR_KEY + accelerators.length;
		putValue(key, keystroke);
	}

	/** Get accelerator keystrokes for this action. */
	public KeyStroke[] getAccelerators() {
		List<KeyStroke> keyStrokes = new ArrayList<KeyStroke>();
		for (int i = 0; true; ++i) {
			String key = ACCELERATOR_KEY;
			if (i > 0)
				key += i;
			Object val = getValue(key);
			// The search stops at the first missing key, so the result keeps the same order as the
			// keys were added.
			if (!(val instanceof KeyStroke))
				return keyStrokes.toArray(new KeyStroke[keyStrokes.size()]);
			keyStrokes.add((KeyStroke) val);
		}
	}

	/** Add this action to a menu. Make all accelerators viable. */
	public JMenuItem addToMenu(JMenu menu) {
		JMenuItem jmi = menu.add(this);

		// Allow all accelerators to be effective
		KeyStroke[] accelerators = getAccelerators();
		// for i=1 is automatically handled by JMenu.add
		for (int i = 1; i < accelerators.length; ++i) {
			jmi.getActionMap().put(this, this);
			jmi.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerators[i], this);
		}
		return jmi;
	}
}
