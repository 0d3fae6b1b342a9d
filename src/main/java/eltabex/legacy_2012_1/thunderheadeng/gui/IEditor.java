package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.util.Observer;

/**
 * Objects that represent a value and provide a panel that allows the user
 * to edit the value should implement this interface.
 */
public interface IEditor<T> {
	// Initializes the editor with the given value
	public void init(T value);
	// Returns true if the editor has been modified since last committed
	public boolean isModified();
	// A value representing what the editor would generate if committed
	public T preview(T value);
	// Commits the editor and returns the resulting value
	public T commit(T value);
	// Returns the panel used to edit the value in question
	public guiPanel getEditorPanel();
	
	/**
	 * Observers are how editors report changes; init, preview and commit work on a value passed in
	 * rather than stored state.
	 */
	public void addObserver(Observer obs);
	public void removeObserver(Observer obs);
}
