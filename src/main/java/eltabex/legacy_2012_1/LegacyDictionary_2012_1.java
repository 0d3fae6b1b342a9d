/*
 * Turns legacy objects, and sorted sets, lists and arrays of them, into their current equivalents,
 * and remembers each result by object identity so a legacy instance is converted at most once and
 * shared references stay shared. Each public get picks a resolver and hands it to resolve, which
 * checks the cache, runs the resolver and stores the result. The container resolvers call get for
 * every element, so elements go through the same cache as single objects.
 */
package eltabex.legacy_2012_1;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A simple handler for resolving persisted legacy objects to their current equivalents.
 */
public class LegacyDictionary_2012_1 {
    /**
     * Keyed by identity rather than equals, so two equal but distinct legacy objects each get
     * their own converted result; a cached value may be null, which is why resolve tests
     * containsKey instead of comparing get to null.
     */
    private final Map<Object, Object> d_resolvedRefs = new IdentityHashMap<Object, Object>();

    public Object get(ILegacy_2012_1 obj) {
        return resolve(obj, s_objResolver);
    }

    public <TCurr, TLeg extends ILegacy_2012_1> SortedSet<TCurr> get(SortedSet<TLeg> legacySet) {
        if (legacySet == null) {
            return null;
        } else {
            return (SortedSet<TCurr>) resolve(legacySet, new SortedSetResolver<TCurr, TLeg>());
        }
    }

    public <TCurr, TLeg extends ILegacy_2012_1> List<TCurr> get(List<TLeg> legacyList) {
        if (legacyList == null) {
            return null;
        } else {
            return (List<TCurr>) resolve(legacyList, new ListResolver<TCurr, TLeg>());
        }
    }

    public <TCurr, TLeg extends ILegacy_2012_1> TCurr[] get(Class<TCurr> currClazz, TLeg[] legacyArr) {
        if (legacyArr == null) {
            return null;
        } else {
            return (TCurr[]) resolve(legacyArr, new ArrResolver<TCurr, TLeg>(currClazz));
        }
    }

    /**
     * A null input returns null and is never cached; otherwise the result is stored only after the
     * resolver returns, so a later call with the same instance returns that same result without
     * converting again.
     */
    private <TCurr, TLeg> TCurr resolve(TLeg obj, IResolver<TLeg> resolver) {
        if (obj == null) {
            return null;
        } else if (!d_resolvedRefs.containsKey(obj)) {
            final TCurr result = (TCurr) resolver.resolve(this, obj);
            d_resolvedRefs.put(obj, result);
            return result;
        } else {
            return (TCurr) d_resolvedRefs.get(obj);
        }
    }

    private static interface IResolver<T> {
        public Object resolve(LegacyDictionary_2012_1 dict, T legacy);
    }

    /**
     * Stateless and shared by every dictionary; it passes the dictionary to fromLegacy so that
     * references nested in the legacy object resolve through the same cache.
     */
    private static final IResolver<ILegacy_2012_1> s_objResolver = new IResolver<ILegacy_2012_1>() {
        public Object resolve(LegacyDictionary_2012_1 dict, ILegacy_2012_1 legacy) {
            return legacy.fromLegacy(dict);
        }
    };

    private static class SortedSetResolver<TCurr, TLeg extends ILegacy_2012_1> implements IResolver<SortedSet<TLeg>> {
        public Object resolve(LegacyDictionary_2012_1 dict, SortedSet<TLeg> legacySet) {
            // The new set uses the natural ordering of the current objects; the legacy set's
            // comparator is not carried over.
            TreeSet<TCurr> result = new TreeSet<>();
            for (TLeg leg : legacySet) {
                result.add((TCurr) dict.get(leg));
            }
            return result;
        }

    };

    private static class ListResolver<TCurr, TLeg extends ILegacy_2012_1> implements IResolver<Collection<TLeg>> {
        public Object resolve(LegacyDictionary_2012_1 dict, Collection<TLeg> legacyList) {
            List<TCurr> result = new ArrayList<>(legacyList.size());
            for (TLeg leg : legacyList) {
                result.add((TCurr) dict.get(leg));
            }
            return result;
        }
    };

    private static class ArrResolver<TCurr, TLeg extends ILegacy_2012_1> implements IResolver<TLeg[]> {
        private final Class<TCurr> d_currClazz;

        public ArrResolver(Class<TCurr> currClazz) {
            d_currClazz = currClazz;
        }

        public Object resolve(LegacyDictionary_2012_1 dict, TLeg[] legacyArr) {
            // Array.newInstance gives the array the runtime component type currClazz, so the cast
            // to TCurr[] holds when callers assign it to a typed array.
            TCurr[] currArr = (TCurr[]) Array.newInstance(d_currClazz, legacyArr.length);
            for (int i = 0; i < legacyArr.length; i++) {
                currArr[i] = (TCurr) dict.get(legacyArr[i]);
            }
            return currArr;
        }
    };
}
