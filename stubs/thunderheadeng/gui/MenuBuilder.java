// Stand-in for the maker's thunderheadeng library (not available): builds a popup menu from
// actions, submenus and groups of mutually exclusive (radio) actions.
package thunderheadeng.gui;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Separators are only put between items: a separator at the start or right after another one is
 * left out.
 */
public class MenuBuilder
{
	private final JPopupMenu d_menu;
	private boolean d_separatorPending;


	public MenuBuilder()
	{
		this(new JPopupMenu());
	}


	/** Adds to the given menu. */
	public MenuBuilder(JPopupMenu menu)
	{
		d_menu = menu;
	}


	public JPopupMenu getMenu()
	{
		return d_menu;
	}


	/** Adds an item of the action; a check box item if the action is selectable. */
	public void add(Action action)
	{
		if(action instanceof SelectableAction)
		{
			SelectableAction sel = (SelectableAction) action;
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(sel);
			item.setSelected(sel.isSelected());
			item.addItemListener(sel);
			add(item);
		}
		else
			add(new JMenuItem(action));
	}


	/** Adds an item or submenu. */
	public void add(JMenuItem item)
	{
		if(d_separatorPending)
		{
			d_menu.addSeparator();
			d_separatorPending = false;
		}
		d_menu.add(item);
	}


	public void addSeparator()
	{
		d_separatorPending = d_menu.getComponentCount() > 0;
	}


	/** Adds radio items of the actions, of which one at a time is selected. */
	public void addMutuallyExclusive(SelectableAction... actions)
	{
		addMutuallyExclusive(Arrays.asList(actions));
	}


	public void addMutuallyExclusive(Collection<? extends SelectableAction> actions)
	{
		ButtonGroup group = new ButtonGroup();
		for(SelectableAction action : actions)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			item.setSelected(action.isSelected());
			item.addItemListener(action);
			group.add(item);
			add(item);
		}
	}
}
