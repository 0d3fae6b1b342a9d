// Stand-in for the maker's thunderheadeng library (not available): MutuallyExclusiveAction, a
// BooleanAction of a group of which one is selected; triggering it only ever selects it.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class MutuallyExclusiveAction extends BooleanAction
{
	private static final long serialVersionUID = -2160174483065369193L;

	public MutuallyExclusiveAction(String name, boolean selected)
	{
		super(name, selected);
	}

	public MutuallyExclusiveAction(String name, boolean selected, Icon icon)
	{
		super(name, selected, icon);
	}

	/** Triggering only ever selects, unlike a toggle. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		setSelected(true);
	}
}
