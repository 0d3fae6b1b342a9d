/*
 * Keeps the root list of views and tracks which view is active; any groups it creates are plain
 * view lists.
 */
package eltabex.domain.view;

import eltabex.Intl;

public class ViewMgr extends ViewList
{
	static final long serialVersionUID = 1L;
	
	public static final Object EVT_ACTIVE_VIEW = new Object();
	
	private View d_activeView;
	
	public ViewMgr()
	{
		super(Intl.intl("Views"));
	}

	@Override
	public ViewList newGroup(String name) { return new ViewList(name); }
	
	public void addDefaults()
	{
		pauseUpdates();
		View defaultView = new View(Intl.intl("Default"));
		add(defaultView);
		setActiveView(defaultView);
		resumeUpdates();
	}
	
	public void setActiveView(View view)
	{
		// On a real change, the old view, the new view and the manager each fire EVT_ACTIVE_VIEW
		// inside one paused batch; passing null clears the active view.
		if (view==d_activeView) return;
		View oldView = d_activeView;
		d_activeView = view;
		pauseUpdates();
		if (oldView!=null) oldView.changedEvt(EVT_ACTIVE_VIEW);
		if (d_activeView!=null) d_activeView.changedEvt(EVT_ACTIVE_VIEW);
		changedEvt(EVT_ACTIVE_VIEW);
		resumeUpdates();
	}
	
	public View getActiveView() { return d_activeView; }
}
