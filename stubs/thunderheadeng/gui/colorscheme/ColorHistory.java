// Stand-in for the maker's thunderheadeng library (not available): ColorHistory, the colors the
// user picked recently, oldest first.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ColorHistory
{
	private static final Set<Color> COLOR_HISTORY = new LinkedHashSet<Color>();

	private ColorHistory()
	{
	}

	/** The colors added, in the order they were (last) added. */
	public static List<Color> get()
	{
		synchronized(COLOR_HISTORY)
		{
			return new ArrayList<Color>(COLOR_HISTORY);
		}
	}

	/** Adds a color; a color already there moves to the end. */
	public static void add(Color color)
	{
		synchronized(COLOR_HISTORY)
		{
			COLOR_HISTORY.remove(color);
			COLOR_HISTORY.add(color);
		}
	}
}
