package eltabex.mv.displays;

/**
 * Flags set by display managers while processing events, so that a parent display manager can react to them
 */
public class EventResult {

	/**
	 * Set to true by display managers if the group box needs an update
	 */
	public boolean d_groupBoxUpdateNeeded = false;
	
	/**
	 * Set to true if the selection changed
	 */
	public boolean d_selectionChanged = false;	
	
}
