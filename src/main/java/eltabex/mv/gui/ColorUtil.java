package eltabex.mv.gui;

import java.awt.Color;

import eltabex.Intl;

/**
 * Formats colors for menus and labels of the model view.
 */
public final class ColorUtil
{
	private ColorUtil() {}

	/**
	 * @return the color as "RGB(r, g, b)" (with alpha when not opaque), or a translated "None"
	 *         for null
	 */
	public static String format(Color color)
	{
		if (color == null)
			return Intl.intl("None");
		// 255 is opaque. Other alpha values are shown as a fourth number, e.g. "RGBA(255, 0, 0,
		// 128)".
		if (color.getAlpha() != 255)
			return String.format("RGBA(%d, %d, %d, %d)", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
		return String.format("RGB(%d, %d, %d)", color.getRed(), color.getGreen(), color.getBlue());
	}
}
