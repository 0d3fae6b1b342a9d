// Stand-in for the maker's thunderheadeng library (not available): an object whose data can be
// checked for correctness.
package thunderheadeng.gui;

/**
 * An object which may be validated for the correctness of its data.
 */
public interface Validateable
{
	/**
	 * @param showWarn tell the user about invalid data
	 * @param allowModify store the checked data (and move the focus to an invalid entry)
	 * @return true if the data is valid
	 */
	boolean validateData(boolean showWarn, boolean allowModify);
}
