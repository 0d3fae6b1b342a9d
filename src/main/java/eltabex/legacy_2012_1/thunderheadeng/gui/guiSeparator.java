/*
 * Separator whose minimum size is 0 by 2 pixels, so layouts may shrink it away horizontally.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JSeparator;

public class guiSeparator extends JSeparator {
	public Dimension getMinimumSize() {
		return new Dimension(0, 2);
	}

	private static final long serialVersionUID = 3289854419360722718L;
}
