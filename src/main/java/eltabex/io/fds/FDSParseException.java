package eltabex.io.fds;

import eltabex.Intl;

/** Exception raised when there is trouble parsing an FDS file. */
public class FDSParseException extends Exception {

  private static final long serialVersionUID = -2762429751059404333L;

  /**
   * Creates a new parse exception authored by the specified file and line
   * number, with an optional custom message.
   *
   * @param file The name of the file under parsing when this exception
   *        occurred.
   * @param lineNum The line number of the error.
   * @param message The message of the exception.
   * @param st Stack trace for exception.
   */
  public FDSParseException(String file, int lineNum, String message, StackTraceElement[] st) {
    // The stack trace is set after the message is built, which replaces the trace captured at
    // construction with the one given.
    this(file, lineNum, message);
    setStackTrace(st);
  }

  /**
   * Creates a new parse exception authored by the specified file and line
   * number, with a custom message.
   *
   * @param file The name of the file under parsing when this exception
   *        occurred.
   * @param lineNum The line number of the error, or -1 if unspecified.
   * @param message The message of the exception.
   */
  public FDSParseException(String file, int lineNum, String message) {
    super(constructErrorMessage(file, lineNum, message));
  }

  /** Constructs an error message based on the specified data. */
  private static String constructErrorMessage(String file, int lineNum, String message) {
    // Each part is added only when present, so a null file, a line number of zero or below
    // (including -1), or a null message is left out entirely; with all three absent the message is
    // empty.
    String msg = "";
    if (file != null) {
      msg += String.format(Intl.intl("Error in file, %s."), file);
    }
    if (lineNum > 0) {
      // Separators go in only after earlier text, so the message never starts with a blank line.
      if (msg.length() > 0) msg += "\n";
      msg += String.format(Intl.intl("Line Number: %d"), lineNum);
    }
    if(message != null){
      if (msg.length() > 0) msg += "\n\n";
      msg += message;
    }
    return msg;
  }
}
