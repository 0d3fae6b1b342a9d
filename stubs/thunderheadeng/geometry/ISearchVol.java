// Stand-in for the maker's thunderheadeng geometry library (not available): a bounding volume
// that the r-tree can store, grow and measure.
package thunderheadeng.geometry;

/**
 * Bounding volume kept in the nodes of an {@link ARTree}.
 */
public interface ISearchVol extends Cloneable
{
	/** False for an unset (inverted) volume. */
	boolean isValid();

	/** Grows this volume to enclose the given one (of the same type). */
	void add(ISearchVol vol);

	/** Volume with every extent padded by a small epsilon, so flat volumes are not 0. */
	double volumeEps();

	Object clone();
}
