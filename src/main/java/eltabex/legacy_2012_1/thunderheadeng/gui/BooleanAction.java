package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;

//------------------------------------------------------------------------
//  Name: BooleanAction.java
//
//------------------------------------------------------------------------
public class BooleanAction extends guiAction implements SelectableAction, PropertyChangeListener
{

	/** serialUID for the object */
	private static final long serialVersionUID = 5914245749768755832L;

	//-----------------------------------------------------------------
	/** ctor
	 */
	public BooleanAction(String name, boolean selected)
	{
		// The selected value is stored before the listener is registered, so the initial state
		// never reaches stateChanged().
		super(name);
		setSelected(selected);
		addPropertyChangeListener(this);
	}
	
	//-----------------------------------------------------------------
	/** ctor
	 */
	public BooleanAction(String name, boolean selected, Icon icon)
	{
		// The selected value is stored before the listener is registered, so the initial state
		// never reaches stateChanged().
		super(name, icon);
		setSelected(selected);
		addPropertyChangeListener(this);
	}
	
	//-----------------------------------------------------------------
	/** called to update the state of the button/menu item
	 */
	public void actionPerformed(ActionEvent e)
	{
		// A button source reports its own new state, so that state is copied; any other source
		// just flips the current value.
		if (e.getSource() instanceof AbstractButton)
			setSelected(((AbstractButton) e.getSource()).isSelected());
		else
			setSelected(!isSelected());		
	}

	//-------------------------------------------------------------------
	/** test the selected state of the action
	 * @return true if the menu item is selected
	 */
	public boolean isSelected() { return (Boolean) getValue(SELECTED_KEY); }
	
	//-------------------------------------------------------------------
	/** select/unselect the menu item
	 * @param selected - flag on/off
	 */
	public void setSelected(boolean selected)
	{
		putValue(SELECTED_KEY, selected);
	}
	
	//-------------------------------------------------------------------
	/** listen for changes from the source object
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only SELECTED_KEY changes reach stateChanged(); name, icon and other keys are ignored
		// here.
		if (evt.getPropertyName().equals(SELECTED_KEY)) 
		{			
			stateChanged();
		}
	}
	
	//-----------------------------------------------------------------
	/** called to update the state of the button/menu item
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getID() == ItemEvent.ITEM_STATE_CHANGED)
		{
			// Any state other than SELECTED, such as DESELECTED, clears the selection.
			setSelected(e.getStateChange() == ItemEvent.SELECTED);
		}
	}
	
	//-------------------------------------------------------------------
	/** when the action value changes
	 */
	protected void stateChanged()
	{
	}
	
}
