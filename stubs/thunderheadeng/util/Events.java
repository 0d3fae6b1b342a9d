// Stand-in for the maker's thunderheadeng library (not available): event hub of a model; sorts add/remove/change events into one channel per class and notifies observers once updates resume.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Events {
	/**
	 * A general-purpose channel for high-level Events if a specific channel
	 * isn't necessary
	 */
	public final static Object EVT_GENERAL = "Events.EVT_GENERAL";

	/** Observers are held weakly: an observer nobody else references stops being notified. */
	private final Set<IEventObserver> d_observers = Collections.newSetFromMap(new WeakHashMap<IEventObserver, Boolean>());

	private final Map<Class<?>, EventChannel<?>> d_typeChannelMap = new HashMap<>();
	private final Map<Class<?>, Set<EventChannel<?>>> d_superclassChannelMap = new HashMap<>();

	/**
	 * If > 0, then paused. No notification is sent until the pause counter reaches zero and at
	 * least some change has occurred.
	 */
	private int d_pauseCounter = 0;

	/**
	 * Indicates whether this class is actively dispatching events. If false, events are not added
	 * to channels and do not fire change notification.
	 */
	private boolean d_listening = true;

	/**
	 * Value of the pause counter for the latest paused state that still listens to changes.
	 */
	private int d_lastListeningPos = 0;

	/** Indicates a change has occurred since the last notification. */
	private boolean d_changed = false;

	private final boolean d_identityObjHashes;

	private boolean d_tryFireLock = false;

	public Events() {
		this(true);
	}

	public Events(boolean identityObjHashes) {
		d_identityObjHashes = identityObjHashes;
	}

	/** Are we actively processing events? */
	public boolean isListening() { return d_listening; }

	public void addObserver(IEventObserver o) {
		d_observers.add(o);
	}

	public void removeObserver(IEventObserver o) {
		d_observers.remove(o);
	}

	public void clearObservers() {
		d_observers.clear();
	}

	public void resetEvents() {
		d_typeChannelMap.clear();
		d_superclassChannelMap.clear();
	}

	/**
	 * Determine if a object type or its subtypes have been added/removed/changed.
	 * @param type Type, including any subtypes, to look for changes
	 * @return If any channel matching the type has a change
	 */
	public boolean isAffected(Class<?> type) {
		return !getAffectedChannels(type).isEmpty();
	}

	/**
	 * The modified channels of the given type and its subtypes, less the channels of the
	 * excluded types (and their subtypes).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type, Class... exclusions) {
		Set<EventChannel<? extends T>> affectedChannels = new LinkedIdentityHashSet<>();
		Set<EventChannel<?>> channels = d_superclassChannelMap.get(type);
		if (channels != null) {
			for (EventChannel<?> channel : channels) {
				if (channel.isModified())
					affectedChannels.add((EventChannel<? extends T>) channel);
			}
		}
		for (Class exclusion : exclusions) {
			Set<EventChannel<?>> exlChannels = d_superclassChannelMap.get(exclusion);
			if (exlChannels != null)
				affectedChannels.removeAll(exlChannels);
		}
		return affectedChannels;
	}

	/**
	 * Get a record of all events affecting this object type (and its subtypes), less the
	 * excluded types.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> IEventRecord<T> getEvents(Class<T> type, Class... exclusions) {
		Set<EventChannel<? extends T>> channels = getAffectedChannels(type, exclusions);
		// A single channel is returned itself, not wrapped.
		if (channels.isEmpty())
			return (IEventRecord<T>) EMPTY_EVENT_REC;
		else if (channels.size() == 1)
			return (IEventRecord<T>) channels.iterator().next();
		else
			return new CompositeEvtRec<T>(channels);
	}

	/**
	 * Prevents notification of change observers. Changes are still tracked.
	 */
	public void pause() {
		pause(true);
	}

	/**
	 * Pauses nest. Once paused without listening, deeper pauses cannot switch listening back on.
	 */
	public void pause(boolean listenToEvents) {
		d_pauseCounter++;
		if (!d_listening)
			return;
		d_listening = listenToEvents;
		if (d_listening)
			d_lastListeningPos = d_pauseCounter;
	}

	/**
	 * Undoes one pause(); when the last pause is resumed and changes are pending, observers are
	 * notified.
	 * @return True if change notification has been fired
	 */
	public boolean resume() {
		assert d_pauseCounter > 0;
		if (d_pauseCounter > d_lastListeningPos) {
			d_pauseCounter--;
			if (d_pauseCounter == d_lastListeningPos)
				d_listening = true;
			return false;
		}
		d_pauseCounter--;
		d_lastListeningPos--;
		return tryFireNotification();
	}

	public boolean willFireOnResume() {
		return (d_pauseCounter == 1) && d_changed;
	}

	private boolean tryFireNotification() {
		if (d_pauseCounter == 0 && d_changed) {
			// A call made while observers are being notified returns false without firing again.
			if (d_tryFireLock)
				return false;
			d_tryFireLock = true;
			try {
				fireNotification();
				for (EventChannel<?> channel : d_typeChannelMap.values())
					channel.eventDispatched();
				d_changed = false;
			}
			finally {
				d_tryFireLock = false;
			}
			return true;
		}
		return false;
	}

	protected void fireNotification() {
		// Copied, so an observer may add or remove observers while being notified. An observer
		// that fails is reported and does not keep the others from being told.
		for (IEventObserver observer : new ArrayList<>(d_observers)) {
			try {
				observer.update(this);
			}
			catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	// ------------------------------------------------------------------------
	// Changes
	// ------------------------------------------------------------------------

	@SuppressWarnings("rawtypes")
	public Collection<EventChannel> getChannels() {
		return Collections.unmodifiableCollection((Collection) d_typeChannelMap.values());
	}

	/** When not listening, a change is neither tracked nor notified. */
	public boolean added(Object obj) {
		if (!d_listening)
			return false;
		return tryChange(getSpecificChannel(obj).added(obj));
	}

	public boolean added(Object... objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs)
			changed |= getSpecificChannel(obj).added(obj);
		return tryChange(changed);
	}

	public boolean added(Collection<?> objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs)
			changed |= getSpecificChannel(obj).added(obj);
		return tryChange(changed);
	}

	public boolean removed(Object obj) {
		if (!d_listening)
			return false;
		return tryChange(getSpecificChannel(obj).removed(obj));
	}

	public boolean removed(Object... objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs)
			changed |= getSpecificChannel(obj).removed(obj);
		return tryChange(changed);
	}

	public boolean removed(Collection<?> objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs)
			changed |= getSpecificChannel(obj).removed(obj);
		return tryChange(changed);
	}

	public boolean changed(Object obj, Object... changes) {
		if (!d_listening)
			return false;
		return tryChange(getSpecificChannel(obj).changed(obj, changes));
	}

	public boolean changed(Collection<?> objs, Object... changes) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs)
			changed |= getSpecificChannel(obj).changed(obj, changes);
		return tryChange(changed);
	}

	// --- PRIVATE ------------------------------------------------------------

	/** Channels are keyed by the exact runtime class. */
	@SuppressWarnings("unchecked")
	private EventChannel<Object> getSpecificChannel(Object o) {
		Class<?> type = o.getClass();
		EventChannel<Object> ec = (EventChannel<Object>) d_typeChannelMap.get(type);
		if (ec == null) {
			ec = new EventChannel<Object>((Class<Object>) type, d_identityObjHashes);
			d_typeChannelMap.put(type, ec);
			associateSuperclassesWithChannel(type, ec);
		}
		return ec;
	}

	/**
	 * The channel is registered under the class, every superclass and every interface,
	 * recursively, so a query by any supertype finds it.
	 */
	private void associateSuperclassesWithChannel(Class<?> clazz, EventChannel<?> channel) {
		if (clazz == null)
			return;
		Set<EventChannel<?>> channelSet = d_superclassChannelMap.get(clazz);
		if (channelSet == null) {
			channelSet = new IdentityHashSet<EventChannel<?>>();
			d_superclassChannelMap.put(clazz, channelSet);
		}
		channelSet.add(channel);
		associateSuperclassesWithChannel(clazz.getSuperclass(), channel);
		for (Class<?> ifaceClass : clazz.getInterfaces())
			associateSuperclassesWithChannel(ifaceClass, channel);
	}

	private boolean tryChange(boolean changed) {
		if (changed) {
			d_changed = true;
			return tryFireNotification();
		}
		return false;
	}

	private final static IEventRecord<Object> EMPTY_EVENT_REC = new IEventRecord<Object>() {
		@Override public boolean isModified() { return false; }
		@Override public Set<Object> getAddedObjs() { return Collections.emptySet(); }
		@Override public Set<Object> getRemovedObjs() { return Collections.emptySet(); }
		@Override public Set<Object> getChanges() { return Collections.emptySet(); }
		@Override public void getChanges(Object obj, Collection<Object> out) { }
		@Override public Set<Object> getChangedObjs(Object... changes) { return Collections.emptySet(); }
		@Override public boolean isChanged(Object obj) { return false; }
		@Override public boolean containsChange(Object change) { return false; }
	};

	/**
	 * The events of several channels seen as one record. The sets are unions computed on each
	 * call.
	 */
	private static class CompositeEvtRec<ObjT> implements IEventRecord<ObjT> {
		private final List<EventChannel<? extends ObjT>> d_channels;

		CompositeEvtRec(Collection<EventChannel<? extends ObjT>> channels) {
			d_channels = new ArrayList<>(channels);
		}

		@Override
		public boolean isModified() {
			for (EventChannel<? extends ObjT> rec : d_channels) {
				if (rec.isModified())
					return true;
			}
			return false;
		}

		@Override
		public Set<ObjT> getAddedObjs() {
			Set<ObjT> objs = new LinkedIdentityHashSet<>();
			for (EventChannel<? extends ObjT> rec : d_channels)
				objs.addAll(rec.getAddedObjs());
			return objs;
		}

		@Override
		public Set<ObjT> getRemovedObjs() {
			Set<ObjT> objs = new LinkedIdentityHashSet<>();
			for (EventChannel<? extends ObjT> rec : d_channels)
				objs.addAll(rec.getRemovedObjs());
			return objs;
		}

		@Override
		public Set<Object> getChanges() {
			Set<Object> changes = new LinkedHashSet<>();
			for (EventChannel<? extends ObjT> rec : d_channels)
				changes.addAll(rec.getChanges());
			return changes;
		}

		@Override
		public void getChanges(Object obj, Collection<Object> out) {
			for (EventChannel<? extends ObjT> rec : d_channels)
				rec.getChanges(obj, out);
		}

		@Override
		public Set<ObjT> getChangedObjs(Object... changes) {
			Set<ObjT> objs = new LinkedIdentityHashSet<>();
			for (EventChannel<? extends ObjT> rec : d_channels)
				objs.addAll(rec.getChangedObjs(changes));
			return objs;
		}

		@Override
		public boolean isChanged(Object obj) {
			for (EventChannel<? extends ObjT> rec : d_channels) {
				if (rec.isChanged(obj))
					return true;
			}
			return false;
		}

		@Override
		public boolean containsChange(Object change) {
			for (EventChannel<? extends ObjT> rec : d_channels) {
				if (rec.containsChange(change))
					return true;
			}
			return false;
		}
	}
}
