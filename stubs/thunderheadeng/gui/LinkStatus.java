// Stand-in for the maker's thunderheadeng library (not available): links the enabled state of
// components to a check box or radio button.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/**
 * The components are enabled while the button is selected (or, with invert, while it is not);
 * the state is applied at once and again on every change of the button.
 */
public class LinkStatus
{
	public static void link(AbstractButton button, boolean invert, Component... components)
	{
		button.addItemListener(new RecursiveLinkStatusListener(button, invert, components));
	}


	public static void link(AbstractButton button, Component... components)
	{
		button.addItemListener(new RecursiveLinkStatusListener(button, false, components));
	}


	public static void link(AbstractButton button, ComponentGroup cg)
	{
		button.addItemListener(new RecursiveLinkStatusListener(button, cg, false));
	}


	/** Like link, but the components are put in a ComponentGroup2. */
	public static void link2(AbstractButton button, Component... components)
	{
		button.addItemListener(new RecursiveLinkStatusListener(button, new ComponentGroup2(components), false));
	}


	public static void link2(AbstractButton button, boolean invert, Component... components)
	{
		button.addItemListener(new RecursiveLinkStatusListener(button, new ComponentGroup2(components), invert));
	}
}
