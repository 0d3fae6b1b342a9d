package eltabex.legacy_2006_2.thunderheadeng.rasterization;

import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3i;

/**
 * Rasterization that keeps its owned and potential cells in sets; subclasses supply the frag
 * generator.
 *
 * @param <T> the type of the fragments built for the cells
 */
public abstract class ARasterization<T> implements IRasterization<T>
{
	/**
	 * Cells are found by value. A Point3i must not be changed while it is in a set, or the set can
	 * no longer find it.
	 */
	private final Set<Point3i> d_cells = new HashSet<Point3i>();
	private final Set<Point3i> d_potentialCells = new HashSet<Point3i>();

	/**
	 * The live set; the raster keeps it in step with its own cell map.
	 */
	public Set<Point3i> getCells()
	{
		return d_cells;
	}

	public Set<Point3i> getPotentialCells()
	{
		return d_potentialCells;
	}

	public void addCell(Point3i cell)
	{
		d_cells.add(cell);
	}

	public void removeCell(Point3i cell)
	{
		d_cells.remove(cell);
	}

	public void addPotentialCell(Point3i cell)
	{
		d_potentialCells.add(cell);
	}

	public void removePotentialCell(Point3i cell)
	{
		d_potentialCells.remove(cell);
	}

	public void clear()
	{
		// Both sets are emptied in place, so references obtained from the getters see the cleared
		// state.
		d_cells.clear();
		d_potentialCells.clear();
	}
}
