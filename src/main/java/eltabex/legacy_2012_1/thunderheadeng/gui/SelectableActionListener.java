package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

/**
 * Keeps one button's selected state in step with a SelectableAction's selected property.
 */
public class SelectableActionListener implements PropertyChangeListener
{
	//-------------------------------------------------------------------------
	// Variables
	//-------------------------------------------------------------------------

	private AbstractButton d_button;

	//-------------------------------------------------------------------------
	// Public Interface
	//-------------------------------------------------------------------------

	public SelectableActionListener(AbstractButton button, SelectableAction action)
	{
		d_button = button;
		// Copies the action's current state once, since only later changes arrive through
		// propertyChange.
		d_button.setSelected(action.isSelected());
	}

	//-------------------------------------------------------------------------
	// Overriding methods from PropertyChangeListener
	//-------------------------------------------------------------------------

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Action.SELECTED_KEY changes arrive under this name. A null new value would throw on
		// unboxing.
		if (evt.getPropertyName() == "SwingSelectedKey")
		{
			d_button.setSelected((Boolean)evt.getNewValue());
		}
	}
}
