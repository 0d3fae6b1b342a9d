// Stand-in for the maker's thunderheadeng library (not available): small Swing helpers (toolbar
// focus, recursive enabling, finding the window of a component).
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

public class Utils
{
	/** Makes the toolbar's items not focusable, so they don't take the keyboard focus. */
	public static void noToolBarFocus(JToolBar target)
	{
		for(Component c : target.getComponents())
			c.setFocusable(false);
	}


	/**
	 * Enables or disables a component. Buttons that get enabled re-apply their
	 * RecursiveLinkStatusListeners; a guiPanel is only set itself (it handles its children); other
	 * containers are set with all their children.
	 */
	public static void setEnabled(Component c, boolean enabled)
	{
		c.setEnabled(enabled);
		if(c instanceof AbstractButton)
		{
			if(enabled)
			{
				for(ItemListener l : ((AbstractButton) c).getItemListeners())
				{
					if(l instanceof RecursiveLinkStatusListener)
						((RecursiveLinkStatusListener) l).updateStatus();
				}
			}
		}
		else if(c instanceof Container && !(c instanceof guiPanel))
			setEnabled(((Container) c).getComponents(), enabled);
	}


	/**
	 * Enables or disables the components: other components first, buttons last, so the links of
	 * the buttons win over the state set on their linked components.
	 */
	public static void setEnabled(Component[] comps, boolean enabled)
	{
		List<Component> buttons = new ArrayList<Component>();
		for(int m = comps.length - 1; m >= 0; --m)
		{
			if(comps[m] instanceof AbstractButton)
				buttons.add(comps[m]);
			else
				setEnabled(comps[m], enabled);
		}
		for(Component button : buttons)
			setEnabled(button, enabled);
	}


	/** The window that holds the component (the component itself if it is one), or null. */
	public static Component findParentWindow(Component c)
	{
		while(c != null && !(c instanceof Window))
			c = c.getParent();
		return c;
	}
}
