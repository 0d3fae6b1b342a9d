// Stand-in for the maker's thunderheadeng library (not available): hashing and equality by object identity (==), used by ListSet.
package thunderheadeng.util;

/**
 * Supplies identity hashing and equality to a ListSet: only the same instance counts as equal.
 */
public class IdentityHasher<T> extends JavaHasher<T>
{
	static final long serialVersionUID = 1L;

	public static final IdentityHasher<Object> INSTANCE = new IdentityHasher<Object>();

	protected IdentityHasher()
	{
	}

	@Override
	public int hash( Object obj )
	{
		return System.identityHashCode( obj );
	}

	@Override
	public boolean equal( T a, Object obj )
	{
		return a == obj;
	}

	@Override
	protected Object readResolve()
	{
		return INSTANCE;
	}
}
