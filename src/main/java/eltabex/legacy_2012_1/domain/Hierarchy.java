package eltabex.legacy_2012_1.domain;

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

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;

/**
 * Utility class providing common hierarchical methods.
 */
public class Hierarchy {


  /**
   * Walks upward from the child's parent, yielding only ancestors that are instances of
   * parentType; the child itself is never yielded.
   */
  public static <T extends IPyroObject> Iterator<T> iterateParents(final Class<T> parentType, final IPyroObject child) {
    return new ParentIterator<>(parentType, child);
  }


  /**
   * Only Composite objects report children here; any other object, including one with members,
   * yields an empty list.
   */
  public static Collection<? extends IPyroObject> getChildren(final IPyroObject parent) {
    return parent instanceof Composite
           ? ((Composite)parent).getChildren()
           : Collections.<IPyroObject>emptyList();
  }


  /**
   * Despite the name, this collects the given objects themselves, not their parents, deduplicated
   * by identity rather than equals.
   */
  public static Set<IPyroObject> getParents(final Collection<? extends IPyroObject> objs) {
    final Set<IPyroObject> parents = new IdentityHashSet<IPyroObject>();
    for (final IPyroObject o : objs) parents.add(o);
    return parents;
  }


  /**
   * Returns true if another IPyroObject is a descendent of a given IPyroObject.
   *
   * @param parent The IPyroObject in question.
   * @param child The IPyroObject possibly buried in parent.
   * @return true if the two IPyroObject's are related.
   */
  public static boolean isDescendent(IPyroObject parent, IPyroObject child) {
    // An object counts as its own descendent, so isDescendent(x, x) is true.
    while (child != null) {
      if (child == parent) return true;
      child = child.getParent();
    }

    return false;
  }


  /**
   * Find most immediate common parent of the given objects.
   * <p>
   * Note that the returned parent object may not be of the same type as the
   * children.  For example, the parent for two mesh regions would be the region
   * group that contains both, not the top-level group that contains them.
   *
   * @param objs The objects whose parent is sought.
   * @return The common parent of the given objects.
   */
  public static IPyroObject getCommonParent(final Collection<? extends IPyroObject> objs) {
    // Empty input has no common parent and returns null.
    if (objs.isEmpty()) return null;

    final Iterator<? extends IPyroObject> it = objs.iterator();
    final IPyroObject[] path = getPath(it.next());
    // Path runs root first and ends with the object itself, so length - 2 is its direct parent.
    // For a path {root, group, obj} the start is index 1, the group. A single top-level object
    // gives -1 and so null.
    int best = path.length - 2; // Start with next-to-last element in most-immediate
                                // ancestor's path.

    // Now that we have the starting guess for the most-immediate parent, we can
    // check to see if we're too specific.
    while (it.hasNext() && best >= 0) {
      final IPyroObject node = it.next();
      // Step toward the root until path[best] also contains this node; once an ancestor fails for
      // one node it can never be the answer, so best only decreases.
      while (best >= 0 && !isDescendent(path[best], node.getParent())) {
        best--;
      }
    }

    return best >= 0
           ? path[best]
           : null;
  }


  /**
   * Full path from the root down to the child, root first.
   */
  public static IPyroObject[] getPath(IPyroObject child) {
    return getPath(child, (IPyroObject)null, false);
  }


  public static IPyroObject[] getPath(IPyroObject child, IPyroObject stopParent,
                                      boolean includeStopParent)
  {
    final List<IPyroObject> path = new ArrayList<IPyroObject>();
    getPath(path, child, stopParent, includeStopParent);

    return path.toArray(new IPyroObject[path.size()]);
  }


  private static void getPath(List<IPyroObject> path, IPyroObject child,
                              IPyroObject stopParent, boolean includeStopParent)
  {
    // Recursing before adding puts ancestors ahead of the child, giving root-to-child order. If
    // stopParent is never met, the walk runs to the root.
    if (child != stopParent) {
      final IPyroObject parent = child.getParent();
      if (parent != null) getPath(path, parent, stopParent, includeStopParent);
      path.add(child);
    }

    // The stop parent is added only when it is the starting child itself or reached by recursion,
    // and only when requested.
    if (child == stopParent && includeStopParent) path.add(child);
  }


  /**
   * Returns the ancestor just below the PyroMod, or the object itself if its parent is the
   * PyroMod. Returns null when no PyroMod is above it.
   */
  public static <T extends IPyroObject> IPyroObject getCategoryRoot(T o) {
    IPyroObject obj = o;
    IPyroObject parent = obj.getParent();
    while (parent != null) {
      if (parent instanceof PyroMod) return obj;
      obj = parent;
      parent = obj.getParent();
    }

    return null;
  }


  /**
   * Shared raw instance is usable for any T because it never inspects the object.
   */
  private static class AcceptAllFilter<T> implements IObjectFilter<T> {
    public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

    public boolean shouldFilter(final T o) { return false; }
  }



  public static class CompositeFilter<T> implements IObjectFilter<T> {
    public static final CompositeFilter INSTANCE = new CompositeFilter();

    /**
     * Excludes Composite objects from results, so flattening yields only leaves; their members are
     * still traversed.
     */
    public boolean shouldFilter(final T o) { return o instanceof Composite; }
  }


  /**
   * Return a {@linkplain Collection} containing all of the leaf (non-composite) objects contained
   * within a {@linkplain Collection} of objects.
   * <p>
   * The returned collection is not modifiable, but will reflect changes to the root object collection.
   *
   * @param objs The root objects whose decendents are sought.
   * @return The collection of leaf decendents objects.
   */
  public static Collection<IPyroObject> flattenComposites(final Collection<?> objs) {
    return Hierarchy.flatten(objs, IPyroObject.class, CompositeFilter.INSTANCE);
  }


  public static <T> Collection<T> flatten(final Collection<?> objs, final Class<T> type) {
    return new DeepCollection<T>(objs, type, AcceptAllFilter.INSTANCE);
  }


  public static <T> Collection<T> flatten(final Collection<?> objs, final Class<T> type,
                                          final IObjectFilter<T> filter)
  {
    return new DeepCollection<T>(objs, type, filter);
  }


  /**
   * Lazy view over the roots: every iteration re-walks the current hierarchy, so contents follow
   * later changes in the roots.
   */
  public static class DeepCollection<T> extends AbstractCollection<T> {

    /**
     * -1 means not yet counted. Once computed, the size is cached and does not follow later
     * changes, unlike iteration.
     */
    private int d_size;
    private final Collection<?> d_objs;
    private final IObjectFilter<T> d_filter;
    private final Class<T> d_typeFilter;


    public DeepCollection(final Object root, final Class<T> typeFilter,
                          final IObjectFilter<T> filter)
    {
      this(Arrays.asList(root), typeFilter, filter);
    }


    public DeepCollection(final Collection<?> objs, final Class<T> typeFilter,
                          final IObjectFilter<T> filter)
    {
      d_size = -1;
      d_typeFilter = typeFilter;
      d_filter = filter;
      d_objs = objs;
    }


    //----------------------------------------------------------------------------------------------
    // java.util.AbstractCollection implementation
    //----------------------------------------------------------------------------------------------

    @Override public Iterator<T> iterator() {
      return new DeepIterator<T>(d_objs, d_typeFilter, d_filter);
    }


    @Override public int size() {
      if (d_size == -1) {
        d_size = 0;
        final Iterator<T> it = this.iterator();
        while (it.hasNext()) {
          d_size++;
          it.next();
        }
      }

      return d_size;
    }


    @Override public boolean isEmpty() {
      return !iterator().hasNext();
    }


    @Override public boolean contains(final Object o) {
      // Objects rejected by the type or filter are never reported, even when present in the
      // hierarchy.
      if (!d_typeFilter.isInstance(o) || d_filter.shouldFilter((T)o)) return false;

      // For a Set the roots are checked with the Set's own contains, that is by equals; otherwise
      // by identity.
      if (d_objs instanceof Set) {
        if (d_objs.contains(o)) return true;

        for (final Object obj : d_objs) {
          if (containsDeep(obj, o)) return true;
        }
      }
      else {
        for (final Object obj : d_objs) {
          if (obj == o || containsDeep(obj, o)) return true;
        }
      }

      return false;
    }


    /**
     * Composites answer via their own deep search; other objects are searched recursively through
     * getMembers.
     */
    private static boolean containsDeep(final Object parent, final Object child) {
      if (!(child instanceof IPyroObject)) return false;
      else if (parent instanceof Composite) return ((Composite)parent).containsDeep((IPyroObject)child);
      else if (parent instanceof IPyroObject) {
        for (final IPyroObject pchild : ((IPyroObject)parent).getMembers()) {
          if (pchild == child || containsDeep(pchild, child)) return true;
        }
      }

      return false;
    }


    @Override public boolean containsAll(final Collection<?> c) {
      // TODO: Could optimize.
      return super.containsAll(c);
    }

  }

  /**
   * Depth-first, pre-order walk using a stack of member iterators. A matching object is returned
   * before its members.
   */
  private static class DeepIterator<T> implements Iterator<T> {

    private final IObjectFilter<T> d_filter;
    private final Class<T> d_typeFilter;
    private T d_nextObj;
    private final Deque<Iterator<?>> d_iteratorStack;


    public DeepIterator(final Collection<?> objs, final Class<T> typeFilter,
                        final IObjectFilter<T> filter)
    {
      d_typeFilter = typeFilter;
      d_filter = filter;
      d_iteratorStack = new ArrayDeque<Iterator<?>>();
      d_iteratorStack.push(objs.iterator());

      // Prefetching keeps the next match in d_nextObj, so hasNext is simply whether any iterator
      // remains on the stack.
      prefetchNext();
    }


    private void prefetchNext() {
      while (!d_iteratorStack.isEmpty()) {
        Iterator<?> curIt = d_iteratorStack.peek();
        while (curIt.hasNext()) {
          boolean found = false;
          final Object next = curIt.next();

          // Check for simple child...
          if (d_typeFilter.isInstance(next) && !d_filter.shouldFilter((T)next)) {
            d_nextObj = (T)next;
            found = true;
          }

          // ...then look for compound children...
          final Collection<? extends IPyroObject> children = next instanceof IPyroObject
                                                             ? ((IPyroObject)next).getMembers()
                                                             : Collections.<IPyroObject>emptyList();
          // The members' iterator is pushed before returning, so the next call resumes inside the
          // members before the siblings.
          if (!children.isEmpty()) {
            curIt = children.iterator();
            d_iteratorStack.push(curIt);
          }

          if (found) return;
        }

        // Exhausted level: return to the enclosing iterator.
        d_iteratorStack.pop();
      }
    }


    //----------------------------------------------------------------------------------------------
    // java.util.Iterator implementation
    //----------------------------------------------------------------------------------------------

    public boolean hasNext() { return !d_iteratorStack.isEmpty(); }


    /**
     * Past the end this returns the last prefetched value again instead of throwing
     * NoSuchElementException.
     */
    public T next() {
      final T next = d_nextObj;

      prefetchNext();

      return next;
    }


    public void remove() { throw new UnsupportedOperationException(); }

  }



  public static class ParentIterator<T extends IPyroObject> implements Iterator<T> {

    private Class<T> d_parentType;
    private T d_nextParent = null;


    public ParentIterator(final Class<T> parentType, final IPyroObject o) {
      d_parentType = parentType;
      prefetchNext(o);
    }


    @SuppressWarnings("unchecked")
    private void prefetchNext(final IPyroObject o) {
      // Skips ancestors of other types. d_nextParent becomes null at the root, which ends the
      // iteration.
      IPyroObject next = o.getParent();
      while (next != null && !d_parentType.isInstance(next)) next = next.getParent();
      if (next == null) d_nextParent = null;
      else d_nextParent = (T)next;
    }


    //----------------------------------------------------------------------------------------------
    // java.util.Iterator implementation
    //----------------------------------------------------------------------------------------------

    public boolean hasNext() { return d_nextParent != null; }


    public T next() {
      final T next = d_nextParent;
      // With no next parent, next is null and prefetchNext calls getParent on null, so this
      // throws.
      prefetchNext(next);

      return next;
    }


    public void remove() { throw new UnsupportedOperationException(); }

  }

}
