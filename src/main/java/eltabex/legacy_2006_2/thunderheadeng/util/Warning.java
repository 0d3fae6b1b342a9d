package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Warning stores all the relevant information about a warning.
 * Warning is sortable within that information based on information type.
 */

public class Warning implements IWarning
{
  // Warning information types
  public static final int WARNINGINFO_MESSAGE = 0;
  public static final int WARNINGINFO_ACTION_TAKEN = 1;

  // warning information
  private final String d_warning;
  private final String d_actionTaken;

  /**
   * Warning constructor
   */
  public Warning(String warning, String actionTaken)
  {
    d_warning = warning;
    d_actionTaken = actionTaken;
  }

  public String getWarning()
  {
    return d_warning;
  }

  public String getActionTaken()
  {
    return d_actionTaken;
  }

  /**
   * The codes here and the descriptions from getWarningInfoDescriptions match by position and are
   * meant as the arguments to the WarningReport constructor.
   */
  public static int[] getWarningInfoTypes()
  {
    return new int[]
      {
      WARNINGINFO_MESSAGE, WARNINGINFO_ACTION_TAKEN};
  }

  public static String[] getWarningInfoDescriptions()
  {
    return new String[]
      {
      "Warning", "Action Taken"};
  }

  @SuppressWarnings("unchecked")
  public Comparable getWarningInfo(int type)
  {
    switch (type)
    {
    case WARNINGINFO_MESSAGE:
      return d_warning;
    case WARNINGINFO_ACTION_TAKEN:
      return d_actionTaken;
    default:
      // An unknown type returns null, which the report comparator and prepareReport would then
      // dereference.
      assert(false);
      return null;
    }
  }
}
