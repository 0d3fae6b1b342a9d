package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * The named colors an FDS 4 input file can give in a COLOR parameter.
 */
public class FDSColors
{
	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static final Map<String, Color> s_colors = new HashMap<String, Color>();

	static
	{
		s_colors.put("BLACK", Color.BLACK);
		s_colors.put("WHITE", Color.WHITE);
		s_colors.put("RED", Color.RED);
		s_colors.put("GREEN", Color.GREEN);
		s_colors.put("BLUE", Color.BLUE);
		s_colors.put("YELLOW", Color.YELLOW);
		s_colors.put("CYAN", Color.CYAN);
		s_colors.put("MAGENTA", Color.MAGENTA);
		s_colors.put("GRAY", Color.GRAY);
		s_colors.put("ORANGE", Color.ORANGE);
		s_colors.put("PINK", Color.PINK);
	}

	/**
	 * @param name an FDS color name, in any case
	 * @return the color, or null for INVISIBLE and for names FDS does not know, so the object keeps
	 *         its default color
	 */
	public static Color getColor(String name)
	{
		if (name == null)
			return null;
		// The name is trimmed and upper-cased, so " red " finds RED. A name not in the map returns
		// null.
		return s_colors.get(name.trim().toUpperCase());
	}
}
