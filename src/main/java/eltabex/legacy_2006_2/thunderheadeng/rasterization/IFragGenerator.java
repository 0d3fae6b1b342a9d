package eltabex.legacy_2006_2.thunderheadeng.rasterization;

/**
 * Builds the fragment objects that fill the cells of a rasterization.
 *
 * @param <T> the type of the fragments
 */
public interface IFragGenerator<T>
{
	/**
	 * @return a fragment filling the box from (minx, miny, minz) to (maxx, maxy, maxz)
	 */
	public T generateFrag(double minx, double miny, double minz, double maxx, double maxy, double maxz);

	/**
	 * Where two rasterizations reach the same cell, the one whose generator has the lower
	 * priority number owns it.
	 */
	public int getCellPriority();

	/**
	 * @return true when cells of this generator and of fragGen2 may be joined into one fragment
	 */
	public <T2> boolean canMerge(IFragGenerator<T2> fragGen2);
}
