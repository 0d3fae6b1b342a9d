package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

public class Utils {
	/**
	 * Links the 'selected' property of an abstract button with a component.
	 * @param controller
	 * @param target
	 */
	public static void linkStatus(AbstractButton controller, Component target) {
		// The single component is wrapped in a new group so that both overloads share one listener
		// path.
		ComponentGroup cg = new ComponentGroup();
		cg.add(target);
		controller.addItemListener(new LinkStatusListener(controller, cg));
	}

	/**
	 * Links the 'selected' property of an abstract button with a component group.
	 * @param controller
	 * @param targetComponents
	 */
	public static void linkStatus(AbstractButton controller, ComponentGroup targetComponents) {
		controller.addItemListener(new LinkStatusListener(controller, targetComponents));
	}

	/**
	 * Links the 'selected' property of an abstract button with a container (block of components).
	 * @param controller
	 * @param target
	 */
	public static void linkStatus(AbstractButton controller, Container target) {
		// Passes the container itself, so the listener can act on its children as well as on the
		// container.
		controller.addItemListener(new LinkStatusListener(controller, target));
	}

	// sets all components on a toolbar not to be able to get focus
	// this prevents user from tabbing to a toolbar component and
	// changing value by mistake
	public static void noToolBarFocus(JToolBar target) {
		// Only direct children are touched, so nested panels keep their own focus settings.
		Component[] c = target.getComponents();
		for (int i = 0; i < c.length; i++) {
			c[i].setFocusable(false);
		}
	}

	/**
	 * Enables or disables a container and its direct child components.
	 * @param c
	 */
	public static void setEnabledRecursive(Container c, boolean enabled) {
		// enable top level
		c.setEnabled(enabled);

		// enable all components
		Component[] comp = c.getComponents();
		// Only one level deep: grandchildren inside nested containers keep their enabled state.
		for (int i = 0; i < comp.length; i++) {
			comp[i].setEnabled(enabled);
		}
	}

}
