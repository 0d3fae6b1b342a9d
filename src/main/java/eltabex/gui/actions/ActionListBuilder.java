package eltabex.gui.actions;

import javax.swing.Action;

import eltabex.gui.guiListBuilder;

/**
 * Builds the list of actions of a context menu: only the actions that apply now (enabled ones)
 * are listed, with separators between the groups that keep at least one action.
 */
public class ActionListBuilder extends guiListBuilder<Action> {

	/** Adds the action if it is enabled. */
	@Override
	public void add(Action action) {
		// Null and disabled actions are dropped, so a group whose actions are all disabled adds
		// nothing.
		if (action != null && action.isEnabled())
			super.add(action);
	}
}
