package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Filter class that accepts everything
 *
 * Useful as a default filter.
 * 
 * @param <T> the type of object to filter
 */
public class AcceptAllFilter<T>
	implements IObjectFilter<T>
{

	/**
	 * Raw shared instance. It holds no state, so one object serves every element type.
	 */
	public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();
	
	public boolean shouldFilter(T o) {
		return false;
	}
	
}
