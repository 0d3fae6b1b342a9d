package eltabex.domain.reaction;

/**
 * Fuels of the predefined simple-chemistry reactions. A reaction made from one is named after the
 * constant (for example "PROPANE_REAC") and burns the predefined species of the same name.
 */
public enum PredefReac {
	/**
	 * Renaming a constant also renames its reaction and the species it burns.
	 */
	PROPANE
}
