/*
 * Keeps ComponentGroup's list and visibility handling, but enables the whole group with one
 * Utils.setEnabled call.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.util.Collection;
import java.util.List;

public class ComponentGroup2<T extends Component> extends ComponentGroup<T>
{
	public ComponentGroup2()
	{
	}

	public ComponentGroup2(T... components)
	{
		super(components);
	}

	public ComponentGroup2(Collection<T> components)
	{
		super(components);
	}

	public void setEnabled(boolean state)
	{
		List<T> comps = getComponents();
		// toArray takes a snapshot of the live list, so the call sees the members present right
		// now.
		eltabex.legacy_2012_1.thunderheadeng.gui.Utils.setEnabled(comps.toArray(new Component[comps.size()]), state);
	}
}
