package eltabex.legacy_2006_2.io;

/**
 * Where a parsed FDS record came from: the file, its original text and the lines it spans. It is
 * kept with the record for error messages only and never written out.
 */
public class FDSInputRecordDebugInfo {

	private final String d_filename;
	private final String d_originalText;
	private final int d_beginLineNum;
	private final int d_endLineNum;

	/**
	 * @param filename the file the record was read from, or null for an in-memory buffer
	 * @param originalText the record text
	 * @param beginLineNum the line (1-based) the record starts on
	 * @param endLineNum the line the record ends on
	 */
	public FDSInputRecordDebugInfo(String filename, String originalText, int beginLineNum, int endLineNum) {
		d_filename = filename;
		d_originalText = originalText;
		d_beginLineNum = beginLineNum;
		d_endLineNum = endLineNum;
	}

	/**
	 * Null for a record parsed from an in-memory buffer, so callers check before naming a file in
	 * a message.
	 */
	public String getFilename() {
		return d_filename;
	}

	/**
	 * The record text as it was read, so an error message can quote it.
	 */
	public String getOriginalText() {
		return d_originalText;
	}

	public int getBeginLineNum() {
		return d_beginLineNum;
	}

	public int getEndLineNum() {
		return d_endLineNum;
	}
}
