package eltabex.legacy_2006_2.domain.dependencies;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.UniqueElement;
import eltabex.legacy_2006_2.thunderheadeng.util.ICloneRequired;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * A dependency manager manages the possible dependencies of a set of classes.  This class gives implementations common functions.<br><br>
 *
 * It can create a cloned or non cloned dependency tree of one or more IDependent or IDependedOn objects, find the dependents
 * of an object, and collect all objects that a set of objects depends on.
 */
public abstract class ADependencyManager implements IDependencyManager {
	
	/**
	 * Returns the objects that this dependent depends on, gathered type by type from the possible
	 * depended-on types for its exact class.
	 */
	public Set<IDependedOn> getObjectsDependedOn(IDependent dependent) {

		// These maps store all of the "depends upon" relationships between IDependent
		// and IDependedOn objects.
		Map<Class, Set<Class>> allPossibleDependedOns = getPossibleDependedOnsForDependents();
		
		Set<IDependedOn> children = new HashSet<IDependedOn>();
		
		// The lookup uses the exact runtime class, so a subclass that is missing from the map gets
		// null here.
		Set<Class> possibleDependedOns = allPossibleDependedOns.get(dependent.getClass());
		assert(possibleDependedOns != null);
		
		for(Class<IDependedOn> dependedOnType : possibleDependedOns) {
			dependent.getObjectsDependedOn(children, dependedOnType);
		}
		
		return children;
	}
	
	/**
	 * @param objectPossiblyDependedOn any object that may be depended on.
	 * @return All dependent objects that depend on the given object.  This is backwards from the getObjectsDependedOn function
	 */
	public Set<? extends IDependent> getDependentsOf(IDependedOn objectPossiblyDependedOn) {
	
		Set<IDependent> dependentObjects = new HashSet<IDependent>();

//		We have 2 maps:
//		A
//		Dependent Type	ObjectDependedOn Type
//		Wall			Mat
//		Hole			Wall
//		Hole			Mat
//
//		B
//		ObjectDependedOn Type		Dependent Type
//		Mat							Wall
//		Mat							Hole
//		Wall						Hole

		// Map B.
		Map<Class, Set<Class>> possibleDependenciesMap = getPossibleDepedentsForDependedOns();
		// Only the exact runtime class is looked up, so an object whose class is not a key yields
		// null and fails the loop below when assertions are off.
		Collection<Class> possibleDependentTypes = possibleDependenciesMap.get(objectPossiblyDependedOn.getClass());
		assert(possibleDependentTypes != null);
		
		for(Class<? extends IDependent> possibleDependentType : possibleDependentTypes) {
			// Loop through all possible dependent types.
			Iterator<? extends IDependent> possibleDepIt = getDependentObjectsIteratorForType(possibleDependentType);
			while (possibleDepIt.hasNext()) {
				IDependent possibleDependent = possibleDepIt.next();
				// Every live object of each possible type is scanned, so the cost grows with the
				// model size for each lookup.
				if (possibleDependent.dependsOnObject(objectPossiblyDependedOn)) {
					dependentObjects.add(possibleDependent);
				}
			}
		}
		
		return dependentObjects;
	}
	
	/**
	 * Builds a dependency tree of the given objects, cloning them if requested.
	 * 
	 * @param objects the objects the tree is built from
	 * @param cloneObjects If true, the objects are cloned and objToCloneMap is used to map each object to its clone.
	 * @param objToCloneMap keeps track of the new, cloned objects.
	 * @return a root node that can be traversed to read the objects in the tree
	 * @see #buildDependencyTree(Set) for a non cloned dependency tree.
	 * @see #buildClonedDependencyTree(Set, Map) for a cloned dependency tree.
	 */
	public DependencyTreeNode buildDependencyTree(Set objects, boolean cloneObjects, Map<Object, Object> objToCloneMap) throws CloneNotSupportedException {
		
		if (!cloneObjects) {
			return buildDependencyTree(objects);
		} else {
			return buildClonedDependencyTree(objects, objToCloneMap);
		}
	}
	
	/**
	 * Creates a dependency tree from the given set of objects.  A non cloned tree will create the tree but
	 * won't clone anything.  For example, objects passed into this function will be the same exact instances that
	 * are returned in the tree.
	 *
	 * @param objects the objects that are used to construct the dependency tree.
	 * @return a root node that is the basis for the entire tree.
	 * @see #buildClonedDependencyTree(java.util.Set)
	 */
	public DependencyTreeNode buildDependencyTree(Set objects) {
		
		// This maps the objects and their nodes.
		Map<Object, DependencyTreeNode> allNodes = new HashMap<Object, DependencyTreeNode>();
		
		// Build tree.
		return buildNodeRecursive(null, objects, allNodes);
	}
	
	/**
	 * Recursively builds a non cloned node tree.
	 *
	 * @param object the object whose children are being built.
	 * @param children the objects that object depends upon.
	 * @param allNodes keeps track of all of the nodes belonging in the tree.
	 * @return a node in the dependency tree
	 */
	private DependencyTreeNode buildNodeRecursive(Object object, Set<?> children, Map<Object, DependencyTreeNode> allNodes) {
		
		// These maps store all of the "depends upon" relationships between IDependent
		// and IDependedOn objects.
		Map<Class, Set<Class>> allPossibleDependedOns = getPossibleDependedOnsForDependents();
		
		// This maps the child objects and their nodes.
		Map<Object, DependencyTreeNode> childrenNodeMap = new HashMap<Object, DependencyTreeNode>();
		
		DependencyTreeNode node;
		
		// The allNodes check lets an object that is reached through several parents share one node
		// instead of being rebuilt.
		for(Object child : children) {
			
			// Get node from list if it exists.
			node = allNodes.get(child);
			
			if (node == null) {
				
				// Get objects that this child depends upon.
				Set<IDependedOn> childChildren = new HashSet<IDependedOn>();

				if (child instanceof IDependent) {
					Set<Class> possibleDependedOns = allPossibleDependedOns.get(child.getClass());
					assert(possibleDependedOns != null);

					for(Class<IDependedOn> dependedOnType : possibleDependedOns) {
						((IDependent) child).getObjectsDependedOn(childChildren, dependedOnType);
					}
				}
				
				// Recursion follows depended-on objects down; a dependency cycle would recurse
				// without end, because a node is only recorded in allNodes after its children are
				// built.
				node = buildNodeRecursive(child, childChildren, allNodes);
			}
			
			childrenNodeMap.put(node.getObject(), node);
		}
		
		// Create node.
		node = new DependencyTreeNode(object, childrenNodeMap);
		// The root call passes null as the object, so the returned root node holds null and its
		// children are the given objects.
		allNodes.put(object, node);

		return node;
	}

	/**
	 * Creates a dependency tree from the given set of objects.
	 *
	 * @param objects the original objects
	 * @return a root node that refers to a cloned instance of each object
	 * @throws java.lang.CloneNotSupportedException if the object cannot be cloned
	 */
	public DependencyTreeNode buildClonedDependencyTree(Set objects) throws CloneNotSupportedException {
		return buildClonedDependencyTree(objects, null);
	}
	
	/**
	 * Creates a dependency tree from the given set of objects.
	 *
	 * @param objects the original objects
	 * @param objToCloneMap maps original obj to clone
	 * @return a root node that refers to a cloned instance of each object
	 * @throws java.lang.CloneNotSupportedException if the object cannot be cloned
	 */
	public DependencyTreeNode buildClonedDependencyTree(Set<?> objects, Map<Object, Object> objToCloneMap) throws CloneNotSupportedException {
		
		if (objToCloneMap == null) {
			// A new map is made when none is given, and it is only visible inside this call.
			objToCloneMap = new HashMap<Object, Object>(objects.size());
		}
		
		// This maps the cloned objects and their nodes.
		Map<Object, DependencyTreeNode> allNodes = new HashMap<Object, DependencyTreeNode>();
		Map<Object, DependencyTreeNode> objNodeMap = new HashMap<Object, DependencyTreeNode>();
		
		for(Object o : objects) {
			
			// Create node.
			DependencyTreeNode node = buildClonedNodeRecursive(o, allNodes, objToCloneMap);
			
			// Children are keyed by the cloned object, not the original.
			objNodeMap.put(node.getObject(), node);
		}
		
		return new DependencyTreeNode(null, objNodeMap);
	}
	
	/**
	 * Clones objects, creates nodes, creates a hierarchy between nodes, and updates the cloned objects as needed.
	 *
	 * @param originalObj An original object that maps to a new cloned instance.
	 * @param allNodes maps all objects to their nodes
	 * @param objToCloneMap maps original obj to clone
	 * @return A node that refers to a cloned object
	 * @throws java.lang.CloneNotSupportedException if the object cannot be cloned
	 */
	private DependencyTreeNode buildClonedNodeRecursive(Object originalObj, Map<Object, DependencyTreeNode> allNodes, Map<Object, Object> objToCloneMap) throws CloneNotSupportedException {
		
		// Get clone object, if it exists.
		Object clonedObj = objToCloneMap.get(originalObj);
		
		// The object already has a clone in place, return the node that refers to it.
		if (clonedObj != null) {
			// A clone found in the map means its node was already built during this call or an
			// earlier one that shared objToCloneMap; a clone made elsewhere without a node fails
			// the assert.
			DependencyTreeNode node = allNodes.get(clonedObj);
			assert(node != null);
			return node;
		}
		
		try {
			
			// clone the obj.
			clonedObj = ((ICloneRequired) originalObj).clone();
			// The clone is recorded before its children are visited, so an object reached again
			// through another path reuses it.
			objToCloneMap.put(originalObj, clonedObj);
			
		} catch (ClassCastException e) { throw new CloneNotSupportedException(); }
		
		// If the obj depends on anything, we have to replace it with the cloned version.
		
		// This maps the cloned child objects and their nodes.
		Map<Object, DependencyTreeNode> childrenNodeMap = new HashMap<Object, DependencyTreeNode>();
		
		if (originalObj instanceof IDependent) {
			IDependent origDependent = (IDependent) originalObj;
			IDependent clonedDependent = (IDependent) clonedObj;
			
			// Get objects that this child depends upon.
			Set<IDependedOn> children = getObjectsDependedOn(origDependent);
			
			for(IDependedOn child : children) {
				// Clone child.
				DependencyTreeNode childNode = buildClonedNodeRecursive(child, allNodes, objToCloneMap);
				childrenNodeMap.put(childNode.getObject(), childNode);
				
				// Update dependents' record to point to new child.
				Task replaceTask = clonedDependent.taskUpdateAfterDependedOnReplaced(child, (IDependedOn) childNode.getObject());
				if (replaceTask != null) {
					replaceTask.run();
				}
			}
		}
		
		// Create node.
		DependencyTreeNode node = new DependencyTreeNode(clonedObj, childrenNodeMap);
		allNodes.put(clonedObj , node);

		return node;
	}

	/**
	 * Loops through all of the given objects and any objects they depend on and returns all objects grouped by their type.
	 *
	 * @param objectsDesiredColl a collection of object collections
	 * @return a collection of "Vectors" of objects
	 */
	@SuppressWarnings("unchecked")
    public <T> Collection<Collection<T>> collectObjects(Collection<Collection<T>> objectsDesiredColl) {

		// Depended-on objects are grouped by unique type key, so each object appears once per key
		// even when many dependents share it; TreeMap needs the keys to be mutually comparable.
		Map<Object, Set<UniqueElement>> uniqueObjectsColl = new TreeMap<Object, Set<UniqueElement>>();
		Hashtable<Object, Collection<T>> objects = new Hashtable<Object, Collection<T>>(objectsDesiredColl.size());
		
		for(Collection<T> objectsDesired : objectsDesiredColl) {
			Iterator it = objectsDesired.iterator();
			
			if (!it.hasNext()) {
				continue;
			}
			
			// Only the first element decides how the whole collection is grouped and whether its
			// dependencies are followed, so each inner collection is assumed to hold a single
			// type.
			Object firstObject = it.next();
			Collection<T> existingObjectsOfFDSType;

			if (!(firstObject instanceof UniqueElement)) {
				existingObjectsOfFDSType = objects.get(firstObject.getClass());
				if (existingObjectsOfFDSType == null) {
					// This obj doesn't have a unique type key, so it is grouped by its class.
					existingObjectsOfFDSType = new Vector<T>();

					objects.put(firstObject.getClass(), existingObjectsOfFDSType);
				}

				// Non-unique objects are appended with addAll, so duplicates across input
				// collections are kept.
				existingObjectsOfFDSType.addAll(objectsDesired);
			} else {
				Object uniqueType = ((UniqueElement) firstObject).getUniqueTypeKey();

				Set<UniqueElement> existingUniqueObjects = uniqueObjectsColl.get(uniqueType);
				if (existingUniqueObjects == null) {
					existingUniqueObjects = new HashSet<UniqueElement>();
					uniqueObjectsColl.put(uniqueType, existingUniqueObjects);
				}

				Iterator<? extends Object> uniqueObjectIt = objectsDesired.iterator();
				while(uniqueObjectIt.hasNext()) {
					UniqueElement uniqueObject = (UniqueElement) uniqueObjectIt.next();

					existingUniqueObjects.add(uniqueObject);
				}
			}

			if (!(firstObject instanceof IDependent)) {
				continue;
			}

			collectObjectsRecursive(objectsDesired, uniqueObjectsColl, getPossibleDependedOnsForDependents());
		}

		for(Set<UniqueElement> dependedOns : uniqueObjectsColl.values()) {
			if (dependedOns.size() == 0) {
				continue;
			}
			
			UniqueElement first = dependedOns.iterator().next();

			Object uniqueType = first.getUniqueTypeKey();

			Collection<T> serializableColl = new Vector<T>(dependedOns.size());
			serializableColl.addAll((Collection<? extends T>) dependedOns);
			// A unique type key that equals a class key used above replaces that group.
			objects.put(uniqueType, serializableColl);
		}

		return objects.values();
	}
	
	private void collectObjectsRecursive(Collection<? extends Object> dependentObjects, Map<Object, Set<UniqueElement>> objectsDependedOnColl, Map<Class, Set<Class>> possibleDependedOnsColl) {

		// The first element's class picks the possible depended-on types for the whole collection;
		// an empty collection throws here, and an unmapped class gives null.
		Class objectType = dependentObjects.iterator().next().getClass();

		Collection<Class> possibleDependedOns = possibleDependedOnsColl.get(objectType);

		Set<IDependedOn> tempSet = new HashSet<IDependedOn>();
		for(Class<IDependedOn> possibleDependedOnType : possibleDependedOns) {
			// The set is reused for each type, so recursion below receives only the objects of the
			// current type.
			tempSet.clear();
			for(Object dependent : dependentObjects) {
				((IDependent) dependent).getObjectsDependedOn(tempSet, possibleDependedOnType);
			}

			if (tempSet.size() == 0) {
				continue;
			}

			IDependedOn first = tempSet.iterator().next();
			
			Object uniqueType = first.getUniqueTypeKey();
			
			Set<UniqueElement>  dependedOns = objectsDependedOnColl.get(uniqueType);
			if (dependedOns == null) {
				dependedOns = new HashSet<UniqueElement>();
				objectsDependedOnColl.put(uniqueType, (Set<UniqueElement>) dependedOns);
			}
			
			for(IDependedOn d : tempSet) {
				dependedOns.add((UniqueElement) d);
			}

			// Recursion continues only for depended-on types that are themselves dependents, for
			// example Material to PartRecord.
			if (!IDependent.class.isAssignableFrom(possibleDependedOnType)) {
				continue;
			}

			collectObjectsRecursive(tempSet, objectsDependedOnColl, possibleDependedOnsColl);
		}
	}
}
