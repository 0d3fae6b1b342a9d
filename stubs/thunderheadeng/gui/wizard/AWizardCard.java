// Stand-in for the maker's thunderheadeng library (not available): AWizardCard, one page of a
// WizardDlg; it shows and edits part of the wizard's data and says which page comes next.
package thunderheadeng.gui.wizard;

import thunderheadeng.gui.guiPanel;

/**
 * @param <T> the data the wizard fills in
 */
public abstract class AWizardCard<T> extends guiPanel
{
	private static final long serialVersionUID = 1L;

	private final String d_title;

	protected AWizardCard(String title)
	{
		d_title = title;
	}

	/** The title shown above the page. */
	public String getTitle()
	{
		return d_title;
	}

	/** Shows the data; called each time the page is shown. */
	public abstract void load(T data);

	/**
	 * Checks the entries of the page (telling the user what is wrong) and stores them in the data.
	 * @return false to stay on the page
	 */
	public abstract boolean save(T data);

	/** The page after this one for the data saved, or null when this is the last page. */
	public abstract AWizardCard<T> getNextCard(T data);

	/** True if the wizard may finish on this page (its button reads Finish rather than Next). */
	public boolean isLastCard()
	{
		return false;
	}
}
