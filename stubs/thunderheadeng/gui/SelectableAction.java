// Stand-in for the maker's thunderheadeng library (not available): an action with a selected
// state (for check box and radio menu items and toggle buttons).
package thunderheadeng.gui;

import java.awt.event.ItemListener;

import javax.swing.Action;

/**
 * An Action that also takes item events and keeps a selected state.
 */
public interface SelectableAction extends Action, ItemListener
{
	boolean isSelected();

	void setSelected(boolean selected);
}
