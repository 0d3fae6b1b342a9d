// Stand-in for the maker's thunderheadeng library (not available): a warning row (message and action taken) whose columns are read by info type.
package thunderheadeng.util;

/**
 * A warning with the action taken about it. Subclasses add columns by adding info types.
 */
public class Warning {

	public static final int WARNINGINFO_MESSAGE = 0;

	public static final int WARNINGINFO_ACTION_TAKEN = 1;

	private final String d_warning;

	private final String d_actionTaken;

	public Warning(String warning, String actionTaken) {
		d_warning = warning;
		d_actionTaken = actionTaken;
	}

	public String getWarning() {
		return d_warning;
	}

	public String getActionTaken() {
		return d_actionTaken;
	}

	/**
	 * The entries line up by index with getWarningInfoDescriptions().
	 */
	public static int[] getWarningInfoTypes() {
		return new int[] {WARNINGINFO_MESSAGE, WARNINGINFO_ACTION_TAKEN};
	}

	public static String[] getWarningInfoDescriptions() {
		return new String[] {"Warning", "Action Taken"};
	}

	/**
	 * Returns the column value of the given info type, or null for an unknown type.
	 */
	@SuppressWarnings("rawtypes")
	public Comparable getWarningInfo(int type) {
		switch (type) {
			case WARNINGINFO_MESSAGE: return d_warning;
			case WARNINGINFO_ACTION_TAKEN: return d_actionTaken;
			default: return null;
		}
	}
}
