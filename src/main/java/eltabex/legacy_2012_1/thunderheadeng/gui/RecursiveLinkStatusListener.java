package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;

/**
 * An ItemListener that listens to a controller such as a radiobutton or
 * a checkbox and updates the enabled status of all of the components that are
 * under its control, either a ComponentGroup or all components of a Container.
 * 
 * With invert set, the components are enabled when the controller is not selected.
 */
public class RecursiveLinkStatusListener implements ItemListener {

	private AbstractButton d_controller;	// e.g. a JRadioButton or JCheckBox
	private ComponentGroup d_cg;
	private Container d_container;
	private boolean d_invert = false;
	
	public RecursiveLinkStatusListener(AbstractButton controller, ComponentGroup cg, boolean invert) {
		super();
		d_invert = invert;
		d_controller = controller;
		d_cg = cg;
		// Applies the controller's current state at once. The listener is not added to the
		// controller here, so the caller must register it to get later changes.
		updateStatus();
	}
	
	public RecursiveLinkStatusListener(AbstractButton controller, ComponentGroup cg) {
		// Leaves invert false.
		super();
		d_controller = controller;
		d_cg = cg;
		updateStatus();
	}

	public RecursiveLinkStatusListener(AbstractButton controller, boolean invert, Component... components) {
		this(controller, new ComponentGroup(components), invert);
	}
	
	public RecursiveLinkStatusListener(AbstractButton controller, Component... components) {
		this(controller, new ComponentGroup(components));
	}	
	
	public RecursiveLinkStatusListener(AbstractButton controller, Container container, boolean invert) {
		super();
		d_invert = invert;
		d_controller = controller;
		d_container = container;
		updateStatus();
	}
	
	public RecursiveLinkStatusListener(AbstractButton controller, Container container) {
		super();
		d_controller = controller;
		d_container = container;
		updateStatus();
	}	
	
	public void itemStateChanged(ItemEvent evt) {
		updateStatus();
	}
	
	public void updateStatus() {
		// Enabled when selected, or when unselected if invert is set, e.g. invert true and an
		// unchecked box enable the components.
		boolean selected = (d_invert ^ d_controller.isSelected()); 
		// The group takes precedence over the container. With neither set, nothing changes.
		if (d_cg != null) {
			d_cg.setEnabled(selected);
		} else if(d_container != null) {
			Utils.setEnabled(d_container, selected);			
		} 
	}
}
