// Stand-in for the maker's thunderheadeng library (not available): ColorScheme, a named set of
// colors, each named by a Prop whose default applies when the scheme does not set it; it is
// loaded from and stored into the application's properties.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import thunderheadeng.util.IPropertySet;

public class ColorScheme
{
	public static final String SEPARATOR = ".";

	private final String d_name;
	/** The colors set, by the keys of their Props (a null value is a color set to null). */
	private final Map<String, Color> d_colors = new LinkedHashMap<String, Color>();

	public ColorScheme(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}

	/** The color set in this scheme, else the default of the Prop. */
	public Color getColor(IPropertySet.Prop<Color> prop)
	{
		String key = String.valueOf(prop.key);
		return d_colors.containsKey(key) ? d_colors.get(key) : prop.defVal;
	}

	public void setColor(IPropertySet.Prop<Color> prop, Color value)
	{
		d_colors.put(String.valueOf(prop.key), value);
	}

	/** The number of colors set in this scheme. */
	int size()
	{
		return d_colors.size();
	}

	/** Reads the colors of the keys that start with the prefix; undecodable values are skipped. */
	public void load(Properties props, String prefix)
	{
		for(String key : props.stringPropertyNames())
		{
			if(!key.startsWith(prefix))
				continue;
			try
			{
				d_colors.put(key.substring(prefix.length()), decodeColor(props.getProperty(key)));
			}
			catch(NumberFormatException e)
			{
				// not a color
			}
		}
	}

	/** Writes the colors set (but null ones) as prefix + name + "." + key. */
	public void store(Properties props, String prefix)
	{
		for(Map.Entry<String, Color> e : d_colors.entrySet())
		{
			if(e.getValue() != null)
				props.setProperty(prefix + d_name + SEPARATOR + e.getKey(), encodeColor(e.getValue()));
		}
	}

	/** "0xRRGGBB", or "0xAARRGGBB" if not opaque. */
	private static String encodeColor(Color c)
	{
		if(c.getAlpha() == 255)
			return String.format("0x%06x", c.getRGB() & 0xffffff);
		return String.format("0x%08x", c.getRGB());
	}

	private static Color decodeColor(String s)
	{
		String hex = s.trim();
		long val = Long.decode(hex);
		boolean hasAlpha = hex.length() > 8;
		return new Color((int)val, hasAlpha);
	}

	@Override
	public String toString()
	{
		return "ColorScheme: " + d_name + " (" + d_colors.size() + " colors)";
	}
}
