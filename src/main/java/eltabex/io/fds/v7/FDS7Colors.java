package eltabex.io.fds.v7;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to the default FDS colors.
 */
public class FDS7Colors {

    public static final String INVISIBLE = "INVISIBLE";

    /**
     * Filled once by the static initializer; if the resource is missing or a line fails to parse,
     * the maps stay empty or partial and lookups return null.
     */
    private static final Map<String, Color> s_nameColorMap = new HashMap<String, Color>();
    /**
     * Reverse map keyed by Color, whose equality includes alpha, so a color with alpha 254 does
     * not match an opaque entry of the same RGB.
     */
    private static final Map<Color, String> s_colorNameMap = new HashMap<Color, String>();

    /**
     * Returns the FDS color that is associated with the specified name.
     *
     * @param name The name of the FDS color to return.
     * @return The FDS color that is associated with the specified name or 
     * {@code null} if no FDS color could be found with the specified name.
     */
    public static Color getColor(String name) {
        return s_nameColorMap.get(name);
    }

    /**
     * Returns the name that is associated with the specified, FDS-supported color.
     *
     * @param c The color to return the name for.
     * @return The name that is associated with the specified, FDS-supported color 
     * or {@code null} if the specified color is not an FDS-supported color.
     */
    public static String getName(Color c) {
        return s_colorNameMap.get(c);
    }

    static {
        // Runs before any call to getColor or getName, so lookups see the finished maps.
        readColors();
    }

    private static void readColors() {
        try {
            InputStream inStream = FDS7Colors.class.getResourceAsStream("fdscolors.csv");
            if (inStream == null) {
                System.err.println("fdscolors.csv resource could not be found.");
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            // Reads until end of stream; readColor returns true even for skipped lines, so only
            // end of input stops the loop.
            while (readColor(reader)) {}
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static boolean readColor(BufferedReader reader) throws Exception {
        String text = reader.readLine();
        if (text == null) {
            return false;
        }

        String[] tokens = text.split("\\,");
        // Lines with fewer than four comma-separated fields, such as blank lines, are skipped
        // rather than treated as the end.
        if (tokens == null || tokens.length < 4) {
            return true;
        }

        String name = tokens[0];
        int r = Integer.parseInt(tokens[1]);
        int g = Integer.parseInt(tokens[2]);
        int b = Integer.parseInt(tokens[3]);

        // Optional alpha component, opaque by default
        int a = 255;
        if (tokens.length > 4) {
            a = Integer.parseInt(tokens[4]);
        }

        add(name, r, g, b, a);

        return true;
    }

    private static void add(String name, int r, int g, int b, int a) {
        // Components must lie in 0..255 or the Color constructor throws, which aborts the
        // remaining lines.
        Color c = new Color(r, g, b, a);
        s_nameColorMap.put(name, c);
        // If two names share one color, the later line wins in this map while both names still
        // resolve in the other.
        s_colorNameMap.put(c, name);
    }
}
