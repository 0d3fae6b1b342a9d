// Stand-in for the maker's thunderheadeng geometry library (not available): receiver of the
// objects found by a spatial search.
package thunderheadeng.geometry.search;

/**
 * Receives the objects that pass a search.
 * @param <T> type of the items found
 */
public interface IResult<T>
{
	/** Marks an object as found, with how its bounds met the test. */
	public void mark(T obj, Containment containment);
}
