// Stand-in for the maker's thunderheadeng library (not available): listens to a check box or radio
// button and enables or disables the components under its control (used by LinkStatus).
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;

/**
 * The components are enabled while the controller is selected (with invert: while it is not).
 * The constructor applies the current state; the caller registers the listener on the controller.
 */
public class RecursiveLinkStatusListener implements ItemListener
{
	private final AbstractButton d_controller;
	private final ComponentGroup d_cg;
	private final boolean d_invert;


	public RecursiveLinkStatusListener(AbstractButton controller, ComponentGroup cg, boolean invert)
	{
		d_controller = controller;
		d_cg = cg;
		d_invert = invert;
		updateStatus();
	}


	public RecursiveLinkStatusListener(AbstractButton controller, boolean invert, Component... components)
	{
		this(controller, new ComponentGroup(components), invert);
	}


	@Override
	public void itemStateChanged(ItemEvent evt)
	{
		updateStatus();
	}


	/** Applies the controller's state to the components. */
	public void updateStatus()
	{
		d_cg.setEnabled(d_invert ^ d_controller.isSelected());
	}
}
