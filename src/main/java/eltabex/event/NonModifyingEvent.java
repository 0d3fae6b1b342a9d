/*
 * Gives events an optional string id and records every instance in one shared static set. When an
 * id is given, equality, hash and text all come from it; without one, they fall back to Object
 * identity behaviour. Each constructor call, including the no-argument one, goes through the id
 * constructor and so registers the new event.
 */
package eltabex.event;

import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Every created instance is kept in a global identity set, see {@link #getAll()}. */
public class NonModifyingEvent {
    /**
     * Collections.synchronizedSet locks each single call; code that iterates over getAll() has to
     * hold the set's own lock while it does so.
     */
    private static final Set<Object> ALL =
                Collections.synchronizedSet(new LinkedIdentityHashSet<Object>());
    private final String d_id;
    
    public NonModifyingEvent() {
        this(null);
    }
    
    public NonModifyingEvent(String id) {
        ALL.add(this);
        d_id = id;
    }

    /**
     * Must stay consistent with equals: two events with the same id give the same hash, and
     * id-less events keep identity hashing.
     */
    public int hashCode() {
        return (d_id!=null)? d_id.hashCode() : super.hashCode();
    }

    public boolean equals(Object obj) {
        if(obj==this) return true;
        if(!(obj instanceof NonModifyingEvent)) return false;
        NonModifyingEvent evt = (NonModifyingEvent) obj;
        // With an id, any event holding an equal id matches, so new NonModifyingEvent("a") equals
        // another "a" event; with a null id only the same instance matches.
        return (d_id!=null)? d_id.equals(evt.d_id): super.equals(obj);
    }

    /**
     * Returns the shared synchronized set itself, so callers see later registrations as they
     * happen.
     */
    public static Set<Object> getAll() { return ALL; }

    public String toString() {
        if(d_id!=null) return d_id;
        else           return super.toString();
    }
}
