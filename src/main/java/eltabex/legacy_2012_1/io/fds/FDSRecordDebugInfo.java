package eltabex.legacy_2012_1.io.fds;

import java.io.Serializable;

/**
 * Where a parsed FDS record came from: the file, its original text and the lines it spans.
 */
public class FDSRecordDebugInfo implements Serializable {

	static final long serialVersionUID = 1L;

	private final String d_filename;
	private final String d_originalText;
	private final int d_beginLineNum;
	private final int d_endLineNum;

	/**
	 * @param filename the file the record was read from, or null for an in-memory buffer
	 * @param originalText the record text from '&' through '/'
	 * @param beginLineNum the line (1-based) the record starts on
	 */
	public FDSRecordDebugInfo(String filename, String originalText, int beginLineNum) {
		d_filename = filename;
		d_originalText = originalText;
		d_beginLineNum = beginLineNum;

		// The record ends as many lines further on as its text holds line breaks
		int lines = 0;
		if (originalText != null)
			for (int m = 0; m < originalText.length(); m++)
				if (originalText.charAt(m) == '\n')
					lines++;
		d_endLineNum = beginLineNum + lines;
	}

	public String getFilename() {
		return d_filename;
	}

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
