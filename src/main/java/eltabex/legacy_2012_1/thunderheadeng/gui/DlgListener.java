package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * An interface used to provide notification of button presses in a dialog box
 */
public interface DlgListener {
    /**
     * Called once per dialog button press; DDlgListener maps each to a status code.
     */
    void okPressed();
	void applyPressed();
	void resetPressed();
	void cancelPressed();
	void closePressed();
	void helpPressed();
}
