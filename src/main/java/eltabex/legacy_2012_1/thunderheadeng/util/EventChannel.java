package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Used to keep track of which objects have been added, removed, or changed in a 
 * certain context. 
 *
 * Clients of this class should specify all change events by using
 * flags, singleton instances. For example, for an event called
 * "Delete", this would be done as follows:
 * <pre>
 * static final public Object EVT_DELETE = new Object();
 * </pre>
 * Any object reference can be used as a flag. It is unique and does
 * not clash with any other objects. It's also possible to create more
 * than one flag to indicate slightly different forms of change.
 *
 * An object that is added and then removed is dropped from the added
 * set; an object that is removed and then added again is recorded as
 * changed. Changes are only recorded for objects that are neither in
 * the added nor in the removed set, and removing an object drops its
 * recorded changes.
 *
 * The changed() function registers that an object has been changed.
 * It takes optional flags for the change. If no flag is given, then
 * EVT_GENERAL is used. Changes are grouped by flag.
 *
 * When identityObjHash is set, objects are compared by identity rather
 * than with hashCode() and equals().
 *
 * After the events have been dispatched, eventDispatched() clears all
 * recorded events.
 *
 * ObjT is the type of object on which the events take place.
 */
public class EventChannel<ObjT> extends AEventRec<ObjT>
{
    public static final Object EVT_GENERAL = Events.EVT_GENERAL;

    // when identityObjHash is set, these objects are hashed by their
    // identity instead of equals()
    private final Set<ObjT> d_adds;
    private final Set<ObjT> d_removes;
    // for changed
    private final Map<Object, Set<ObjT>> d_changeMap;

    private final Class<ObjT> d_type;
    private final boolean d_identityObjHash;

    public EventChannel(Class<ObjT> objType, boolean identityObjHash) {
        d_type = objType;
        d_identityObjHash = identityObjHash;

        d_adds = identityObjHash ? new LinkedIdentityHashSet<ObjT>() : new LinkedHashSet<ObjT>();
        d_removes = identityObjHash ? new LinkedIdentityHashSet<ObjT>() : new LinkedHashSet<ObjT>();
        d_changeMap = new LinkedHashMap<Object, Set<ObjT>>();
    }

    public Class<ObjT> getObjectType() {
        return d_type;
    }

    public boolean handlesSubType(Class type) {
        // The check asks whether the given type is a supertype of this channel's type, not a
        // subtype of it.
        return type.isAssignableFrom(d_type);
    }

    protected Set<ObjT> newObjSet() {
        return d_identityObjHash ?
                (Set<ObjT>) new IdentityHashSet<ObjT>() :
                (Set<ObjT>) new HashSet<ObjT>();
    }

    public boolean added(ObjT obj) {
        // Re-adding an object that is pending as removed cancels the removal and records it as
        // changed instead.
        if (!d_removes.remove(obj)) {
            d_adds.add(obj);
            return true;
        }
        else // else it is a delete+add
        {
            return changed(obj);
        }
    }

    public boolean added(ObjT... objs) {
        boolean evtFired = false;
        for (ObjT obj : objs) {
            // Every element is processed; the method returns true if any single add fired.
            if (added(obj))
                evtFired = true;
        }
        return evtFired;
    }

    public boolean added(Collection<? extends ObjT> objs) {
        boolean evtFired = false;
        for (ObjT obj : objs) {
            if (added(obj))
                evtFired = true;
        }
        return evtFired;
    }

    private void removeChangesTo(ObjT obj) {
        for (Iterator<Map.Entry<Object, Set<ObjT>>> changeIt = d_changeMap.entrySet().iterator();
             changeIt.hasNext();) {
            Map.Entry<Object, Set<ObjT>> entry = changeIt.next();
            Set<ObjT> objs = entry.getValue();
            if (objs.remove(obj)) {
                // if the change isn't related to any objects anymore,
                // remove it from the changes.
                if (objs.isEmpty()) {
                    changeIt.remove();
                }
            }
        }
    }

    private void addChangeTo(ObjT obj, Object change) {
        Set<ObjT> changedObjs = d_changeMap.get(change);
        if (changedObjs == null) {
            changedObjs = newObjSet();
            d_changeMap.put(change, changedObjs);
        }
        changedObjs.add(obj);
    }

    public boolean removed(ObjT obj) {
        // Removing an object that is pending as added simply cancels it, and no event is recorded.
        if (!d_adds.remove(obj)) // if the object wasn't pending as added
        {
            // Recorded changes are dropped because a removal makes them irrelevant.
            removeChangesTo(obj);
            d_removes.add(obj);
            return true;
        }
        else {
            return false;
        }
    }

    public boolean removed(ObjT... objs) {
        boolean evtFired = false;
        for (ObjT obj : objs) {
            evtFired |= removed(obj);
        }
        return evtFired;
    }

    public boolean removed(Collection<? extends ObjT> objs) {
        boolean evtFired = false;
        for (ObjT obj : objs) {
            evtFired |= removed(obj);
        }
        return evtFired;
    }

    public boolean changed(ObjT obj, Object... changes) {
        // Objects that are pending as added or removed get no change entries, since those events
        // already cover them.
        if (!d_adds.contains(obj) && !d_removes.contains(obj)) // if the object isn't pending as added or removed
        {
            // if no change is given, add a default EVT_GENERAL for the change.
            if (changes.length == 0) {
                addChangeTo(obj, EVT_GENERAL);
            }
            else // add all the changes
            {
                for (Object change : changes) {
                    addChangeTo(obj, change);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    public boolean changed(Collection<? extends ObjT> objs, Object... changes) {
        boolean evtFired = false;
        for (ObjT obj : objs) {
            evtFired |= changed(obj, changes);
        }
        return evtFired;
    }

    public Set<ObjT> getAddedObjs() {
        return Collections.unmodifiableSet(d_adds);
    }

    public Set<ObjT> getRemovedObjs() {
        return Collections.unmodifiableSet(d_removes);
    }

    public Set<Object> getChanges() {
        return Collections.unmodifiableSet(d_changeMap.keySet());
    }

    public Set<ObjT> getChangedObjs(Object... changes) {
        if (d_changeMap.isEmpty())
            return Collections.emptySet();

        if (changes.length == 0) {
            // When only one flag is recorded, its live internal set is returned rather than a
            // copy; the same applies to the single-flag case below. Callers must not modify it.
            if (d_changeMap.size() == 1) {
                return d_changeMap.values().iterator().next();
            }
            else {
                // The union is built in a fresh set so that the per-flag sets are left untouched.
                Set<ObjT> allObjs = newObjSet();
                for (Set<ObjT> objs : d_changeMap.values()) {
                    allObjs.addAll(objs);
                }
                return allObjs;
            }
        }
        else if (changes.length == 1) {
            Set<ObjT> changedObjs = d_changeMap.get(changes[0]);
            if (changedObjs == null)
                return Collections.emptySet();
            return changedObjs;
        }
        else {
            Set<ObjT> objs = newObjSet();
            for (Object change : changes) {
                Set<ObjT> changedObjs = d_changeMap.get(change);
                if (changedObjs != null)
                    objs.addAll(changedObjs);
            }
            return objs;
        }
    }

    public boolean isChanged(Object obj) {
        for (Set<ObjT> changedObjs : d_changeMap.values()) {
            if (changedObjs.contains(obj))
                return true;
        }
        return false;
    }

    public boolean containsChange(Object change) {
        return d_changeMap.containsKey(change);
    }

    protected void eventDispatched() {
        // clear everything
        d_adds.clear();
        d_removes.clear();
        d_changeMap.clear();
    }

    @Override
    public String toString() {
        return "EventChannel of " + d_type;
    }
}
