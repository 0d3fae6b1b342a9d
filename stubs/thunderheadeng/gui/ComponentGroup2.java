// Stand-in for the maker's thunderheadeng library (not available): ComponentGroup2, a component
// group that enables and disables its members in one pass, as an array.
package thunderheadeng.gui;

import java.awt.Component;
import java.util.List;

/**
 * ComponentGroup whose members are enabled together through Utils.setEnabled(Component[], boolean).
 */
public class ComponentGroup2<T extends Component> extends ComponentGroup<T>
{
	@SafeVarargs
	public ComponentGroup2(T... components)
	{
		super(components);
	}

	@Override
	public void setEnabled(boolean state)
	{
		List<T> comps = getComponents();
		Utils.setEnabled(comps.toArray(new Component[comps.size()]), state);
	}
}
