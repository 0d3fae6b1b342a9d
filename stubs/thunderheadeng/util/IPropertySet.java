// Stand-in for the maker's thunderheadeng library (not available): a set of typed properties, each named by a Prop key that carries its default value.
package thunderheadeng.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A set of typed properties. A property that is not defined reads as the default value of its
 * Prop.
 */
public interface IPropertySet
{
	/**
	 * Names a property of type T: its key (a String or an int, unique among the properties of a
	 * set) and its default value. Props with the same key are the same property.
	 */
	class Prop<T>
	{
		public final Object key;
		public final T defVal;

		/** @param key a String or an Integer */
		public Prop(Object key, T defVal)
		{
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Prop && key.equals(((Prop<?>) o).key);
		}

		@Override
		public int hashCode()
		{
			return key.hashCode();
		}

		@Override
		public String toString()
		{
			return String.valueOf(key);
		}
	}

	<T> boolean isDefined(Prop<T> prop);

	<T> void set(Prop<T> prop, T val);

	<T> void remove(Prop<T> prop);

	/** The value of the property, or its default value if it is not defined. */
	<T> T get(Prop<T> prop);

	/** Sets the property, or removes it when the value is its default value. */
	default <T> void setIfNotDefault(Prop<T> prop, T val)
	{
		if (Objects.equals(val, prop.defVal))
			remove(prop);
		else
			set(prop, val);
	}

	/** True when every one of the given properties has the same value here and in the other set. */
	default boolean compare(IPropertySet other, List<Prop<?>> props)
	{
		for (Prop<?> prop : props)
		{
			if (!Objects.equals(get(prop), other.get(prop)))
				return false;
		}
		return true;
	}

	/**
	 * Copies the given properties from the other set: the ones defined there are set here, the
	 * others are removed here.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	default void merge(IPropertySet other, List<Prop<?>> props)
	{
		for (Prop prop : props)
		{
			if (other.isDefined(prop))
				set(prop, other.get(prop));
			else
				remove(prop);
		}
	}

	/**
	 * The Props held by the public static fields declared in the given class, in declaration
	 * order.
	 */
	static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> type)
	{
		List<Prop<?>> props = new ArrayList<>();
		for (Field field : type.getDeclaredFields())
		{
			int mod = field.getModifiers();
			if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod) || !Prop.class.isAssignableFrom(field.getType()))
				continue;
			try
			{
				Object val = field.get(null);
				if (val != null)
					props.add((Prop<?>) val);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return props;
	}
}
