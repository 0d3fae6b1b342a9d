// Stand-in for the maker's thunderheadeng geometry library (not available): result of a spatial
// test, i.e. where a bounding volume lies relative to a tested region.
package thunderheadeng.geometry.search;

/**
 * Result of {@link ITest#test}: INSIDE - volume completely in, OUTSIDE - completely out,
 * INTERSECTS - partly in. {@link #positive} is true for INSIDE and INTERSECTS.
 */
public enum Containment
{
	INSIDE(true),
	INTERSECTS(true),
	OUTSIDE(false);

	public final boolean positive, negative;

	Containment(boolean positive)
	{
		this.positive = positive;
		this.negative = !positive;
	}
}
