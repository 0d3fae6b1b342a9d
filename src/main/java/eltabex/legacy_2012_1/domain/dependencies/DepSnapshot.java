/*
 * Walks an object graph from a starting object and records, for each object reached, the parents
 * that refer to it. A parent is recorded either as a direct link that an IDirectDependent declares
 * through takeDepSnapshot, or as an indirect reference found in composite members, collections,
 * maps, arrays or reflected instance fields. An object that reaches nothing interesting is stored
 * with a null parent set, which prunes it. Interesting means any IPyroObject when the interesting
 * set is empty, and otherwise only members of that set. Query methods then climb this reverse map
 * from a child to find dependents, ancestors or direct Dependency records, so start must run
 * before they are used.
 */
package eltabex.legacy_2012_1.domain.dependencies;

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

import eltabex.EltaBex;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.util.FilteredSet;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Sets;
import eltabex.legacy_2012_1.thunderheadeng.util.TypeFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.theTimer;
import eltabex.legacy_2012_1.util.ITransformer;
import eltabex.legacy_2012_1.util.TransformedSet;

import thunderheadeng.util.theUtil;

public class DepSnapshot {
	/**
	 * Keys are matched by identity and kept in visit order. The value is the key's parent set, or
	 * null once the key is known to reach nothing interesting. A key mapped to null has been
	 * visited, which is different from a missing key.
	 */
	private final Map<Object,Set<IParentEntry>> d_map;
	private final Set<? extends IPyroObject> d_interestingDepOns;
	/**
	 * Holds each class's fields that pass s_fieldFilter, so the reflective scan of a class runs
	 * once.
	 */
	private Map<Class,List<Field>> d_fieldCache = new HashMap<Class,List<Field>>();
	
	public DepSnapshot() {
		this(Collections.EMPTY_LIST);
	}
	
	public DepSnapshot(Collection<? extends IPyroObject> interestingDepOns) {
		d_map = new LinkedIdentityHashMap<Object,Set<IParentEntry>>();
		
		// A Set argument is stored as given, so later changes to it alter which objects count as
		// interesting.
		if (interestingDepOns instanceof Set) {
			d_interestingDepOns = (Set<? extends IPyroObject>) interestingDepOns;
		}
		else if (interestingDepOns.isEmpty()) {
			d_interestingDepOns = Collections.EMPTY_SET;
		}
		else {
			d_interestingDepOns = new IdentityHashSet<IPyroObject>(interestingDepOns);
		}
	}
	
	public void start(PyroMod root, Serialized ser) {
		theTimer timer = new theTimer();
		
		// The root is passed as the parent of the Serialized object. Because takeSnapshot returns
		// false for PyroMod, the root itself never becomes a key.
		add(root, ser, DLink.WEAK);
		
		System.out.println("DepSnapshot: " + timer.curr());
	}
	
	private interface IParentEntry {
		Object getSource();
	}
	
	/**
	 * Hashes by the wrapped object's identity. equals also returns true when it is handed the raw
	 * wrapped object itself.
	 */
	private static class IndirectEntry implements IParentEntry {
		public final Object obj;
		public IndirectEntry(Object obj) {
			this.obj = obj;
		}
		public int hashCode() {
			return System.identityHashCode(obj);
		}
		public boolean equals(Object o) {
			return o == this || o == obj || (o instanceof IndirectEntry && ((IndirectEntry) o).obj == obj);
		}
		public Object getSource() {
			return obj;
		}
	}

	/**
	 * Equality and hash use only the source's identity, not the link, so a parent set holds at
	 * most one DirectEntry per source.
	 */
	private static class DirectEntry implements IParentEntry {
		public final DLink link;
		public final IDirectDependent source;
		
		public DirectEntry(DLink link, IDirectDependent source) {
			this.source = source;
			this.link = link;
		}

		public int hashCode() {
			return -1826424077 + System.identityHashCode(source);
		}

		public boolean equals(Object obj) {
			return obj == this || (obj instanceof DirectEntry &&
				source == ((DirectEntry) obj).source);
		}
		
		public Object getSource() {
			return source;
		}
	}
	
	/**
	 * Visits the child and, only if it reaches something interesting, records the parent in the
	 * child's set. The returned flag propagates upward through takeSnapshot.
	 */
	private boolean add(Object parent, Object child, DLink link) {
		if (child == null) {
			return false;
		}
		
		assert parent != null;

		boolean childImportant = takeSnapshot(child);

		if (childImportant) {
			Set<IParentEntry> revDeps = d_map.get(child);
			// takeSnapshot returns true only when the child's set is non-null.
			assert revDeps != null;
			
			if (parent instanceof IDirectDependent) {
				DirectEntry entry = new DirectEntry(link, (IDirectDependent) parent);
				
				// a non-weak link replaces any entry already recorded for this source
				if (link != DLink.WEAK) {
					// Because equality ignores the link, removing and then adding swaps in the new
					// link. A weak link is instead ignored when the source is already recorded:
					// for example, an existing non-weak entry survives a later weak one.
					revDeps.remove(entry);
				}
				
				revDeps.add(entry);
			}
			else {
				revDeps.add(new IndirectEntry(parent));
			}
		}

		return childImportant;
	}
	
	/**
	 * This filter tests the declared field type. A field declared as Object that holds a String is
	 * dropped later by checkTypeAndAdd instead.
	 */
	private static final Predicate<Field>
	s_fieldFilter = field -> !Modifier.isStatic(field.getModifiers()) &&
			!isSkippable(field.getType()) &&
			!field.isAnnotationPresent(eltabex.domain.dependencies.SkipDep.class);
	
	private static final Function<Class,List<Field>>
	s_fieldFunc = clazz -> {
		return new ArrayList<Field>(theUtil.filter(Arrays.asList(clazz.getDeclaredFields()), s_fieldFilter));
	};
	
	/**
	 * Returns true if obj is interesting or reaches something interesting. The empty set is stored
	 * before any descent, so a cycle leading back to an object still being walked finds a non-null
	 * set, returns true and records that parent.
	 */
	public boolean takeSnapshot(Object obj) {
		if (obj instanceof PyroMod) {
			return false;
		}
		if (d_map.containsKey(obj)) {
			// already visited obj, just set flag based whether it has
			// interesting dependents
			Set<IParentEntry> parents = d_map.get(obj);
			return parents != null;
		}
		d_map.put(obj, new LinkedHashSet<IParentEntry>());
		// For example, with an empty interesting set every IPyroObject counts. With {A}, only A
		// itself seeds the flag.
		boolean recordDependency = (d_interestingDepOns.isEmpty() && obj instanceof IPyroObject) ||
				d_interestingDepOns.contains(obj);
		// Each declared link is added with its own DLink. A direct dependent still falls through
		// to the array and reflected-field branches below, but not to the Collection or Map
		// branches.
		if (obj instanceof IDirectDependent) {
			DepList deps = new DepList((IDirectDependent) obj);
			((IDirectDependent) obj).takeDepSnapshot(deps);
			for (Pair<DLink,IPyroObject> dep : deps.getLinks()) {
				recordDependency |= add(obj, dep.v2, dep.v1);
			}
		}
		if (obj instanceof Composite) {
			// Members are visited through takeSnapshot rather than add, so the composite is not
			// recorded as their parent. Only their result feeds this object's flag.
			for (Object child : ((Composite) obj).getMembers()) {
				recordDependency |= takeSnapshot(child);
			}
		}
		else if (!(obj instanceof IDirectDependent) && obj instanceof Collection) {
			for (Object o : (Collection) obj) {
				recordDependency |= checkTypeAndAdd(obj, o);
			}
		}
		else if (!(obj instanceof IDirectDependent) && obj instanceof Map) {
			Set<Map.Entry> entries = ((Map) obj).entrySet(); 
			for (Map.Entry entry : entries) {
				recordDependency |= checkTypeAndAdd(obj, entry.getKey());
				recordDependency |= checkTypeAndAdd(obj, entry.getValue());
			}
		}
		else if (obj.getClass().isArray()) {
			Class compType = obj.getClass().getComponentType();
			// An array whose component type is a primitive, String, box type or geometry type is
			// skipped as a whole.
			if (!isSkippable(compType)) {
				final int len = Array.getLength(obj);
				for (int m = 0; m < len; m++) {
					recordDependency |= checkTypeAndAdd(obj, Array.get(obj, m));
				}
			}
		}
		else {
			// try to find fields
			try {
				// The walk climbs superclasses and stops at the first class whose name starts with
				// "java", which includes java.lang.Object.
				for (Class clazz = obj.getClass();
						clazz != null && !clazz.getName().startsWith("java");
						clazz = clazz.getSuperclass()) {
					List<Field> fields = d_fieldCache.computeIfAbsent(clazz, s_fieldFunc);
					for (Field field : fields) {
						final boolean accessible = field.isAccessible();
						if (!accessible) {
							field.setAccessible(true);
						}
						Object member = field.get(obj);
						// The field's original accessibility is restored after the read.
						if (!accessible) {
							field.setAccessible(false);
						}
						
						if (member == null) {
							continue;
						}
						
						recordDependency |= checkTypeAndAdd(obj, member);
					}
				}
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
				assert false;
			}
		}
		
		// Replacing the set with null drops any parents already recorded for obj, and later visits
		// return false.
		if (!recordDependency) {
			// prune children, because obj is all we care about
			d_map.put(obj, null);
		}
		return recordDependency;
	}
	private boolean checkTypeAndAdd(Object parent, Object child) {
		if (isSkippable(child)) {
			return false;
		}
		return add(parent, child, DLink.WEAK);
	}
	private static boolean isSkippable(Object o) {
		return o == null || isSkippable(o.getClass());
	}
	private static boolean isSkippable(Class clazz) {
		// Geometry subtypes are skipped along with strings, primitives, their boxes and EltaBex.
		return s_skipClazzes.contains(clazz) ||
				IGeom.class.isAssignableFrom(clazz);
	}
	
	private static final Set<? extends Class> s_skipClazzes = Sets.fromArrayHS(
		String.class, Boolean.class, boolean.class, Character.class,
		char.class, Byte.class, byte.class, Short.class, short.class,
		Integer.class, int.class, Long.class, long.class, Float.class,
		float.class, Double.class, double.class, EltaBex.class
	);
	
	// 
	// query utility
	// 
	
	public <T> Set<T> findAllDependents(Class<T> dependentType, Object child) {
		// A source passes the filter when shouldFilter returns false. Such a source is collected
		// and not climbed further, while every other source is climbed once. For example, in A <-
		// B <- C with only C matching, the call for A yields {C}.
		Set<T> deps = new IdentityHashSet<T>();
		TypeFilter<Object> filter = new TypeFilter<Object>(dependentType);
		findAllDependents(filter, child, deps);
		return deps;
	}
	
	public Set<Object> findAllDependents(IObjectFilter<Object> filter, Object child) {
		Set<Object> deps = new IdentityHashSet<Object>();
		findAllDependents(filter, child, deps);
		return deps;
	}
	
	public void findAllDependents(IObjectFilter<Object> filter, Object obj, Set deps) {
		Set<Object> closed = new IdentityHashSet<Object>();
		Deque<Object> open = new ArrayDeque<Object>();
		open.addLast(obj);
		closed.add(obj);

		while (!open.isEmpty()) {
			Object child = open.removeLast();

			Set<IParentEntry> parents = d_map.get(child);
			if (parents == null) {
				continue;
			}

			for (IParentEntry parentEntry : parents) {
				Object source = parentEntry.getSource();

				if (!filter.shouldFilter(source)) {
					// source passes the filter, so it is a dependent
					deps.add(source);
				}
				else {
					if (closed.add(source)) {
						open.addLast(source);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a live view over the map's keys that keeps only IPyroObjects with at least one
	 * recorded parent.
	 */
	public Set<IPyroObject> getAllDependedOn() {
		// skips orphans by definition
		IObjectFilter<IPyroObject> filter = new IObjectFilter<IPyroObject>() {
			public boolean shouldFilter(IPyroObject o) {
				Set<?> parents = d_map.get((Object)o);
				return parents == null || parents.isEmpty();
			}
		};
		
		return new FilteredSet<IPyroObject>(d_map.keySet(), IPyroObject.class, filter);
	}
	
	public Set<Dependency> getDependents(IPyroObject o) {
		Set<IParentEntry> deps = d_map.get((Object)o);
		
		// The result is a view over the parent set that exposes only direct entries, each as a
		// Dependency. The inverse transformer maps Dependency values back to entries for lookups.
		if (deps != null && !deps.isEmpty()) {
			ITransformer<DirectEntry,Dependency> transformer = new ITransformer<DirectEntry,Dependency>() {
				public Dependency transform(DirectEntry obj) {
					return new Dependency(obj.link, obj.source);
				}
			};
			ITransformer<Dependency,DirectEntry> invTransformer = new ITransformer<Dependency,DirectEntry>() {
				public DirectEntry transform(Dependency obj) {
					return new DirectEntry(obj.link, obj.source);
				}
			};
			
			Set<DirectEntry> directParents = new FilteredSet<DirectEntry>(deps, DirectEntry.class);
			return new TransformedSet<DirectEntry,Dependency>(directParents,
				transformer, invTransformer, Dependency.class);
		}
		else {
			return Collections.EMPTY_SET;
		}
	}
	
	/**
	 * Like findAllDependents, a visited set ensures each non-matching source is expanded only
	 * once.
	 */
	public <T> Set<T> getAncestors(Class<T> clazz, Object dependedOn) {
		Set<T> ancestors = new LinkedIdentityHashSet<T>();
		Deque<Object> depOnQueue = new ArrayDeque<Object>();
		Set<Object> visited = new IdentityHashSet<Object>();
		visited.add(dependedOn);
		depOnQueue.push(dependedOn);
		
		while (!depOnQueue.isEmpty()) {
			Object currDepOn = depOnQueue.pop();
			
			Set<IParentEntry> parents = d_map.get(currDepOn);
			if (parents != null) {
				for (IParentEntry parentEntry : parents) {
					Object source = parentEntry.getSource();
					// A source of the requested type is collected and stops the climb there. The
					// push/pop stack makes the walk depth-first.
					if (clazz.isInstance(source)) {
						ancestors.add(clazz.cast(source));
					}
					else if (visited.add(source)) {
						depOnQueue.push(source);
					}
				}
			}
		}
		
		return ancestors;
	}

	public void removeMappings(Collection<?> objs) {
		// Only the keys are removed. The removed objects can still appear as parents inside other
		// keys' sets.
		d_map.keySet().removeAll(objs);
	}
}
