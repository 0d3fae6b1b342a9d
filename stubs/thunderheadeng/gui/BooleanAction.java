// Stand-in for the maker's thunderheadeng library (not available): BooleanAction, an action that
// toggles an on/off state (kept in Action.SELECTED_KEY, so bound buttons follow it).
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Action with a selected state; stateChanged is called whenever the state changes.
 */
public class BooleanAction extends guiAction implements SelectableAction, PropertyChangeListener
{
	private static final long serialVersionUID = 5914245749768755832L;

	public BooleanAction(String name, boolean selected)
	{
		super(name);
		// Set before the listener is registered, so the initial state does not reach stateChanged.
		setSelected(selected);
		addPropertyChangeListener(this);
	}

	public BooleanAction(String name, boolean selected, Icon icon)
	{
		super(name, icon);
		setSelected(selected);
		addPropertyChangeListener(this);
	}

	/** A button source gives its own new state; any other source flips the state. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() instanceof AbstractButton)
			setSelected(((AbstractButton) e.getSource()).isSelected());
		else
			setSelected(!isSelected());
	}

	public boolean isSelected()
	{
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected)
	{
		putValue(SELECTED_KEY, selected);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if(SELECTED_KEY.equals(evt.getPropertyName()))
			stateChanged();
	}

	public void itemStateChanged(ItemEvent e)
	{
		if(e.getID() == ItemEvent.ITEM_STATE_CHANGED)
			setSelected(e.getStateChange() == ItemEvent.SELECTED);
	}

	/** Called when the selected state changes. */
	protected void stateChanged()
	{
	}
}
