package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;

/**
 * A listener that will enable/disable a group (or a container) when the specified controller
 * changes state.
 * 
 * Both container and component group versions of the constructor are provided.
 * 
 * In the case when a container is the receiver, all enablement/disablement
 * is delegated to Utils.setEnabledRecursive. If a component group
 * is the receiver, then enablement/disablement is done through the group.
 * 
 */
public class LinkStatusListener implements ItemListener
{
	/**
	 * Only one of d_cg and d_container is set; updateStatus checks the group first.
	 */
	private AbstractButton d_controller;
	private ComponentGroup d_cg;
	private Container d_container;
	private boolean d_invert = false;
	
	public LinkStatusListener( AbstractButton controller, ComponentGroup cg, boolean invert )
	{
		d_invert = invert;
		d_controller = controller;
		d_cg = cg;
		// Applies the current state at once, so the group is right even before the first item
		// event.
		updateStatus();
	}
		
	public LinkStatusListener( AbstractButton controller, ComponentGroup cg )
	{
		d_controller = controller;
		d_cg = cg;
		updateStatus();
	}
	
	public LinkStatusListener( AbstractButton controller, Container container, boolean invert )
	{
		d_invert = invert;
		d_controller = controller;
		d_container = container;
		updateStatus();
	}
	
	public LinkStatusListener( AbstractButton controller, Container container )
	{
		d_controller = controller;
		d_container = container;
		updateStatus();
	}
		
	public void itemStateChanged( ItemEvent evt )
	{
		updateStatus();
	}

	public void updateStatus( )
	{
		// The XOR flips the state: with invert set, a selected controller disables the targets.
		boolean selected = d_invert ^ d_controller.isSelected();	
		if( d_cg != null )
			d_cg.setEnabled( selected );
		else if( d_container != null )
			Utils.setEnabledRecursive( d_container, selected );
	}
}
