// Stand-in for the maker's thunderheadeng library (not available): the plain IPropertySet, a serializable map from property key to value.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the values of the defined properties by their keys. Saved inside model files by the
 * objects that own one.
 */
public class PropertySet implements IPropertySet, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<Object, Object> d_vals = new LinkedHashMap<>();

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_vals.containsKey(prop.key);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		d_vals.put(prop.key, val);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_vals.remove(prop.key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop)
	{
		return d_vals.containsKey(prop.key) ? (T) d_vals.get(prop.key) : prop.defVal;
	}

	/** A copy holding the same values (the values themselves are shared). */
	@Override
	@SuppressWarnings("unchecked")
	public PropertySet clone()
	{
		try
		{
			PropertySet copy = (PropertySet) super.clone();
			copy.d_vals = (LinkedHashMap<Object, Object>) d_vals.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof PropertySet && d_vals.equals(((PropertySet) o).d_vals);
	}

	@Override
	public int hashCode()
	{
		return d_vals.hashCode();
	}

	@Override
	public String toString()
	{
		return d_vals.toString();
	}
}
