/*
 * Stores a view's settings as properties: camera state, section box, navigation tool and a set of
 * clip planes. Camera and section box are child properties, so set and remove attach or detach
 * their objects by setting the domain and firing child-added or child-removed events. Clip planes
 * get the same bookkeeping through addClipPlane and removeClipPlane. clone copies the view and
 * puts a clone of each child and clip plane into the copy. isCamChanged reads an event batch to
 * tell whether anything affecting the active view's camera changed.
 */
package eltabex.domain.view;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.PropertyObject;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

public class View extends PropertyObject
{
	static final long serialVersionUID = 1L;
	
	public static final int MAX_CLIP_PLANES = 4;
	
	/**
	 * Must be created before the ChildProp constants, because static fields are initialized in
	 * textual order and each ChildProp constructor adds itself to this list.
	 */
	public static final List<ChildProp<? extends IPyroObject>> CHILD_PROPS =
			new ArrayList<>();
	
	// Properties holding child objects; each registers itself in CHILD_PROPS.
	public static class ChildProp<T extends IPyroObject> extends IPropertySet.Prop<T>
	{
		public ChildProp(Object key, T defVal) { super(key, defVal); CHILD_PROPS.add(this); }
	}
	
	private static final Prop<Set<ClipPlane>> PROP_CLIP_PLANES = new Prop<>(5002, Collections.emptySet());
	
	public static final Prop<CameraState> PROP_CAMERA = new ChildProp<>(5004, null);
	
	public static final Prop<SectionBox> PROP_SECTION_BOX = new ChildProp<>(5003, null);
	
	public static final Prop<NavTool> PROP_NAV_TOOL = new Prop<>(5005, NavTool.SELECT);

	public static final Set<Prop<?>> ALL_PROPS = Sets.fromArrayHS(new Prop<?>[]
	{
		PROP_SECTION_BOX, PROP_CAMERA, PROP_NAV_TOOL
	});
	
	public enum NavTool { SELECT, PAN, ZOOM, ZOOM_BOX, ORBIT, ROAM }
	
	public View(String name)
	{
		super(name);
	}
	
	@Override
	@SneakyThrows
	public View clone()
	{
		View clone = (View) super.clone();
		for (ChildProp<? extends IPyroObject> cprop : CHILD_PROPS)
		{
			IPyroObject cval = get(cprop);
			if (cval!=null)
			{
				IPyroObject newVal = (IPyroObject) cval.clone();
				// Uses the super-level remove and set rather than the overridden ones, so no
				// setDomain calls or child events run while the copy is built.
				clone.removeFromProps(cprop);
				clone.setToProps((ChildProp<IPyroObject>) cprop, newVal);
			}
		}
		Set<ClipPlane> planes = get(PROP_CLIP_PLANES);
		if (!planes.isEmpty())
		{
			Set<ClipPlane> newPlanes = new LinkedIdentityHashSet<>();
			for (ClipPlane plane : planes) newPlanes.add((ClipPlane) ((IPyroObject) plane).clone());
			clone.removeFromProps(PROP_CLIP_PLANES);
			clone.setToProps(PROP_CLIP_PLANES, newPlanes);
		}
		return clone;
	}
	
	private <T> void removeFromProps(Prop<T> prop) { super.remove(prop); }
	
	private <T> void setToProps(Prop<T> prop, T val) { super.set(prop, val); }
	
	@Override
	public boolean equals(Object obj) { return obj==this || (obj instanceof View && super.equals(obj)); }
	
	@Override
	public <T> T set(Prop<T> prop, T value)
	{
		pauseUpdates();
		T old = super.set(prop, value);
		// Compares by identity, so setting the same object again leaves its domain untouched.
		if (prop instanceof ChildProp && old!=value)
		{
			if (old!=null) removeChild((IPyroObject) old);
			if (value!=null) addChild((IPyroObject) value);
		}
		resumeUpdates();
		return old;
	}
	
	@Override
	public <T> T remove(Prop<T> prop)
	{
		pauseUpdates();
		T old = super.remove(prop);
		if (prop instanceof ChildProp && old!=null) removeChild((IPyroObject) old);
		resumeUpdates();
		return old;
	}
	
	protected void addChild(IPyroObject obj)
	{
		obj.setDomain(getDomain(), this);
		changedEvt(PyroMod.EVT_CHILDREN_ADDED);
	}
	
	protected void removeChild(IPyroObject obj)
	{
		obj.setDomain(null, this);
		changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
	}
	
	public boolean isDefinedClipPlanes() { return isDefined(PROP_CLIP_PLANES); }
	
	public void addClipPlane(ClipPlane plane)
	{
		Set<ClipPlane> planes = get(PROP_CLIP_PLANES);
		if (planes.contains(plane)) return;
		// The default value is the immutable Collections.emptySet(), so the first plane goes into
		// a new identity-based set that is stored on the property.
		if (planes.isEmpty())
		{
			planes = new LinkedIdentityHashSet<>();
			planes.add(plane);
			set(PROP_CLIP_PLANES, planes);
		}
		else planes.add(plane);
		addChild(plane);
	}

	public void removeClipPlane(ClipPlane plane)
	{
		Set<ClipPlane> planes = get(PROP_CLIP_PLANES);
		if (!planes.remove(plane)) return;
		// Removing the last plane drops the property, so it reads as undefined and falls back to
		// the empty default.
		if (planes.isEmpty()) remove(PROP_CLIP_PLANES);
		removeChild(plane);
	}
	
	public Set<ClipPlane> getClipPlanes() { return get(PROP_CLIP_PLANES); }
	
	@Override
	public Collection<? extends IPyroObject> getMembers()
	{
		// Lists the clip planes first, then each non-null child property in CHILD_PROPS order.
		Set<ClipPlane> clipPlanes = getClipPlanes();
		List<IPyroObject> members = new ArrayList<>(clipPlanes.size());
		members.addAll(clipPlanes);
		for (ChildProp<? extends IPyroObject> cprop : CHILD_PROPS)
		{
			IPyroObject child = get(cprop);
			if (child!=null) members.add(child);
		}
		return members;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}
	
	public Optional<ViewMode> getViewMode()
	{
		CameraState cs = get(PROP_CAMERA);
		if (cs==null) return Optional.empty();
		return Optional.of(cs.getViewMode());
	}
	
	public static boolean isCamChanged(PyroMod mediator, Events events)
	{
		// Returns true when the model changed, the active view switched, or the active view's
		// camera property was replaced. It also returns true when the active view's camera state
		// had a general or parent-changed event, or was added.
		if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED)) return true;
		if (events.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW)) return true;
		View aview = mediator.getViews().getActiveView();
		if (events.getEvents(View.class).getChangedObjs(PROP_CAMERA).contains(aview)) return true;
		IEventRecord<CameraState> activeCamEvts = events.getEvents(CameraState.class).filter(cs -> cs.getParent()==aview);
		if (activeCamEvts.hasChangedObjs(EventChannel.EVT_GENERAL, PyroMod.EVT_PARENT_CHANGED) ||
				activeCamEvts.hasAddedObjs())
			return true;
		return false;
	}
}
