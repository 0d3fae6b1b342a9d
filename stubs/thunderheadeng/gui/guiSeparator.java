// Stand-in for the maker's thunderheadeng library (not available): guiSeparator, a horizontal
// separator line that layouts may shrink to 2 pixels.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JSeparator;

public class guiSeparator extends JSeparator
{
	private static final long serialVersionUID = 3289854419360722718L;

	/** Lets layouts shrink the separator to a height of 2 pixels. */
	@Override
	public Dimension getMinimumSize()
	{
		return new Dimension(0, 2);
	}
}
