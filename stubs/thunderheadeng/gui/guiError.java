// Stand-in for the maker's thunderheadeng library (not available): an error to show to the user
// (see Application.error).
package thunderheadeng.gui;

public interface guiError
{
	/** The text to show the user for this error. */
	public String getMessage();
}
