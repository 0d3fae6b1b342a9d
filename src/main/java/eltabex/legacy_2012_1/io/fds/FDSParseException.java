package eltabex.legacy_2012_1.io.fds;

import eltabex.Intl;

/** Exception raised when there is trouble parsing an FDS file. */
public class FDSParseException extends Exception {

	private static final long serialVersionUID = -2762429751059404333L;

	/**
	 * Creates a new parse exception for the given file and line number, with a message and the
	 * stack trace of the failure that caused it.
	 */
	public FDSParseException(String file, int lineNum, String message, StackTraceElement[] st) {
		this(file, lineNum, message);
		// The trace of the failure replaces this exception's own trace; no cause is chained.
		setStackTrace(st);
	}

	/**
	 * Creates a new parse exception for the given file and line number, with a message.
	 *
	 * @param file the file being parsed, or null
	 * @param lineNum the line number of the error, or -1 if unknown
	 * @param message the message of the exception, or null
	 */
	public FDSParseException(String file, int lineNum, String message) {
		super(constructErrorMessage(file, lineNum, message));
	}

	/** Joins the parts that are given: file, line number and message. */
	private static String constructErrorMessage(String file, int lineNum, String message) {
		String msg = "";
		if (file != null) {
			msg += String.format(Intl.intl("Error in file, %s."), file);
		}
		// Zero and -1 both count as unknown, so no line is shown.
		if (lineNum > 0) {
			if (msg.length() > 0) msg += "\n";
			msg += String.format(Intl.intl("Line Number: %d"), lineNum);
		}
		if (message != null) {
			// A blank line sets the message apart from the file and line header. With no file, no
			// line and no message, the result is empty.
			if (msg.length() > 0) msg += "\n\n";
			msg += message;
		}
		return msg;
	}
}
