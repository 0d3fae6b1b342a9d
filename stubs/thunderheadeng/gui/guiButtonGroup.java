// Stand-in for the maker's thunderheadeng library (not available): guiButtonGroup, a ButtonGroup
// filled with the given buttons.
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** Button group to ensure uniqueness in exclusive selection. */
public class guiButtonGroup extends ButtonGroup
{
	private static final long serialVersionUID = -5380670344452268101L;

	/** Creates a button group holding the given buttons, in order. */
	public guiButtonGroup(AbstractButton... btns)
	{
		for(AbstractButton btn : btns)
			add(btn);
	}
}
