package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ColorHistory {
	private static final Set<Color> COLOR_HISTORY = new LinkedHashSet<Color>();
	
	/** Return a list of the colors that have been added by the
	 * {@link #add(Color)} method, in the order that they were added.	*/
	public static List<Color> get() {
		synchronized(COLOR_HISTORY) {
			return new ArrayList<Color>(COLOR_HISTORY);
		}
	}
	
	
	public static void add(Color color) {
		synchronized(COLOR_HISTORY) {
			// The color is removed before it is added again, so a color added a second time moves
			// to the end and keeps the set in most-recent order.
			COLOR_HISTORY.remove(color);
			COLOR_HISTORY.add(color);
		}
	}
}
