// Stand-in for the maker's thunderheadeng library (not available): a sortable list of warnings that prints as a text table.
package thunderheadeng.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * Collects warnings of type T. Columns are the given info types, described by the given
 * descriptions; warnings can be sorted on one info type.
 */
public class WarningReport<T extends Warning> {

	public static final int SORT_NONE = 0;

	public static final int SORT_ASCENDING = 1;

	public static final int SORT_DESCENDING = 2;

	private final Collection<T> d_allWarnings = new ArrayList<T>();

	private final Class<T> d_warningType;

	private Collection<T> d_sortedWarnings;

	private final int[] d_warningInfoTypes;

	private final String[] d_warningInfoDescs;

	private int d_sortType;

	private int d_sortOrder = SORT_NONE;

	public WarningReport(Class<T> warningType, int[] warningInfoTypes, String[] warningInfoDescs, int defaultInfoSort) {
		assert warningInfoTypes.length == warningInfoDescs.length;
		d_warningType = warningType;
		d_warningInfoTypes = warningInfoTypes;
		d_warningInfoDescs = warningInfoDescs;
		d_sortType = defaultInfoSort;
	}

	public Class<T> getType() {
		return d_warningType;
	}

	public void addWarning(T warning) {
		d_allWarnings.add(warning);
		// Clearing the cache forces getWarnings() to rebuild the sorted view on the next request.
		d_sortedWarnings = null;
	}

	public void removeWarning(T warning) {
		d_allWarnings.remove(warning);
		d_sortedWarnings = null;
	}

	public int[] getInfoTypes() {
		return d_warningInfoTypes;
	}

	public String[] getInfoDescriptions() {
		return d_warningInfoDescs;
	}

	/**
	 * The warnings, in the current sort order (in the order added with SORT_NONE).
	 */
	public Collection<T> getWarnings() {
		if (d_sortOrder == SORT_NONE)
			return d_allWarnings;
		sortWarnings(d_sortType, d_sortOrder);
		return d_sortedWarnings;
	}

	public boolean isEmpty() {
		return d_allWarnings.isEmpty();
	}

	/**
	 * Sorts on the current info type in the given order (SORT_ASCENDING or SORT_DESCENDING).
	 */
	public void sortWarnings(int sortOrder) {
		sortWarnings(d_sortType, sortOrder);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortWarnings(int sortType, int sortOrder) {
		if (sortType != d_sortType || sortOrder != d_sortOrder) {
			d_sortedWarnings = null;
			d_sortType = sortType;
			d_sortOrder = sortOrder;
		}
		if (d_sortedWarnings == null && d_sortOrder != SORT_NONE) {
			T[] arr = (T[]) Array.newInstance(d_warningType, d_allWarnings.size());
			d_allWarnings.toArray(arr);
			final int mult = d_sortOrder == SORT_ASCENDING ? 1 : -1;
			final int type = d_sortType;
			Comparator<T> comp = (w0, w1) -> {
				Comparable c0 = w0.getWarningInfo(type);
				Comparable c1 = w1.getWarningInfo(type);
				// Nulls sort first; strings compare ignoring case.
				if (c0 == null || c1 == null)
					return mult * ((c0 == null ? 0 : 1) - (c1 == null ? 0 : 1));
				if (c0 instanceof String && c1 instanceof String)
					return mult * ((String) c0).compareToIgnoreCase((String) c1);
				return mult * c0.compareTo(c1);
			};
			Arrays.sort(arr, comp);
			d_sortedWarnings = Arrays.asList(arr);
		}
	}

	/**
	 * The warnings as a text table: a header row of the descriptions, a rule, then one row per
	 * warning, each column padded to its widest cell.
	 */
	public String prepareReport() {
		Collection<T> warnings = getWarnings();
		int[] widths = new int[d_warningInfoTypes.length];
		for (int m = 0; m < d_warningInfoTypes.length; m++)
			widths[m] = d_warningInfoDescs[m].length();
		for (T warning : warnings) {
			for (int m = 0; m < d_warningInfoTypes.length; m++)
				widths[m] = Math.max(widths[m], info(warning, d_warningInfoTypes[m]).length());
		}
		int lineWidth = 1;
		for (int m = 0; m < widths.length; m++) {
			widths[m] += 3;
			lineWidth += widths[m] + 1;
		}
		String nl = System.lineSeparator();
		StringBuilder report = new StringBuilder();
		for (int m = 0; m < d_warningInfoTypes.length; m++)
			report.append('|').append(pad(d_warningInfoDescs[m], widths[m]));
		report.append('|').append(nl);
		report.append(padding(lineWidth, '=')).append(nl);
		for (T warning : warnings) {
			for (int m = 0; m < d_warningInfoTypes.length; m++)
				report.append('|').append(pad(info(warning, d_warningInfoTypes[m]), widths[m]));
			report.append('|').append(nl);
		}
		return report.toString();
	}

	private static String info(Warning warning, int type) {
		Object info = warning.getWarningInfo(type);
		return info == null ? "" : info.toString();
	}

	private static String pad(String str, int width) {
		return str + padding(width - str.length(), ' ');
	}

	private static String padding(int numPads, char pad) {
		char[] padding = new char[Math.max(0, numPads)];
		Arrays.fill(padding, pad);
		return new String(padding);
	}

	public void writeReport(String filename) throws IOException {
		try (PrintWriter writer = new PrintWriter(filename)) {
			writer.print(prepareReport());
		}
	}
}
