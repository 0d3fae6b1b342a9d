// Stand-in for the maker's thunderheadeng geometry library (not available): a spatial test of a
// bounding volume, used by the r-tree searches.
package thunderheadeng.geometry.search;

/**
 * Tells where a bounding volume lies relative to the tested region.
 * @param <BBType> type of bounding volume tested
 */
public interface ITest<BBType>
{
	public Containment test(BBType bb);
}
