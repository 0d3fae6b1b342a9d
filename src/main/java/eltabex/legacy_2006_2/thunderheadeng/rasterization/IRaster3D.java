package eltabex.legacy_2006_2.thunderheadeng.rasterization;

import javax.vecmath.Point3d;

/**
 * A 3d grid of cells into which polygons are rasterized; each cell reached is given to the
 * current rasterization.
 *
 * @param <T> the type of the fragments built for the cells
 */
public interface IRaster3D<T>
{
	/**
	 * Sets the rasterization that receives the cells of the next polygons.
	 */
	public void setRasterization(IRasterization<? extends T> rast);

	/** Drops all cells. */
	public void clear();

	/**
	 * @return one fragment per owned cell, or per merged block of cells when mergeCells is true
	 */
	public T[] getFrags(boolean mergeCells);

	/**
	 * Removes the cells of rast, handing each to the next rasterization in line for it.
	 */
	public void removeRasterization(IRasterization<? extends T> rast);

	/**
	 * The points are taken as one convex polygon, and the cells it reaches go to rast.
	 */
	public void rasterizeConvexPolygon(IRasterization<? extends T> rast, Point3d... poly);

	/**
	 * The cells go to the rasterization given to setRasterization.
	 */
	public void rasterizeConvexPolygon(Point3d... poly);
}
