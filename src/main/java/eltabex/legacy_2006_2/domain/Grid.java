/*
 * Describes a rectangular FDS computational mesh: its corner points, per-axis arrays of cell
 * widths, a name and a list of attached vents. Widths are stored rather than positions; the
 * line-position getters rebuild coordinates as running sums from the minimum corner.
 * getInputRecords writes GRID and PDIM records, plus TRNX/TRNY/TRNZ stretching records for any
 * axis whose widths are not all equal. State changes go through imprint, which copies another grid
 * under paused updates and fires one change event. ImprintGridTask builds on imprint to give
 * undoable edits.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

public class Grid extends ADomainObject<PyroMod> implements Serializable,
      IFDSRenderable, IPyroObject {
   static final long serialVersionUID = 1;

   //
   // private part
   //
   private UnitPoint3D d_minPoint;
   private UnitPoint3D d_maxPoint;

   /**
    * Each array holds one width per cell along its axis, so its length is the cell count written
    * as IBAR, JBAR or KBAR.
    */
   private UnitDouble[] d_x;
   private UnitDouble[] d_y;
   private UnitDouble[] d_z;
   private String d_name = null;

   private Vector<Vent> d_attachedVents;
   /**
    * Smallest cell width across the x and y axes, kept for FDS minimum-size checks and recomputed
    * whenever the widths are replaced.
    */
   private UnitDouble d_minxyDim;

   //
   // static part
   //
   private static final Hashtable<String, ValueRange> d_ranges = new Hashtable<String, ValueRange>(
         2 );

   static {
      // Input-record field names map to allowed ranges, each built with a minimum of 1;
      // getValueRange returns null for any other name.
      d_ranges.put( "IBAR", IntValueRange.createCheckedMin( 1, false ) );
      d_ranges.put( "JBAR", IntValueRange.createCheckedMin( 1, false ) );
      d_ranges.put( "KBAR", IntValueRange.createCheckedMin( 1, false ) );
   }

   public static ValueRange getValueRange( String field ) {
      return d_ranges.get( field );
   }

   //
   // constructors
   //
   public Grid( String name ) {
      // Default mesh of 10 x 10 x 3 m split into 20, 20 and 6 cells, giving 0.5 m cells on every
      // axis.
      UnitPoint3D min = new UnitPoint3D( 0, 0, 0, SI.METER );
      UnitPoint3D max = new UnitPoint3D( 10, 10, 3, SI.METER );
      init( min, max, makeUniformDivisions( 20, min.xu(), max.xu() ),
            makeUniformDivisions( 20, min.yu(), max.yu() ), makeUniformDivisions(
                  6, min.zu(), max.zu() ), name );
   }

   /**
    * Splits each axis between the two corners into the given number of equal cells via
    * makeUniformDivisions.
    */
   public Grid( UnitPoint3D minPoint, UnitPoint3D maxPoint, int xCells,
         int yCells, int zCells, String name ) {
      init( minPoint, maxPoint, makeUniformDivisions( xCells, minPoint.xu(),
            maxPoint.xu() ), makeUniformDivisions( yCells, minPoint.yu(),
            maxPoint.yu() ), makeUniformDivisions( zCells, minPoint.zu(),
            maxPoint.zu() ), name );
   }

   /**
    * The width arrays are stored as given, not copied, so later changes to them by the caller show
    * in this grid.
    */
   public Grid( UnitPoint3D minPoint, UnitPoint3D maxPoint,
         UnitDouble[] xCellWidths, UnitDouble[] yCellWidths,
         UnitDouble[] zCellWidths, String name ) {
      init( minPoint, maxPoint, xCellWidths, yCellWidths, zCellWidths, name );
   }

   //
   // private
   //
   private void init( UnitPoint3D minPoint, UnitPoint3D maxPoint,
         UnitDouble[] xCellWidths, UnitDouble[] yCellWidths,
         UnitDouble[] zCellWidths, String name ) {
      d_minPoint = minPoint;
      d_maxPoint = maxPoint;
      d_x = xCellWidths;
      d_y = yCellWidths;
      d_z = zCellWidths;
      d_attachedVents = new Vector<Vent>();
      d_name = name;
      // Needs at least one x width because it reads d_x[0] for the unit; with x widths of 0.5 m
      // and y widths of 0.25 m, the value is 0.25.
      d_minxyDim = new UnitDouble( Math.min( getMinSpace( d_x ),
            getMinSpace( d_y ) ), d_x[0].getUnit() );
   }

   private void readObject( ObjectInputStream in ) throws IOException,
         ClassNotFoundException {
      in.defaultReadObject();
      // Streams that lack a stored minimum leave it null, so it is rebuilt from the deserialized
      // widths.
      if ( d_minxyDim == null ) d_minxyDim = new UnitDouble( Math.min(
            getMinSpace( d_x ), getMinSpace( d_y ) ), d_x[0].getUnit() );
   }

   private double getMinSpace( UnitDouble[] vals ) {
      // Each width is read in its own unit, so the numbers are only comparable when all entries
      // share a unit; an empty array yields Double.MAX_VALUE.
      double min = Double.MAX_VALUE;
      for ( int i = 0; i < vals.length; i++ )
         min = Math.min( min, vals[i].getValue( vals[i].getUnit() ) );
      return min;
   }

   //
   // public
   //
   public Object clone() {
      // imprint copies this grid into the clone, giving it its own point and width objects instead
      // of the ones super.clone shared.
      Grid clone = (Grid) super.clone();
      clone.imprint( this );
      return clone;
   }

   public Task taskImprint( Grid g ) {
      return new ImprintGridTask( this, g );
   }

   public void imprint( Grid g ) {
      // A grid must not be imprinted from itself; the updates pause until resumeUpdates sends a
      // single OBJECT_CHANGED event for the whole copy.
      assert this != g;
      pauseUpdates( false );
      d_name = g.d_name;
      d_minPoint = (UnitPoint3D) g.d_minPoint.clone();
      d_maxPoint = (UnitPoint3D) g.d_maxPoint.clone();
      d_x = new UnitDouble[g.d_x.length];
      for ( int m = 0; m < g.d_x.length; m++ )
         d_x[m] = (UnitDouble) g.d_x[m].clone();
      d_y = new UnitDouble[g.d_y.length];
      for ( int m = 0; m < g.d_y.length; m++ )
         d_y[m] = (UnitDouble) g.d_y[m].clone();
      d_z = new UnitDouble[g.d_z.length];
      for ( int m = 0; m < g.d_z.length; m++ )
         d_z[m] = (UnitDouble) g.d_z[m].clone();
      if ( g.d_attachedVents != null ) {
         d_attachedVents = new Vector<Vent>( g.d_attachedVents.size() );
         // A new vector is built, but the Vent objects inside it are shared with the source grid.
         for ( Vent vent : g.d_attachedVents )
            d_attachedVents.add( vent );
      }
      else d_attachedVents = null;
      d_minxyDim = new UnitDouble( Math.min( getMinSpace( d_x ),
            getMinSpace( d_y ) ), d_x[0].getUnit() );
      System.out.println( "updating grid " + getDomains().size() );
      resumeUpdates( new GridDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );
   }

   /**
    * Use this value to do FDS minimum space checks.
    */
   public UnitDouble getMinXYDim() {
      return d_minxyDim;
   }

   public boolean equals( Object o ) {
      if ( !( o instanceof Grid ) ) return false;

      Grid g = (Grid) o;

      // Arrays of different lengths fail before any element-wise comparison, so the loops below
      // never index past either array.
      if ( d_x.length != g.d_x.length || d_y.length != g.d_y.length
            || d_z.length != g.d_z.length ) return false;

      for ( int m = 0; m < d_x.length; m++ ) {
         if ( !d_x[m].equals( g.d_x[m] ) ) return false;
      }

      for ( int m = 0; m < d_y.length; m++ ) {
         if ( !d_y[m].equals( g.d_y[m] ) ) return false;
      }

      for ( int m = 0; m < d_z.length; m++ ) {
         if ( !d_z[m].equals( g.d_z[m] ) ) return false;
      }

      // Names match case-insensitively, and points and vent lists must both be null or equal.
      return d_name.equalsIgnoreCase( g.d_name )

      && ( d_minPoint == null ? g.d_minPoint == null : d_minPoint
            .equals( g.d_minPoint ) )

      && ( d_maxPoint == null ? g.d_maxPoint == null : d_maxPoint
            .equals( g.d_maxPoint ) )

      && ( d_attachedVents == null ? g.d_attachedVents == null : d_attachedVents
            .equals( g.d_attachedVents ) );
   }

   public static UnitDouble[] makeUniformDivisions( int numDivs,
         UnitDouble min, UnitDouble max ) {
      UnitDouble[] divs = new UnitDouble[numDivs];
      Unit u = SI.METER;
      // Computed in meters: dividing 0 to 10 m into 20 gives 0.5 m; numDivs of 0 returns an empty
      // array.
      double width = ( max.getValue( u ) - min.getValue( u ) ) / (double) numDivs;
      // Every slot refers to the same UnitDouble instance.
      Arrays.fill( divs, new UnitDouble( width, u ) );
      return divs;
   }

   private void setName( String name ) {
      d_name = name;
      fireDomainEvent( new GridDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );
   }

   public Task taskSetName( String name ) {
      return new ASetNameTask( name ) {
         public void setName( String newName ) {
            Grid.this.setName( newName );
         }

         protected String getName() {
            return Grid.this.getName();
         }
      };
   }

   /**
    * Get the mesh's name
    */
   public String getName() {
      return d_name;
   }

   public UnitPoint3D getMinPoint() {
      return d_minPoint;
   }

   public UnitPoint3D getMaxPoint() {
      return d_maxPoint;
   }

   public UnitDouble[] getXDivisions() {
      return d_x;
   }

   public UnitDouble[] getYDivisions() {
      return d_y;
   }

   public UnitDouble[] getZDivisions() {
      return d_z;
   }

   /**
    * Builds boundary coordinates as running sums of the widths starting at minPos, so n widths
    * give n + 1 positions; min 0 with widths 0.5, 0.5 and 1 gives 0, 0.5, 1 and 2.
    */
   private UnitDouble[] convertDivisionsToPositions( UnitDouble minPos,
         UnitDouble maxPos, UnitDouble[] divisions ) {
      UnitDouble[] positions = new UnitDouble[divisions.length + 1];
      positions[0] = minPos;

      for ( int i = 1; i < positions.length; i++ ) {
         // Each position is cloned from the previous one before adding, so entries are separate
         // objects and minPos itself is never the target of add.
         positions[i] = (UnitDouble) positions[i - 1].clone();
         positions[i] = positions[i].add( divisions[i - 1] );
      }

      return positions;
   }

   public UnitDouble[] getXLinePositions() {
      return convertDivisionsToPositions( d_minPoint.xu(), d_maxPoint.xu(), d_x );
   }

   public UnitDouble[] getYLinePositions() {
      return convertDivisionsToPositions( d_minPoint.yu(), d_maxPoint.yu(), d_y );
   }

   public UnitDouble[] getZLinePositions() {
      return convertDivisionsToPositions( d_minPoint.zu(), d_maxPoint.zu(), d_z );
   }

   //
   // IFDSRenderable
   //
   public String getFDSType() {
      return "GRID";
   }

   /**
    * Widths and corners are converted to the FDS length unit first, and each axis is flagged
    * non-uniform as soon as any width differs from its first width.
    */
   public void getInputRecords( Collection<FDSInputRecord> recs ) {

      double[] xs = new double[d_x.length];
      double[] ys = new double[d_y.length];
      double[] zs = new double[d_z.length];
      boolean xUniform = true;
      boolean yUniform = true;
      boolean zUniform = true;
      Unit u = FdsSISystem.getInstance().getLengthUnit();

      for ( int i = 0; i < xs.length; i++ ) {
         xs[i] = d_x[i].getValue( u );
         if ( xs[i] != xs[0] ) xUniform = false;
      }

      for ( int i = 0; i < ys.length; i++ ) {
         ys[i] = d_y[i].getValue( u );
         if ( ys[i] != ys[0] ) yUniform = false;
      }

      for ( int i = 0; i < zs.length; i++ ) {
         zs[i] = d_z[i].getValue( u );
         if ( zs[i] != zs[0] ) zUniform = false;
      }

      FDSInputRecord gridRec = new FDSInputRecord();
      gridRec.setComment( d_name );
      gridRec.setType( "GRID" );
      // The bar counts are the number of cells per axis, that is, the lengths of the width arrays.
      gridRec.setValue( "IBAR", d_x.length );
      gridRec.setValue( "JBAR", d_y.length );
      gridRec.setValue( "KBAR", d_z.length );
      recs.add( gridRec );

      FDSInputRecord pdimRec = new FDSInputRecord();
      pdimRec.setComment( d_name );
      pdimRec.setType( "PDIM" );
      pdimRec.setValue( "XBAR0", getMinPoint().x( u ) );
      pdimRec.setValue( "YBAR0", getMinPoint().y( u ) );
      pdimRec.setValue( "ZBAR0", getMinPoint().z( u ) );
      pdimRec.setValue( "XBAR", getMaxPoint().x( u ) );
      pdimRec.setValue( "YBAR", getMaxPoint().y( u ) );
      pdimRec.setValue( "ZBAR", getMaxPoint().z( u ) );
      recs.add( pdimRec );

      // Uniform axes need no stretching records, because GRID and PDIM already define equal cells.
      if ( !xUniform ) {
         double length = getMaxPoint().x( u ) - getMinPoint().x( u );
         addTRNRecords( recs, getMinPoint().x( u ), xs, length, "TRNX" );
      }
      if ( !yUniform ) {
         double length = getMaxPoint().y( u ) - getMinPoint().y( u );
         addTRNRecords( recs, getMinPoint().y( u ), ys, length, "TRNY" );
      }
      if ( !zUniform ) {
         double length = getMaxPoint().z( u ) - getMinPoint().z( u );
         addTRNRecords( recs, getMinPoint().z( u ), zs, length, "TRNZ" );
      }
   }

   /*
    * @param c This will collect all the new input records. @param min the
    * minimum value for this axis @param sizes and array of cell sizes
    * along this axis @param length The length of this axis, used to
    * normalize the TRN funciton. @param recName The name of the input
    * deck record for this axis (TRNX, TRNY or TRNZ)
    */
   private void addTRNRecords( Collection c, double min, double[] sizes,
         double length, String recName ) {
      // Takes the first registered domain, so the grid must belong to at least one PyroMod when
      // this runs.
      if ( sizes.length <= 0 ) return;
      // get the mesh number
      PyroMod pyMod = getDomains().iterator().next();
      GridList gList = pyMod.getGridManager();
      // indexOf is 0-based, so adding one gives a 1-based mesh number; the result is 0 if the grid
      // is not in the list.
      int gridno = gList.indexOf( this ) + 1;

      double numDivisions = (double) sizes.length;

      // Walks runs of equal widths; at each change, one record pairs CC, where the boundary would
      // lie if all cells were equal, with PC, where it actually lies.
      double ccCurrent, pc;
      double numSame = 1.0;
      double sizeLast = sizes[0];
      pc = min + sizeLast;
      double ccLast = min;

      for ( int m = 1; m < numDivisions; m++ ) {
         if ( sizes[m] == sizeLast ) numSame++;
         else {
            // With min 0, sizes 1, 1, 2 and length 4, the change at m = 2 gives CC = 0 + 2 * 4 / 3
            // = 2.667 and PC = 2.
            ccCurrent = ccLast + ( numSame * length / numDivisions );
            FDSInputRecord trnRec = new FDSInputRecord();
            trnRec.setComment( d_name );
            trnRec.setType( recName );
            trnRec.setValue( "CC", ccCurrent );
            trnRec.setValue( "PC", pc );
            trnRec.setValue( "MESH_NUMBER", gridno );
            c.add( trnRec );
            // update for the next time
            numSame = 1.0;
            sizeLast = sizes[m];
            ccLast = ccCurrent;
         }
         // pc is advanced after the record is written, so PC is always the start of cell m, the
         // boundary where the width changes.
         pc += sizes[m];
      }
   }

   /**
    * Linear search by equals; returns -1 when the vent is absent.
    */
   public int ventIndex( Vent v ) {
      for ( int m = 0; m < d_attachedVents.size(); m++ )
         if ( v.equals( d_attachedVents.elementAt( m ) ) ) return m;
      return -1;
   }

   public boolean attachVent( Vent v ) {
      // Duplicates by equals are rejected and reported with false.
      if ( ventIndex( v ) >= 0 ) return false;
      d_attachedVents.add( v );
      return true;
   }

   public boolean detachVent( Vent v ) {
      int ventIndex = ventIndex( v );
      if ( ventIndex < 0 ) return false;
      d_attachedVents.remove( ventIndex );
      return true;
   }

   public String getTypeDescription() {
      return "Grid";
   }

   public String getUniqueID() {
      return getName();
   }

   public Object getUniqueTypeKey() {
      return "Grid";
   }

   /**
    * Undoable task that replaces a grid's whole state with another grid's through imprint.
    */
   private static class ImprintGridTask implements Task {
      private final Grid d_target;
      private final Grid d_holder;
      private final Grid d_newData;

      public ImprintGridTask( Grid target, Grid newData ) {
         d_target = target;
         d_newData = newData;
         // The target is snapshotted into a holder when the task is created, so undo restores the
         // state from that moment, not from when run was called.
         d_holder = new Grid( target.getName() );
         d_holder.imprint( target );
      }

      public boolean canUndo() {
         return true;
      }

      public void undo() {
         d_target.imprint( d_holder );
      }

      public int getEst() {
         return Task.SHORT;
      }

      public void run() {
         // newData is kept by reference, so edits made to it before run reach the target.
         d_target.imprint( d_newData );
      }

   }
}
