// Stand-in for the maker's thunderheadeng library (not available): ColorIcon, an icon that is a
// swatch of one colour.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Rectangle of one colour. Options are bits: 1 draws a dark outline round the swatch, 2 leaves a
 * one-pixel clear margin round it (so swatches side by side stay apart).
 */
public class ColorIcon implements Icon
{
	private static final int OUTLINE = 1;

	private static final int MARGIN = 2;

	private final Color d_color;

	private final int d_width;

	private final int d_height;

	private final int d_options;

	public ColorIcon(Color color, int width, int height, int options)
	{
		d_color = color;
		d_width = width;
		d_height = height;
		d_options = options;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int m = (d_options & MARGIN) != 0 ? 1 : 0;
		int w = d_width - 2 * m;
		int h = d_height - 2 * m;
		if (w <= 0 || h <= 0)
			return;
		Color old = g.getColor();
		if (d_color != null)
		{
			g.setColor(d_color);
			g.fillRect(x + m, y + m, w, h);
		}
		if ((d_options & OUTLINE) != 0)
		{
			g.setColor(Color.DARK_GRAY);
			g.drawRect(x + m, y + m, w - 1, h - 1);
		}
		g.setColor(old);
	}

	@Override
	public int getIconWidth()
	{
		return d_width;
	}

	@Override
	public int getIconHeight()
	{
		return d_height;
	}
}
