// Stand-in for the maker's thunderheadeng library (not available): names a preference of type T: its key, default value and value class.
package thunderheadeng.util;

/**
 * A typed key of a {@link TeciProps} store (or of any IPropertySet).
 *
 * @param <T> type of the value
 */
public class TypedProp<T> extends IPropertySet.Prop<T>
{
	public final String key;
	/** The class of the value, by which TeciProps converts it to and from text (null if unknown). */
	public final Class<T> type;

	@SuppressWarnings("unchecked")
	public TypedProp(String key, T defVal)
	{
		super(key, defVal);
		this.key = key;
		this.type = defVal == null ? null
			: (Class<T>) (defVal instanceof Enum ? ((Enum<?>) defVal).getDeclaringClass() : defVal.getClass());
	}

	/** A property without a default value (it reads as null until set). */
	public TypedProp(String key, Class<T> type)
	{
		super(key, null);
		this.key = key;
		this.type = type;
	}
}
