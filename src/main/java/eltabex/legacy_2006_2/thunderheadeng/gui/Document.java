package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is an MVC-style document. To be used with the {@link View} implementation provided
 * in this library.
 */
public abstract class Document
{
    /**
     * Any number of views can be associated with the same document. If you try to add
     * the same view twice, the request is silently ignored.
     * 
     * @param v the view to add.
     */
    public void addView(View v)
    {
	// A Hashtable rejects null keys, so null is dropped here instead of throwing.
	if (v == null) //fool proofing
	    return;
	// The table is used only as a set of views; the shared placeholder value has no meaning.
	d_views.put(v, d_stupidObject);
    }

    /**
     * View can be removed from the view list. If the view isn't found, the request is
     * silently ignored.
     * 
     * @param v the view to remove.
     */
    public void removeView(View v)
    {
	// A null view makes Hashtable throw NullPointerException.
	d_views.remove(v);
    }

    public void updateViews()
    {
	updateViews(null);
    }

    /**
     * This function tells all the views that the document has been updated.
     * 
     * @param sender this is the view that is to be excluded during view updating. If
     * sender is null, then no view will be excluded.
     */
    public void updateViews(View sender)
    {
	// Views are visited in hash order, not the order they were added.
	Enumeration e = d_views.keys();
	while (e.hasMoreElements())
	{
	    View v = (View) e.nextElement();
	    // Compares identity, so only that exact view object is skipped.
	    if (v != sender)
		v.update(this);
	}
    }

    private Hashtable d_views = new Hashtable();
    private Object d_stupidObject = new Object();
}
