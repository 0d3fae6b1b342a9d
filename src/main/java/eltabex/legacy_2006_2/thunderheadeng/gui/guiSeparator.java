package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JSeparator;

/**
 *	A horizontal line used to separate parts of a panel.  The minimum
 *	size is a height of 2 and a width of zero (that is, choose as small
 *	a width as possible).
 */
public class guiSeparator extends JSeparator {
    private static final long serialVersionUID = 7720374023528916482L;

    /**
     * Width 0 lets layouts shrink the separator to any width, while the height of 2 keeps the line
     * visible.
     */
    public Dimension getMinimumSize() {
        return new Dimension(0, 2);
    }
}
