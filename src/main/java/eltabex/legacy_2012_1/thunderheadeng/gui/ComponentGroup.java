/*
 * Holds an ordered list of components and applies enabling or visibility to each of them, in list
 * order, with one call. The list can be built empty, from varargs or from a collection, and
 * getComponents exposes the live list to subclasses.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

//------------------------------------------------------------------------
//  Name: ComponentGroup.java
//
//  Description:
//    group of components that are enabled and shown together
//------------------------------------------------------------------------
public class ComponentGroup<T extends Component>
{
	private final List<T> d_comps;

	public ComponentGroup()
	{
		d_comps = new ArrayList<>();
	}

	public ComponentGroup(T... components)
	{
		// Arrays.asList gives a fixed-size list backed by the passed array, so add and remove
		// throw UnsupportedOperationException on a group built this way.
		d_comps = Arrays.asList(components);
	}

	public ComponentGroup(Collection<T> components)
	{
		// Copies the collection, so later changes to it do not reach the group.
		d_comps = new ArrayList<>(components);
	}

	protected List<T> getComponents()
	{
		return d_comps;
	}
	
	public void add(T c)
	{
		d_comps.add(c);
	}

	public boolean remove(T c)
	{
		return d_comps.remove(c);
	}

	public int getComponentCount()
	{
		return d_comps.size();
	}

	public T getComponentAt(int index)
	{
		return d_comps.get(index);
	}
	
	public void setEnabled(boolean state)
	{
		for (int i = 0;  i < d_comps.size();  i++)
		{
			// Goes through Utils.setEnabled for each component rather than calling
			// Component.setEnabled directly.
			eltabex.legacy_2012_1.thunderheadeng.gui.Utils.setEnabled(d_comps.get(i), state);
		}
	}

	public void setVisible(boolean visible)
	{
		for (int i = 0;  i < d_comps.size();  i++)
		{
			d_comps.get(i).setVisible(visible);
		}
	}
}

//------------------------------------------------------------------------
//  end of ComponentGroup.java


//------------------------------------------------------------------------
