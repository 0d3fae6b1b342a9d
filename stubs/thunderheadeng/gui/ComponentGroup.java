// Stand-in for the maker's thunderheadeng library (not available): ComponentGroup, a group of
// components that are shown, hidden, enabled and disabled together.
package thunderheadeng.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Group of components that are enabled and shown together.
 */
public class ComponentGroup<T extends Component>
{
	private final List<T> d_comps;

	public ComponentGroup()
	{
		d_comps = new ArrayList<>();
	}

	@SafeVarargs
	public ComponentGroup(T... components)
	{
		d_comps = new ArrayList<>(Arrays.asList(components));
	}

	protected List<T> getComponents()
	{
		return d_comps;
	}

	public void add(T c)
	{
		d_comps.add(c);
	}

	/**
	 * Enables or disables each component, and the components inside it.
	 */
	public void setEnabled(boolean state)
	{
		for (T c : d_comps)
			Utils.setEnabled(c, state);
	}

	public void setVisible(boolean visible)
	{
		for (T c : d_comps)
			c.setVisible(visible);
	}
}
