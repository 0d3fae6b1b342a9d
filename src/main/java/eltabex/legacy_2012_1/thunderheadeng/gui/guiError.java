package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * An error whose text can be shown to the user.
 */
public interface guiError
{
	/** The text to show the user for this error. */
	public String getMessage();
}
