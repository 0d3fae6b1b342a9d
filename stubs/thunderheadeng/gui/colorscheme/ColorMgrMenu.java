// Stand-in for the maker's thunderheadeng library (not available): ColorMgrMenu, a menu of the
// color schemes of a ColorMgr; choosing one makes it current.
package thunderheadeng.gui.colorscheme;

import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ColorMgrMenu extends JMenu
{
	private static final long serialVersionUID = -5078765853598085476L;

	private final ColorMgr d_mgr;

	/**
	 * @param text the menu's text; a '&' marks the next letter as the mnemonic
	 */
	public ColorMgrMenu(String text, ColorMgr mgr)
	{
		int amp = text.indexOf('&');
		if(amp >= 0 && amp + 1 < text.length())
		{
			text = text.substring(0, amp) + text.substring(amp + 1);
			setText(text);
			setMnemonic(Character.toUpperCase(text.charAt(amp)));
			setDisplayedMnemonicIndex(amp);
		}
		else
			setText(text);
		d_mgr = mgr;
		update();
		// the items follow the schemes each time the menu opens
		addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e)
			{
				update();
			}

			@Override
			public void menuDeselected(MenuEvent e)
			{
			}

			@Override
			public void menuCanceled(MenuEvent e)
			{
			}
		});
	}

	private void update()
	{
		removeAll();
		String[] schemes = d_mgr.getAvailableSchemes();
		ColorScheme curr = d_mgr.getCurrentColorScheme();
		Arrays.sort(schemes);
		ButtonGroup bg = new ButtonGroup();
		for(String scheme : schemes)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(scheme);
			item.addActionListener(e -> d_mgr.setCurrentColorScheme(scheme));
			bg.add(item);
			add(item);
			if(curr != null && scheme.equals(curr.getName()))
				item.setSelected(true);
		}
	}
}
