package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * A warning tied to a line of the file being read.
 */
public class FileWarning extends Warning {

	/** Warning info type id for the line number. */
	public static final int WARNINGINFO_LINE_NUMBER = 2;

	private final int d_lineNumber;

	public FileWarning(int lineNumber, String warning, String actionTaken) {
		super(warning, actionTaken);
		d_lineNumber = lineNumber;
	}

	public static int[] getWarningInfoTypes() {
		// Same order as getWarningInfoDescriptions: line, warning, action taken.
		return new int[] {WARNINGINFO_LINE_NUMBER, WARNINGINFO_MESSAGE, WARNINGINFO_ACTION_TAKEN};
	}

	public static String[] getWarningInfoDescriptions() {
		return new String[] {"Line", "Warning", "Action Taken"};
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Comparable getWarningInfo(int type) {
		if (type == WARNINGINFO_LINE_NUMBER)
			return d_lineNumber;
		return super.getWarningInfo(type);
	}
}
