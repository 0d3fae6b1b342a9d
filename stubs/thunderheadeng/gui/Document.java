// Stand-in for the maker's thunderheadeng library (not available): a document of the
// document/view framework, which tells its views when it changes.
package thunderheadeng.gui;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class Document
{
	private final Set<View> d_views = new LinkedHashSet<View>();


	/** Adds a view; null and a view already added are ignored. */
	public void addView(View v)
	{
		if(v != null)
			d_views.add(v);
	}


	public void removeView(View v)
	{
		d_views.remove(v);
	}


	public void updateViews()
	{
		updateViews(null);
	}


	/**
	 * Tells all the views that the document has changed.
	 * @param sender view left out (the one that made the change), or null for none
	 */
	public void updateViews(View sender)
	{
		for(View v : d_views.toArray(new View[0]))
		{
			if(v != sender)
				v.update(this);
		}
	}
}
