package eltabex.io.fds;

import eltabex.Intl;

import thunderheadeng.util.Warning;

/**
 * Warning raised while importing an FDS file. Besides the warning and the
 * action taken, it holds the line number and the original record text.
 */
public class FDSParseWarning extends Warning {

  /** Warning info type id for the line number of the warning if applicable. */
  public final static int WARNINGINFO_LINE_NUMBER = 2;

  /** Warning info type id for the text of the original record if one exists. */
  public final static int WARNINGINFO_RECORD_TEXT = 3;

  /** Line number of the warning. */
  private final int d_lineNumber;

  /** The original string of the record, for debugging purposes. */
  private final String d_originalRecord;

  public FDSParseWarning(int lineNumber, String warning, String actionTaken) {
    this(lineNumber, warning, actionTaken,"");
  }

  public FDSParseWarning(int lineNumber, String warning, String actionTaken, String originalRecord) {
    super(warning, actionTaken);
    d_lineNumber = lineNumber;
    // Runs of whitespace, including newlines, collapse to single spaces so the record fits on one
    // line; a null original record is not allowed here.
    d_originalRecord = originalRecord.replaceAll("[\\s]+"," ").trim();
  }

  public FDSParseWarning(FDSParseRecord record, String warning, String actionTaken) {
    // A record without debug info gets line 0 and empty text.
    this(
      record.getDebugInfo() != null ? record.getDebugInfo().getBeginLineNum() : 0,
      warning, actionTaken,
      record.getDebugInfo() != null ? record.getDebugInfo().getOriginalText() : ""
    );
  }

  public static int[] getWarningInfoTypes(){
    // The order matches the descriptions below; 0 and 1 are passed on to the base warning for the
    // warning and action texts.
    return new int[]{
      WARNINGINFO_LINE_NUMBER,
      0,
      1,
      WARNINGINFO_RECORD_TEXT,
    };
  }

  public static String[] getWarningInfoDescriptions(){
    return new String[]{
      Intl.intl("Line"),
      Intl.intl("Warning"),
      Intl.intl("Action Taken"),
      Intl.intl("Original Record"),
    };
  }

  @Override
  public Comparable getWarningInfo(int type) {
    switch (type){
      case WARNINGINFO_LINE_NUMBER: {
        return d_lineNumber;
      }

      case WARNINGINFO_RECORD_TEXT: {
        return d_originalRecord;
      }

      default: {
        return super.getWarningInfo(type);
      }
    }
  }
}
