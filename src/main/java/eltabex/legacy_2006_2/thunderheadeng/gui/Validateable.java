package eltabex.legacy_2006_2.thunderheadeng.gui;

/**
 * Interface for gui components which have data that needs to be validated.
 */
public interface Validateable {
	/**
	 * Gets the user-selected data from the component, and validates it.
	 * @returns A boolean representing whether the data was valid or not.
	 */
	public boolean validateData();
}
