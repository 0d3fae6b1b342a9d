/*
 * Connects the scene manipulation framework to the model. The constructor builds a ManipMgr on the
 * model's event stream, the application preferences, the main display manager and a new handle
 * display manager. It passes an app hook that answers selection, search and reset queries from
 * PyroMod. The hook then registers itself as a listener. When a manipulation ends and is
 * committed, the edited geometry is finalized and written back to the manipulated object as a task
 * on the domain's task manager.
 */
package eltabex.mv.manip;

import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.PyroTaskManager;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.HandleDispMgr;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.manip.IManipListener;
import thunderheadeng.scene3d.manip.ManipEvent;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Task;

public class ManipHook implements IManipListener
	{
	private final PyroMod d_domain;
	private final ManipMgr d_manipMgr;
	
	public ManipHook(PyroMod domain, ModelView mv, DisplayManager dispMgr,
			ModelScene handleScene, DisplayFilter displayFilter)
		{
		d_domain = domain;
		
		HandleDispMgr handleDispMgr = new HandleDispMgr(domain, handleScene, displayFilter);
		
		d_manipMgr = new ManipMgr(domain.getEvents(), EltaBex.getApp().getPrefs(), dispMgr,
				handleDispMgr, new ManipMgr.IAppHook() {
					// Left empty, so the manager gets no visibility updates from this hook.
					public void updateVisibilityIfNeeded(Events events,
							IDisplayMgr<HandleGroup> handleDispMgr) {
						}
					// Displayable geometry is added to and removed from the domain's geometry
					// locator, so it can be found by searches while it is shown.
					public void addSearch(IDisplayableGeomSrc obj) {
						d_domain.getGeomLocator().add(obj); }
					public void removeSearch(IDisplayableGeomSrc obj) {
						d_domain.getGeomLocator().remove(obj); }
					public <T> boolean isSelectionEvent(IEventRecord<T> pevts) {
						// The raw cast allows containsChange to be called on a record of any type
						// parameter; a record counts as a selection event when it contains
						// EVT_SEL.
						return ((IEventRecord) pevts).containsChange(PyroMod.EVT_SEL); }
					public boolean isResetEvent(Events events) {
						IEventRecord<PyroMod> pyroEvts = events.getEvents(PyroMod.class);
						// Only a model-changed event in the PyroMod records counts as a reset.
						return pyroEvts.containsChange(PyroMod.EVT_MODEL_CHANGED); }
					public <T> Set<T> getSelected(Class<T> type) {
						return d_domain.getSelectionModel().getSelected(type); }
					});
		d_manipMgr.addListener(this);
		}
	
	public ManipMgr getManager() { return d_manipMgr; }
	
	public void manipChanged(ManipEvent evt)
		{
		ManipEvent.Type type = evt.getType();
		switch(type) {
			case MANIP_STARTED:
				begin();
				break;
			
			// end runs before the commit check, so subclasses get it for cancelled manipulations
			// as well.
			case MANIP_ENDED:
				end();
				
				if(!evt.isCommitted())
					break;
				// The object being manipulated is read from the manager at the moment the end
				// event arrives.
				commit(d_manipMgr.getCurrentManipObj(),
						evt.getNewNode());
				
				break;
			}
		}
	
	/**
	 * Empty hooks that subclasses can override to react when a manipulation starts or stops.
	 */
	protected void begin() {}
	protected void end() {}
	
	protected void commit(IMutableGeomSrc src, IGeomNode newGeom)
		{
		// The finalized node, not the raw node from the event, is what the task stores.
		newGeom = Geometry.finalize(newGeom, true);
		
		// The task holds the current and the new geometry and writes either one back through
		// src.setGeom.
		Task t = new AReplaceRefTask<IGeomNode>(src.getGeom(), newGeom) {
			@Override
			protected void set(IGeomNode obj) { src.setGeom(obj); }
			};
		// The option keeps the current tool active after the edit runs.
		d_domain.getTaskManager().exec(t, Intl.intl("Edit Object"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
		}
	}
