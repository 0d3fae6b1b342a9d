package eltabex.domain.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/** A class to take a dependency snapshot of domain objects. Ideally we would be able to query objects 
directly for their dependency list... but at the current time we have to take a reverse dependency snapshot.
 */
public class DepSnapshot {
    /** a map from a child to it's set of parents. If a child has a null list, this signifies that it does not lead to any interesting dependency */
    private final Map<Object, Set<IParentEntry>> d_map;
    /* a list of "interesting dependOns... we only remember relationships leading up to <b>real</b> dependencies. This is a major speed up in that we don't have to check if everything is dependent on everything else... */
    private final Set<?> d_interestingDepOns;
    
    /**
     * Per-class list of the instance fields worth scanning, filled lazily by s_fieldFunc so each
     * class is reflected over only once per snapshot.
     */
    private Map<Class, List<Field>> d_fieldCache = new HashMap<>();

    public DepSnapshot() {
        this(Collections.EMPTY_LIST);
    }
    
	/** Creates an empty dependency snapshot object with a list of interesting depended-on objects */
	public DepSnapshot(Collection<?> interestingDepOns) { 
        // Identity-keyed so that objects with value equality, such as two equal locations, still
        // get separate entries; insertion order keeps the later iteration repeatable.
        d_map = new LinkedIdentityHashMap<Object, Set<IParentEntry>>();
		// A Set argument is used as is, with its own equality rules; any other non-empty
		// collection is copied into an identity set. An empty list means every IPyroObject counts
		// as interesting.
		if (interestingDepOns instanceof Set)
			d_interestingDepOns = (Set<?>) interestingDepOns;
		else if (interestingDepOns.isEmpty())
			d_interestingDepOns = Collections.EMPTY_SET;
		else
			d_interestingDepOns = new IdentityHashSet<Object>(interestingDepOns);
    }

    /** Recursively starts up a dependency snapshot, with all things possibly dependent on root */
	public void start(PyroMod root, Serialized ser) {
        theTimer timer = new theTimer();
        // The root is its own parent here, but takeSnapshot returns false for a PyroMod, so no
        // entry is recorded for it; only its members get walked.
        this.add(root, ser, DLink.WEAK);
        System.out.println("DepSnapshot: " + timer.curr());
	}

    private interface IParentEntry {
        Object getSource();
    }
    
    /** a parent entry for things that are parented by a DirectDependent, meaning we need the link */
    private static class DirectEntry implements IParentEntry {
        /** the link is not used for comparison */
        public final DLink link;
        public final IDirectDependent source;
        public DirectEntry(DLink link, IDirectDependent source) {
            this.source = source;
            this.link = link;
        }
        /**
         * Hashing and equality use only the source's identity, so one parent appears once per
         * child however many links it declares.
         */
        public int hashCode() { return -1826424077 + System.identityHashCode(source); }
        public boolean equals(Object obj) {
            return obj == this || obj instanceof DirectEntry && source == ((DirectEntry) obj).source;
        }
        public Object getSource() { return source; }
    }

    /** a parent entry for indirect relationships, ie where we don't need the link information */
    private static class IndirectEntry implements IParentEntry  {
        public final Object obj;
        public IndirectEntry(Object obj) {
            this.obj = obj;
        }
        public int hashCode() { return System.identityHashCode(obj); }
        /** we can test against the source object explicitly for faster performance */
        public boolean equals(Object o) { return o == this || o == obj || o instanceof IndirectEntry && ((IndirectEntry) o).obj == obj; }
        public Object getSource() {
            return obj;
        }
    }

    /** Adds a parent-child relationship, possibly including a constraint type
     
      if there are any 'interesting' objs (ie, the list passed in when
	  the DepSnapshot was created, or PyroObjects if no restriction list was given),
	  then the relationship is added.

      if the child is a DirectDependent, it will build that pyroobject's references right away

	  Returns:
		true if the child mapped to an 'interesting object', false if it was skipped over
      */
    private boolean add(Object parent, Object child, DLink link) {
		if (child == null)
			return false;
        assert parent != null;
        // This walks the child first, so its map entry exists and is non-null whenever it reports
        // true, which the next assert depends on.
        boolean childImportant = takeSnapshot(child);
        if (childImportant) {
            Set<IParentEntry> revDeps = d_map.get(child);
            assert revDeps != null;
            if (parent instanceof IDirectDependent) {
                DirectEntry entry = new DirectEntry(link, (IDirectDependent) parent);
                // A non-weak link replaces an existing entry from the same source, because a set
                // add keeps the old element and would otherwise hold on to a weaker link; a weak
                // link never overrides a stronger one already stored.
                if (link != DLink.WEAK)
                    revDeps.remove(entry);
                revDeps.add(entry);
            } else
                revDeps.add(new IndirectEntry(parent));
        }
		return childImportant;
    }

    // We use a static predicate and function to avoid recreating the predicate/mapping functions for every call to takeSnapshot()
    private static final Predicate<Field> s_fieldFilter = field -> !Modifier.isStatic(field.getModifiers()) && !isSkippable(field.getType()) && !field.isAnnotationPresent(SkipDep.class);
    private static final Function<Class, List<Field>> s_fieldFunc = clazz -> new ArrayList<>(theUtil.filter(Arrays.asList(clazz.getDeclaredFields()), s_fieldFilter));

    /**
	 	Recurse through the obj's declared instance fields to take snapshot of any non-skippable members (null fields are skipped)
		returns whether or not we encountered any interesting children

		Note that we do <b>NOT</b> look at static variables, just the object's instance variables. 
     */
    public boolean takeSnapshot(Object obj) {
        // A PyroMod cannot be a Dep.
		if (obj instanceof PyroMod)
			return false;
        
        // The key is put with an empty set before anything is walked, so a cycle that reaches this
        // object again stops here. A re-entry while the walk is still running reports true (a
        // non-null set), even if the object later turns out to be uninteresting.
        if (d_map.containsKey(obj)) {
            Set<?> parents = d_map.get(obj);
            return parents != null;
        } 
        d_map.put(obj, new LinkedHashSet<>());
        
		// An object is interesting in itself when it is in the given set, or, with no set given,
		// when it is any IPyroObject.
		boolean recordDependency = d_interestingDepOns.isEmpty() && obj instanceof IPyroObject || d_interestingDepOns.contains(obj);
        // are we a direct dependent? if so, ask for our deps
        if (obj instanceof IDirectDependent) {
            DepList deps = new DepList( (IDirectDependent) obj);
            ((IDirectDependent) obj).takeDepSnapshot(deps);
            for (Pair<DLink,IPyroObject> dep : deps.getLinks())
                recordDependency |= add(obj, dep.v2, dep.v1);
        } 
        // check for other things we may need to examine fields in
            
        // If we are a composite, check our contents. Specially handle collections
        if (obj instanceof Composite) {
            // Composite members are walked without adding the composite as their parent, so
            // dependents are found through the members' own parents and not through the container.
            for (Object child : ((Composite) obj).getMembers())
                recordDependency |= takeSnapshot(child);
		} else if (!(obj instanceof IDirectDependent) && obj instanceof Collection) {
			for (Object o : (Collection<?>) obj)
                recordDependency |= checkTypeAndAdd(obj, o);
        } else if (!(obj instanceof IDirectDependent) && obj instanceof Map) {
            Set<Map.Entry> entries = ((Map) obj).entrySet();
            for (Map.Entry entry : entries) {
                recordDependency |= checkTypeAndAdd(obj, entry.getKey());
                recordDependency |= checkTypeAndAdd(obj, entry.getValue());
            }
        } else if (obj.getClass().isArray()) {
            Class<?> compType = obj.getClass().getComponentType();
            // Primitive and skippable component types, such as double[] or String[], are skipped
            // in one step without visiting any element.
            if (!isSkippable(compType)) {
                int len = Array.getLength(obj);
                for (int m=0; m < len; m++)
                    recordDependency |= checkTypeAndAdd(obj, Array.get(obj, m));
            }
        } else {
            try {
                // Walks up the superclass chain to pick up inherited fields, and stops at the
                // first java.* class so library internals are never reflected into.
                for (Class clazz = obj.getClass(); (clazz != null && !clazz.getName().startsWith("java")); clazz = clazz.getSuperclass()) {
                    List<Field> fields = d_fieldCache.computeIfAbsent(clazz, s_fieldFunc);
                    for (Field field : fields) {
                        // Access is restored to its earlier state after each read.
                        boolean accessible = field.isAccessible();
                        if (!accessible)
                            field.setAccessible(true);
                        Object member = field.get(obj);
                        if (!accessible)
                            field.setAccessible(false);
                        // if the field is already null, then that means that it is not of interest as even a possible replacement dep, so skip it.
                        if (member == null)
                            continue;
                        recordDependency |= checkTypeAndAdd(obj, member);
                    }
                }
            } catch (IllegalAccessException e) {
                // the field was made accessible above, so this is not expected
                e.printStackTrace();
                assert false;
            }
        }
        // Null marks the object as leading nowhere interesting, so later visits return false at
        // once and lookups treat it as having no parents.
        if (recordDependency == false)
            d_map.put(obj, null);
        return recordDependency;
    }


    /**
     * Every link found by field, collection or array scanning is recorded as WEAK; only
     * IDirectDependent links carry STRONG or other kinds.
     */
    private boolean checkTypeAndAdd(Object parent, Object child) {
        // handle the trival cases of Strings & Boolean & scalar geoms 
		if (isSkippable(child))
            return false;

        return add(parent, child, DLink.WEAK);
	}
    
    private static boolean isSkippable(Object o)
    {
        if (o == null)
            return true;
        return isSkippable(o.getClass());
    }
    
    private static boolean isSkippable(Class clazz)
    {
        // Boxed and primitive scalars, String, EltaBex and all geometry types are never descended
        // into; the assignability checks also cover every subtype of the geometry interfaces.
        return s_skipClazzes.contains(clazz)
            ||
            IGeom.class.isAssignableFrom(clazz)
                ||
             IGeomNode.class.isAssignableFrom(clazz)
            ||
                IElemSource.class.isAssignableFrom(clazz);
    }

    private static final Set<? extends Class> s_skipClazzes =
        Sets.fromArrayHS(
                    String.class, 
                    Boolean.class, boolean.class,
                    Character.class, char.class,
                    Byte.class, byte.class,
                    Short.class, short.class,
                    Integer.class, int.class,
                    Long.class, long.class,
                    Float.class, float.class,
                    Double.class, double.class,
                    EltaBex.class
                );

    
    /** Returns all unique dependents for a given child. If the same parent is connected in multiple ways, a parent will only appear in the returned set once. */
    public <T> Set<T> findAllDependents(Class<T> dependentType, Object child) {
        Set<T> deps = new LinkedIdentityHashSet<>();
        Predicate<Object> filter = new TypeFilter(dependentType);
        findAllDependents(filter, child, deps);
        return deps;
    }
    
    public Set<Object> findAllDependents(Predicate<Object> filter, Object child) {
        Set<Object> deps = new LinkedIdentityHashSet<>();
        findAllDependents(filter, child, deps);
        return deps;
    }
    
    /** Returns all unique dependents for a given child. If the same parent is connected in multiple ways, a parent will only appear in the returned set once. */
    public void findAllDependents(Predicate<Object> filter, Object obj, Set deps) {
        // A walk upward through parents. A source that passes the filter is collected and not
        // walked past; any other source is walked once, which the closed set ensures.
        Set<Object> closed = new LinkedIdentityHashSet<>();
        Deque<Object> open = new ArrayDeque<>();
        open.addLast(obj);
        closed.add(obj);
        while (!open.isEmpty()) {
            Object child = open.removeLast();
            Set<IParentEntry> parents = d_map.get(child);
            if (parents == null)
                continue;
            for (IParentEntry parentEntry : parents) {
                Object source = parentEntry.getSource();
                if (filter.test(source))
                    deps.add(source);
                else if (closed.add(source))
                    open.addLast(source);
            }
        }
    }
    
    public Set<IPyroObject> getAllDependedOn() {
        Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
            @Override
            public boolean test(IPyroObject o) {
                // True only for objects that some parent actually references; the null marker and
                // empty sets are both excluded.
                Set<?> parents = d_map.get(o);
                return parents != null && !parents.isEmpty();
            }
            
        };
        return theUtil.filter(d_map.keySet(), IPyroObject.class, filter);
    }
    
    
    /**
     * Only direct entries are returned, each mapped to a Dependency with its link kind; indirect
     * parents are left out.
     */
    public Set<Dependency> getDependents(IPyroObject o) {
        Set<IParentEntry> deps = d_map.get(o);
        if (deps == null || deps.isEmpty())
            return Collections.EMPTY_SET;
        
        Function<DirectEntry, Dependency> transformer = new Function<DirectEntry,Dependency>() {
            @Override
            public Dependency apply(DirectEntry obj) {
                return new Dependency(obj.link, obj.source);
            }};
            Function<Dependency, DirectEntry> invTransformer = new Function<Dependency, DirectEntry>() {
                @Override
                public DirectEntry apply(Dependency obj) {
                    return new DirectEntry(obj.link, obj.source);
                }};
            Set<DirectEntry> directParents = theUtil.filter(deps, DirectEntry.class);
            return theUtil.map(directParents, transformer, invTransformer, Dependency.class);
    }
    
    /** Returns a list of all parents of this type that depend on the given dependedOn.
      All ancestors are returned, no mater how many levels of indirection.
      We prevent divide-back-together duplicates in that we only return one insance of the parent regardless of it's depth. */
    public <T> Set<T> getAncestors(Class<T> clazz, Object dependedOn) {
        // A visited set ensures each parent is pushed and walked only once; the result set
        // removes duplicates among the returned ancestors.
        Set<T> ancestors = new LinkedIdentityHashSet<T>();
        Set<Object> closed = new LinkedIdentityHashSet<>();
        Deque<Object> depOnQueue = new ArrayDeque<>();
        depOnQueue.push(dependedOn);
        closed.add(dependedOn);

        while (!depOnQueue.isEmpty()) {
            Object currDepOn = depOnQueue.pop();
            Set<IParentEntry> parents = d_map.get(currDepOn);
            if (parents != null) {
                for (IParentEntry parentEntry : parents) {
                    Object source = parentEntry.getSource();
                    if (clazz.isInstance(source))
                        ancestors.add(clazz.cast(source));
                    else if (closed.add(source))
                        depOnQueue.push(source);
                }
            }
        }
        return ancestors;
    }
    
    
    /** Removes the mappings for the given object, leaving it unmapped 
        NOTE: We do NOT clear the parents lists!
        */
    public void removeMappings(Collection<?> objs) {
        // Only the keys are dropped; entries naming these objects as parents stay in other
        // children's sets, so later walks can still reach them.
        d_map.keySet().removeAll(objs);
    }
    
}
