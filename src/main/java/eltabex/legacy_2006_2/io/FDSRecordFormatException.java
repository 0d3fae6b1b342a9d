package eltabex.legacy_2006_2.io;

/**
 * Thrown to indicate that a portion of an FDS data file is formatted 
 * incorrectly
 * and is unavailable to be loaded.
 */
public class FDSRecordFormatException extends Exception {

	private static final long serialVersionUID = -2463984113898547256L;
	
	/**
	 * Holds the full text returned by getMessage in place of the short superclass message.
	 */
	String d_sErrorMessage = "";
	
	public FDSRecordFormatException(String error) {
		super("Invalid record format.");
		constructErrorMessage(null, error);
	}
	
	/**
	 * Simply constructs and displays the original record text.
	 */
	public FDSRecordFormatException(FDSInputRecord rec) {
		super("Invalid " + rec.getType() + " record format.");
		constructErrorMessage(rec, null);
	}
	
	/**
	 * Displays the original record text and the error message being provided.
	 */
	public FDSRecordFormatException(FDSInputRecord rec, String error) {
		super("Invalid " + rec.getType() + " record format.");
		constructErrorMessage(rec, error);
	}
	
	private void constructErrorMessage(FDSInputRecord rec, String error) {
		String message = "";
		if (rec != null) {
			message = "Invalid " + rec.getType() + " record specified";
			FDSInputRecordDebugInfo debugInfo = rec.getDebugInfo();
			if (debugInfo != null) {
				int beginLine = debugInfo.getBeginLineNum();
				int endLine = debugInfo.getEndLineNum();
				// Line numbers of zero or less are treated as unknown and left out of the message.
				if (beginLine > 0 && endLine > 0) {
					if (beginLine == endLine) {
						message += " on line " + beginLine;
					} else {
						message += " on lines " + beginLine + " through " + 
							endLine;
					}
				}
			}
				
			if (debugInfo != null && debugInfo.getFilename() != null) {
				message += " in the file,\n" + debugInfo.getFilename();
			}
			
			message += ".";
			
			
			if (debugInfo != null && debugInfo.getOriginalText() != null) {
				message += "\n\n\"" + debugInfo.getOriginalText() + "\"\n";
			}
			
			if (error != null) {
			    message += "\n" + error;
			}
		} else {
			// With no record, the message is "Invalid record format." followed by the error text
			// passed in, if any.
			message = super.getMessage();
			if (error != null) {
			    message += "\n" + error;
			}
		}
		
		d_sErrorMessage = message;
	}
	
	@Override
	public String getMessage() {
		return d_sErrorMessage;
	}


}

//end FDSRecordFormatException
