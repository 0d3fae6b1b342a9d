// Stand-in for the maker's thunderheadeng library (not available): a view of a Document in the
// document/view framework.
package thunderheadeng.gui;

public interface View
{
	/** Updates this view from the state of the document. */
	public void update(Document doc);

	/**
	 * Called after checking if changes are to be saved.
	 * @return true if the view may close, false to cancel the close
	 */
	public boolean close();
}
