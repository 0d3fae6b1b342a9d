package eltabex.legacy_2012_1.io.fds;

import eltabex.Intl;

/**
 * Thrown when an FDS record is ill formed in form or content and cannot be loaded.
 */
public class FDSRecordFormatException extends FDSParseException {

	private static final long serialVersionUID = -2463984113898547256L;

	/** The error given by the thrower, without the record details. */
	private final String d_error;

	public FDSRecordFormatException(String error) {
		// With no file and line -1, the message is the error text alone.
		super(null, -1, error);
		d_error = error;
	}

	public FDSRecordFormatException(FDSParseRecord rec) {
		this(rec, null);
	}

	/**
	 * The message names the record type, the lines and file it was read from and its original
	 * text, followed by the error.
	 */
	public FDSRecordFormatException(FDSParseRecord rec, String error) {
		// Line -1 keeps the parent from adding a line, since constructErrorMessage puts the lines
		// in itself.
		super(getFilename(rec), -1, constructErrorMessage(rec, error));
		d_error = error;
	}

	/** Returns the error given by the thrower; with none, the description of the invalid record. */
	public String getError() {
		// getMessage includes the file header added by the parent constructor.
		return (d_error != null) ? d_error : getMessage();
	}

	private static String getFilename(FDSParseRecord rec) {
		return (rec.getDebugInfo() != null) ? rec.getDebugInfo().getFilename() : null;
	}

	private static String constructErrorMessage(FDSParseRecord rec, String error) {
		String message = String.format(Intl.intl("Invalid %s record specified"), rec.getType());
		FDSRecordDebugInfo debugInfo = rec.getDebugInfo();
		if (debugInfo != null) {
			int beginLine = debugInfo.getBeginLineNum();
			int endLine = debugInfo.getEndLineNum();
			// Line numbers of zero or less are unknown and left out
			if (beginLine > 0 && endLine > 0) {
				if (beginLine == endLine)
					message += String.format(Intl.intl(" on line %d"), beginLine);
				else
					message += String.format(Intl.intl(" on lines %d through %d"), beginLine, endLine);
			}
		}
		message += ".";

		if (debugInfo != null && debugInfo.getOriginalText() != null)
			message += "\n\n\"" + debugInfo.getOriginalText() + "\"\n";

		if (error != null)
			message += "\n" + error;

		return message;
	}
}
