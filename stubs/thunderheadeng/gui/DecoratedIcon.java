// Stand-in for the maker's thunderheadeng library (not available): DecoratedIcon, an icon made of a
// base icon with a small decorator icon drawn in one of its corners.
package thunderheadeng.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Image icon of the base icon's size: the base icon with the decorator painted in the corner given
 * by position (0 upper left, 1 upper right, 2 lower left, 3 lower right).
 */
public class DecoratedIcon extends ImageIcon
{
	private static final long serialVersionUID = -444837483761523564L;

	/**
	 * Per position: multipliers of base width, decorator width, base height, decorator height that
	 * give the decorator's offset. For the lower right of a 16x16 base and an 8x8 decorator: 8, 8.
	 */
	private static final int[][] s_posMults = new int[][] {
		{ 0,  0,  0,  0},
		{ 1, -1,  0,  0},
		{ 0,  0,  1, -1},
		{ 1, -1,  1, -1}
	};

	public DecoratedIcon(Icon baseIcon, Icon decoratorIcon, int position)
	{
		int w = baseIcon.getIconWidth();
		int h = baseIcon.getIconHeight();
		BufferedImage bi = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		baseIcon.paintIcon(null, g, 0, 0);
		if (decoratorIcon != null)
		{
			int[] m = s_posMults[position];
			int x = w * m[0] + decoratorIcon.getIconWidth() * m[1];
			int y = h * m[2] + decoratorIcon.getIconHeight() * m[3];
			decoratorIcon.paintIcon(null, g, x, y);
		}
		g.dispose();
		setImage(bi);
	}
}
