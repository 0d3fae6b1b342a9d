/*
 * A BooleanAction that, when triggered, only ever passes true to setSelected, so firing it selects
 * it but never deselects it; both constructors just forward to BooleanAction.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class MutuallyExclusiveAction extends BooleanAction {

	private static final long serialVersionUID = -2160174483065369193L;

	public MutuallyExclusiveAction(String name, boolean selected) {
		super(name, selected);
	}

	public MutuallyExclusiveAction(String name, boolean selected, Icon icon) {
		super(name, selected, icon);
	}

	public void actionPerformed(ActionEvent e) {
		this.setSelected(true);
	}
}
