/*
 * Implements guiError with a fixed message that getMessage returns unchanged.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

public class guiSimpleError implements guiError {
	public guiSimpleError(String message) {
		d_message = message;
	}
	
	public String getMessage() { return d_message; }
	
	private String d_message;
}
