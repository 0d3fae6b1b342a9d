// Stand-in for the maker's thunderheadeng library (not available): an editor of a value, with the
// panel that edits it; changes are reported to observers.
package thunderheadeng.gui;

import java.util.Observer;

public interface IEditor<T>
{
	/** Shows the value in the editor. */
	public void init(T value);

	/** @return true if the editor has been modified since it was last initialized or committed */
	public boolean isModified();

	/**
	 * The value the editor would make of value if committed (value may be changed), or null if
	 * the editor offers no preview (the default).
	 */
	public default T preview(T value)
	{
		return null;
	}

	/** Applies the editor to value and returns the result. */
	public T commit(T value);

	/** The panel that edits the value. */
	public guiPanel getEditorPanel();

	public void addObserver(Observer obs);

	public void removeObserver(Observer obs);
}
