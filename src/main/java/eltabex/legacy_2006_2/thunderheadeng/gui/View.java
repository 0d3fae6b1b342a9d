package eltabex.legacy_2006_2.thunderheadeng.gui;

/**
 * Interface implemented that represents a class that views a document.
 */
public interface View {
	/**
	 * Updates this view. It does this by looking at the state of it's associated document class.
	 * @param doc The document class to update the view to.
	 */
	public void update(Document doc);

	/**
	 * Called after checking if changes are to be saved. If false is returned the close is canceled.
	 * @return True if ok, false is canceled.
	 */
	public boolean close();
}
