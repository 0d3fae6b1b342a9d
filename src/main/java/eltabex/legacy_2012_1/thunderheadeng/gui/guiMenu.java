package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.JMenu;

/**
 * Menu; the character after an '&' in the name becomes the mnemonic.
 */
public class guiMenu extends JMenu
{
	private static final long serialVersionUID = 2190412839287717367L;

	public guiMenu(String name)
	{
		int ix = (name != null ? name.indexOf('&') : -1);
		if(ix >= 0 && ix + 1 < name.length())
		{
			char c = name.charAt(ix + 1);
			// Every '&' is removed, but the mnemonic comes from the first one: "&File" shows
			// "File" with F underlined at index 0.
			setText(name.replace("&", ""));
			setMnemonic(Character.toUpperCase(c));
			setDisplayedMnemonicIndex(ix);
		}
		else
			setText(name);
	}
}
