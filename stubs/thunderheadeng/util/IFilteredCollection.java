// Stand-in for the maker's thunderheadeng library (not available): the part of a collection that passed a filter, which also tells whether every element passed.
package thunderheadeng.util;

import java.util.Collection;

/**
 * Collection of the elements of a source collection that passed a filter.
 */
public interface IFilteredCollection<T> extends Collection<T>
{
	/** Whether every element of the source passed the filter (true for an empty source). */
	public boolean isExclusive();
}
