// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): offers drag handles for the selected object and runs handle drags, reporting their results to listeners.
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;

/**
 * When exactly one editable object is selected and its geometry offers handles
 * ({@link IManipulatable}), a {@link HandleGroup} with them is displayed and made searchable. A
 * drag runs {@link #begin}, {@link #modify} (any number of times) and {@link #end}: meanwhile the
 * object is taken out of the main display and the group shows the dragged geometry instead. The
 * object itself is not changed here; listeners get the resulting geometry when the drag ends.
 * Geometry with a local transform gets no handles.
 */
public class ManipMgr implements IEventObserver
{
	/** The type to filter out of a display while handles should not be seen. */
	public static final Class<HandleGroup> FILTER_TYPE = HandleGroup.class;

	/**
	 * What the manager needs from the application.
	 */
	public interface IAppHook
	{
		void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr);

		/** Makes obj findable by picking. */
		void addSearch(IDisplayableGeomSrc obj);

		void removeSearch(IDisplayableGeomSrc obj);

		<T> boolean isSelectionEvent(IEventRecord<T> evts);

		/** True when the whole model was replaced. */
		boolean isResetEvent(Events events);

		<T> Set<T> getSelected(Class<T> type);
	}

	private final IDisplayMgr<? super IMutableGeomSrc> d_dispMgr;
	private final IDisplayMgr<HandleGroup> d_handleDispMgr;
	private final IAppHook d_hook;
	private final List<IManipListener> d_listeners = new ArrayList<>();

	private IMutableGeomSrc d_manipObj;
	private HandleGroup d_group;
	private IHandle d_dragHandle;

	/**
	 * @param prefs the application's preferences (handle drawing is left to the display manager)
	 * @param dispMgr the main display, out of which the dragged object is taken
	 */
	public ManipMgr(Events events, IPropertySet prefs, IDisplayMgr<? super IMutableGeomSrc> dispMgr,
			IDisplayMgr<HandleGroup> handleDispMgr, IAppHook hook)
	{
		d_dispMgr = dispMgr;
		d_handleDispMgr = handleDispMgr;
		d_hook = hook;
		events.addObserver(this);
	}

	public void addListener(IManipListener l) { d_listeners.add(l); }

	/** The object whose handles are offered, or null. */
	public IMutableGeomSrc getCurrentManipObj() { return d_manipObj; }

	public List<IHandle> getCurrentHandles()
	{
		return d_group == null ? Collections.emptyList() : d_group.getHandles();
	}

	/** True while a handle is being dragged. */
	public boolean isManipulating() { return d_dragHandle != null; }

	/** True while a handle of obj is being dragged. */
	public boolean isManipulating(Object obj) { return isManipulating() && obj == d_manipObj; }

	@Override
	public void update(Events events)
	{
		if(d_hook.isResetEvent(events)) {
			if(isManipulating())
				end(false);
			setManipObj(null);
		}
		if(!isManipulating()) {
			IEventRecord<Object> evts = events.getEvents(Object.class);
			if(d_hook.isSelectionEvent(evts) || d_manipObj != null
					&& (evts.isChanged(d_manipObj) || evts.getRemovedObjs().contains(d_manipObj)))
				refresh();
		}
		d_hook.updateVisibilityIfNeeded(events, d_handleDispMgr);
	}

	/** Offers the handles of the single selected editable object, if any. */
	private void refresh()
	{
		Set<IMutableGeomSrc> sel = d_hook.getSelected(IMutableGeomSrc.class);
		setManipObj(sel.size() == 1 ? sel.iterator().next() : null);
	}

	private void setManipObj(IMutableGeomSrc obj)
	{
		if(d_group != null) {
			d_handleDispMgr.removeDisplays(Collections.singletonList(d_group));
			d_hook.removeSearch(d_group);
			d_group = null;
		}
		d_manipObj = obj;
		if(obj == null)
			return;
		List<IHandle> handles = generateHandles(obj.getGeom());
		if(handles.isEmpty())
			return;
		d_group = new HandleGroup(handles);
		d_handleDispMgr.addDisplays(Collections.singletonList(d_group));
		d_hook.addSearch(d_group);
	}

	private static List<IHandle> generateHandles(IGeomNode node)
	{
		List<IHandle> handles = new ArrayList<>();
		if(node != null && node.isLeaf() && node.getLocalTransform().isIdentity()
				&& node.getLocalGeom() instanceof IManipulatable)
			((IManipulatable) node.getLocalGeom()).generateManipHandles(handles::add);
		return handles;
	}

	/**
	 * Starts dragging one of the current handles from the picked location.
	 *
	 * @return the constraint on the handle's movement (null for free movement)
	 */
	public ISnapConstraint begin(IHandle handle, Point3d handleLoc)
	{
		if(isManipulating() || d_group == null || !d_group.getHandles().contains(handle))
			throw new IllegalStateException("Not a handle of the current object");
		ISnapConstraint constraint = handle.getConstraint(handleLoc);
		handle.begin(handleLoc, constraint);
		d_dragHandle = handle;
		d_dispMgr.removeFromScene(Collections.singletonList(d_manipObj));
		fire(new ManipEvent(ManipEvent.Type.MANIP_STARTED, false, null));
		return constraint;
	}

	/**
	 * Moves the dragged handle to newLoc and shows the resulting geometry.
	 *
	 * @return false if the handle refused the location (the last accepted geometry is kept)
	 */
	public boolean modify(Point3d newLoc)
	{
		if(!isManipulating())
			throw new IllegalStateException("No drag in progress");
		try {
			showPreview(toNode(d_dragHandle.modify(newLoc)));
			return true;
		}
		catch(ManipException e) {
			return false;
		}
	}

	/**
	 * Ends the drag; listeners get the resulting geometry, to be applied if commit is true.
	 */
	public void end(boolean commit)
	{
		if(!isManipulating())
			throw new IllegalStateException("No drag in progress");
		IGeomNode newNode = toNode(d_dragHandle.end());
		d_dragHandle = null;
		showPreview(null);
		d_dispMgr.addToScene(Collections.singletonList(d_manipObj));
		fire(new ManipEvent(ManipEvent.Type.MANIP_ENDED, commit, newNode));
		// the handles kept the dragged state, so fresh ones are made from the object's geometry
		setManipObj(d_manipObj);
	}

	private IGeomNode toNode(Object geom)
	{
		if(geom instanceof IGeomNode)
			return (IGeomNode) geom;
		return d_manipObj.getGeom().applyLocalGeom((IGeom) geom);
	}

	private void showPreview(IGeomNode node)
	{
		d_group.setPreview(node);
		d_handleDispMgr.updateDisplays(Collections.singletonList(d_group));
	}

	private void fire(ManipEvent evt)
	{
		for(IManipListener l : new ArrayList<>(d_listeners))
			l.manipChanged(evt);
	}
}
