package eltabex.legacy_2012_1.thunderheadeng.geometry;

/**
 * A bounding volume kept in the nodes of an {@link ARTree}.
 */
public interface ISearchVol extends Cloneable
{
	/** False for an unset (inverted) volume. */
	public boolean isValid();

	/** Grows this volume to enclose the given one (of the same type). */
	public void add(ISearchVol vol);

	/** Volume with every extent padded by a small epsilon, so flat volumes are not 0. */
	public double volumeEps();

	/**
	 * Public so code holding only this interface can copy a volume.
	 */
	public Object clone();
}
