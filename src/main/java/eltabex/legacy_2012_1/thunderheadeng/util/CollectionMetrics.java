package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Collection;

/**
 * This class calculates certain attributes from a given collection of objects
 * 
 */
public class CollectionMetrics<T>
{
	private final Collection<? extends T> d_objects;

	public CollectionMetrics(Collection<? extends T> objects)
	{
		d_objects = objects;
	}

	/**
	 * Outputs the number of items in the collection which are a subclass of the input
	 * class.
	 */
	public <T2> int getNum(Class<T2> clazz)
	{
		int count = 0;
		for (T obj : d_objects)
		{
			if (clazz.isInstance(obj))
				++count;
		}
		return count;
	}

	/**
	 * @return whether or not the entire collection consists of objects which are subclasses
	 * of the input class.
	 */
	public <T2> boolean isExclusive(Class<T2> clazz)
	{
		int size = d_objects.size();
		int numOfType = getNum(clazz);
		// An empty collection is exclusive for any class.
		return size == numOfType;
	}
}
