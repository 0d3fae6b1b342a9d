package eltabex.domain;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class Hierarchy {

    /**
     * Utility method for iterating over an object's parents of a certain type.
     */
    public static <T extends IPyroObject> Iterator<T> iterateParents(Class<T> parentType, IPyroObject child) {
        return new ParentIterator<>(parentType, child);
    }

    /**
     * Iterates collection gathering the objects into a set.
     * Objects are tracked by reference.
     */
    public static Set<IPyroObject> getParents(Collection<? extends IPyroObject> objs) {
        // An identity-based set, so distinct objects that are equal() are all kept, and insertion
        // order is preserved.
        Set<IPyroObject> parents = new LinkedIdentityHashSet();
        for (IPyroObject o : objs) {
            parents.add(o);
        }
        return parents;
    }

    /**
     * Determine whether one object is a descendant of another.
     * @param parent Version of parent to check for in child.
     * @param child  Object who is a descendant (eventually) to <code>parent</code>.
     */
    public static boolean isDescendent(IPyroObject parent, IPyroObject child) {
        while(child != null) {
            // Compared by reference; an object counts as its own descendant.
            if(child == parent) return true; //same reference

            child = child.getParent();
        }
        return false;
    }

    /**
     * For a collection of objects, calculates the longest common parent--i.e. the common subtree that
     * all the objects in the collection are members of. Passed in collection must at least have 1
     * element for a result to be returned.
     */
    public static IPyroObject getCommonParent(Collection<? extends IPyroObject> objs) {
        if (objs.isEmpty()) return null;

        //Construct path to parent
        Iterator<? extends IPyroObject> it = objs.iterator();
        IPyroObject[] path = getPath(it.next());
        // Starts at the first object's direct parent, not the object itself, so the result is a
        // strict ancestor of the first element.
        int best = path.length - 2; //Start with the leaf parent
        while(it.hasNext() && best >= 0) {
            IPyroObject node = it.next();

            //Reduce path until ancestor is found
            while(best >= 0 && !isDescendent(path[best], node.getParent()))
                --best;
        }
        return (best >= 0) ? path[best] : null;
    }

    /**
     * Computes an array containing the path from the topmost object's
     * children to the child object passed as a parameter.
     *
     * @param child Child at which the path terminates.
     * @return <code>array top-parent, ..., object</code>.
     * parent is the previous index in the array.
     */
    public static IPyroObject[] getPath(IPyroObject child) {
        return getPath(child, null, false);
    }

    /**
     * Computes an array containing the path from the topmost object's
     * children to the child object passed as a parameter.
     *
     * @param child Child at which the path terminates.
     * @param stopParent Where to stop in the hierarchy for the path to start. Used for relative paths.
     * @return <code>array top-parent, ..., object</code>.
     * parent is the previous index in the array.
     */
    public static IPyroObject[] getPath(IPyroObject child, IPyroObject stopParent, boolean includeStopParent) {
        List<IPyroObject> path = new ArrayList<>();
        getPath(path, child, stopParent, includeStopParent);
        return path.toArray(new IPyroObject[path.size()]);
    }

    private static void getPath(List<IPyroObject> path, IPyroObject child, IPyroObject stopParent, boolean includeStopParent) {
        // When stopParent is null or never reached, the path runs up to the topmost object;
        // stopParent is omitted unless includeStopParent is set.
        if(child != stopParent) {
            IPyroObject parent = child.getParent();
            if(parent != null) getPath(path, parent, stopParent, includeStopParent);
            path.add(child);
        }
        if(child == stopParent && includeStopParent) {
            path.add(child);
        }
    }

    /**
     * Returns the ancestor of <code>o</code> (or <code>o</code> itself) whose parent is the {@link PyroMod},
     * or null if there is none.
     */
    public static<T extends IPyroObject> IPyroObject getCategoryRoot(T o) {
        IPyroObject obj = o;
        IPyroObject parent = obj.getParent();
        while(true) {
            // Objects not attached under a PyroMod, including o itself being a root, give null.
            if(parent == null)
                return null;

            if(parent instanceof PyroMod)
                return obj;

            obj = parent;
            parent = obj.getParent();
        }
    }

    /**
     * Iterate over the entire hierarchy of objs, returning a lazily evaluated view of all objects
     * that are not composites.
     *
     * @param objs Objects to search. They are also included in the result.
     * @return Collection view of the hierarchy.
     */
    public static Collection<IPyroObject> flattenComposites(Collection<?> objs) {
        return flatten(objs, IPyroObject.class, CompositeFilter.INSTANCE);
    }

    /**
     * Iterate over the entire hierarchy of objs, returning a lazily evaluated view of anything
     * assignable to <code>type</code>.
     *
     * @param objs Objects to search. They are also included in the result only if they are instances of <code>type</code>.
     * @return Collection view of the hierarchy.
     */
    public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type) {
        return new DeepCollection<>(objs, type, Predicates.alwaysTrue());
    }

    /**
     * Iterate over the entire hierarchy of objs, returning a lazily evaluated view of anything
     * assignable to <code>type</code> and accepted by <code>filter</code>.
     *
     * @param objs Objects to search. They are also included in the result only if they are instances of <code>type</code>.
     * @return Collection view of the hierarchy.
     */
    public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter) {
        return new DeepCollection<>(objs, type, filter);
    }

    /**
     * Accepts only objects that do not implement the Composite interface.
     */
    public static class CompositeFilter<T> implements Predicate<T> {
        public static final CompositeFilter INSTANCE = new CompositeFilter<>();

        @Override
        public boolean test(T o) {
            // The filter is generic but INSTANCE is raw, so it can be passed for any element type.
            return !(o instanceof Composite);
        }
    }

    public static class DeepCollection<T> extends AbstractCollection<T> {
        private int d_size = -1;
        private final Class<T> d_typeFilter;
        private final Predicate<? super T> d_filter;
        private final Collection<?> d_objs;

        public DeepCollection(Object root, Class<T> typeFilter, Predicate<? super T> filter) {
            this(Arrays.asList(root), typeFilter, filter);
        }

        public DeepCollection(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter) {
            d_typeFilter = typeFilter;
            d_filter = filter;
            d_objs = objs;
        }

        @Override
        public Iterator<T> iterator() {
            return new DeepIterator<>(d_objs, d_typeFilter, d_filter);
        }

        @Override
        public int size() {
            // The size is cached after the first count and never reset, so changes to the
            // underlying hierarchy after that are not reflected.
            if(d_size == -1) {
                d_size = 0;
                Iterator<T> it = iterator();
                while(it.hasNext()) {
                    ++d_size;
                    it.next();
                }
            }
            return d_size;
        }

        @Override
        public boolean isEmpty() {
            return !iterator().hasNext();
        }

        @Override
        public boolean contains(Object o) {
            if(d_typeFilter.isInstance(o) && d_filter.test((T)o)) {
                // For a Set, a fast top-level lookup is tried first; other collections are checked
                // by reference while scanning.
                if(d_objs instanceof Set) {
                    if(d_objs.contains(o))
                        return true;
                    for(Object obj : d_objs) {
                        if(containsDeep(obj, o))
                            return true;
                    }
                } else {
                    for(Object obj : d_objs) {
                        if((obj == o) || containsDeep(obj, o))
                            return true;
                    }
                }
                return false;
            }
            return false;
        }

        private static boolean containsDeep(Object parent, Object child) {
            if(!(child instanceof IPyroObject))
                return false;

            if(parent instanceof Composite) {
                return ((Composite)parent).containsDeep((IPyroObject)child);
            } else if(parent instanceof IPyroObject) {
                // Non-composite objects are searched recursively through their members; the child
                // is compared only as a member and never against the root itself.
                for(IPyroObject pchild : ((IPyroObject)parent).getMembers()) {
                    if((pchild == child) || containsDeep(pchild, child))
                        return true;
                }
            }
            return false;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return super.containsAll(c);
        }
    }

    private static class DeepIterator<T> implements Iterator<T> {
        private final Class<T> d_typeFilter;
        private final Predicate<? super T> d_filter;
        private final Deque<Iterator<?>> d_iteratorStack;

        private T d_nextObj;

        public DeepIterator(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter) {
            d_typeFilter = typeFilter;
            d_filter = filter;
            d_iteratorStack = new ArrayDeque<>();

            // Start with the top-level iterator
            d_iteratorStack.push(objs.iterator());

            // Fill in the first object
            prefetchNext();
        }

        /**
         * Preloads next object for the iterator to return upon request.
         * Lets the iterator signal the end of iteration if no matching
         * object remains.
         */
        private void prefetchNext(){
            // Branch & loop until there is object ready
            // This will terminate when the stack of iterator empties
            while(!d_iteratorStack.isEmpty()) {
                Iterator<?> curIt = d_iteratorStack.peek();
                while (curIt.hasNext()) {
                    boolean found = false;
                    // Traversal is depth-first, pre-order: an object is returned before any of its
                    // children.
                    Object next = curIt.next();
                    if (d_typeFilter.isInstance(next) && d_filter.test((T) next)) {
                        d_nextObj = (T) next;
                        found = true;
                    }

                    // Descend into the children in any case
                    Collection<? extends IPyroObject> children = (next instanceof IPyroObject) ?
                            ((IPyroObject) next).getMembers() : Collections.EMPTY_LIST;

                    // The children iterator is pushed before returning, so the next prefetch
                    // resumes inside this object's children.
                    if (!children.isEmpty()) {
                        curIt = children.iterator();
                        d_iteratorStack.push(curIt); // Children iterator goes on top
                    }

                    if (found) return; // IFF item found, quit, ready. Else continue
                }
                // Reached only when the current level is exhausted; popping returns to the
                // parent's iterator.
                d_iteratorStack.pop(); // remove empty list, return to parent node
            }
        }

        @Override
        public boolean hasNext() {
            // After the last match, prefetch keeps popping until the stack empties, so an empty
            // stack means iteration is finished. next() past the end returns a stale object
            // instead of throwing.
            return !d_iteratorStack.isEmpty();
        }

        @Override
        public T next() {
            T next = d_nextObj;
            prefetchNext();
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iterates over the branch till root nodes looking for objects of a certain type.
     */
    public static class ParentIterator<T extends IPyroObject> implements Iterator<T> {

        private Class<T> d_parentType;
        private T d_nextParent = null;

        public ParentIterator(Class<T> parentType, IPyroObject o) {
            d_parentType = parentType;
            // Starts from o's parent, so o itself is never returned even when it matches the type.
            prefetchNext(o);
        }

        /**
         * Preloads the next parent to give upon next call.
         */
        private void prefetchNext(IPyroObject o) {
            IPyroObject next = o.getParent();
            while((next != null) && !d_parentType.isInstance(next)) {
                next = next.getParent();
            }
            if(next==null)
                d_nextParent = null;
            else
                d_nextParent = (T)next;
        }

        @Override
        public boolean hasNext() {
            return (d_nextParent != null);
        }

        @Override
        public T next() {
            T next = d_nextParent;
            // Calling next() after the last parent throws NullPointerException, because prefetch
            // dereferences the null.
            prefetchNext(next);
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
