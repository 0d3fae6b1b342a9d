/*
 * A warning that also carries the line number and original record text; getWarningInfo answers
 * types 2 and 3 itself and passes the rest to the superclass.
 */
package eltabex.legacy_2006_2.io;

import eltabex.legacy_2006_2.thunderheadeng.util.Warning;

public class FDSParseWarning extends Warning {
	public static final int WARNINGINFO_LINE_NUMBER = 2;
	public static final int WARNINGINFO_RECORD_TEXT = 3;
	
	private final int d_lineNumber;
	private final String d_originalRecord;
	
	public FDSParseWarning(int lineNumber, String warning, String actionTaken,
			String originalRecord) {
		super(warning, actionTaken);
		
		d_lineNumber = lineNumber;
		d_originalRecord = originalRecord;
	}
	
	/**
	 * Must stay index-aligned with getWarningInfoDescriptions, which labels each type at the same
	 * position.
	 */
	public static int[] getWarningInfoTypes() {
		//line, message, measure taken, record text
		return new int[] { WARNINGINFO_LINE_NUMBER,
				0, 
				1,
				WARNINGINFO_RECORD_TEXT };
	}
	
	public static String[] getWarningInfoDescriptions() {
		return new String[] { "Line", "Warning", "Action Taken", 
				"Original Record" };
	}
	
	@Override
	public Comparable getWarningInfo(int type) {
		switch (type) {
		case WARNINGINFO_LINE_NUMBER:
			return d_lineNumber;
		case WARNINGINFO_RECORD_TEXT:
			return d_originalRecord;
		default:
			// Types 0 and 1 from getWarningInfoTypes end up here.
			return super.getWarningInfo(type);
		}
	}
}

//end FDSParseWarning
