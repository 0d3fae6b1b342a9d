package eltabex.legacy_2006_2.thunderheadeng.rasterization;

import java.util.Set;

import javax.vecmath.Point3i;

/**
 * The cells of a raster that one source owns, plus the cells it also reaches but lost to a source
 * of higher priority (potential cells).
 *
 * @param <T> the type of the fragments built for the cells
 */
public interface IRasterization<T>
{
	/**
	 * Its priority decides who owns shared cells, and its canMerge decides which cells may share
	 * one fragment.
	 */
	public IFragGenerator<? extends T> getFragGenerator();

	/** @return the owned cells */
	public Set<Point3i> getCells();

	/** @return the cells reached but owned by another rasterization */
	public Set<Point3i> getPotentialCells();

	public void addCell(Point3i cell);

	public void removeCell(Point3i cell);

	/**
	 * A cell this rasterization reaches while another rasterization owns it.
	 */
	public void addPotentialCell(Point3i cell);

	public void removePotentialCell(Point3i cell);

	/** Drops all owned and potential cells. */
	public void clear();
}
