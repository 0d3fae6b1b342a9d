// Stand-in for the maker's thunderheadeng library (not available): hashing and equality by the objects' own equals/hashCode, used by ListSet.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Supplies hashing and equality to a ListSet using the objects' equals and hashCode.
 * IdentityHasher overrides it to compare by identity.
 */
public class JavaHasher<T> implements Serializable
{
	static final long serialVersionUID = 1L;

	public static final JavaHasher<Object> INSTANCE = new JavaHasher<Object>();

	protected JavaHasher()
	{
	}

	/** Hash of obj, consistent with {@link #equal}. */
	public int hash( Object obj )
	{
		return Objects.hashCode( obj );
	}

	/** Whether a and obj stand for the same thing. */
	public boolean equal( T a, Object obj )
	{
		return Objects.equals( a, obj );
	}

	/** Keeps the shared instance after a model is read back. */
	protected Object readResolve()
	{
		return INSTANCE;
	}
}
