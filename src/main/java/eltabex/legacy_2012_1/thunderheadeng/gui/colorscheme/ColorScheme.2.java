package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ColorScheme implements Cloneable {
	private String d_name;
	private Hashtable d_colors;
	
	public static final String SEPARATOR = ".";
	

	public ColorScheme(String name) {
		d_name=name;
		d_colors = new Hashtable();
	}

	
	public Object clone(String name) {
		try {
			// This is a shallow clone: the copy shares d_colors with the original, so changing a
			// color in one shows in both.
			ColorScheme cs = (ColorScheme)super.clone();
			cs.d_name = name;
			return cs;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	

	public String getName() { return d_name; }


	@Override
	public String toString() { return "ColorScheme: " + getName() + " (" + d_colors.size() + " colors)"; }
	
	
	public Color getColor(String colorName) {
		return (Color)d_colors.get(colorName);
	}
	
	
	public void setColor(String colorName, Color value) {
		d_colors.put(colorName, value);
	}
	
	
	public String[] getColorNames() {
		return (String[])d_colors.keySet().toArray(new String[d_colors.size()]);
	}
	
	
	// load colors
	public void load(Properties props, String prefix) {
		Enumeration keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (key.startsWith(prefix)) {
				// Everything after the prefix becomes the color name, and that may include more
				// separators.
				String colorName = key.substring(prefix.length());
				try {
					// Color.decode accepts "0x", "#" or octal forms; entries that cannot be
					// decoded are skipped.
					Color color = Color.decode((String)props.get(key));
					d_colors.put(colorName, color);
				}
				catch (NumberFormatException e) {
					// don't add the color so that the upper level prevents the color scheme from existing
				}
			}
		}
	}
	
	
	// store colors
	public void store(Properties props, String prefix) {
		// for each color, create a key and make a string representation
		Enumeration colors = d_colors.keys();
		while (colors.hasMoreElements()) {
			String colorName = (String)colors.nextElement();
			// The key is built as prefix + scheme name + "." + color name, which is the form
			// ColorMgr.load reads back.
			props.setProperty(prefix + d_name + SEPARATOR + colorName, encodeColor((Color)d_colors.get(colorName)));
		}	
	}



	private String encodeColor(Color c) {
		// Alpha is dropped; red 255, green 0, blue 16 give "0xff0010". Leading zeros are not kept,
		// so pure blue becomes "0xff", and Color.decode still reads that back correctly.
		int val = (c.getRed()<<16) + (c.getGreen()<<8) + (c.getBlue());
		return "0x"+Integer.toHexString(val);
	}
}
