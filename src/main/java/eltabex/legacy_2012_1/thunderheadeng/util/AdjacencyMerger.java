package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

import javax.vecmath.Point3i;

public class AdjacencyMerger {
	
	// ------------------------------------------------------------------------
	// INTERFACE
	// ------------------------------------------------------------------------
	
	public static enum Dir { X, Y, Z }; 
	
	public static interface IMergeQuery<T> {
		/**
		 * Returns the merged result of two cell values if they can be merged.
		 * If the cell values should not be merged, then must return null.
		 * this value will be set on the resulting merged cell.  Note: 
		 * <b>do not use object identity</b> when merging cells.  This is 
		 * because merging cells can result in more merges in the 
		 * post-processing step.
		 * @param val1 Cell value from adjacent cell 1
		 * @param val2 Cell value from adjacent cell 2
		 * @return Merged cell result if there is a result, or null if not 
		 * mergeable
		 */
		public T merge(T val1, T val2, Dir mergeDir);
	}	
	
	/**
	 * Merge cells located in a 1D array, including their adjacent neighbors.
	 * Merged cells must be contiguous.
	 * @param cells 1D grid of cells.
	 * @return Compound cells of greater width than one, if they were merged, 
	 * and uncompound cells of identical width to the original.
	 */
	public static <T> Collection<MergedCell<T>> mergeCells(T[] cells, IMergeQuery<T> mergeQuery) {
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (int x = 0; x < cells.length; x++) {
			T entry = cells[x];
			// In the 1D and 2D forms the missing axes are fixed at 0.
			mergeCells.add(new MergedCell<T>(entry, x, x, 0, 0, 0, 0));
		}
		return mergeCells(mergeCells, mergeQuery);
	}
	
	/**
	 * Merge cells located in a 2D array, including their adjacent neighbors.
	 * Merged cells must be contiguous.
	 * @param cells 2D grid of cells, with [0][x] being the first row along the
	 * x direction.
	 * @return Compound cells of greater width than one, if they were merged, 
	 * and uncompound cells of identical width to the original.
	 */
	public static <T> Collection<MergedCell<T>> mergeCells(T[][] cells, IMergeQuery<T> mergeQuery) {
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (int y = 0; y < cells.length; y++) {
			T[] row = cells[y];
			for (int x = 0; x < row.length; x++) {
				T entry = row[x];
				mergeCells.add(new MergedCell<T>(entry, x, x, y, y, 0, 0));
			}
		}
		return mergeCells(mergeCells, mergeQuery);
	}
	
	/**
	 * Merge cells located in a 3D array, including their adjacent neighbors.
	 * Merged cells must be contiguous.
	 * @param cells 3D grid of cells, with the array indexed like: [z][y][x] 
	 * @return Compound cells of greater width than one, if they were merged, 
	 * and uncompound cells of identical width to the original.
	 */
	public static <T> Collection<MergedCell<T>> mergeCells(T[][][] cells, IMergeQuery<T> mergeQuery) {
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (int z = 0; z < cells.length; z++) {
			T[][] plane = cells[z];
			for (int y = 0; y < plane.length; y++) {
				T[] row = plane[y];
				for (int x = 0; x < row.length; x++) {
					T entry = row[x];
					mergeCells.add(new MergedCell<T>(entry, x, x, y, y, z, z));
				}
			}
		}
		return mergeCells(mergeCells, mergeQuery);
	}
	
	/**
	 * Merge cells located in a sparse 3D array, including their adjacent neighbors.
	 * Merged cells must be contiguous.
	 * @param cells 3D sparse grid of cells.
	 * @return Compound cells of greater width than one, if they were merged, 
	 * and uncompound cells of identical width to the original.
	 */
	public static <T> Collection<MergedCell<T>> mergeCells2(Map<Point3i, T> cells, IMergeQuery<T> mergeQuery) {
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (Map.Entry<Point3i, T> entry : cells.entrySet()) {
			Point3i cellIx = entry.getKey();
			mergeCells.add(new MergedCell<T>(entry.getValue(), cellIx.x, cellIx.x, cellIx.y, cellIx.y, cellIx.z, cellIx.z));
		}
		return mergeCells(mergeCells, mergeQuery);
	}
	
	/**
	 * Merge cells located in a sparse 3D array, represented as a mapping of
	 * cell value -> point list.  This is the reverse of the mapping for {@link #mergeCells2(Map, IMergeQuery)}. 
	 * Merged cells must be contiguous.
	 * @param cells 3D sparse grid of cells.
	 * @return Compound cells of greater width than one, if they were merged, 
	 * and uncompound cells of identical width to the original.
	 */
	public static <T> Collection<MergedCell<T>> mergeCells3(Map<T, Collection<Point3i>> cells, IMergeQuery<T> mergeQuery) {
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (Map.Entry<T, Collection<Point3i>> entry : cells.entrySet())
			for (Point3i cellIx : entry.getValue())
				mergeCells.add(new MergedCell<T>(entry.getKey(), cellIx.x, 
					cellIx.x, cellIx.y, cellIx.y, cellIx.z, cellIx.z));
		return mergeCells(mergeCells, mergeQuery);
	}

		
	// ------------------------------------------------------------------------
	// IMPLEMENTATION
	// ------------------------------------------------------------------------
	
	private static interface Merger<T> {
		public MergedCell<T> init(MergedCell<T> cell);
		public boolean areCellsAdjacent(MergedCell<T> rc1, MergedCell<T> rc2);
		public MergedCell<T> merge(MergedCell<T> rc1, MergedCell<T> rc2);
	}
	
	/**
	 * There are three passes in a fixed order: z-runs first, then runs along x, then blocks along
	 * y. For example, a 2x1x2 block of mergeable values becomes two z-runs of length 2, then one
	 * xz-run, then one block.
	 */
	public static <T> Collection<MergedCell<T>> mergeCells(Collection<MergedCell<T>> cells, IMergeQuery<T> mergeQuery) {
		// Merge as z-cells in a unit column.
		Collection<MergedCell<T>> zMergedCells = mergeCells(cells, new PointComp(), new ZRunComp(), new ZRunMerger(), mergeQuery, Dir.Z);
		// Dropping the references lets each intermediate list be collected before the next pass.
		cells = null;
		// Merge z-runs along x into xz-runs, then xz-runs along y into
		// xyz-merged blocks.
		Collection<MergedCell<T>> xzMergedCells = mergeCells(zMergedCells, null, new XZRunComp(), new XZRunMerger(), mergeQuery, Dir.X);
		zMergedCells = null;
		// This pass has no sorter. It relies on the XZRunComp order of the previous result, where
		// runs with the same x span and z span sit next to each other, ordered by y.
		Collection<MergedCell<T>> xyzMergedCells = mergeCells(xzMergedCells, null, null, new XYZRunMerger(), mergeQuery, Dir.Y);
		xzMergedCells = null;
		return xyzMergedCells;
	}
	
	private static <T> Collection<MergedCell<T>> mergeCells(
		Collection<MergedCell<T>> preMerges, Comparator<MergedCell<T>> optPreSorter, Comparator<MergedCell<T>> optPostSorter,
		Merger<T> merger, IMergeQuery<T> mergeQuery, Dir dir) {

		// Sort pre-merge list if specified.
		Collection<MergedCell<T>> preSorted;
		// The TreeSet drops entries that compare equal. With PointComp, two cells at the same
		// index collapse to one.
		if (optPreSorter != null) {
			preSorted = new TreeSet<MergedCell<T>>(optPreSorter);
			preSorted.addAll(preMerges);
		} else
			preSorted = preMerges;
		// Convert to array for processing.
		MergedCell<T>[] entries = preSorted.toArray(new MergedCell[preSorted.size()]);
		
		// The post-sorter orders this pass's output for the next pass. Without one, output keeps
		// run order.
		Collection<MergedCell<T>> result = (optPostSorter != null ?
			new TreeSet<MergedCell<T>>(optPostSorter) : new ArrayList<MergedCell<T>>());
		
		// Build runs in the merge direction.
		for (int i = 0; i < entries.length; ) {
			MergedCell<T> first = entries[i];
			MergedCell<T> merged = merger.init(first);
			int next;
			for (next = i + 1; next < entries.length; next++) {
				MergedCell<T> candidate = entries[next];
				// If candidate is not an adjacent cell in the current
				// run direction, done.  This means there are no more
				// cells adjacent in the given direction because we sorted
				// the point list in the merge direction earlier.
				if (!merger.areCellsAdjacent(merged, candidate))
					break;
				
				// Check if cells allowed to be merged.
				T mergedVal = mergeQuery.merge(merged.val, candidate.val, dir);
				// If not, stop merging.
				if (mergedVal == null)
					break;
				
				// Merge current result and candidate.
				merged = merger.merge(merged, candidate);
				// The value is set after merger.merge because the mergers change only bounds. The
				// merged object is the copy made by init, so the input cells are not altered.
				merged.val = mergedVal;
			}
			
			// Keep merged result.
			result.add(merged);
			i = next;
		}
		
		return result;
	}
	
	// Sort by y -> x -> z.
	private static class PointComp<T> implements Comparator<MergedCell<T>> {
		@Override
		public int compare(MergedCell<T> cell1, MergedCell<T> cell2) {
			int ydiff = cell1.y1 - cell2.y1, xdiff, zdiff;
			if (ydiff != 0)
				return ydiff;
			xdiff = cell1.x1 - cell2.x1;
			if (xdiff != 0)
				return xdiff;
			zdiff = cell1.z1 - cell2.z1;
			return zdiff;
		}		
	}
	
	// Sort by y -> z -> run length -> x.
	private static class ZRunComp<T> implements Comparator<MergedCell<T>>  {
		@Override
		public int compare(MergedCell<T> r1, MergedCell<T> r2) {
			int ydiff = r1.y1 - r2.y1;
			if (ydiff != 0)
				return ydiff;
			
			int z1diff = r1.z1 - r2.z1;
			if (z1diff != 0)
				return z1diff;
			
			int rzlen1 = r1.z2 - r1.z1 + 1, rzlen2 = r2.z2 - r2.z1 + 1;
			int rzdiff = rzlen1 - rzlen2;
			if (rzdiff != 0)
				return rzdiff;
			
			return r1.x1 - r2.x1;
		}
	}
	
	// Sort by x -> run length -> z -> run length -> y.
	private static class XZRunComp<T> implements Comparator<MergedCell<T>>  {
		@Override
		public int compare(MergedCell<T> r1, MergedCell<T> r2) {
			int x1diff = r1.x1 - r2.x1;
			if (x1diff != 0)
				return x1diff;
			
			int rxlen1 = r1.x2 - r1.x1 + 1, rxlen2 = r2.x2 - r2.x1 + 1;
			int rxdiff = rxlen1 - rxlen2;
			if (rxdiff != 0)
				return rxdiff;
			
			int z1diff = r1.z1 - r2.z1;
			if (z1diff != 0)
				return z1diff;
			
			int rzlen1 = r1.z2 - r1.z1 + 1, rzlen2 = r2.z2 - r2.z1 + 1;
			int rzdiff = rzlen1 - rzlen2;
			if (rzdiff != 0)
				return rzdiff;
			
			return r1.y1 - r2.y1;			
		}
	}	
	
	/**
	 * Merges cells that follow each other in z within the same x and y column.
	 */
	private static class ZRunMerger<T> implements Merger<T> {
		@Override
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) {
			// The candidate must start exactly one cell after the run's current end, in the same
			// column.
			return cell1.x1 == cell2.x1 && cell1.y1 == cell2.y1 && cell1.z2 == cell2.z1 - 1;
		}		
		@Override
		public MergedCell<T> init(MergedCell<T> cell) {
			return new MergedCell<T>(cell.val, cell.x1, cell.x1, cell.y1, cell.y1, 
				cell.z1, cell.z1);
		}
		@Override
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.z2 = cell2.z1;
			return cell1;			
		}
	}
	
	/** y SHOULD be identical to the first cell's y. */
	private static class XZRunMerger<T> implements Merger<T> {
		@Override
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) {
			// A z-run joins only if its z span matches exactly. This keeps the result a box.
			return cell1.y1 == cell2.y1 && cell1.z1 == cell2.z1 && cell1.z2 == cell2.z2
				&& cell1.x2 == cell2.x1 - 1;
		}		
		@Override
		public MergedCell<T> init(MergedCell<T> cell) {
			return new MergedCell<T>(cell.val, cell.x1, cell.x1, cell.y1, cell.y1, 
				cell.z1, cell.z2);
		}
		@Override
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.x2 = cell2.x1;
			return cell1;			
		}
	}	
	
	/**
	 * Should be the same x and z as the base run.
	 */
	private static class XYZRunMerger<T> implements Merger<T> {
		@Override
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) {
			// Both the x span and the z span must match, so a y-merge never produces an L shape.
			return cell1.x1 == cell2.x1 && cell1.x2 == cell2.x2 
				&& cell1.z1 == cell2.z1 && cell1.z2 == cell2.z2
				&& cell1.y2 == cell2.y1 - 1;
		}		
		@Override
		public MergedCell<T> init(MergedCell<T> cell) {
			return new MergedCell<T>(cell.val, cell.x1, cell.x2, cell.y1, cell.y1, 
				cell.z1, cell.z2);
		}
		@Override
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.y2 = cell2.y1;
			return cell1;			
		}
	}	
}
