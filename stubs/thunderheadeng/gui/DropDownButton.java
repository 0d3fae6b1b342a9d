// Stand-in for the maker's thunderheadeng library (not available): DropDownButton, a split button
// whose menu lists several actions; the one last chosen becomes the button's own action.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * Split button over a set of actions. Choosing an action from the menu runs it and makes it the
 * selected action, which a click on the button then runs again. The first action starts selected.
 */
public class DropDownButton extends SplitButton
{
	private static final long serialVersionUID = 378477413604344333L;

	public DropDownButton(Action... actions)
	{
		JPopupMenu menu = new JPopupMenu();
		for (Action action : actions)
			menu.add(new SelectingAction(action));
		setMenu(menu);
		if (actions.length > 0)
			setSelectedAction(actions[0]);
	}

	public Action getSelectedAction()
	{
		return getAction();
	}

	public void setSelectedAction(Action action)
	{
		setAction(action);
	}

	/**
	 * Menu entry for an action: shows it as the action itself does, and selects it before running
	 * it.
	 */
	private class SelectingAction implements Action
	{
		private final Action d_baseAction;

		SelectingAction(Action baseAction)
		{
			d_baseAction = baseAction;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener)
		{
			d_baseAction.addPropertyChangeListener(listener);
		}

		@Override
		public void removePropertyChangeListener(PropertyChangeListener listener)
		{
			d_baseAction.removePropertyChangeListener(listener);
		}

		@Override
		public Object getValue(String key)
		{
			return d_baseAction.getValue(key);
		}

		@Override
		public void putValue(String key, Object value)
		{
			d_baseAction.putValue(key, value);
		}

		@Override
		public boolean isEnabled()
		{
			return d_baseAction.isEnabled();
		}

		@Override
		public void setEnabled(boolean b)
		{
			d_baseAction.setEnabled(b);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			setSelectedAction(d_baseAction);
			d_baseAction.actionPerformed(e);
		}
	}
}
