/*
 * Provides the menu actions that split, partition, refine and merge the meshes (Grid objects) in
 * the current selection. Each action turns the user's dialog choices into one CompositeTask run
 * through the task manager, so the change can be undone. Partitioning works out split coordinates
 * for each mesh and hands them to the split code, where splitDivisions, splitLines and
 * createMeshes cut line positions into division arrays and build the fragment grids. Split and
 * merge both find measurement stats that reference an affected grid and queue a
 * ReplaceGridReferenceTask so those stats measure a fixed box instead. Selected GridList
 * containers are always flattened into their grids first.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.grid.PartitionMeshDlg;
import eltabex.gui.grid.RefineMeshDlg;
import eltabex.gui.grid.SplitMeshDlg;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class ActionsMesh {
	/**
	 * Sentinel that getExtent compares by identity to tell that no division has been added yet.
	 */
	private static final UnitDouble UD_ZERO = new UnitDouble( 0., SI.METER );
	
	/**
	 * Sums a division array into the axis length it spans, e.g. divisions 0.5, 0.5 and 1.0 give
	 * 2.0. The first division becomes the start value instead of being added to zero, so the sum
	 * keeps that division's unit. An empty array yields the zero-metre constant.
	 */
	private static UnitDouble getExtent( UnitDouble[] dxs ) {
		UnitDouble extent = UD_ZERO;
		for( UnitDouble dx : dxs ) {
			if( extent == UD_ZERO )
				extent = dx;
			else
				extent = extent.add( dx );
		}
		
		return extent;
	}
	
	/**
	 * Selected items may be Grid or GridList objects.
	 */
	private static List<Grid> getSelectedMeshes( EltaBexSelectionModel selection ) {
		List<IPyroObject> dataObjs = new ArrayList<IPyroObject>( selection.getSelected( IPyroObject.class, Grid.class, GridList.class ) );
		List<Grid> meshes = new ArrayList<Grid>();
		// A GridList contributes all of its flattened grids, so selecting a container acts like
		// selecting every mesh inside it.
		for( IPyroObject obj : dataObjs ) {
			if( obj instanceof Grid )
				meshes.add( (Grid)obj );
			else if( obj instanceof GridList )
				meshes.addAll( ((GridList)obj).flatten() );
		}
		
		return meshes;
	}
	
	public static class SplitMeshAction extends guiAction {
		private static final long serialVersionUID = 4559122283493869453L;
		private static final ImageIcon ICON = null;

		public SplitMeshAction() {
			super( Intl.intl( "Split Mesh..." ), ICON );
		}

		@Override
		public void actionPerformed( ActionEvent evt ) {
			// Offers the combined bounds of the selected meshes in the dialog and, on OK, splits
			// all of them at the one axis and coordinate chosen. A null task means no mesh could
			// be split and the warning has already been shown, so nothing runs.
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator();
			EltaBexSelectionModel selModel = pyMod.getSelectionModel();			
			List<Grid> toSplit = getSelectedMeshes( selModel );
			AABox bounds = GeomUtil.getBounds( toSplit );
			SplitMeshDlg dlg = new SplitMeshDlg( pySim.getMainFrame(), pySim.getUnitSystem(),
					bounds );
		
			if( dlg.doModal() == guiDialog.OK ) {
				Task task = taskSplitMeshes( toSplit, pyMod.getDependencies( toSplit ),
						Arrays.asList( new Pair<Geometry.Axis,UnitDouble>( dlg.getAxis(), dlg.getValue() ) ) );
				
				if( task != null )
					pyMod.getTaskManager().exec( task, Intl.intl( "Split Mesh" ) );
			}
		}
		
		/**
		 * Converts each cutting plane to an axis and value pair. The axis is the one closest to
		 * the plane normal, and the coordinate is the negated plane offset w in Geometry.LU units.
		 * The pairs then go to taskSplitMeshes with the given dependency snapshot.
		 */
		public static Task taskSplit( List<Grid> toSplit, List<Plane3d> splitPlanes,
				DepSnapshot deps )
		{
			List<Pair<Geometry.Axis,UnitDouble>> splits =
					new ArrayList<Pair<Geometry.Axis,UnitDouble>>( splitPlanes.size() );
			
			for( Plane3d plane : splitPlanes ) {
				Geometry.Axis axis = Geometry.Axis.values()[ Util3D.getClosestAxis( plane.getNormal() ) ];
				UnitDouble v = new UnitDouble( -plane.w, Geometry.LU );
				splits.add( new Pair<Geometry.Axis,UnitDouble>( axis, v ) );
			}
			
			return taskSplitMeshes( toSplit, deps, splits );
		}
		
		/**
		 * Applies every split to every grid and requires at least 3 cells on each side of a cut.
		 * When no grid was split it shows a warning and returns null. Otherwise it returns a task
		 * that swaps the grids for their replacements, selects them and rewires stats of the split
		 * grids. A grid left in one piece is listed as its own replacement, so reps has one entry
		 * per grid in toSplit, in the same order.
		 */
		public static Task taskSplitMeshes( List<Grid> toSplit, DepSnapshot gridDS,
				List<Pair<Geometry.Axis,UnitDouble>> splits )
		{
			boolean atLeastOneMeshSplit = false;
			List<IPyroObject> reps = new ArrayList<IPyroObject>();			
			List<UnitDouble> xSplits = new ArrayList<UnitDouble>();
			List<UnitDouble> ySplits = new ArrayList<UnitDouble>();
			List<UnitDouble> zSplits = new ArrayList<UnitDouble>();
			// Bucket the split coordinates by axis and sort each bucket ascending. splitDivisions
			// relies on this order, because each cut is applied to the tail left by the previous
			// one.
			for( Pair<Geometry.Axis,UnitDouble> split : splits ) {
				switch( split.v1 ) {
					case X: xSplits.add( split.v2 ); break;
					case Y: ySplits.add( split.v2 ); break;
					case Z: zSplits.add( split.v2 ); break;
				}
			}
			Collections.sort( xSplits );
			Collections.sort( ySplits );
			Collections.sort( zSplits );
			List<IMeasurementStat> dependingStats = new ArrayList<IMeasurementStat>();
			
			for( Grid g : toSplit ) {
				// An axis without splits keeps its full division array as its only piece.
				List<UnitDouble[]> dxsList = Arrays.asList( new UnitDouble[][]{ g.getXDivisions() } );
				if( !xSplits.isEmpty() )
					dxsList = splitDivisions( g.getXLinePositions(), xSplits, 3 );

				List<UnitDouble[]> dysList = Arrays.asList( new UnitDouble[][]{ g.getYDivisions() } );
				if( !ySplits.isEmpty() )
					dysList = splitDivisions( g.getYLinePositions(), ySplits, 3 );
				
				List<UnitDouble[]> dzsList = Arrays.asList( new UnitDouble[][]{ g.getZDivisions() } );
				if( !zSplits.isEmpty() )
					dzsList = splitDivisions( g.getZLinePositions(), zSplits, 3 );
				
				// One fragment is built for each combination of X, Y and Z pieces, so 2 X pieces
				// and 3 Z pieces give 6 fragments. A single fragment means no cut was accepted on
				// any axis.
				List<Grid> newMeshes = createMeshes( g.getName(), g.getMinPoint(), g.getMaxPoint(),
						dxsList, dysList, dzsList );
				assert !newMeshes.isEmpty();
				
				if( newMeshes.size() == 1 ) // no split
					reps.add( g );
				else {// Add split meshes to list
					GridList fragments = new GridList( g.getName() );
					fragments.addAll( newMeshes );
					reps.add( fragments );
					atLeastOneMeshSplit = true;
					// Only grids that were actually split have their dependent stats rewired.
					dependingStats.addAll( getDependingStats( g, gridDS ) );
				}
			}
			
			// Replace the split Grids with their fragments and select the result
			if( atLeastOneMeshSplit ) {
				// The replacement runs before the new objects are selected. Each reference task
				// reads the stat's current grid now, while the stat still points at the old grid.
				PyroMod pyMod = EltaBex.getApp().getMediator();
				CompositeTask task = new CompositeTask( pyMod );
				task.addTask( Tasks.replace( toSplit, reps, true ) );
				task.addTask( new SelectTask( pyMod, reps ) );
				
				// Replace old grid references on any stats with the old grid's bounds
				dependingStats.forEach(
					( stat ) -> task.addTask( new ReplaceGridReferenceTask( stat,
						((StatGeom.GridGeom)stat.getMsrGeom()).grid ) ) );
				
				return task;
			} else {
				JOptionPane.showMessageDialog(
						EltaBex.getApp().getMainFrame(),
						Intl.intl( "Unable to split mesh.\nEach side must have at least 3 cells." ),
						Intl.intl( "Warning" ),
						JOptionPane.WARNING_MESSAGE );
				return null;
			}
		}
		
		/**
		 * Find split index such that it lies on one of the lines and as close as
		 * possible to the indicated split point.
		 * 
		 * @param lines
		 * @param splitNear
		 * @return
		 */
		public static int getSplitIndex( UnitDouble[] lines, UnitDouble splitNear ) {
			// Since lines should be sorted, binary search
			int splitOn = Arrays.binarySearch( lines, splitNear );
			if( splitOn < 0 ) {//Not Found
				splitOn = -( splitOn + 1 );
				if( 0 < splitOn && splitOn < lines.length ) {
					if( lines[ splitOn-1 ].diff( splitNear ).compareTo( lines[ splitOn ].diff( splitNear ) ) < 0 )
						splitOn--;
				}
			}
			
			return splitOn;
		}
		
		private static List<UnitDouble[]> splitDivisions( UnitDouble[] lines,
				List<UnitDouble> sortedSplits, int minCellsAlongAxis )
		{
			List<UnitDouble[]> result = new ArrayList<UnitDouble[]>();
			
			UnitDouble[] currLines = lines;
			for( int m = 0; m < sortedSplits.size(); m++ ) {
				List<UnitDouble[]> splitLines = splitLines( currLines, sortedSplits.get( m ), minCellsAlongAxis );
				if( splitLines.size() > 1 ) {
					result.add( convertPositionsToDivs( splitLines.get( 0 ) ) );
					currLines = splitLines.get( 1 );
				}
			}
			result.add( convertPositionsToDivs( currLines ) );
			
			return result;
		}
		
		/**
		 * Turns n line positions into n-1 cell widths, e.g. 0, 1, 3 becomes 1, 2. Fewer than two
		 * positions give no cells.
		 */
		private static UnitDouble[] convertPositionsToDivs( UnitDouble[] positions ) {
			if( positions.length < 2 )
				return new UnitDouble[ 0 ];
			
			UnitDouble[] divs = new UnitDouble[ positions.length - 1 ];
			
			for( int m = 0; m < positions.length - 1; m++ ) {
				UnitDouble d1 = positions[ m ];
				UnitDouble d2 = positions[ m + 1 ];
				divs[ m ] = d2.sub( d1 );
			}
			
			return divs;
		}
		
		/**
		 * Split lines where cells are not smaller than min cells away from either
		 * boundary.
		 * 
		 * @param lines Line positions.
		 * @param splitNear Area where split is desired.
		 * @param minCellsAlongAxis Minimum allowed number of cells along either side.
		 * @return List containing either 1 or 2 arrays. Either the original positions array,
		 * or the two split arrays.
		 */
		private static List<UnitDouble[]> splitLines( UnitDouble[] lines, UnitDouble splitNear,
				int minCellsAlongAxis )
		{
			int splitOn = getSplitIndex( lines, splitNear );
			
			// splitOn counts the cells to the left of the cut and lines.length-1-splitOn counts
			// those to the right, so both halves keep at least minCellsAlongAxis cells. With 10
			// lines (9 cells) and a minimum of 3, only indices 3 to 6 are accepted. The line at
			// splitOn ends the head and starts the tail, so it appears in both arrays.
			if( minCellsAlongAxis <= splitOn && splitOn <= lines.length - 1 - minCellsAlongAxis ){
				UnitDouble[] head = new UnitDouble[ splitOn + 1 ];
				UnitDouble[] tail = new UnitDouble[ lines.length - splitOn ];
				System.arraycopy( lines, 0, head, 0, head.length );
				System.arraycopy( lines, splitOn, tail, 0, tail.length );

				return Arrays.asList( new UnitDouble[][]{ head, tail } );
			} else
				return Arrays.asList( new UnitDouble[][]{ lines } );
		}
		
		/**
		 * Lays out the fragments in X-major order with Z innermost, placing each at corner ptA
		 * with a size taken from its summed divisions. After the Z loop the corner returns to
		 * minPt's Z and moves up in Y; after the Y loop it returns to minPt's Y and Z and moves up
		 * in X. Names get a two-digit running suffix, so a grid named M cut in two gives M-01 and
		 * M-02.
		 */
		private static List<Grid> createMeshes( String baseName, UnitPoint3D minPt,
				UnitPoint3D maxPt, List<UnitDouble[]> dxsList,
				List<UnitDouble[]> dysList, List<UnitDouble[]> dzsList )
		{
			List<Grid> meshes = new ArrayList<Grid>();
			int n = 1;
			
			UnitPoint3D ptA = minPt;
			for( UnitDouble[] dxs : dxsList ) {
				UnitDouble extentX = getExtent( dxs );
				for( UnitDouble[] dys : dysList ) {
					UnitDouble extentY = getExtent( dys );
					for( UnitDouble[] dzs : dzsList ) {
						UnitDouble extentZ = getExtent( dzs );
						
						UnitPoint3D ptB = ptA.add( new UnitPoint3D( extentX, extentY, extentZ ) );
						String name = String.format( "%s-%02d", baseName, n++ );
						meshes.add( new Grid( name, ptA, ptB, dxs, dys, dzs ) );

						ptA = new UnitPoint3D( ptA.xu(), ptA.yu(), ptA.zu().add( extentZ ) );
					}
					ptA = new UnitPoint3D( ptA.xu(), ptA.yu().add( extentY ), minPt.zu() );
				}
				ptA = new UnitPoint3D( ptA.xu().add( extentX ), minPt.yu(), minPt.zu() );
			}
			
			return meshes;
		}
	}
	
	public static class PartitionMeshAction extends guiAction {
		private static final long serialVersionUID = 4559122283493869453L;
		private static final ImageIcon ICON = null;
		/**
		 * Prime factor lists written by descendingPrimeFactors. The map is static, so every
		 * instance shares its entries.
		 */
		private static HashMap<Integer, List<Integer>> descendingPrimeFactors = new HashMap<>();
		
		public PartitionMeshAction() {
			super( Intl.intl( "Partition Mesh..." ), ICON );
		}
		
		@Override
		public void actionPerformed( ActionEvent evt ) {
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator();
			EltaBexSelectionModel selModel = pyMod.getSelectionModel();
			List<Grid> toSplit = getSelectedMeshes( selModel );
			
			
			HashMap<Grid, Integer> gridCellMap = new HashMap<>();
			// Cell counts are summed over all selected meshes so that divideGrids can aim for an
			// equal number of cells per partition.
			int totalCells = 0;
			for( Grid g : toSplit ) {
				int numGridCells = g.getCellCount();
				gridCellMap.put( g, numGridCells );
				totalCells += numGridCells;
			}
			PartitionMeshDlg dlg = new PartitionMeshDlg( pySim.getMainFrame(), toSplit.size() );
			if( dlg.doModal() == guiDialog.OK ) {
				HashMap<Grid, List<Pair<Geometry.Axis,UnitDouble>>> divisionMap = new HashMap<>();
				// divideGrids fills divisionMap with split coordinates per grid. An empty map
				// means no grid was given an entry, which also happens when one or fewer
				// partitions are requested.
				divideGrids( new ArrayList<>(gridCellMap.keySet()), divisionMap, totalCells, dlg.getValue() );
				
				if( divisionMap.size() == 0 )
					dlg.showFailureDlg();
				
				CompositeTask compositeTask = new CompositeTask( pyMod );				
				// A grid with an empty division list, meaning one partition, is left untouched.
				// Every other grid is split on its own, with its own dependency snapshot.
				for( Grid grid : divisionMap.keySet() ) {
					if( divisionMap.get( grid ).size() > 0 )
						compositeTask.addTask( SplitMeshAction.taskSplitMeshes( Arrays.asList( grid ),
								pyMod.getDependencies( grid ), divisionMap.get( grid ) ) );
				}
				
				pyMod.getTaskManager().exec( compositeTask, Intl.intl( "Partition Mesh" ) );
			}
				
			
		}
		
		/**
		 * Recursive search that picks a partition count for one grid and recurses on the other
		 * grids with the remaining cells and partitions. A grid's divisions are recorded only once
		 * the whole chain adds up to totalDesiredPartitions, and the return value is the number of
		 * partitions reached. Example: grids of 1000 and 3000 cells with 4 partitions give a
		 * target of 1000 cells each. If the smaller grid comes first it gets 1, the recursion
		 * gives the other grid 3, and 1 + 3 = 4 is accepted.
		 */
		private static int divideGrids( List<Grid> grids, HashMap<Grid, List<Pair<Geometry.Axis, UnitDouble>>> divisionMap,
				int totalCells, int totalDesiredPartitions ) {
			if( totalDesiredPartitions <= 1 )
				return totalDesiredPartitions;
			
			int desiredPartitionSize = totalCells / totalDesiredPartitions;
			int successfulPartitions = 0;
			
			// Reserves at least one partition for every other grid, e.g. with 4 partitions and 3
			// grids a single grid may take at most 2.
			int GRIDS_REST = grids.size() - 1;
			int maxGridPartitions = totalDesiredPartitions - GRIDS_REST;
			for( Grid grid : grids ) {
				int increment = 0;
				// The estimate rounds this grid's share of the target size. An estimate that
				// reaches the cap is lowered by the number of other grids.
				int gridPartitions = Math.round( (float)grid.getCellCount() / desiredPartitionSize );
				
				if( gridPartitions >= maxGridPartitions )
					gridPartitions -= GRIDS_REST;
				
				// Try partition counts around the estimate, alternating above and below it
				List<Pair<Geometry.Axis, UnitDouble>> gridDivisions = new ArrayList<>();					
				
				while( gridPartitions - increment > 0 && gridPartitions + increment <= maxGridPartitions ) {
					gridDivisions = getDivisions( grid, gridPartitions + increment );
					
					// A count of one needs no divisions, so an empty list is accepted when the
					// estimate is one. In that case only increment 0 is ever tried, because the
					// loop ends before the next step.
					if( gridDivisions.size() > 0 || gridPartitions == 1 ) {
						successfulPartitions = gridPartitions + increment;
						ArrayList<Grid> gridsRest = new ArrayList<>( grids );
						gridsRest.remove( grid );
							
						int restPartitions = totalDesiredPartitions - (gridPartitions + increment); 
						int restCellCount = totalCells - grid.getCellCount();
						
						successfulPartitions += divideGrids( gridsRest, divisionMap, restCellCount, restPartitions );
						// Only a complete assignment records this grid; otherwise the search goes
						// on to the next count.
						if( successfulPartitions == totalDesiredPartitions ) {
							divisionMap.put( grid, gridDivisions );
							return successfulPartitions;
						}
					}
					// increment steps through 0, 1, -1, 2, -2 and so on. The counts tried are the
					// estimate, then one above it, one below, two above, and so on.
					increment = increment > 0 ? increment * -1 : (increment - 1) * -1;
				}
			}
			
			return successfulPartitions;
		}
		
		/**
		 * Factors num by trial division and sorts the factors largest first. For 12, i = 2 divides
		 * twice, leaving 3, then i = 3 divides once, giving 3, 2, 2. Because num shrinks as each
		 * factor is removed, every i that divides is prime. For 0 or 1 the list is empty.
		 */
		private static List<Integer> descendingPrimeFactors( int num ) {
			if( descendingPrimeFactors.containsKey( num ) )
				return descendingPrimeFactors.get( num );
			
			List<Integer> factors = new ArrayList<>();
			for( int i = 2; i <= num; ++i ) {
				while( num % i == 0 ){
					factors.add( i );
					num /= i;
				}
			}
			Collections.sort( factors, Collections.reverseOrder() );
			descendingPrimeFactors.put( num, factors );
			
			return factors;
		}
		
		/**
		 * Length of the box along one axis, taken as the difference between the axis values at its
		 * two corners.
		 */
		private static UnitDouble getAxisLength( Geometry.Axis axis, AABox bounds ) {
			UnitDouble max = axis.getVal(bounds.getMin());
			UnitDouble min = axis.getVal(bounds.getMax());
			return max.diff(min);
		}
		
		/**
		 * Per-axis state for getDivisions. cellCount is the axis cell count raised to at least 3
		 * and caps the number of divisions. partitionCellCount starts at the real count and later
		 * holds the cells in one piece. divisionLength is the current piece length, cellLength the
		 * cell size, and numDivisions the sum of the factors applied so far.
		 */
		private static class Division {
			public Geometry.Axis axis;
			public int cellCount;
			public int partitionCellCount;
			public UnitDouble divisionLength;
			public UnitDouble cellLength;
			public int numDivisions;
			
			Division( Geometry.Axis axis, int cellSegment, UnitDouble divisionLength, UnitDouble cellLength ) {
				this( axis, cellSegment, divisionLength, cellLength, 0 );
			}
			Division( Geometry.Axis axis, int cellCount, UnitDouble divisionLength, UnitDouble cellLength,
					int numDivisions )
			{
				this.axis = axis;
				this.cellCount = cellCount < 3 ? 3 : cellCount;
				this.partitionCellCount = cellCount;
				this.divisionLength = divisionLength;
				this.cellLength = cellLength;
				this.numDivisions = numDivisions;
			}
		}
		
		/**
		 * Each prime factor of partitionCount, largest first, is applied to the axis whose pieces
		 * hold the most cells, and that axis's piece length is divided by the factor. Returns an
		 * empty list if an axis would get more divisions than a third of its cells allows. Callers
		 * therefore treat an empty list as failure, except for a count of one.
		 */
		private static List<Pair<Geometry.Axis, UnitDouble>> getDivisions( Grid grid, int partitionCount ) {
			List<Pair<Geometry.Axis, UnitDouble>> divisions = new ArrayList<Pair<Geometry.Axis, UnitDouble>>();
			if( partitionCount == 1 ) return divisions;
			
			AABox bounds = grid.getGridGeom().getBoundingBox( new AABox() );
			
			List<Division> axesDivisions = Arrays.asList(
					new Division( Geometry.Axis.X, 
							grid.getXDivisions().length,
							getAxisLength( Geometry.Axis.X, bounds ),
							grid.getXDivisionLength() ),
					
					new Division( Geometry.Axis.Y,
							grid.getYDivisions().length,
							getAxisLength( Geometry.Axis.Y, bounds ),
							grid.getYDivisionLength() ),
							
					new Division( Geometry.Axis.Z,
							grid.getZDivisions().length,
							getAxisLength( Geometry.Axis.Z, bounds ),
							grid.getZDivisionLength() )
					);
			
			for( int factor : descendingPrimeFactors( partitionCount ) ) {				
				assert( axesDivisions.size() > 0 );
				
				// Divide the axis with the most cells per partition first
				Collections.sort( axesDivisions, ( a, b ) -> {
					if(a.partitionCellCount == b.partitionCellCount) return 0;
					return a.partitionCellCount <= b.partitionCellCount ? 1 : -1;
				} );
					
				Division maxLength = axesDivisions.get( 0 );
				// Example: 30 cells on an axis allow accumulated divisions up to 10, so with 5
				// already applied a factor of 7 fails. No coordinates have been added yet at this
				// point, so the list returned is empty.
				if( maxLength.cellCount / 3 < ( maxLength.numDivisions + factor ) )
					return divisions;
				
				UnitDouble newLength = new UnitDouble(
						maxLength.divisionLength.getRawValue() / factor,
						maxLength.divisionLength.getUnit() );
				// The cells per piece are the new piece length over the cell size, rounded down,
				// e.g. 6 m divided by factor 2 with 0.5 m cells gives 3 m and 6 cells.
				int newCellSegment = (int)Math.floor( newLength.getRawValue() / maxLength.cellLength.getRawValue() );
				
				maxLength.partitionCellCount = newCellSegment;
				maxLength.divisionLength = newLength;
				maxLength.numDivisions += factor;
			}
			
			for( Division division : axesDivisions ) {
				double min = division.axis.getVal( bounds.getMin() ).getRawValue();
				double max = division.axis.getVal( bounds.getMax() ).getRawValue();
				double segment = division.divisionLength.getRawValue();
				// Emits cut coordinates min + segment, min + 2 segments and so on, up to one
				// segment past max, with the bound compared at 0.001 tolerance through theUtil.le.
				// Coordinates at or beyond the far edge map to the last line or past it in
				// getSplitIndex, and splitLines rejects those. An axis that was never divided
				// therefore yields only such edge values and is not cut.
				for( double i = min; theUtil.le( i, max, .001 ); i += segment )
					divisions.add( new Pair<>( division.axis,
							new UnitDouble( i + segment, division.divisionLength.getUnit() ) ) );
			}
			
			return divisions;
		}
	}
	
	public static class RefineMeshAction extends guiAction {
		private static final long serialVersionUID = -2817785711358139596L;
		private static final ImageIcon ICON = null;

		public RefineMeshAction() {
			super( Intl.intl( "Refine Mesh..." ), ICON );
		}
		
		@Override
		public void actionPerformed( ActionEvent e ) {
			// Collects every other grid known to the grid manager, in its order and excluding the
			// selection, and passes both groups to the refine dialog.
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator();
			EltaBexSelectionModel selModel = pyMod.getSelectionModel();
			List<Grid> toRefine = getSelectedMeshes( selModel );
			Collection<Grid> allOtherGrids = new LinkedHashSet<Grid>(
					pyMod.getGridManager().flatten() );
			allOtherGrids.removeAll( toRefine );
			
			RefineMeshDlg dlg = new RefineMeshDlg(
					pySim.getMainFrame(), toRefine, allOtherGrids );
			
			if( dlg.doModal() == guiDialog.OK ) {
				// Coarsening asks for confirmation only when some selected mesh has uneven cell
				// widths; cancelling returns without changes.
				if( dlg.isCoarsen() ) {
					boolean uniform = true;
					for( Grid g : toRefine )
						uniform &= isUniform( g, 1E-6 );
					if( !uniform ) {
						int confirm = JOptionPane.showConfirmDialog( EltaBex.getApp().getMainFrame(),
								Intl.intl( "Unable to maintain non-uniform meshes after coarsen.\n" +
										"Meshes will become uniform. Continue?" ),
								Intl.intl( "Warning" ),
								JOptionPane.OK_CANCEL_OPTION );
						
						if( confirm != JOptionPane.OK_OPTION )
							return;
					}
				}
				
				// Every selected grid is refined by the same cell-count factor inside one undoable
				// composite.
				CompositeTask task = new CompositeTask( pyMod );				
				double cellCountfactor = dlg.getValue();
				for( Grid g : toRefine )
					task.addTask( g.taskRefine( cellCountfactor ) );
				
				pyMod.getTaskManager().exec( task, Intl.intl( "Refine Mesh" ) );
			}
		}
		
		/**
		 * A grid counts as uniform only when all three axes pass; tol is in metres.
		 */
		private boolean isUniform( Grid g, double tol ) {
			return isUniform( g.getXDivisions(), tol ) &&
					isUniform( g.getYDivisions(), tol ) &&
					isUniform( g.getZDivisions(), tol );
		}
		
		/**
		 * Compares only neighbouring widths, so each step must stay within tol. Arrays with 0 or 1
		 * widths count as uniform.
		 */
		private boolean isUniform( UnitDouble[] vals, double tol ) {
			for( int i = 1; i < vals.length; ++i ) {
				if( tol < vals[ i-1 ].diff( vals[i] ).getValue( SI.METER ) )
					return false;
			}
			
			return true;
		}
	}
	
	public static class MergeMeshAction extends guiAction {
		private static final long serialVersionUID = -4791693111614498239L;
		private static final ImageIcon ICON = null;

		public MergeMeshAction() {
			super( Intl.intl( "Merge Meshes" ), ICON );
		}
		
		/**
		 * True only when the selection holds nothing but meshes or mesh containers and these
		 * flatten to at least two meshes.
		 */
		public static boolean isMergeOptionAvailable( EltaBexSelectionModel sm ) {
			// Exclusively selecting two or more meshes
			IFilteredCollection<IPyroObject> selGrids = 
					sm.getSelected( IPyroObject.class, Grid.class, GridList.class );
			
			return selGrids.isExclusive() && 1 < getSelectedMeshes( sm ).size();
		}
		
		@Override
		public void actionPerformed( ActionEvent e ) {
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator();
			EltaBexSelectionModel selModel = pyMod.getSelectionModel();
			List<Grid> toMerge = getSelectedMeshes( selModel );
			AABox allBounds = null;
			
			// Calculate unified bounds of selected meshes
			for( Grid g : toMerge ) {
				if( allBounds == null )
					allBounds = new AABox( g.getBounds() );
				else
					allBounds.add( g.getBounds() );
			}
			
			// Find the axes along which the meshes differ from the unified bounds
			final double tol = 1E-6;
			// One bit per axis, set when some mesh's extent on that axis differs from the union by
			// more than tol. Meshes lined up along X set only the X bit.
			byte diffAxes = 0, xFlag = 1, yFlag = 2, zFlag = 4;
			
			for( Grid g : toMerge ) {
				AABox gridBounds = g.getBounds();
				
				if( !theUtil.eq0( gridBounds.getMinX() - allBounds.getMinX(), tol ) ||
						!theUtil.eq0( gridBounds.getMaxX() - allBounds.getMaxX(), tol ) )
					diffAxes |= xFlag;
				
				if( !theUtil.eq0( gridBounds.getMinY() - allBounds.getMinY(), tol ) ||
						!theUtil.eq0( gridBounds.getMaxY() - allBounds.getMaxY(), tol ) )
					diffAxes |= yFlag;
				
				if( !theUtil.eq0( gridBounds.getMinZ() - allBounds.getMinZ(), tol ) ||
						!theUtil.eq0( gridBounds.getMaxZ() - allBounds.getMaxZ(), tol ) )
					diffAxes |= zFlag;
			}
			
			// x & (x - 1) clears the lowest set bit, so the result is nonzero exactly when two or
			// more axes differ. For example, 3 & 2 = 2 is rejected and 4 & 3 = 0 passes. Meshes
			// that match on every axis leave diffAxes at 0 and pass.
			if( diffAxes != 0 && (diffAxes & (diffAxes - 1)) != 0 ) {
				JOptionPane.showMessageDialog(
						pySim.getMainFrame(),
						Intl.intl( "Unable to merge meshes.\n" +
								"Meshes differ in more than one axis." ),
						Intl.intl( "Error" ),
						JOptionPane.WARNING_MESSAGE );

				return;
			}
			
			// Determine if cells are all the same size
			boolean[] uniformAcrossMeshes = new boolean[]{ true, true, true };
			boolean[] uniformWithinEachMesh = new boolean[]{ true, true, true };
			UnitPoint3D sz0 = null;
			// getCellSize receives the shared flag array. Each axis of uniformAcrossMeshes is then
			// and-ed with that flag and with whether the cell size matches the first mesh's within
			// tol.
			for( Grid g : toMerge ) {
				if( sz0 == null )
					sz0 = g.getCellSize( uniformWithinEachMesh );
				else {
					UnitPoint3D sz = g.getCellSize( uniformWithinEachMesh );
					uniformAcrossMeshes[0] &= uniformWithinEachMesh[0] &&
							sz0.xu().diff( sz.xu() ).getValue( SI.METER ) <= tol;
					uniformAcrossMeshes[1] &= uniformWithinEachMesh[1] &&
							sz0.yu().diff( sz.yu() ).getValue( SI.METER ) <= tol;
					uniformAcrossMeshes[2] &= uniformWithinEachMesh[2] &&
							sz0.zu().diff( sz.zu() ).getValue( SI.METER ) <= tol;
				}
			}
			
			final byte diffAxesBits = diffAxes;
			// Orders the meshes by min coordinate along the single differing axis. With no
			// differing axis the comparator returns 0, and Collections.sort, being stable, keeps
			// the selection order.
			Collections.sort( toMerge, new Comparator<Grid>() {
				@Override
				public int compare( Grid o1, Grid o2 ) {
					if( (diffAxesBits&1) != 0 )
						return Double.compare( o1.getMinPoint().x( SI.METER ), o2.getMinPoint().x( SI.METER ) );
					else if( (diffAxesBits&2) != 0 )
						return Double.compare( o1.getMinPoint().y( SI.METER ), o2.getMinPoint().y( SI.METER ) );
					else if( (diffAxesBits&4) != 0 )
						return Double.compare( o1.getMinPoint().z( SI.METER ), o2.getMinPoint().z( SI.METER ) );
					else
						return 0;
				}
				
			});
			byte disjoint = 0;
			// Each neighbouring pair sets an axis bit when the next mesh's min is not at the
			// previous mesh's max within tol. Only the differing axis's bit is tested below, since
			// on matching axes min and max differ anyway.
			for( int i = 1; i < toMerge.size(); ++i ) {
				AABox m0 = toMerge.get( i-1 ).getBounds();
				AABox m1 = toMerge.get( i ).getBounds();
				
				// Nonzero bits indicate disjoint in the associated axis
				disjoint |= tol < Math.abs(m1.getMinX() - m0.getMaxX()) ? 1 : 0;
				disjoint |= tol < Math.abs(m1.getMinY() - m0.getMaxY()) ? 2 : 0;
				disjoint |= tol < Math.abs(m1.getMinZ() - m0.getMaxZ()) ? 4 : 0;
			}
			if( (diffAxes & disjoint) != 0 ) {
				JOptionPane.showMessageDialog(
						pySim.getMainFrame(),
						Intl.intl( "Unable to merge meshes.\n" +
								"Meshes must be adjacent." ),
						Intl.intl( "Error" ),
						JOptionPane.WARNING_MESSAGE );

				return;
			}
			
			// Create new mesh
			String name = String.format( Intl.intl( "%s-merged" ), toMerge.get( 0 ).getName() );
			// The merged mesh starts as a grid built from the first mesh's local geometry and
			// grows by one neighbour at a time.
			Grid g = new Grid( name, (Grid.GridGeom)toMerge.get( 0 ).getGeom().getLocalGeom() );
			
			// Merge divisions in each axis
			for( int i = 1; i < toMerge.size(); ++i ) {
				Grid g0 = g;
				Grid g1 = toMerge.get( i );
				// Only the differing axis concatenates divisions. Other axes keep the accumulated
				// grid's divisions, whose extent the earlier checks showed to match. The new
				// bounds are the union of the accumulated grid and the next one.
				UnitDouble[] xdivs = (diffAxes&1) == 0 ? g0.getXDivisions() : merge( g0.getXDivisions(), g1.getXDivisions() );
				UnitDouble[] ydivs = (diffAxes&2) == 0 ? g0.getYDivisions() : merge( g0.getYDivisions(), g1.getYDivisions() );
				UnitDouble[] zdivs = (diffAxes&4) == 0 ? g0.getZDivisions() : merge( g0.getZDivisions(), g1.getZDivisions() );
				AABox bounds = getUnifiedBounds( Arrays.asList( g0, g1 ) );
				UnitPoint3D min = new UnitPoint3D( bounds.getMin(), SI.METER );
				UnitPoint3D max = new UnitPoint3D( bounds.getMax(), SI.METER );
				g = new Grid( g.getName(), min, max, xdivs, ydivs, zdivs );
			}
			
			//Get unique parent containers of merged grids
			Set<GridList> parentGrids = new LinkedHashSet<GridList>();
			// getParent is cast to GridList, and the set keeps each container once, in encounter
			// order.
			for( Grid mergeGrid : toMerge )	parentGrids.add( (GridList)mergeGrid.getParent() );
			// If all grids of a single container are merged, delete that container
			// and give its name to the merged grid when the name is free
			GridList deleteParent = null, firstContainer = parentGrids.iterator().next();
			// The container is dissolved only when every merged mesh comes from it and it holds no
			// other mesh.
			if( parentGrids.size() == 1 && firstContainer.flatten().size() == toMerge.size() )
				deleteParent = firstContainer;
			
			// Get dependencies
			DepSnapshot gridDS = pyMod.getDependencies( toMerge );
			List<IMeasurementStat> dependingStats = new ArrayList<IMeasurementStat>();
			for( Grid grid : toMerge )	dependingStats.addAll( getDependingStats( grid, gridDS ) );
			
			// Task order: delete the source meshes, optionally delete the emptied container, add
			// the merged grid to the manager root, select it, then rewire the dependent stats
			// gathered before any change.
			CompositeTask task = new CompositeTask( pyMod );
			task.addTask( Tasks.delete( toMerge ) );
			if( deleteParent != null && deleteParent != pyMod.getGridManager() ){
				// The grid manager root is never deleted. The merged grid takes the container's
				// name only when getAll on the manager finds nothing under that name.
				if( pyMod.getGridManager().getAll( deleteParent.getName() ).isEmpty() )
					g.setName( deleteParent.getName() );
				task.addTask( Tasks.delete( deleteParent ) );
			}
			task.addTask( new AddTask<Grid>( pyMod.getGridManager(), g ) );
			task.addTask( new SelectTask( pyMod, g ) );
			
			// Replace old grid references on any stats with the old grid's bounds
			dependingStats.forEach(
				(stat) -> task.addTask( new ReplaceGridReferenceTask( stat,
					((StatGeom.GridGeom)stat.getMsrGeom()).grid ) ) );
			
			pyMod.getTaskManager().exec( task, Intl.intl( "Merge Meshes" ) );
		}
		
		/**
		 * Appends arr1 after arr0, keeping each array's order, so neighbours sorted by position
		 * give divisions in increasing position.
		 */
		private UnitDouble[] merge( UnitDouble[] arr0, UnitDouble[] arr1 ){
			UnitDouble[] merged = new UnitDouble[ arr0.length + arr1.length ];
			System.arraycopy( arr0, 0, merged, 0, arr0.length );
			System.arraycopy( arr1, 0, merged, arr0.length, arr1.length );
			return merged;
		}
		
		/**
		 * Union of the grids' bounds; null for an empty collection.
		 */
		private AABox getUnifiedBounds( Collection<Grid> grids ){
			AABox bounds = null;
			for( Grid g : grids ) {
				if( bounds == null )
					bounds = g.getBounds();
				else
					bounds.add( g.getBounds() );
			}
			return bounds;
		}
	}
	
	/**
	 * Undoable task that detaches a measurement stat from a grid. Running it gives the stat a
	 * fixed box of the grid's bounds as read at run time, and undoing it points the stat back at
	 * the grid. Split and merge queue it because the referenced grid is replaced.
	 */
	private static class ReplaceGridReferenceTask extends AUndoableTask {
		private final IMeasurementStat d_stat;
		private final Grid d_grid;
		
		public ReplaceGridReferenceTask( IMeasurementStat stat, Grid grid ) {
			d_stat = stat;
			d_grid = grid;
		}
		
		@Override
		public void undo() {
			d_stat.setGeom( GeomNodeUtil.newNode( new StatGeom.GridGeom( d_grid ) ) );
		}
		
		@Override
		public void run() {
			d_stat.setGeom( GeomNodeUtil.newNode( new AABoxGeom( d_grid.getBounds() ) ) );
		}
	}
	
	/**
	 * Dialog with a combo box of all grids, filtered to those in chooseFrom, under a label saying
	 * the selected meshes have different cell sizes. getSelectedMesh returns the chosen grid.
	 */
	private static class MeshChooserDlg extends guiDialog {
		private static final long serialVersionUID = 7314096068036393842L;
		private GridComboBox d_cbMeshes;
		
		public MeshChooserDlg( Window owner, String title, GridList allGrids,
				final Collection<Grid> chooseFrom ) {
			super( owner, title, 9 );
			
			d_cbMeshes = new GridComboBox( allGrids );
			d_cbMeshes.setFilter( new Predicate<Grid>() {
				@Override
				public boolean test( Grid g ) {
					return chooseFrom.contains( g );
				}
			} );
			
			// Layout controls
			GridBagHelper baggins = new GridBagHelper( getDialogPane() );
			baggins.addFilledRow( new guiLabel( Intl.intl( "The selected meshes have different cell sizes." ) ) );
			baggins.addRow( new guiLabel( Intl.intl( "Use Cell Size from Mesh: " ) ), d_cbMeshes );
		}
		
		public Grid getSelectedMesh() { return d_cbMeshes.getSelectedItem(); }
	}
	
	/**
	 * Takes a dependency snapshot of the grid and keeps only measurement stats whose measured
	 * geometry is a GridGeom. That is the only kind the callers can cast to read its grid for
	 * ReplaceGridReferenceTask.
	 */
	private static List<IMeasurementStat> getDependingStats( Grid grid, DepSnapshot ds ) {
		List<IMeasurementStat> stats = new ArrayList<IMeasurementStat>();
		ds.takeSnapshot( grid );
		for( Dependency dep : ds.getDependents( grid ) ) {
			IDirectDependent depObj = dep.source;
			if( !(depObj instanceof IMeasurementStat) ) continue;
			IMeasurementStat stat = (IMeasurementStat)depObj;
			if( !(stat.getMsrGeom() instanceof StatGeom.GridGeom) ) continue;
			stats.add( stat );
		}
		
		return stats;
	}
}
