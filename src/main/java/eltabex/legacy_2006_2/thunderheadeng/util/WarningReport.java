package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * WarningReport is a generic list of IWarning options.
 * WarningReport builds warnings as it's created and then provides
 * a prepared warning report in a String
 * @param <T> generic parameter Class of IWarning objects
 */
public class WarningReport<T extends IWarning>
{
  // Sort options
  public static final int SORT_NONE = 0;
  public static final int SORT_ASCENDING = 1;
  public static final int SORT_DESCENDING = 2;
  // currently added warning objects
  private Collection<T> d_allWarnings = new ArrayList<T>();
  // d_warningType is the object class this warning is for
  private final Class<T> d_warningType;
  // sorted set of warnings, treated as backing for the GUI
  private Collection<T> d_sortedWarnings;
  // information types that can be displayed
  private final int[] d_warningInfoTypes;
  // a text description of each information type
  private final String[] d_warningInfoDescs;
  // current sort type
  private int d_sortType;
  // sort order and methodology
  private int d_sortOrder = SORT_NONE;

  /**
   * WarningReport constructor
   */
  public WarningReport(Class<T> warningType, int[] warningInfoTypes, String[] warningInfoDescs, int defaultInfoSort)
  {
    // Types and descriptions are paired by index, so the two arrays must be the same length.
    assert(warningInfoTypes.length == warningInfoDescs.length);

    d_warningType = warningType;
    d_warningInfoTypes = warningInfoTypes;
    d_warningInfoDescs = warningInfoDescs;
    d_sortType = defaultInfoSort;
  }

  /**
   * getType returns the type of warning included in this report.
   * @return the class of warning in this report
   */
  public Class<T> getType()
  {
    return d_warningType;
  }

  /**
   * addWarning adds an IWarning warning the report
   * @param warning warning to add
   */
  public void addWarning(T warning)
  {
    d_allWarnings.add(warning);
    // Dropping the sorted copy forces the next getWarnings to sort again, so the new entry is
    // included.
    d_sortedWarnings = null;
  }

  /**
   * removeWarning removes an IWarning from the report
   * @param warning warning to remove
   */
  public void removeWarning(T warning)
  {
    d_allWarnings.remove(warning);
    d_sortedWarnings = null;
  }

  /**
   * getInfoTypes returns the int codes of different information this
   * report has available.  This, along with getInfoDescriptions are provided
   * to help a GUI display an arbitrary IWarning
   * @return possible warning infos in this report
   */
  public int[] getInfoTypes()
  {
    return d_warningInfoTypes;
  }

  /**
   * getInfoDescriptions returns string descriptions corresponding to
   * each code from getInfoTypes().
   * @return description of each warning information code
   */
  public String[] getInfoDescriptions()
  {
    return d_warningInfoDescs;
  }

  /**
   * getWarnings returns all warnings, sorted as currently configured
   * @return sorted warning list
   */
  public Collection<T> getWarnings()
  {
    // With no sort order the live list is returned, and callers see later additions and removals
    // through it.
    if (d_sortOrder == SORT_NONE)
      return d_allWarnings;

    sortWarnings(d_sortOrder);
    return d_sortedWarnings;
  }

  /**
   * isEmpty is true iff there are no warnings in this report
   * @return iff report is empty
   */
  public boolean isEmpty()
  {
    return d_allWarnings.isEmpty();
  }

  /**
   * setSortInfoType sets the default warning information sort.  If resort
   * is true, the warning list is sorted based on the new information
   * sort, otherwise it is not.
   * @param sortType new default warning information sort type
   * @param resort true iff the warning report should immediately be sorted
   *               by the new sort type.
   */
  public void setSortInfoType(int sortType, boolean resort)
  {
    d_sortType = sortType;
    d_sortedWarnings = null;

    // The sort order is left unchanged; with SORT_NONE the resort does nothing.
    if (resort)
      sortWarnings(d_sortOrder);
  }

  /**
   * sortWarnings sorts the warning set based on the current sort type.
   *
   * @param sortOrder sort direction
   */
  public void sortWarnings(int sortOrder)
  {
    sortWarnings(d_sortType, sortOrder);
  }

  /**
   * sortWarnings sorts the warning set based on the given sort type.
   *
   * @param sortType sort type to sort on
   * @param sortOrder sort direction
   */
  public void sortWarnings(final int sortType, final int sortOrder)
  {
    // invalidate current sorted list if changing
    // sort type or order
    if (sortType != d_sortType ||
        sortOrder != d_sortOrder)
    {
      // A change of key or direction makes the cached sorted list stale.
      d_sortedWarnings = null;
      d_sortType = sortType;
      d_sortOrder = sortOrder;
    }

    // If currently sorted, don't re-sort
    if (d_sortedWarnings != null ||
        d_sortOrder == SORT_NONE)
      return;

    // convert all warnings to array for sorting
    T[] arr = (T[])Array.newInstance(d_warningType, d_allWarnings.size());
    d_allWarnings.toArray(arr);

    // Descending order is ascending order with each comparison result negated.
    final int mult = (d_sortOrder == SORT_ASCENDING) ? 1 : -1;
    Comparator<T> comp = new Comparator<T>()
    {
      public int compare(T arg0, T arg1)
      {
        Comparable c0 = arg0.getWarningInfo(d_sortType);
        Comparable c1 = arg1.getWarningInfo(d_sortType);

        // custom String compare to make it independent of case
        if (c0 instanceof String)
        {
          String s0 = (String)c0;
          String s1 = (String)c1;

          return s0.compareToIgnoreCase(s1) * mult;
        }

        return c0.compareTo(c1) * mult;
      }
    };

    Arrays.sort(arr, comp);

    // The sorted array becomes the backing store of the result without a copy.
    d_sortedWarnings = new VectorFromArray<T>(arr);
  }

  /**
   * prepareReport compiles the warning list into a presentable report.
   * The report is grouped by message types requested the order given.
   * @return a presentable report that describes each warning
   */
  public String prepareReport()
  {
    Collection<T> warnings = getWarnings();

    // determine max lengths
    int[] maxWarningInfoLengths = new int[d_warningInfoTypes.length];
    for (int m=0; m<d_warningInfoTypes.length; m++)
    {
      // Each column starts at least as wide as its header text.
      if (d_warningInfoDescs[m].length() > maxWarningInfoLengths[m])
        maxWarningInfoLengths[m] = d_warningInfoDescs[m].length();
    }
    for (T warning : warnings)
    {
      for (int m=0; m<d_warningInfoTypes.length; m++)
      {
        int warningInfoLength = warning.getWarningInfo(d_warningInfoTypes[m]).toString().length();
        if (warningInfoLength > maxWarningInfoLengths[m])
          maxWarningInfoLengths[m] = warningInfoLength;
      }
    }

    // find length of a line
    int numCharsPerLine = 0;
    for (int m=0; m<maxWarningInfoLengths.length; m++)
    {
      // add padding to each info field length plus a space
      maxWarningInfoLengths[m] += 3;
      numCharsPerLine += maxWarningInfoLengths[m];
    }
    // plus a newline and a leading and trailing | each
    numCharsPerLine++;
    // One "|" per column plus the closing one, so with two fields of 13 and 16 a line is 13 + 16 +
    // 3 + 1 = 33 characters.
    numCharsPerLine += maxWarningInfoLengths.length + 1;

    // find number of lines
    int numLines = warnings.size() + 2;

    // start with an empty report
    String report = new String(new StringBuffer(numCharsPerLine * numLines));

    // system independent new line separator
    String nl = System.getProperty("line.separator");

    // headers
    for (int m=0; m<d_warningInfoTypes.length; m++)
    {
      // Columns are joined with repeated String concatenation; the buffer-sized string made above
      // does not reserve capacity for these appends.
      report += "|";
      report += d_warningInfoDescs[m];
      report += padding(maxWarningInfoLengths[m] - d_warningInfoDescs[m].length(), ' ');
    }
    report += "|" + nl;

    // separator
    report += padding(numCharsPerLine - 1, '=');
    report += nl;

    for (T warning : warnings)
    {
      // build each warning line
      for (int m=0; m<d_warningInfoTypes.length; m++)
      {
        report += "|";

        String warningInfo = warning.getWarningInfo(d_warningInfoTypes[m]).toString();
        report += warningInfo;
        report += padding(maxWarningInfoLengths[m] - warningInfo.length(), ' ');
      }
      report += "|" + nl;
    }

    return report;
  }

  // padding returns a string consisting of a repeated character
  private static String padding(int numPads, char pad)
  {
    char[] padding = new char[numPads];
    Arrays.fill(padding, pad);

    return new String(padding);
  }

  /**
   * writeReport writes the warning report as a file
   * @param filename file to write
   * @throws IOException On I/O error in writing the file
   */
  public void writeReport(String filename) throws IOException
  {
    // close flushes the buffered text; if prepareReport or print throws, the file is left open.
    PrintWriter writer = new PrintWriter(new BufferedWriter( new FileWriter(filename)));
    writer.print(prepareReport());
    writer.close();
  }
}
