// Stand-in for the maker's thunderheadeng library (not available): merges neighbouring grid cells whose values may be combined into larger boxes (MergedCell).
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * Combines grid cells with mergeable values into axis-aligned boxes in three passes (runs along z,
 * then along x, then along y), so fewer boxes describe the same cells.
 */
public class AdjacencyMerger
{
	public enum Dir { X, Y, Z }

	public interface IMergeQuery<T>
	{
		/**
		 * Returns the value for the union of two adjacent cells, or null if they must not be
		 * merged. Do not rely on object identity: merged values may be merged again later.
		 */
		public T merge( T val1, T val2, Dir mergeDir );
	}

	/**
	 * Merges the cells of a 2D grid indexed [y][x]; z is 0 for all cells.
	 */
	public static <T> Collection<MergedCell<T>> mergeCells( T[][] cells, IMergeQuery<T> mergeQuery )
	{
		Collection<MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for ( int y = 0; y < cells.length; y++ )
			for ( int x = 0; x < cells[y].length; x++ )
				mergeCells.add( new MergedCell<T>( cells[y][x], x, x, y, y, 0, 0 ) );
		return mergeCells( mergeCells, mergeQuery );
	}

	/**
	 * Merges single cells (each covering one index) into boxes. Two input cells at the same
	 * index count once.
	 */
	public static <T> Collection<MergedCell<T>> mergeCells( Collection<MergedCell<T>> cells, IMergeQuery<T> mergeQuery )
	{
		// Each pass only tests neighbours that the previous pass's output order puts side by side.
		Collection<MergedCell<T>> zMerged = mergeCells( cells, new PointComp<T>(), new ZRunComp<T>(),
			new ZRunMerger<T>(), mergeQuery, Dir.Z );
		Collection<MergedCell<T>> xzMerged = mergeCells( zMerged, null, new XZRunComp<T>(),
			new XZRunMerger<T>(), mergeQuery, Dir.X );
		return mergeCells( xzMerged, null, null, new XYZRunMerger<T>(), mergeQuery, Dir.Y );
	}

	private interface Merger<T>
	{
		MergedCell<T> init( MergedCell<T> cell );
		boolean areCellsAdjacent( MergedCell<T> cell1, MergedCell<T> cell2 );
		MergedCell<T> merge( MergedCell<T> cell1, MergedCell<T> cell2 );
	}

	/** Merges consecutive adjacent cells of the (optionally sorted) input in one direction. */
	private static <T> Collection<MergedCell<T>> mergeCells( Collection<MergedCell<T>> preMerges,
		Comparator<MergedCell<T>> optPreSorter, Comparator<MergedCell<T>> optPostSorter,
		Merger<T> merger, IMergeQuery<T> mergeQuery, Dir dir )
	{
		Collection<MergedCell<T>> preSorted = preMerges;
		if ( optPreSorter != null )
		{
			preSorted = new TreeSet<MergedCell<T>>( optPreSorter );
			preSorted.addAll( preMerges );
		}
		ArrayList<MergedCell<T>> entries = new ArrayList<MergedCell<T>>( preSorted );
		Collection<MergedCell<T>> result = optPostSorter != null
			? new TreeSet<MergedCell<T>>( optPostSorter ) : new ArrayList<MergedCell<T>>();

		for ( int m = 0, n; m < entries.size(); m = n )
		{
			// init copies, so the input cells are never changed.
			MergedCell<T> merged = merger.init( entries.get( m ) );
			for ( n = m + 1; n < entries.size(); n++ )
			{
				MergedCell<T> next = entries.get( n );
				if ( !merger.areCellsAdjacent( merged, next ) )
					break;
				T mergedVal = mergeQuery.merge( merged.val, next.val, dir );
				if ( mergedVal == null )
					break;
				merged = merger.merge( merged, next );
				merged.val = mergedVal;
			}
			result.add( merged );
		}
		return result;
	}

	/** y, then x, then z. */
	private static class PointComp<T> implements Comparator<MergedCell<T>>
	{
		@Override
		public int compare( MergedCell<T> p1, MergedCell<T> p2 )
		{
			int c = Integer.compare( p1.y1, p2.y1 );
			if ( c == 0 )
				c = Integer.compare( p1.x1, p2.x1 );
			if ( c == 0 )
				c = Integer.compare( p1.z1, p2.z1 );
			return c;
		}
	}

	/** y, then z start, then z length, then x: runs of equal z extent sit next to each other along x. */
	private static class ZRunComp<T> implements Comparator<MergedCell<T>>
	{
		@Override
		public int compare( MergedCell<T> r1, MergedCell<T> r2 )
		{
			int c = Integer.compare( r1.y1, r2.y1 );
			if ( c == 0 )
				c = Integer.compare( r1.z1, r2.z1 );
			if ( c == 0 )
				c = Integer.compare( r1.z2, r2.z2 );
			if ( c == 0 )
				c = Integer.compare( r1.x1, r2.x1 );
			return c;
		}
	}

	/** x start, x length, z start, z length, then y: slabs of equal x and z extent follow each other in y. */
	private static class XZRunComp<T> implements Comparator<MergedCell<T>>
	{
		@Override
		public int compare( MergedCell<T> r1, MergedCell<T> r2 )
		{
			int c = Integer.compare( r1.x1, r2.x1 );
			if ( c == 0 )
				c = Integer.compare( r1.x2, r2.x2 );
			if ( c == 0 )
				c = Integer.compare( r1.z1, r2.z1 );
			if ( c == 0 )
				c = Integer.compare( r1.z2, r2.z2 );
			if ( c == 0 )
				c = Integer.compare( r1.y1, r2.y1 );
			return c;
		}
	}

	/** Joins cells that follow each other in z within one x, y column. */
	private static class ZRunMerger<T> implements Merger<T>
	{
		@Override
		public MergedCell<T> init( MergedCell<T> cell )
		{
			return new MergedCell<T>( cell.val, cell.x1, cell.x1, cell.y1, cell.y1, cell.z1, cell.z1 );
		}

		@Override
		public boolean areCellsAdjacent( MergedCell<T> cell1, MergedCell<T> cell2 )
		{
			return cell1.x1 == cell2.x1 && cell1.y1 == cell2.y1 && cell1.z2 == cell2.z1 - 1;
		}

		@Override
		public MergedCell<T> merge( MergedCell<T> cell1, MergedCell<T> cell2 )
		{
			cell1.z2 = cell2.z1;
			return cell1;
		}
	}

	/** Joins z-runs of identical y and z extent along x. */
	private static class XZRunMerger<T> implements Merger<T>
	{
		@Override
		public MergedCell<T> init( MergedCell<T> cell )
		{
			return new MergedCell<T>( cell.val, cell.x1, cell.x1, cell.y1, cell.y1, cell.z1, cell.z2 );
		}

		@Override
		public boolean areCellsAdjacent( MergedCell<T> cell1, MergedCell<T> cell2 )
		{
			return cell1.y1 == cell2.y1 && cell1.z1 == cell2.z1 && cell1.z2 == cell2.z2
				&& cell1.x2 == cell2.x1 - 1;
		}

		@Override
		public MergedCell<T> merge( MergedCell<T> cell1, MergedCell<T> cell2 )
		{
			cell1.x2 = cell2.x1;
			return cell1;
		}
	}

	/** Joins xz-slabs of identical x and z extent along y. */
	private static class XYZRunMerger<T> implements Merger<T>
	{
		@Override
		public MergedCell<T> init( MergedCell<T> cell )
		{
			return new MergedCell<T>( cell.val, cell.x1, cell.x2, cell.y1, cell.y1, cell.z1, cell.z2 );
		}

		@Override
		public boolean areCellsAdjacent( MergedCell<T> cell1, MergedCell<T> cell2 )
		{
			return cell1.x1 == cell2.x1 && cell1.x2 == cell2.x2
				&& cell1.z1 == cell2.z1 && cell1.z2 == cell2.z2
				&& cell1.y2 == cell2.y1 - 1;
		}

		@Override
		public MergedCell<T> merge( MergedCell<T> cell1, MergedCell<T> cell2 )
		{
			cell1.y2 = cell2.y1;
			return cell1;
		}
	}
}
