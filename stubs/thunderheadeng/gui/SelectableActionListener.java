// Stand-in for the maker's thunderheadeng library (not available): SelectableActionListener, keeps
// a button's selected state in step with a SelectableAction.
package thunderheadeng.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Keeps one button's selected state in step with a SelectableAction's selected property. Register
 * it on the action with addPropertyChangeListener.
 */
public class SelectableActionListener implements PropertyChangeListener
{
	private final AbstractButton d_button;

	public SelectableActionListener(AbstractButton button, SelectableAction action)
	{
		d_button = button;
		d_button.setSelected(action.isSelected());
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if(Action.SELECTED_KEY.equals(evt.getPropertyName()) && evt.getNewValue() instanceof Boolean)
			d_button.setSelected((Boolean) evt.getNewValue());
	}
}
