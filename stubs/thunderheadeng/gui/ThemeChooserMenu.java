// Stand-in for the maker's thunderheadeng library (not available): a menu to choose the look and
// feel (FlatLaf themes); the choice is applied at once and kept in the preferences.
package thunderheadeng.gui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

public class ThemeChooserMenu extends JMenu
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ThemeChooserMenu.class.getSimpleName());

	private static final String[][] THEMES = {
		{"Light", FlatLightLaf.class.getName()},
		{"Dark", FlatDarkLaf.class.getName()},
		{"IntelliJ", FlatIntelliJLaf.class.getName()},
		{"Darcula", FlatDarculaLaf.class.getName()},
		{"macOS Light", FlatMacLightLaf.class.getName()},
		{"macOS Dark", FlatMacDarkLaf.class.getName()},
	};


	public ThemeChooserMenu(String text)
	{
		super(text);
		String current = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
		ButtonGroup group = new ButtonGroup();
		for(String[] theme : THEMES)
		{
			final String lafName = theme[1];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(theme[0], lafName.equals(current));
			item.addActionListener(e -> setTheme(lafName));
			group.add(item);
			add(item);
		}
	}


	private static void setTheme(String lafName)
	{
		try
		{
			UIManager.setLookAndFeel(lafName);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.toString(), e);
			return;
		}
		updateUIKeys(lafName);
		FlatLaf.updateUI();
		Application app = Application.getApp();
		if(app != null)
			app.getPrefs().set(Application.PROP_LAF, lafName);
	}


	/**
	 * Sets the program's own UI defaults for the given look and feel: with a FlatLaf theme,
	 * mnemonics always shown, scroll bars with arrow buttons and separated tabs; with another look
	 * and feel, its own defaults.
	 */
	public static void updateUIKeys(String lafClassName)
	{
		boolean flat;
		try
		{
			flat = FlatLaf.class.isAssignableFrom(Class.forName(lafClassName));
		}
		catch(ClassNotFoundException e)
		{
			flat = false;
		}
		UIManager.put("Component.hideMnemonics", flat ? Boolean.FALSE : null);
		UIManager.put("ScrollBar.showButtons", flat ? Boolean.TRUE : null);
		UIManager.put("TabbedPane.showTabSeparators", flat ? Boolean.TRUE : null);
	}
}
