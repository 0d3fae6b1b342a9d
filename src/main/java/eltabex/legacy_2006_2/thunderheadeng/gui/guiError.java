package eltabex.legacy_2006_2.thunderheadeng.gui;

/**
 * An interface defining a programmatic application error.
 */
public interface guiError {
	/**
	 * The text to show the user for this error.
	 */
	public String getMessage();
}
