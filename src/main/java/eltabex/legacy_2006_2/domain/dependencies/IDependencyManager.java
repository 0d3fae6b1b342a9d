package eltabex.legacy_2006_2.domain.dependencies;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.thunderheadeng.util.TypedList;

/**
 * Determines what objects depend upon any given IDependedOn object and what objects an IDependent object depends upon.<br><br>
 *
 * For example, certain Walls may depend upon a certain Material.  The #getDependentsOf(IDependedOn) function allows for this lookup.
 */
public interface IDependencyManager {

	/**
	 * @return A map from each depended on type to the types that possibly depend on it.
	 */
	public Map<Class, Set<Class>> getPossibleDepedentsForDependedOns();
	
	/**
	 * @return A map from each dependent type to the types it possibly depends on.
	 */
	public Map<Class, Set<Class>> getPossibleDependedOnsForDependents();
	
	/**
	 * @param dependentType A dependent type.
	 * @return An iterator that loops through all of the possibly dependent objects of a certain type.
	 */
	public <T extends IDependent> Iterator<T> getDependentObjectsIteratorForType(Class<T> dependentType);
	
	/**
	 * @param objs A collection of IDependedOn objects
	 * @param <T> An IDependedOn object
	 * @return The replacements for a given set of IDependedOn objects.
	 */
	public <T extends IDependedOn> List<T> getReplacementsFor(TypedList<T> objs);
	
	/**
	 * @param objectPossiblyDependedOn Any object that may be depended upon.
	 * @return All objects that depend on the given object
	 */
	public Set<? extends IDependent> getDependentsOf(IDependedOn objectPossiblyDependedOn);

	
	/**
	 * Loops through all of the given objects and any objects they depend on and returns a collection containing all objects by their type.
	 *
	 * @param objectsDesiredColl a collection of object collections
	 * @return a collection of "Vectors" of objects.
	 */
	public <T> Collection<Collection<T>> collectObjects(Collection<Collection<T>> objectsDesiredColl);

	/**
	 * Builds a dependency tree of the given objects.
	 * @param objects the objects the tree is built from
	 * @param fromCloning whether the objects are cloned
	 * @param objToCloneMap maps original obj to clone
	 * @return a root node of the tree
	 * @throws CloneNotSupportedException if an object cannot be cloned
	 */
	public DependencyTreeNode buildDependencyTree(Set objects, boolean fromCloning, Map<Object, Object> objToCloneMap) throws CloneNotSupportedException;
}
