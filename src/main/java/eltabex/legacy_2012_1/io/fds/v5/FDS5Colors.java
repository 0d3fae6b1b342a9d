/*
 * Loads a CSV resource of named colours once, when the class is first initialised, into two maps
 * so callers can look up a Color by name or a name by Color. Each line holds a name, red, green,
 * blue and an optional alpha that defaults to 255.
 */
package eltabex.legacy_2012_1.io.fds.v5;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class FDS5Colors {
	
	/**
	 * Represents the clear or invisible colour used by FDS to indicate
	 * transparent items.
	 */
	public static final String INVISIBLE = "INVISIBLE";
	
	private static final Map<String, Color> s_nameColorMap = new HashMap<String, Color>();
	/**
	 * Reverse lookup; if two names give the same RGBA value, the later line's name wins.
	 */
	private static final Map<Color, String> s_colorNameMap = new HashMap<Color, String>();

	static {
		readColors();
	}

	public static Color getColor(String name) {

		return s_nameColorMap.get(name);
	}

	public static String getName(Color c) {

		return s_colorNameMap.get(c);
	}

	private static void readColors() {

		try
		{
			InputStream inStream = FDS5Colors.class.getResourceAsStream("fdscolors.csv");
	
			if(inStream == null)
			{
				System.err.println("fdscolors.csv resource could not be found.");
				// Both maps then stay empty, so every lookup returns null.
				return;
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
	
			// Loops until readColor reports end of stream; a parse error aborts it, keeping
			// colours already added.
			while(readColor(reader)){
			}
	
			reader.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static boolean readColor(BufferedReader reader) throws Exception
	{
		String text = reader.readLine();

		if(text == null) {
			return false;
		}

		// For example "RED,255,0,0" splits into four tokens, giving alpha 255; shorter lines are
		// skipped.
		String[] tokens = text.split("\\,");

		if(tokens == null || tokens.length < 4) {
			return true;
		}

		String name = tokens[0];
		int r = Integer.parseInt(tokens[1]);
		int g = Integer.parseInt(tokens[2]);
		int b = Integer.parseInt(tokens[3]);
		int a = 255;

		if(tokens.length > 4) {
			a = Integer.parseInt(tokens[4]);
		}

		add(name, r, g, b, a);
		
		return true;
	}

	private static void add(String name, int r, int g, int b, int a)
	{
		Color c = new Color(r, g, b, a);
		
		s_nameColorMap.put(name, c);
		
		s_colorNameMap.put(c, name);
	}
}
