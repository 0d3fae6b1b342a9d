package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Supplies identity hashing and equality to a ListSet: only the same instance counts as equal.
 */
public class IdentityHasher<T> extends JavaHasher<T>
{
	static final long serialVersionUID = 1L;

	public static final IdentityHasher INSTANCE = new IdentityHasher();

	protected IdentityHasher()
	{
	}

	@Override
	public int hash( Object obj )
	{
		// Ignores any hashCode override, so equal but distinct objects usually get different
		// hashes.
		return System.identityHashCode( obj );
	}

	@Override
	public boolean equal( T a, Object obj )
	{
		return a == obj;
	}

	/** Reads back as the shared instance. */
	protected Object readResolve()
	{
		// Deserialization yields the single instance, so comparisons against INSTANCE still hold.
		return INSTANCE;
	}
}
