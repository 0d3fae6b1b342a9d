package eltabex.legacy_2012_1.io.fds;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.util.Warning;

/**
 * Warning raised while importing an FDS file. Besides the warning and the action taken, it holds
 * the line number and the original record text.
 */
public class FDSParseWarning extends Warning {

	/** Warning info type id for the line number of the warning if applicable. */
	public final static int WARNINGINFO_LINE_NUMBER = 2;

	/** Warning info type id for the text of the original record if one exists. */
	public final static int WARNINGINFO_RECORD_TEXT = 3;

	private final int d_lineNumber;
	private final String d_originalRecord;

	/**
	 * originalRecord must not be null. Example: "&RAMP ID='R',\n   T=0.0 /" is kept as "&RAMP
	 * ID='R', T=0.0 /".
	 */
	public FDSParseWarning(int lineNumber, String warning, String actionTaken, String originalRecord) {
		super(warning, actionTaken);
		d_lineNumber = lineNumber;
		// Runs of whitespace collapse to single spaces so the record fits on one line
		d_originalRecord = originalRecord.replaceAll("[\\s]+", " ").trim();
	}

	/** A record without debug info gives line 0 and empty text. */
	public FDSParseWarning(FDSParseRecord record, String warning, String actionTaken) {
		this(
			record.getDebugInfo() != null ? record.getDebugInfo().getBeginLineNum() : 0,
			warning, actionTaken,
			record.getDebugInfo() != null ? record.getDebugInfo().getOriginalText() : "");
	}

	public static int[] getWarningInfoTypes() {
		// The types and the descriptions below are parallel arrays in the same order; change both
		// together.
		return new int[] {
			WARNINGINFO_LINE_NUMBER,
			WARNINGINFO_MESSAGE,
			WARNINGINFO_ACTION_TAKEN,
			WARNINGINFO_RECORD_TEXT,
		};
	}

	public static String[] getWarningInfoDescriptions() {
		return new String[] {
			Intl.intl("Line"),
			Intl.intl("Warning"),
			Intl.intl("Action Taken"),
			Intl.intl("Original Record"),
		};
	}

	@Override
	public Comparable getWarningInfo(int type) {
		switch (type) {
		case WARNINGINFO_LINE_NUMBER:
			// The int is boxed to an Integer, so line numbers sort numerically.
			return d_lineNumber;
		case WARNINGINFO_RECORD_TEXT:
			return d_originalRecord;
		default:
			return super.getWarningInfo(type);
		}
	}
}
