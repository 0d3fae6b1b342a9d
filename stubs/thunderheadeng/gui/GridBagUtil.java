// Stand-in for the maker's thunderheadeng library (not available): GridBagUtil, one-call helpers
// for adding components to a GridBagLayout.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Repeated operations performed on grid bag layouts.
 */
public class GridBagUtil
{
	/** Adds at (x, y) with span w x h and the insets, filling horizontally, anchored top-left. */
	public static void add(Container panel, Component c, int x, int y, int w, int h,
			int top, int left, int bottom, int right)
	{
		add(panel, c, x, y, w, h, top, left, bottom, right,
				GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.NORTHWEST);
	}

	/** As above, with the fill mode and the weights given; anchored top-left. */
	public static void add(Container panel, Component c, int x, int y, int w, int h,
			int top, int left, int bottom, int right, int fill, double wx, double wy)
	{
		add(panel, c, x, y, w, h, top, left, bottom, right, fill, wx, wy, GridBagConstraints.NORTHWEST);
	}

	/** As above, with the anchor given too. */
	public static void add(Container panel, Component c, int x, int y, int w, int h,
			int top, int left, int bottom, int right, int fill, double wx, double wy, int anchor)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = fill;
		gbc.weightx = wx;
		gbc.weighty = wy;
		gbc.anchor = anchor;
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.insets = new Insets(top, left, bottom, right);
		panel.add(c, gbc);
	}

	/**
	 * Adds glue in a far cell (99, 99) that takes all extra space, so the content stays at the
	 * top left.
	 */
	public static void addGlue(Container panel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx = 99;
		gbc.gridy = 99;
		panel.add(Box.createGlue(), gbc);
	}
}
