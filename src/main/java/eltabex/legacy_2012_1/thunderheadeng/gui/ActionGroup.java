package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;

/**
 * A group of mutually exclusive actions. When any action is selected, all others
 * are unselected.
 */
public class ActionGroup implements PropertyChangeListener {
	
	// ================================================================================
	// vars
	// ================================================================================
	
	private final Set<MutuallyExclusiveAction> d_actions;
	
	// ================================================================================
	// ctor
	// ================================================================================
	
	public ActionGroup() {
		// Identity-based, so actions with overridden equals are still tracked as separate members.
		d_actions=new IdentityHashSet<MutuallyExclusiveAction>();
	}

	// ================================================================================
	// public API
	// ================================================================================

	public void add(MutuallyExclusiveAction action) {
		d_actions.add(action);
		action.addPropertyChangeListener(this);
	}

	public void remove(MutuallyExclusiveAction action) {
		action.removePropertyChangeListener(this);
		d_actions.remove(action);
	}
	
	// ================================================================================
	// Collaborators
	// ================================================================================

	public void propertyChange(PropertyChangeEvent evt) {
		// Only Boolean selection changes matter; the enabled state and non-Boolean properties
		// such as the name or icon are ignored.
		if(!(evt.getNewValue() instanceof Boolean) || "enabled".equals(evt.getPropertyName())) {
			return;
		}
		boolean selected=(Boolean)evt.getNewValue();
		if(selected) {
			MutuallyExclusiveAction actionSrc=(MutuallyExclusiveAction)evt.getSource();
			for(MutuallyExclusiveAction action:d_actions) {
				// Deselecting the others sends their own false events back here, and those are
				// ignored, so there is no cascade.
				if(action!=actionSrc) {
					action.setSelected(false);
				}
			}
		}
	}
}
