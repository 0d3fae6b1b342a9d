package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Events {
	/**
	 * A general-purpose channel for high-level Events if a specific channel
	 * isn't necessary  
	 */
	public final static Object EVT_GENERAL = "Events.EVT_GENERAL";
	
	private final Set<IEventObserver> d_observers = new WeakHashSet<IEventObserver>();  
	
	private final Map<Class, EventChannel> d_typeChannelMap = new HashMap<Class, EventChannel>();
	private final Map<Class, Set<EventChannel>> d_superclassChannelMap = new HashMap<Class, Set<EventChannel>>();
	
	/**
	 * If > 0, then paused.  Note that no processing is performed until pause
	 * count reaches zero and at least some change has occurred, then
	 * notification is sent to listeners. 
	 */
	private int d_pauseCounter = 0;
	
	/**
	 * Indicates whether this class is actively dispatching events.  If false,
	 * events will not be added to channels and will not fire change notification.
	 */
	private boolean d_listening = true;
	
	/**
	 * Value of the pause counter for paused states that should attend to changes, 
	 * and act when pause counter drops to that position in the stack. 
	 */
	private int d_lastListeningPos = 0;
	
	/**
	 * Indicates a change has occurred since the last notification.
	 */
	private boolean d_changed = false;
	
	private boolean d_identityObjHashes;
	
	public Events() {
		this(true);
	}
	
	public Events(boolean identityObjHashes) {
		d_identityObjHashes = identityObjHashes;
	}
	
	/**
	 * Are we actively processing events?
	 */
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
	 * @deprecated Use reverse condition, {@link #isAffected(Class)}
	 */
	@Deprecated
    public boolean isChannelAffected(Class type) {
		// This returns the negation of isAffected.
		return !isAffected(type);
	}
	
	/**
	 * Determine if a object type or its subtypes have been added/removed/
	 * changed.  This will only return true if one of the matching channels
	 * has been modified.
	 * @param type Type, including any subtypes, to look for changes
	 * @return If any channel matching the type has a change
	 * @see {@link #isChannelAffected(Class)}.
	 */
	public boolean isAffected(Class type) {
		return !getAffectedChannels(type).isEmpty();
	}
	
	public <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type,
		Class... exclusions) {
		Set<EventChannel<? extends T>> affectedChannels = new IdentityHashSet<EventChannel<? extends T>>();
		// Get list of potentially affected channels if modified.
		Set<EventChannel> channels = d_superclassChannelMap.get(type);
		if (channels != null) {
			for (EventChannel channel : channels) {
				// Don't add if pristine.
				if (!channel.isModified())
					continue;			
	
				// Add if modified (should be watching this type or subclass).
				affectedChannels.add(channel);
			}
		}
		// Exclude channels of specific types for finer granularity of changes.
		for (Class exclusion : exclusions) {
			Set<EventChannel> exlChannels = d_superclassChannelMap.get(exclusion);
			if (exlChannels != null)
				affectedChannels.removeAll(exlChannels);
		}
		return affectedChannels;
	}
	
	/**
	 * Get a composite recorder for all events effecting this object 
	 * type.
	 */
	@SuppressWarnings("unchecked")
	public <T> IEventRecord<T> getEvents(Class<T> type, Class... exclusions) {
		Set<EventChannel<? extends T>> channels = getAffectedChannels(type, exclusions);
		// A single channel is returned itself, not wrapped.
		if (channels.isEmpty())
			return EMPTY_EVENT_REC;
		else if (channels.size() == 1)
			return (IEventRecord) channels.iterator().next();
		else
			return (IEventRecord) new CompositeEvtRec(channels);
	}
	
	/** 
	 * Prevents notification of change observers.  Changes are still tracked.
	 */
	public void pause() {
		pause(true);
	}
	/**
	 * The counter always rises. Once paused without listening, deeper pauses cannot switch
	 * listening back on. d_lastListeningPos records the depth of the latest listening pause.
	 */
	public void pause(boolean listenToEvents) {
		d_pauseCounter++;
		// Can't change from no-listen to listen mode.
		if (!d_listening)
			return;
		
		d_listening = listenToEvents;
		if (d_listening) {
			d_lastListeningPos = d_pauseCounter;
		}
	}
	
	
	/** 
	 * After having called pause() at least once, a call to this 
	 * method will allow notification.  Note: if pause() not called, 
	 * then this method will assert(false).
	 * @return True if change notification has been fired
	 */
	public boolean resume() {
		assert d_pauseCounter > 0;
		// Example: pause() sets counter 1, last 1. pause(false) sets counter 2 and stops
		// listening. The first resume brings counter to 1, restores listening and returns false.
		// The second resume brings counter and last to 0 and tries to fire.
		if (d_pauseCounter > d_lastListeningPos) {
			d_pauseCounter--;
			if (d_pauseCounter == d_lastListeningPos)
				d_listening = true;
			return false; 
		} else {
			d_pauseCounter--;
			d_lastListeningPos--;
			return tryFireNotification();
		}
	}
	
	public boolean willFireOnResume() {
		// This is true only when one pause remains and a change is pending.
		return (d_pauseCounter == 1) && d_changed;
	}
	
	private boolean d_tryFireLock = false;

	private boolean tryFireNotification() {
		if (d_pauseCounter == 0 && d_changed) {
			// A call made while observers are being notified returns false without firing again.
			if (d_tryFireLock)
				return false;
			d_tryFireLock = true;
			
			// Fire change to observer, again if an observer recorded a change meanwhile.
			do {
				d_changed = false;
				fireNotification();
			} while (d_changed);
			
			// Update state of underlying event channels.
			for (EventChannel channel : d_typeChannelMap.values())
				channel.eventDispatched();
			d_changed = false;
			d_tryFireLock = false;
			return true;
		} else
			return false;
	}
	
	protected void fireNotification() {
		for (IEventObserver observer : d_observers)
			observer.update(this);
	}
	

	// ------------------------------------------------------------------------
	// Changes
	// ------------------------------------------------------------------------

    public Collection<EventChannel> getChannels() {
    	return d_typeChannelMap.values();
    }
    
    /**
     * When not listening, the change is neither tracked nor notified.
     */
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
			if (getSpecificChannel(obj).added(obj))
				changed = true;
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
			if (getSpecificChannel(obj).removed(obj))
				changed = true;
		return tryChange(changed);
	}
	
	public boolean removed(Collection<?> objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs)
			if (getSpecificChannel(obj).removed(obj))
				changed = true;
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
    
	private EventChannel getSpecificChannel(Object o) {
    	// Channels are keyed by the exact runtime class. A null object throws here.
    	Class type = o.getClass();
   		EventChannel ec = d_typeChannelMap.get(type);
    	if (ec == null) {
    		ec = new EventChannel<Object>(type, d_identityObjHashes);
    		d_typeChannelMap.put(type, ec);
    		associateSuperclassesWithChannel(type, ec);
    	}
		return ec;
    }
    
    /**
     * The channel is registered under the class, every superclass and every interface,
     * recursively. A query by any supertype then finds it.
     */
    private void associateSuperclassesWithChannel(Class clazz, 
    	EventChannel channel) {
    	
    	if (clazz == null)
    		return;
    	
    	// Get or set channel set.
		Set<EventChannel> channelSet = d_superclassChannelMap.get(clazz);
		if (channelSet == null) {
			channelSet = new IdentityHashSet<EventChannel>();
			d_superclassChannelMap.put(clazz, channelSet);
		}
		// Add channel to the set.
		channelSet.add(channel);
		// Add superclass and interfaces.
		associateSuperclassesWithChannel(clazz.getSuperclass(), channel);
		for (Class ifaceClass : clazz.getInterfaces())
			associateSuperclassesWithChannel(ifaceClass, channel);
    }
    
    private boolean tryChange(boolean changed) {
		if (changed) {
			d_changed = true;
			return tryFireNotification();
		}
		return false;
	}
	
	private final static IEventRecord EMPTY_EVENT_REC = new AEventRec() {
		@Override public boolean isModified() { return false; }
		@Override public Set getAddedObjs() { return Collections.EMPTY_SET; }
		@Override public Set getRemovedObjs() { return Collections.EMPTY_SET; }
		@Override public Set getChanges() { return Collections.EMPTY_SET; }
		@Override public Set getChangedObjs(Object... changes) { return Collections.EMPTY_SET; }
		@Override public boolean isChanged(Object obj) { return false; }
		@Override public boolean containsChange(Object change) { return false; };
	};
	
}
