/*
 * Split button whose main action is whichever menu action was chosen last. Each action is wrapped
 * in BCAction, which forwards properties, listeners and enabled state to the wrapped action so the
 * menu item shows its name and state. When a menu item is activated, BCAction first makes the
 * wrapped action the button's action and then runs it.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * A special kind of button that has an associated dropdown and whose action depends 
 * on the currently selected action in a dropdown menu.
 */


public class DropDownButton extends SplitButton {

	private static final long serialVersionUID = 378477413604344333L;
	
	public DropDownButton(Action ...actions) {
		this(Arrays.asList(actions));
	}

	public DropDownButton(Collection<? extends Action> actions) {
		JPopupMenu menu = new JPopupMenu();

		for (final Action action : actions) {
			menu.add(new BCAction(action));
		}
		setMenu(menu);
		// The first action in iteration order becomes the initial selection; an empty collection
		// leaves the button with no action.
		if (actions.size() > 0) {
			setSelectedAction(actions.iterator().next());
		}
	}

	public Action getSelectedAction() {
		// The selection is stored as the button's own Action, with no separate field.
		return getAction();
	}
	
	public void setSelectedAction(Action action) {
		setAction(action);
	}
	
	private class BCAction implements Action {
		private final Action d_baseAction;
		
		public BCAction(Action baseAction) {
			d_baseAction = baseAction;
		}
		
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			d_baseAction.addPropertyChangeListener(listener);
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			d_baseAction.removePropertyChangeListener(listener);
		}

		public Object getValue(String key) {
			return d_baseAction.getValue(key);
		}

		public void putValue(String key, Object value) {
			d_baseAction.putValue(key, value);
		}

		public boolean isEnabled() {
			return d_baseAction.isEnabled();
		}

		public void setEnabled(boolean b) {
			d_baseAction.setEnabled(b);
		}

		public void actionPerformed(ActionEvent e) {
			// Selecting first means the button already shows the chosen action while that action
			// runs.
			setSelectedAction(d_baseAction);
			d_baseAction.actionPerformed(e);
		}
	}
		
}
