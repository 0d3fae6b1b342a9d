package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;

/**
 * Looks up a named resource (a particle, material, ...) in the models an object belongs to.
 */
public class PyroResourceFinder
{
	/**
	 * @param type the class of the resource; its manager in each model is searched
	 * @param key the unique ID of the resource
	 * @param domains the models to search, in order
	 * @return the resource from the first model holding it, or null if none has it or no model has
	 *         a manager for the type
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object find(Class<?> type, Object key, Collection<PyroMod> domains)
	{
		// Only IPyroObject types have managers, so any other class returns null before a model is
		// asked.
		if (!IPyroObject.class.isAssignableFrom(type))
			return null;
		// Models are searched in the given order, so an earlier model shadows a later one holding
		// the same key.
		for (PyroMod mod : domains)
		{
			// Raw types are needed because the manager's type is known only at run time.
			IPyroManager man = mod.getEltaBexManager((Class) type);
			if (man == null)
				continue;
			Object resource = man.get(key);
			if (resource != null)
				return resource;
		}
		return null;
	}
}
