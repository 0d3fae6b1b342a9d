// Stand-in for the maker's thunderheadeng geometry library (not available): search result that
// collects the found objects of one type into a collection.
package thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Collects the found objects that are instances of {@link #type} and that {@link #filter}
 * accepts into {@link #coll}.
 */
public class CollResult<ResT, CollT extends ResT> implements IResult<ResT>
{
	public final Class<CollT> type;
	public final Predicate<? super CollT> filter;
	public final Collection<CollT> coll;

	public CollResult(Class<CollT> type)
	{
		this(type, obj -> true);
	}

	public CollResult(Class<CollT> type, Predicate<? super CollT> filter)
	{
		this.coll = new ArrayList<CollT>();
		this.type = type;
		this.filter = filter;
	}

	@Override
	public void mark(ResT obj, Containment containment)
	{
		if (type.isInstance(obj)) {
			CollT item = type.cast(obj);
			if (filter.test(item))
				coll.add(item);
		}
	}
}
