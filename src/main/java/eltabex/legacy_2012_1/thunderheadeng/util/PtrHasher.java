package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Hashing and equality by object identity (==): only the same instance counts as equal.
 */
public class PtrHasher<T> implements IHasher<T>
{
	static final long serialVersionUID = 1L;

	/**
	 * Holds no state, so one raw instance serves every element type.
	 */
	public static final PtrHasher INSTANCE = new PtrHasher();

	@Override
	public int hash(Object obj)
	{
		// Matches equal: the same instance always gives the same identity hash.
		return System.identityHashCode(obj);
	}

	@Override
	public boolean equal(T a, Object obj)
	{
		return a == obj;
	}
}
