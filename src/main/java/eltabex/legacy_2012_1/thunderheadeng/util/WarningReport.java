/*
 * Collects warnings of one type and renders them as a fixed-width text table, one column per info
 * type. Each warning's getWarningInfo supplies both the cell text and the sort key. Adding or
 * removing a warning, or changing the sort column or order, clears the cached sorted list.
 * getWarnings rebuilds that list lazily, and prepareReport and writeReport read through
 * getWarnings, so the report follows the current sort.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class WarningReport<T extends IWarning> {
	
	public static final int SORT_NONE = 0;
	
	public static final int SORT_ASCENDING = 1;
	
	public static final int SORT_DESCENDING = 2;
	
	private Collection<T> d_allWarnings = new ArrayList<T>();
	
	private final Class<T> d_warningType;
	
	/**
	 * Cached sorted copy of d_allWarnings, where null means it must be rebuilt before use.
	 */
	private Collection<T> d_sortedWarnings;
	
	private final int[] d_warningInfoTypes;
	
	private final String[] d_warningInfoDescs;
	
	private int d_sortType;
	
	/**
	 * While this is SORT_NONE, getWarnings returns d_allWarnings in insertion order and skips any
	 * sorting.
	 */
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

	public Collection<T> getWarnings() {
		if (d_sortOrder == SORT_NONE)
			return d_allWarnings;
		sortWarnings(d_sortOrder);
		return d_sortedWarnings;
	}
	
	public boolean isEmpty() {
		return d_allWarnings.isEmpty();
	}
	
	/**
	 * With resort false the new column only takes effect at the next getWarnings call, and only if
	 * a sort order other than SORT_NONE is set.
	 */
	public void setSortInfoType(int sortType, boolean resort) {
		d_sortType = sortType;
		d_sortedWarnings = null; // force re-sort next time warnings are requested
		if (resort)
			sortWarnings(d_sortOrder);
	}
	
	public void sortWarnings(int sortType) {
		sortWarnings(d_sortType, sortType);
	}
	
	/**
	 * The cache is rebuilt only when the column or order changed or it was cleared. The array is
	 * created with d_warningType as its runtime class so that the cast to T[] holds.
	 */
	public void sortWarnings(int sortType, int sortOrder) {
		if (sortType != d_sortType || sortOrder != d_sortOrder) {
			d_sortedWarnings = null;
			d_sortType = sortType;
			d_sortOrder = sortOrder;
		}
		if (d_sortedWarnings == null && d_sortOrder != SORT_NONE) {
			@SuppressWarnings("unchecked")
			T[] arr = (T[]) Array.newInstance(d_warningType, d_allWarnings.size());
			d_allWarnings.toArray(arr);
			// Any order other than SORT_ASCENDING negates the comparison, so it sorts descending.
			final int mult = d_sortOrder == SORT_ASCENDING ? 1 : -1;
			Comparator<T> comp = new Comparator<T>() {
				public int compare(T arg0, T arg1) {
					Comparable c0 = arg0.getWarningInfo(d_sortType);
					Comparable c1 = arg1.getWarningInfo(d_sortType);
					// When the first key is a String, both keys are compared ignoring case, so the
					// second must also be a String.
					if (c0 instanceof String) {
						return mult * ((String) c0).compareToIgnoreCase((String) c1);
					}
					return mult * c0.compareTo(c1);
				}
			};
			Arrays.sort(arr, comp);
			// Arrays.asList gives a fixed-size list backed by arr.
			d_sortedWarnings = Arrays.asList(arr);
		}
	}
	
	public String prepareReport() {
		Collection<T> warnings = getWarnings();
		// Each column's width is the longest of its header and all its cell texts, plus 3 spaces
		// of padding.
		int[] maxWarningInfoLengths = new int[d_warningInfoTypes.length];
		for (int m = 0; m < d_warningInfoTypes.length; m++) {
			if (d_warningInfoDescs[m].length() > maxWarningInfoLengths[m])
				maxWarningInfoLengths[m] = d_warningInfoDescs[m].length();
		}
		for (T warning : warnings) {
			for (int m = 0; m < d_warningInfoTypes.length; m++) {
				int warningInfoLength = warning.getWarningInfo(d_warningInfoTypes[m]).toString().length(); 
				if (warningInfoLength > maxWarningInfoLengths[m])
					maxWarningInfoLengths[m] = warningInfoLength;
			}
		}
		int numCharsPerLine = 0;
		for (int m = 0; m < maxWarningInfoLengths.length; m++) {
			maxWarningInfoLengths[m] += 3;
			numCharsPerLine += maxWarningInfoLengths[m];
		}
		// For widths 23 and 15 this gives 38 + 1 + 3 = 42, so the '=' rule is 41 characters long,
		// the same as a row: "|" + 23 + "|" + 15 + "|".
		numCharsPerLine++; // for terminating "|"
		numCharsPerLine += maxWarningInfoLengths.length + 1; // for "|" in-between and end
		// Counts the header and rule lines plus one line per warning.
		int numLines = 2 + warnings.size();
		String report = new String(new StringBuffer(numCharsPerLine * numLines));
		String nl = System.getProperty("line.separator");
		for (int m = 0; m < d_warningInfoTypes.length; m++) {
			report += "|";
			report += d_warningInfoDescs[m];
			report += padding(maxWarningInfoLengths[m] - d_warningInfoDescs[m].length(), ' ');
		}
		report += "|" + nl;
		report += padding(numCharsPerLine - 1, '=');
		report += nl;
		for (T warning : warnings) {
			for (int m = 0; m < d_warningInfoTypes.length; m++) {
				report += "|";
				String warningInfo = warning.getWarningInfo(d_warningInfoTypes[m]).toString();
				report += warningInfo;
				report += padding(maxWarningInfoLengths[m] - warningInfo.length(), ' ');
			}
			report += "|" + nl;
		}
		return report;
	}
	
	private static String padding(int numPads, char pad) {
		char[] padding = new char[numPads];
		Arrays.fill(padding, pad);
		return new String(padding);
	}
	
	/**
	 * Creates or overwrites the named file with the text from prepareReport.
	 */
	public void writeReport(String filename) throws IOException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
		writer.print(prepareReport());
		writer.close();
	}
}
