// Stand-in for the maker's thunderheadeng library (not available): notification of the button
// presses of a guiDialog.
package thunderheadeng.gui;

/**
 * Told about each button press of a guiDialog.
 */
public interface DlgListener
{
	void okPressed();
	void applyPressed();
	void resetPressed();
	void cancelPressed();
	void closePressed();
	void helpPressed();
}
