// Stand-in for the maker's thunderheadeng library (not available): reads and writes one property over a selection of objects, for editors of several objects at once.
package thunderheadeng.util;

import java.util.Collection;
import java.util.Objects;

/**
 * Gets the common value of a property over several objects, or sets it on all of them.
 */
public class PropertyUtil
{
	/** Returned by getProperty when the objects have different values. */
	public static final Object NON_UNIFORM = new Object() {
		@Override public String toString() { return "NON_UNIFORM"; }
	};

	/** Returned by getProperty when an object does not have the property (is not of its type). */
	public static final Object NOT_SUPPORTED = new Object() {
		@Override public String toString() { return "NOT_SUPPORTED"; }
	};

	/**
	 * A property of objects of type S with values of type V.
	 */
	public interface IProp<S, V>
	{
		/** The type of object that has this property. */
		Class<S> getType();

		Object get(S obj);

		void set(S obj, V prop);

		/** Whether two values count as the same (for the common value of several objects). */
		default boolean equal(V obj1, V obj2)
		{
			return Objects.equals(obj1, obj2);
		}
	}

	/**
	 * Base class of a property: holds the type of object it applies to.
	 */
	public static abstract class AProp<S, V> implements IProp<S, V>
	{
		private final Class<S> d_type;

		public AProp(Class<S> type)
		{
			d_type = type;
		}

		@Override
		public Class<S> getType()
		{
			return d_type;
		}
	}

	/**
	 * The value of the property shared by all the objects: NOT_SUPPORTED if one of them does not
	 * have the property, NON_UNIFORM if they differ, null if there are no objects. The property
	 * is read from every object.
	 */
	@SuppressWarnings("unchecked")
	public static <S, V> Object getProperty(IProp<S, V> prop, Collection<?> objs)
	{
		Object result = null;
		boolean first = true;
		boolean supported = true;
		for (Object obj : objs)
		{
			if (!prop.getType().isInstance(obj))
			{
				supported = false;
				continue;
			}
			Object val = prop.get(prop.getType().cast(obj));
			if (first)
			{
				result = val;
				first = false;
			}
			else if (result != NON_UNIFORM && !(result == null || val == null
				? result == val : prop.equal((V) result, (V) val)))
				result = NON_UNIFORM;
		}
		return supported ? result : NOT_SUPPORTED;
	}

	/**
	 * Sets the property to the value on every object that has it.
	 */
	public static <S, V> void setProperty(IProp<S, V> prop, V val, Collection<?> objs)
	{
		for (Object obj : objs)
		{
			if (prop.getType().isInstance(obj))
				prop.set(prop.getType().cast(obj), val);
		}
	}
}
