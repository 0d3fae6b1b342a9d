package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ItemListener;

import javax.swing.Action;

/**
 * An Action that also takes item events and keeps a selected state.
 */
public interface SelectableAction extends Action, ItemListener
{
	public boolean isSelected();
	public void setSelected(boolean selected);
}
