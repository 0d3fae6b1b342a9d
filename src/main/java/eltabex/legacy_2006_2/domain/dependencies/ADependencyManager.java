/*
 * Works out dependencies between objects from subclass-supplied maps that give, per runtime class,
 * which classes it may depend on and which may depend on it. Forward lookups ask a dependent for
 * its depended-on objects of each candidate type, while reverse lookups scan every object of each
 * candidate dependent type. Tree building shares one node per object and can clone the whole
 * graph, rewiring each clone to the clones of what it depends on. collectObjects gathers requested
 * objects plus everything they transitively depend on, grouped by type.
 */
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

public abstract class ADependencyManager
implements IDependencyManager
{
	/**
	 * Candidate types are looked up by the dependent's exact runtime class, so a subclass needs
	 * its own map entry; results for all types merge into one set, so an object found twice
	 * appears once.
	 */
	public Set<IDependedOn> getObjectsDependedOn(IDependent dependent)
	{
		final Map<Class, Set<Class>> allPossibleDependedOns = getPossibleDependedOnsForDependents();
		
		final Set<IDependedOn> children = new HashSet<IDependedOn>();
		Set<Class> possibleDependedOns = allPossibleDependedOns.get(dependent.getClass());
		assert possibleDependedOns != null;
		for(Class<IDependedOn> dependedOnType : possibleDependedOns)
		{
			dependent.getObjectsDependedOn(children, dependedOnType);
		}
		
		return children;
	}
	
	
	/**
	 * Each object of every candidate dependent type is asked dependsOnObject, so the cost grows
	 * with the number of such objects; the lookup key is again the exact runtime class.
	 */
	public Set<? extends IDependent> getDependentsOf(IDependedOn objectPossiblyDependedOn)
	{
		final Set<IDependent> dependentObjects = new HashSet<IDependent>();
		
		final Map<Class, Set<Class>> possibleDependenciesMap = getPossibleDepedentsForDependedOns();
		
		final Collection<Class> possibleDependentTypes = possibleDependenciesMap.get(objectPossiblyDependedOn.getClass());
		assert possibleDependentTypes != null;
		
		// Each possible type...
		Iterator<? extends IDependent> possibleDepIt;
		for(Class<? extends IDependent> possibleDependentType : possibleDependentTypes)
		{
			// Get an iterator over the objects of this type.
			possibleDepIt = getDependentObjectsIteratorForType(possibleDependentType);
			
			// Each possible object of this type...
			IDependent possibleDependent;
			while(possibleDepIt.hasNext())
			{
				possibleDependent = possibleDepIt.next();
				// Determine if an actual dependency exists.
				if(possibleDependent.dependsOnObject(objectPossiblyDependedOn))
				{
					// Yes, add it.
					dependentObjects.add(possibleDependent);
				}
			}
		}
		
		return dependentObjects;
	}
	
	/**
	 * objToCloneMap is only used when cloning.
	 */
	public DependencyTreeNode buildDependencyTree(Set objects, boolean cloneObjects, Map<Object, Object> objToCloneMap)
	throws CloneNotSupportedException
	{
		if(!cloneObjects)
		{
			return buildDependencyTree(objects);
		}
		else
		{
			return buildClonedDependencyTree(objects, objToCloneMap);
		}
	}

	/**
	 * Returns a root node with a null object whose children are the nodes for the given objects.
	 */
	public DependencyTreeNode buildDependencyTree(Set objects)
	{
		final Map<Object, DependencyTreeNode> allNodes = new HashMap<Object, DependencyTreeNode>();
		
		// The root node carries no object; only recursive calls pass one.
		return buildNodeRecursive(null, objects, allNodes);
	}
	/**
	 * allNodes memoizes nodes by object, so an object reached from several dependents gets one
	 * shared node and its subtree is built once. Objects that are not IDependent become leaves.
	 * Each call, including the root call with a null object, records its node only after its
	 * children are built.
	 */
	private DependencyTreeNode buildNodeRecursive(Object object, Set<? extends Object> children, Map<Object, DependencyTreeNode> allNodes)
	{
		final Map<Class, Set<Class>> allPossibleDependedOns = getPossibleDependedOnsForDependents();
		
		final Map<Object, DependencyTreeNode> childrenNodeMap = new HashMap<Object, DependencyTreeNode>();
		DependencyTreeNode node;
		Set<IDependedOn> childChildren;
		
		// For each object to recurse on...
		for(Object child : children)
		{
			// See if there are any nodes already built for this child.
			node = allNodes.get(child);
			if(node == null)
			{
				// Node hasn't been built yet.  So we need to build it.
				
				// Determine this child's children
				// (i.e., the objects it depends upon)
				childChildren = new HashSet<IDependedOn>();
				
				if(child instanceof IDependent)
				{
					Set<Class> possibleDependedOns = allPossibleDependedOns.get(child.getClass());
					assert possibleDependedOns != null;
					for(Class<IDependedOn> dependedOnType : possibleDependedOns)
					{
						((IDependent)child).getObjectsDependedOn(childChildren, dependedOnType);
					}
				}
				
				// Recurse...
				node = buildNodeRecursive(child, childChildren, allNodes);
			}
			childrenNodeMap.put(node.getObject(), node);
		}
		
		
		// Build our node...
		node = new DependencyTreeNode(object, childrenNodeMap);
		
		// Add it to our running list of allNodes...so it won't be built twice
		allNodes.put(object, node);
		
		return node;
	}
	
	
	public DependencyTreeNode buildClonedDependencyTree(Set objects)
	  throws CloneNotSupportedException
	{
		return buildClonedDependencyTree(objects, (Map<Object, Object>)null);
	}
	/**
	 * A caller may pass its own map to learn which clone replaced each original; when null, a new
	 * one is used. Nodes here carry clones, not originals.
	 */
	public DependencyTreeNode buildClonedDependencyTree(Set<?> objects, Map<Object, Object> objToCloneMap)
	throws CloneNotSupportedException
	{
		if(objToCloneMap == null)
		{
			objToCloneMap = new HashMap<Object, Object>(objects.size());
		}
		
		final Map<Object, DependencyTreeNode> allNodes = new HashMap<Object, DependencyTreeNode>();
		
		// Proxy (master) node for all our nodes.
		final Map<Object, DependencyTreeNode> objNodeMap = new HashMap<Object, DependencyTreeNode>();
		
		for(Object o : objects)
		{
			DependencyTreeNode node = buildClonedNodeRecursive(o, allNodes, objToCloneMap);
			objNodeMap.put(node.getObject(), node);
		}
		
		return new DependencyTreeNode(null, objNodeMap);
	}
	/**
	 * Each original is cloned once per map: a later visit returns the node already built for its
	 * clone.
	 */
	private DependencyTreeNode buildClonedNodeRecursive(Object originalObj, Map<Object, DependencyTreeNode> allNodes, Map<Object, Object> objToCloneMap)
	throws CloneNotSupportedException
	{
		// Find the clone of our current object...
		Object clonedObj = objToCloneMap.get(originalObj);
		DependencyTreeNode node;
		if(clonedObj != null)
		{
			// This object has already been cloned...
			node = allNodes.get(clonedObj);
			assert node != null;
			// Recursion will terminate here...
			return node;
		}
		
		// An object that is not ICloneRequired makes the whole build fail with
		// CloneNotSupportedException.
		try
		{
			clonedObj = ((ICloneRequired)originalObj).clone();
			objToCloneMap.put(originalObj, clonedObj);
		}
		catch(ClassCastException e)
		{
			throw new CloneNotSupportedException();
		}
		
		final Map<Object, DependencyTreeNode> childrenNodeMap = new HashMap<Object, DependencyTreeNode>();
		
		// Recurse over the object depended on's...
		if(originalObj instanceof IDependent)
		{
			final IDependent origDependent = (IDependent)originalObj;
			final IDependent clonedDependent = (IDependent)clonedObj;
			// Children are read from the original; for each, the clone is asked through
			// taskUpdateAfterDependedOnReplaced to swap the original child for its clone, and that
			// task runs at once.
			final Set<IDependedOn> children = getObjectsDependedOn(origDependent);
			for(IDependedOn child : children)
			{
				// recurse...
				DependencyTreeNode childNode = buildClonedNodeRecursive(child, allNodes, objToCloneMap);
				childrenNodeMap.put(childNode.getObject(), childNode);
				
				// Replace them...
				Task replaceTask = clonedDependent.taskUpdateAfterDependedOnReplaced(child, (IDependedOn)childNode.getObject());
				// A null task means the clone needs no update for this child.
				if(replaceTask != null)
				{
					replaceTask.run();
				}
			}
		}
		
		// The node is stored under the clone, matching the lookup at the top that goes through
		// objToCloneMap.
		node = new DependencyTreeNode(clonedObj, childrenNodeMap);
		allNodes.put(clonedObj, node);
		
		return node;
	}
	
	
	/**
	 * Each inner collection is treated as one type, decided by its first element, and empty ones
	 * are skipped. Plain objects are appended per runtime class with duplicates kept, while
	 * UniqueElements are merged per unique type key into sets, so an object requested twice
	 * appears once. Example: [a1, a2] and [a2, a3] sharing one key end up as one collection of
	 * three.
	 */
	public <T> Collection<Collection<T>> collectObjects(Collection<Collection<T>> objectsDesiredColl)
	{
		// A TreeMap without a comparator, so unique type keys must be mutually comparable or put
		// throws ClassCastException.
		final Map<Object, Set<UniqueElement>> uniqueObjectsColl = new TreeMap<Object, Set<UniqueElement>>();
		final Hashtable<Object, Collection<T>> objects = new Hashtable<Object, Collection<T>>(objectsDesiredColl.size());
        
        for(Collection<T> objectsDesired : objectsDesiredColl)
        {
            final Iterator it = objectsDesired.iterator();
            
            if(!it.hasNext())
            {
                continue;
            }
            
            final Object firstObject = it.next();
            
            // Place objects collection...
            if(!(firstObject instanceof UniqueElement))
            {
                Collection<T> existingObjectsOfFDSType = objects.get(firstObject.getClass());
                if(existingObjectsOfFDSType == null)
                {
                    existingObjectsOfFDSType = new Vector<T>();
                    objects.put(firstObject.getClass(), existingObjectsOfFDSType);
                }
                
                existingObjectsOfFDSType.addAll(objectsDesired);
            }
            else
            {
                // Unique elements get collected separately,
                // because we need to avoid duplicates.
                final Object uniqueType = ((UniqueElement)firstObject).getUniqueTypeKey();
                Set<UniqueElement> existingUniqueObjects = uniqueObjectsColl.get(uniqueType);
                if(existingUniqueObjects == null)
                {
                    existingUniqueObjects = new HashSet<UniqueElement>();
                    uniqueObjectsColl.put(uniqueType, existingUniqueObjects);
                }
                
                UniqueElement uniqueObject;
                Iterator<? extends Object> uniqueObjectIt = objectsDesired.iterator();
                while(uniqueObjectIt.hasNext())
                {
                    uniqueObject = (UniqueElement)uniqueObjectIt.next();
                    existingUniqueObjects.add(uniqueObject);
                }
            }
            
            
            // Recurse if necessary...
            if(!(firstObject instanceof IDependent))
            {
                continue;
            }
            
            collectObjectsRecursive(objectsDesired, uniqueObjectsColl, getPossibleDependedOnsForDependents());
        }
        
        // Copy the unique collections so that they fit our type parameter (Same type as other collections).
        Set<UniqueElement> dependedOns;
        Collection<T> serializableColl;
        UniqueElement first;
        // Each non-empty unique set is copied into a Vector and stored in the same table under its
        // unique type key; the returned values view has no defined order.
        final Iterator<Set<UniqueElement>> dependedOnIt = uniqueObjectsColl.values().iterator();
        while(dependedOnIt.hasNext())
        {
            dependedOns = dependedOnIt.next();
            if(dependedOns.size() == 0)
            {
                continue;
            }
            
            first = dependedOns.iterator().next();
            Object uniqueType = first.getUniqueTypeKey();
            serializableColl = new Vector<T>(dependedOns.size());
            // Two different generic types...must cast to be compiled.
            serializableColl.addAll((Collection<? extends T>)dependedOns);
            
            objects.put(uniqueType, serializableColl);
        }
        
        return objects.values();
        
    }
	/**
	 * dependentObjects must be non-empty, and its first element's class alone decides which
	 * depended-on types are tried for all of them. Results are grouped by the unique type key of
	 * the first object found for each type.
	 */
	private void collectObjectsRecursive(Collection<? extends Object> dependentObjects,
										 Map<Object, Set<UniqueElement>> objectsDependedOnColl, 
										 Map<Class, Set<Class>> possibleDependedOnsColl)
	{
		final Class objectType = dependentObjects.iterator().next().getClass();
		final Collection<Class> possibleDependedOns = possibleDependedOnsColl.get(objectType);
		
		final Set<IDependedOn> tempSet = new HashSet<IDependedOn>();
		Set<UniqueElement> dependedOns;
        IDependedOn first;
        
		// All possible objects it could depend upon...
		for(Class<IDependedOn> possibleDependedOnType : possibleDependedOns)
		{
			// tempSet is reused for every type, so its contents are copied into the shared map
			// before the next clear; the recursive call builds its own set, so clearing here after
			// it returns does not affect it.
			tempSet.clear();
			
			// Get the objects of that type that it actually does depend upon...
			for(Object dependent : dependentObjects)
			{
				((IDependent)dependent).getObjectsDependedOn(tempSet, possibleDependedOnType);
			}
            
            if(tempSet.size() == 0)
            {
                continue;
            }
            
            first = tempSet.iterator().next();
            Object uniqueType = first.getUniqueTypeKey();
            dependedOns = objectsDependedOnColl.get(uniqueType);
			if(dependedOns == null)
			{
				dependedOns = new HashSet<UniqueElement>();
				objectsDependedOnColl.put(uniqueType,dependedOns);
			}
			dependedOns.addAll(tempSet);
			
			// Check whether we need to recurse to its depended on's...
			if(!IDependent.class.isAssignableFrom(possibleDependedOnType))
			{
				continue;
			}
			
			collectObjectsRecursive(tempSet, objectsDependedOnColl, possibleDependedOnsColl);
		}
	}
}
