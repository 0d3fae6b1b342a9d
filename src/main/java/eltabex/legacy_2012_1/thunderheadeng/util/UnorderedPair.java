package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Pair whose v1 and v2 members can be checked outside of their ordering,
 * so equals(p2(a, b), p2(b, a)) = true.
 */
public class UnorderedPair<T1, T2> extends Pair<T1, T2> {
	private static final long serialVersionUID = 7202304860688473830L;

	public UnorderedPair(T1 v1, T2 v2) {
		super(v1, v2);
	}

    @Override
	public boolean equals(Object obj) {
    	// Only other UnorderedPairs can be equal, so a plain Pair with the same values never
    	// equals this one.
    	if (!(obj instanceof UnorderedPair))
    		return false;
    	@SuppressWarnings("rawtypes")
		UnorderedPair pair = (UnorderedPair) obj;
        // The match is symmetric, so (a, b) equals (b, a). A null v1 or v2 throws
        // NullPointerException here.
        return v1.equals(pair.v1) && v2.equals(pair.v2) ||
               v1.equals(pair.v2) && v2.equals(pair.v1);
    }

    @Override
	public int hashCode() {
        // Addition is order-independent, which keeps hashCode consistent with the symmetric
        // equals.
        return v1.hashCode() + v2.hashCode();
    }
}
