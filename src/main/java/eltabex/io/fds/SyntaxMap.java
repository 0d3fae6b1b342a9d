package eltabex.io.fds;

import java.util.Map;
import java.util.TreeMap;

/**
 * Syntax highlighting runs of rendered FDS text. Each key is the offset at which a run ends and
 * its value the style of the run, which starts at the previous key; so runs are added in the
 * order the text is written.
 */
public class SyntaxMap {

	private final TreeMap<Integer, String> d_map = new TreeMap<>();
	private int d_currIx = 0;


	/** Returns the runs, keyed by end offset, in offset order. */
	public Map<Integer, String> getMap() {
		// The live map, not a copy, so changes made by the caller affect this object.
		return d_map;
	}


	/** Returns the offset where the next run starts. */
	public int getCurrIx() {
		return d_currIx;
	}


	/** Ends a run of the given style at {@code ix}, which becomes the current offset. */
	public void put(int ix, String style) {
		d_map.put(ix, style);
		d_currIx = ix;
	}


	/**
	 * Adds a run of {@code len} characters with the given style after the current offset. A run
	 * that follows one of the same style is joined to it.
	 */
	public void putSmart(int len, String style) {
		// A zero or negative length adds nothing and leaves the offset unchanged.
		if (len <= 0)
			return;
		Map.Entry<Integer, String> last = d_map.lastEntry();
		// E.g. with runs {5=KEYWORD} at offset 5, putSmart(3, "KEYWORD") leaves {8=KEYWORD}
		// instead of two runs.
		if (last != null && last.getKey() == d_currIx && last.getValue().equals(style))
			d_map.remove(last.getKey());
		d_currIx += len;
		d_map.put(d_currIx, style);
	}


	/**
	 * Appends the runs of {@code sub}, whose offsets are relative to its start, after the current
	 * offset of this map.
	 */
	public void mergeSyntaxToRoot(SyntaxMap sub) {
		// Merged runs are not joined with a preceding run of the same style.
		for (Map.Entry<Integer, String> entry : sub.d_map.entrySet())
			d_map.put(d_currIx + entry.getKey(), entry.getValue());
		// Advances by the sub map's current offset rather than its last key, so this map ends
		// where the sub map ended.
		d_currIx += sub.d_currIx;
	}


	public void clearSyntax() {
		d_map.clear();
		d_currIx = 0;
	}
}
