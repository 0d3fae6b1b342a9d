package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

import javax.vecmath.Point3i;

/**
 * Combines grid cells with mergeable values into axis-aligned boxes in three passes, so fewer
 * boxes describe the same cells. Each MergedCell holds inclusive bounds x1..x2, y1..y2, z1..z2.
 */
public class AdjacencyMerger 
{

	//-----------------------------------------------------------------------------
	
	public enum Dir { X, Y, Z }

	//-----------------------------------------------------------------------------
	
	public interface IMergeQuery<T> {
		/**
		 * Returns the value for the union of a and b, or null to refuse. A refusal ends the
		 * current run.
		 */
		T merge(T a, T b, Dir rtnDirMask);
	}

	//-----------------------------------------------------------------------------


	public static <T> Collection<MergedCell<T>> mergeCells(T[] cells
			, IMergeQuery<T> mergeQuery) 
	{
		
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		
		// A 1D array maps its index to x, with y and z fixed at 0.
		for(int m = 0; m < cells.length; m++) 
		{
			T entry = cells[m];
			mergeCells.add(new MergedCell<T>(entry, m, m, 0, 0, 0, 0));
		}
		
		return mergeCells(mergeCells, mergeQuery);
	}
	

	//-----------------------------------------------------------------------------


	public static <T> Collection<MergedCell<T>> mergeCells(T[][] cells, IMergeQuery<T> mergeQuery) 
	{
	
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
	
		// For 2D arrays the outer index becomes y and the inner index becomes x.
		for(int m = 0; m < cells.length; m++) 
		{
			T[] c1 = cells[m];
			
			for(int n = 0; n < c1.length; n++) 
			{
				T entry = c1[n];
				mergeCells.add(new MergedCell<T>(entry, n, n, m, m, 0, 0));
			}
		}
		
		return mergeCells(mergeCells, mergeQuery);
	}
	

	//-----------------------------------------------------------------------------


	public static <T> Collection<MergedCell<T>> mergeCells(T[][][] cells
			, IMergeQuery<T> mergeQuery) 
	{
	
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
	
		// For 3D arrays the index order is [z][y][x].
		for(int m = 0; m < cells.length; m++) 
		{
			T[][] c1 = cells[m];
			
			for(int n = 0; n < c1.length; n++) 
			{
				T[] c2 = c1[n];
				for(int o = 0; o < c2.length; o++) 
				{
					T entry = c2[o];
					mergeCells.add(new MergedCell<T>(entry, o, o, n, n, m, m));
				}
			}
		}
			
		return mergeCells(mergeCells, mergeQuery);
	}
	
	//-----------------------------------------------------------------------------
	

	public static <T> Collection<MergedCell<T>> mergeCells2(Map<Point3i, T> cells
			, IMergeQuery<T> mergeQuery) 
	{
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
	
		for(Map.Entry<Point3i, T> entry: cells.entrySet()) 
		{
			Point3i cellIx = entry.getKey();
			mergeCells.add(new MergedCell<T>(entry.getValue()
				, cellIx.x, cellIx.x, cellIx.y, cellIx.y, cellIx.z, cellIx.z));
		}
		return mergeCells(mergeCells, mergeQuery);
	}


	//-----------------------------------------------------------------------------


	public static <T> Collection<MergedCell<T>> mergeCells3(Map<T, Collection<Point3i>> cells
			, IMergeQuery<T> mergeQuery) 
	{
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
	
		// One value can cover many cells. Each cell starts as its own box carrying that shared
		// value.
		for(Map.Entry<T, Collection<Point3i>> entry: cells.entrySet()) 
		{
			for(Point3i cellIx: entry.getValue()) 
			{
				mergeCells.add(new MergedCell<T>(entry.getKey()
					, cellIx.x, cellIx.x, cellIx.y, cellIx.y, cellIx.z, cellIx.z));
			}
		}
		
		return mergeCells(mergeCells, mergeQuery);
	}
	

	//-----------------------------------------------------------------------------


	/** Merges single cells into runs along Z, then the runs along X, then the slabs along Y. */
	public static <T> Collection<MergedCell<T>> mergeCells(Collection<MergedCell<T>> cells
			, IMergeQuery<T> mergeQuery) 
	{
		// Pass order matters: each merger tests adjacency only on extents the previous pass
		// produced. This pass pre-sorts by y, x, z, so neighbours along z are consecutive.
		Collection<MergedCell<T>> zMergedCells = mergeCells(cells
			, new PointComp(), new ZRunComp(), new ZRunMerger(), mergeQuery, Dir.Z);
		// Dropping the references lets intermediate collections be collected on large grids.
		cells = null;
		// No pre-sort is needed. The Z result is already a TreeSet ordered by y, z1, z length, x,
		// which places runs of equal z extent next to each other along x.
		Collection<MergedCell<T>> xzMergedCells = mergeCells(zMergedCells, null, new XZRunComp()
			, new XZRunMerger(), mergeQuery, Dir.X);
		zMergedCells = null;
		// The X result is ordered by x1, x length, z1, z length, then y, so identical slabs follow
		// each other in y.
		Collection<MergedCell<T>> xyzMergedCells = mergeCells(xzMergedCells, null, null
			, new XYZRunMerger(), mergeQuery, Dir.Y);
		xzMergedCells = null;
		return xyzMergedCells;
	}


	//-----------------------------------------------------------------------------


	/** Merges consecutive adjacent cells of the (optionally sorted) input in one direction.
	  * The result is sorted with the optional post sorter.
	  */
	private static <T> Collection<MergedCell<T>> mergeCells(Collection<MergedCell<T>> preMerges
			, Comparator<MergedCell<T>> optPreSorter
			, Comparator<MergedCell<T>> optPostSorter
			, Merger<T> merger
			, IMergeQuery<T> mergeQuery
			, Dir dir) 
	{
		// Initial sort.
		Collection<MergedCell<T>> preSorted;
		if(optPreSorter != null) 
		{
			// A TreeSet also discards entries its comparator calls equal, such as two inputs at
			// the same point; only the first is kept.
			preSorted = new TreeSet<MergedCell<T>>(optPreSorter);
			preSorted.addAll(preMerges);
		} else {
			preSorted = preMerges;
		}
	
		// Merge cells.
		MergedCell<T>[] entries = preSorted.toArray(new MergedCell[preSorted.size()]);
		Collection<MergedCell<T>> result = (optPostSorter != null                 
			  ? new TreeSet<MergedCell<T>>(optPostSorter)
			  : new ArrayList<MergedCell<T>>());
		
		// n is where the inner loop stopped, so the next run starts at the first cell not merged.
		for(int m = 0, n; m < entries.length; m = n) 
		{
			// Check if prm1 can merge with next entry.
			// If not, prm1 will become a cell without merging.
			MergedCell<T> prm1 = entries[m];
			// init makes a copy, so extending the run never alters the input cells.
			MergedCell<T> merged = merger.init(prm1);
			for(n = m + 1; n < entries.length; n++) 
			{
				MergedCell<T> prm2 = entries[n];
				
				// If the next cell is not adjacent, stop with this cell
				if(!merger.areCellsAdjacent(merged, prm2))
				{
					break;
				}
				else
				{
					// Adjacency is checked first, so the query only sees geometric neighbours.
					T mergedVal = mergeQuery.merge(merged.val, prm2.val, dir);
					// If the cell could not be merged, stop with this cell
					if(mergedVal == null)
						break;
					
					// Otherwise, merge it
					merged = merger.merge(merged, prm2);
					// Merger.merge only moves bounds, so the merged value is set here.
					merged.val = mergedVal;
				}
			}
	    
			result.add(merged);
		}
	
		return result;
	}


	//-----------------------------------------------------------------------------


	private static class PointComp<T>
		implements Comparator<MergedCell<T>>
	{
		public int compare(MergedCell<T> p1, MergedCell<T> p2) 
		{
			// The subtraction compare is exact only while index differences fit in an int.
			int ydiff = p1.y1 - p2.y1; if(ydiff != 0) return ydiff;
			int xdiff = p1.x1 - p2.x1; if(xdiff != 0) return xdiff;
			return p1.z1 - p2.z1;
		}
	}


	//-----------------------------------------------------------------------------


	private static class ZRunComp<T>
		implements Comparator<MergedCell<T>>
	{
		public int compare(MergedCell<T> r1, MergedCell<T> r2) 
		{
			int ydiff = r1.y1 - r2.y1; if(ydiff != 0) return ydiff;
			int z1diff = r1.z1 - r2.z1; if(z1diff != 0) return z1diff;
			int rzlen1 = r1.z2 - r1.z1 + 1;
			int rzlen2 = r2.z2 - r2.z1 + 1;
			int rzdiff = rzlen1 - rzlen2;
			if(rzdiff != 0) return rzdiff;
			return r1.x1 - r2.x1;
		}
	}


	//-----------------------------------------------------------------------------


	private static class XZRunComp<T>
		implements Comparator<MergedCell<T>>
	{
		public int compare(MergedCell<T> r1, MergedCell<T> r2) 
		{
			int x1diff = r1.x1 - r2.x1; if(x1diff != 0) return x1diff;
			int rxlen1 = r1.x2 - r1.x1 + 1;
			int rxlen2 = r2.x2 - r2.x1 + 1;
			int rxdiff = rxlen1 - rxlen2;
			if(rxdiff != 0) return rxdiff;
			int z1diff = r1.z1 - r2.z1; if(z1diff != 0) return z1diff;
			int rzlen1 = r1.z2 - r1.z1 + 1;
			int rzlen2 = r2.z2 - r2.z1 + 1;
			int rzdiff = rzlen1 - rzlen2;
			if(rzdiff != 0) return rzdiff;
			return r1.y1 - r2.y1;
		}
	}


	//-----------------------------------------------------------------------------


	private static interface Merger<T> 
	{
		
		MergedCell<T> init(MergedCell<T> cell);
		boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2);
		MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2);
		
	}


	//-----------------------------------------------------------------------------


	private static class ZRunMerger<T>
		implements Merger<T>
	{
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) 
		{
			// Requires the same x and y, with cell2 beginning right after cell1's z end. For
			// example, z 2..4 joins a cell at z 5.
			return cell1.x1 == cell2.x1 && cell1.y1 == cell2.y1 && cell1.z2 == cell2.z1 - 1;
		}
	
	
		//-----------------------------------------------------------------------------
	
	
		public MergedCell<T> init(MergedCell<T> cell) {
			return new MergedCell<T>(cell.val, cell.x1, cell.x1, cell.y1, cell.y1, cell.z1, cell.z1);
		}
	
	
		//-----------------------------------------------------------------------------
	
	
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.z2 = cell2.z1;
			return cell1;
		}
	}


	//-----------------------------------------------------------------------------


	private static class XZRunMerger<T>
		implements Merger<T>
	{
		
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) 
		{
			// Runs join along x only when their y and z extents are identical.
			return cell1.y1 == cell2.y1 && cell1.z1 == cell2.z1 && cell1.z2 == cell2.z2 
				&& cell1.x2 == cell2.x1 - 1;
		}
	
	
		//-------------------------------------------------------------------------
	
	
		public MergedCell<T> init(MergedCell<T> cell) {
			return new MergedCell<T>(cell.val, cell.x1, cell.x1, cell.y1, cell.y1, cell.z1, cell.z2);
		}
	
	
		//-------------------------------------------------------------------------
	
	
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.x2 = cell2.x1;
			return cell1;
		}
	}
	
	//-----------------------------------------------------------------------------
	
	private static class XYZRunMerger<T>
		implements Merger<T>
	{
		
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) 
		{
			// Slabs join along y only when their x and z extents are identical.
			return cell1.x1 == cell2.x1 && cell1.x2 == cell2.x2 &&
				cell1.z1 == cell2.z1 && cell1.z2 == cell2.z2 &&
				cell1.y2 == cell2.y1 - 1;
		}
	
	
		//-------------------------------------------------------------------------
	
	
		public MergedCell<T> init(MergedCell<T> cell) {
			// Keeps the slab's x and z extents; only y grows from here.
			return new MergedCell<T>(cell.val, cell.x1, cell.x2, cell.y1, cell.y1, cell.z1, cell.z2);
		}
	
	
		//-------------------------------------------------------------------------
	
	
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.y2 = cell2.y1;
			return cell1;
		}
	}
	
	//-----------------------------------------------------------------------------
	

}
