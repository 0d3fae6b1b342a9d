// Stand-in for the maker's thunderheadeng library (not available): guiAction, the base of the
// program's Swing actions: '&' in the name marks the mnemonic, several accelerators may be set, and
// the enabled state may be computed by an updator.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Shared base class for Action objects. Subclasses override actionPerformed, or give the work as
 * a listener to the constructor.
 */
public class guiAction extends AbstractAction
{
	private static final long serialVersionUID = -8444922645997932824L;

	/** Work done by actionPerformed, if given to the constructor. */
	private final ActionListener d_listener;
	/** Computes the enabled state in updateEnabled, or null. */
	private BooleanSupplier d_enabledUpdator;

	/** Action key of the icon for the disabled state. */
	public static final String DISABLED_ICON = "DisabledIcon";

	public guiAction(String name)
	{
		this(name, (Icon) null);
	}

	public guiAction(String name, Icon icon)
	{
		d_listener = null;
		setName(name);
		if(icon != null)
			putValue(SMALL_ICON, icon);
	}

	/** An action that runs the listener. */
	public guiAction(String name, ActionListener listener)
	{
		d_listener = listener;
		setName(name);
	}

	/** Sets the name; the character after an '&' becomes the mnemonic, the '&'s are removed. */
	public void setName(String name)
	{
		int ix = (name != null ? name.indexOf('&') : -1);
		if(ix >= 0 && ix + 1 < name.length())
		{
			char c = name.charAt(ix + 1);
			name = name.replace("&", "");
			putValue(MNEMONIC_KEY, (int) Character.toUpperCase(c));
			putValue(DISPLAYED_MNEMONIC_INDEX_KEY, ix);
		}
		putValue(NAME, name);
	}

	public String getName()
	{
		return (String) getValue(NAME);
	}

	public void setIcon(Icon icon)
	{
		putValue(SMALL_ICON, icon);
	}

	/** Sets the icon shown when the action is disabled (on buttons made from it). */
	public void setDisabledIcon(Icon icon)
	{
		putValue(DISABLED_ICON, icon);
	}

	/** Runs the listener given to the constructor, if any. */
	public void actionPerformed(ActionEvent e)
	{
		if(d_listener != null)
			d_listener.actionPerformed(e);
	}

	/** Sets what computes the enabled state, and applies it now. */
	public void setEnabledUpdator(BooleanSupplier updator)
	{
		d_enabledUpdator = updator;
		updateEnabled();
	}

	/** Sets the enabled state from the updator, if there is one. */
	public void updateEnabled()
	{
		if(d_enabledUpdator != null)
			setEnabled(d_enabledUpdator.getAsBoolean());
	}

	/**
	 * Adds an accelerator. The first one is the one shown on the menu; they are kept as
	 * ACCELERATOR_KEY, ACCELERATOR_KEY1, ACCELERATOR_KEY2, …
	 */
	public void addAccelerator(KeyStroke keystroke)
	{
		int n = getAccelerators().length;
		putValue(n == 0 ? ACCELERATOR_KEY : ACCELERATOR_KEY + n, keystroke);
	}

	/** @return the accelerators, in the order they were added */
	public KeyStroke[] getAccelerators()
	{
		List<KeyStroke> keyStrokes = new ArrayList<KeyStroke>();
		for(int i = 0; true; ++i)
		{
			Object val = getValue(i == 0 ? ACCELERATOR_KEY : ACCELERATOR_KEY + i);
			if(!(val instanceof KeyStroke))
				return keyStrokes.toArray(new KeyStroke[keyStrokes.size()]);
			keyStrokes.add((KeyStroke) val);
		}
	}

	/** Adds this action to a menu, with all its accelerators working. */
	public JMenuItem addToMenu(JMenu menu)
	{
		JMenuItem jmi = menu.add(this);
		KeyStroke[] accelerators = getAccelerators();
		// The first one is handled by the menu item itself.
		for(int i = 1; i < accelerators.length; ++i)
		{
			jmi.getActionMap().put(this, this);
			jmi.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerators[i], this);
		}
		return jmi;
	}
}
