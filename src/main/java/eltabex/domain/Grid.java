/*
 * Holds a mesh as an axis-aligned box (min and max corners) plus, per axis, an array of cell
 * widths, together with a name, colour, visibility, a note, custom FDS props and deprecated
 * evacuation flags. Line positions are not stored; they are rebuilt by summing the widths from the
 * min corner. Geometry leaves through GridGeom, which is built on the grid's current arrays.
 * GridGeom can be put through axis-mapping transforms or dragged through handles that snap faces
 * to existing lines, and setGeom(IGeom) writes a GridGeom back. Undoable edits are tasks that copy
 * the grid into a holder with imprint and imprint it back on undo, and mutators call changedEvt to
 * notify listeners.
 */
package eltabex.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;
import eltabex.geom.Geometry;
import eltabex.geom.TexCoordGenerator;
import eltabex.geom.Util;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Container for grid data. Represents a geometric box with division lines and a name. with information
 * { <br>
 * - Cell dimensions / count <br>
 * - PDE solution sync time step <br>
 * }
 * 
 */
public class Grid
  extends NamedPyroObject 
  implements IPyroGeomSrc, ICustomFDSPropsContainer
{
  static final long serialVersionUID = 1L; 
  
  public static final int FACE_MIN_X = 0;
  public static final int FACE_MAX_X = 1;
  public static final int FACE_MIN_Y = 2;
  public static final int FACE_MAX_Y = 3;
  public static final int FACE_MIN_Z = 4;
  public static final int FACE_MAX_Z = 5;
  public static final int DEFAULT_NUM_X_CELLS = 50; 
  public static final int DEFAULT_NUM_Y_CELLS = 50; 
  public static final int DEFAULT_NUM_Z_CELLS = 15;
  /**
   * Width returned by getXDivisionLength and its siblings when an axis has no widths.
   */
  public static final double DEFAULT_CELL_SIZE = 0.2;
  private UnitPoint3D d_minPoint; 
  private UnitPoint3D d_maxPoint; 
  /**
   * Cell widths along x, one entry per cell, in order from the min corner; the y and z arrays
   * follow the same rule. Sorted line searches in Handle rely on every width being positive.
   */
  private UnitDouble[] d_x;
  private UnitDouble[] d_y;
  private UnitDouble[] d_z;
  /**
   * Free-text note; getFYI reports null as "".
   */
  private String d_fyi; 
  /**
   * Null means getDisplayGeom falls back to the default surface colour.
   */
  private Color d_color;
  private boolean d_visible = true;
  
  /**
   * One props object serves every record type, because the recType argument is ignored by both
   * accessors.
   */
  private CustomFDSProps d_customProps;
  
  @Deprecated
  private boolean d_syncTimeStep = true; // support loading old models
  @Deprecated
  private boolean d_evacuation = false; // support loading old models
  @Deprecated
  private boolean d_evacHumans = false; // support loading old models
  @Deprecated
  private UnitDouble d_evacZOffset = new UnitDouble(1.0, SI.METER); // support loading older models
  
  /**
   * Spans Geometry.UP3D_ZERO to (10, 10, 3) m with 20 x 20 x 6 cells; a zero min corner gives 0.5
   * m cells on each axis, e.g. 10 / 20 = 0.5.
   */
  public Grid(String name) {
    // FIXME - remove default domain size?
    this(name,
         Geometry.UP3D_ZERO,
         new UnitPoint3D(10.0, 10.0, 3.0, SI.METER),
         20,
         20,
         6 );
  }

  public Grid(String name, UnitPoint3D minPoint, UnitPoint3D maxPoint, 
              int xCells, int yCells, int zCells) {
    // Each axis is split into equal widths, e.g. x from 0 to 10 m with 20 cells gives twenty 0.5 m
    // widths. A count of zero gives an empty array, and a negative count throws
    // NegativeArraySizeException.
    this(name,
        minPoint, 
        maxPoint,
        makeUniformDivisions(xCells, minPoint.xu(), maxPoint.xu()),
        makeUniformDivisions(yCells, minPoint.yu(), maxPoint.yu()),
        makeUniformDivisions(zCells, minPoint.zu(), maxPoint.zu()) );    
  }
  
  public Grid(String name, GridGeom geom) {
    // Reuses the GridGeom's corner objects and width arrays as they are; they are not copied.
    this(name, geom.min, geom.max, geom.dx, geom.dy, geom.dz);
  }
  
  public Grid(String name, 
              UnitPoint3D minPoint, 
              UnitPoint3D maxPoint, 
              UnitDouble[] xCellWidths,  // positive values only
              UnitDouble[] yCellWidths,  // positive values only
              UnitDouble[] zCellWidths)   // positive values only
  {
    // Set before setGeom so that custom props are non-null on every grid built here.
    d_customProps = CustomFDSProps.EMPTY;
    setName(name);
    setGeom(minPoint, maxPoint, xCellWidths, yCellWidths, zCellWidths);
  }
  
  /** Set the geometry properties of this grid. Divisions must be positive. */
  private void setGeom(UnitPoint3D minPoint, 
                      UnitPoint3D maxPoint, 
                      UnitDouble[] xCellWidths, 
                      UnitDouble[] yCellWidths, 
                      UnitDouble[] zCellWidths) {
    // References are stored without checks, and positivity is not enforced. A single changedEvt
    // follows once all five fields are set.
    d_minPoint = minPoint; 
    d_maxPoint = maxPoint;
    d_x = xCellWidths;
    d_y = yCellWidths;
    d_z = zCellWidths;
    changedEvt();
  }
  
  private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException 
  {
    // Java skips field initialisers when deserialising, so fields missing from older streams
    // arrive as false or null. The version checks below restore the intended defaults, but only
    // when the stream is an EltaBexObjectInputStream.
    s.defaultReadObject();
    
    if (s instanceof EltaBexObjectInputStream) 
    if ( ((EltaBexObjectInputStream) s).getVersion() < 29) {
      d_visible = true;
    }
    if (s instanceof EltaBexObjectInputStream) 
    if ( ((EltaBexObjectInputStream) s).getVersion() < 30) {
      d_evacuation = false;
      d_evacHumans = false; 
      d_evacZOffset = new UnitDouble(1.0, SI.METER);
    }
    if (s instanceof EltaBexObjectInputStream) 
    if ( ((EltaBexObjectInputStream) s).getVersion() < 84 && d_customProps == null) {
      // Grids saved before version 84 may lack the props field, so it is reset to EMPTY to keep
      // the accessors non-null.
      d_customProps = CustomFDSProps.EMPTY;
    }
  }
  
  /**
   * Geometry value with no primitives. It reports zero prims, and picking, find and getAll add
   * nothing. It offers only a bounding box, axis-mapping transforms and drag handles.
   */
  public static class GridGeom 
    implements IGeom, IManipulatable
  {
    private static final long serialVersionUID = -7586528457893615416L;
    private final UnitPoint3D min;
    private final UnitPoint3D max;
    private final UnitDouble[] dx;
    private final UnitDouble[] dy;
    private final UnitDouble[] dz;
    
    public GridGeom(UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble[] x, UnitDouble[] y, UnitDouble[] z) {
      min = minPoint;
      max = maxPoint;
      dx = x;
      dy = y;
      dz = z;
    }
    
    public IGeom optimize(IPointOptimizer pool) {
      return this;
    }
    public int getNumPrims(int types) {
      return 0;
    }
    public Iterator<Byte> iteratePrimTypes(int offset) {
      return Collections.emptyIterator();
    }
    public boolean isAxisAlignedBlock(TransformInfo parentXform) {
      return true;
    }
    public boolean isShell() {
      return Boolean.FALSE;
    }
    public IDOF getDOF() {
      return IDOF.ALIGNED;
    }
    public IDOF getRetainingDOF() {
      return IDOF.ALIGNED;
    }
    
    public IGeom transform(TransformInfo ti, int options) {
      // The identity transform returns the same instance, so callers can see that nothing changed.
      if (ti.isIdentity()) {
        return this;
      }
      
      Matrix4d xform = ti.getMatrix();
      UnitPoint3D p1 = Geometry.xform(xform, min);
      UnitPoint3D p2 = Geometry.xform(xform, max);
      
      // The two transformed corners go through rectify, and its two results become the new min and
      // max.
      UnitPoint3D[] rect = thunderheadeng.units.GeomUtil.rectify(p1, p2);
      p1 = rect[0];
      p2 = rect[1];
      
      // swizzle[i] is the output axis that input axis i lands on, e.g. a 90 degree turn about z
      // gives {1, 0, 2}, so dx ends up as the new y widths.
      int[] swizzle = getSwizzle(xform);
      
      // Indexed by output axis, so each width array is routed to the slot its axis maps to.
      UnitDouble[][] result = new UnitDouble[3][];
      result[swizzle[0]] = new UnitDouble[dx.length];
      result[swizzle[1]] = new UnitDouble[dy.length];
      result[swizzle[2]] = new UnitDouble[dz.length];
      
      xform(xform, dx, 0, swizzle, result);
      xform(xform, dy, 1, swizzle, result);
      xform(xform, dz, 2, swizzle, result);
      
      return new GridGeom(p1, p2, result[0], result[1], result[2]);
    }
    
    /**
     * Each width is treated as a direction vector along its axis. Matrix4d.transform(Vector3d)
     * applies only the 3x3 part, so translation never changes a width. The transformed component
     * is converted from Geometry.LU back to the width's own unit.
     */
    private void xform(Matrix4d xform, UnitDouble[] arr, int pos, int[] swizzle, UnitDouble[][] result) {
      Unit u = Geometry.LU;
      // Only data[pos] is written in the loop, so the other two components stay zero and the
      // vector lies on one axis.
      double[] data = new double[] { 0, 0, 0 };
      double[] data2 = new double[3];
      Vector3d tempvec = new Vector3d();
      
      UnitDouble[] resultArr = result[ swizzle[pos] ];
      for (int m = 0; m < arr.length; m ++) {
        data[pos] = arr[m].getValue(u);
        tempvec.set(data);
        xform.transform(tempvec);
        tempvec.get(data2);
        
        Unit unit = arr[m].getUnit();
        double newval = u.getConverterTo(unit).convert(data2[ swizzle[pos] ]);
        
        int rm = m;
        // A negative component means the axis was flipped, so the cell order is reversed and the
        // width made positive. For example, mirroring x turns widths [1, 2, 3] into [3, 2, 1].
        if (newval < 0) {
          rm = resultArr.length - m - 1;
          newval = -newval;
        }
        resultArr[rm] = new UnitDouble(newval, unit);
      }
    }
    
    
    /** Returns a new swizzle to apply to the given axes to remap them. */
    private int[] getSwizzle(Matrix4d xform) {
      // The unit axes are transformed and normalised, and each is matched to the component whose
      // magnitude is within 1e-6 of 1. Anything that matches neither x nor y is assigned z.
      Vector3d x = new Vector3d(1, 0, 0);
      Vector3d y = new Vector3d(0, 1, 0);
      Vector3d z = new Vector3d(0, 0, 1);
      
      xform.transform(x);
      xform.transform(y);
      xform.transform(z);
      
      x.normalize();
      y.normalize();
      z.normalize();
      
      int sx;
      if ( theUtil.eq(Math.abs(x.x), 1, 1e-6) ) sx = 0;
      else if ( theUtil.eq(Math.abs(x.y), 1, 1e-6) ) sx = 1;
      else sx = 2;
  
      int sy;
      if ( theUtil.eq(Math.abs(y.x), 1, 1e-6) ) sy = 0;
      else if ( theUtil.eq(Math.abs(y.y), 1, 1e-6) ) sy = 1;
      else sy = 2;
  
      int sz;
      if ( theUtil.eq(Math.abs(z.x), 1, 1e-6) ) sz = 0;
      else if ( theUtil.eq(Math.abs(z.y), 1, 1e-6) ) sz = 1;
      else sz = 2;
  
      // The three results must be a permutation, which holds when the transform maps each axis
      // onto an axis.
      assert (sx != sy) && (sx != sz) && (sy != sz);
      
      return new int[] { sx, sy, sz };
    }
    
    public AABox getBoundingBox(AABox aabb){
      // Widens the caller's box by both corners in Geometry.LU and returns that same box.
      min.add(aabb, Geometry.LU);
      max.add(aabb, Geometry.LU);
      return aabb;
    }
    public boolean canExplode() {
      return false;
    }
    public Collection<IGeom> explode(Collection<IGeom> prims) {
      return prims;
    }
    public void pickPoints(IIsectCollector isects,
                           IIsectFilter filter,
                           Object source,
                           IElemSource<Boolean> creases,
                           Point3d rayBegin, 
                           Vector3d rayDirN, 
                           double maxDist, 
                           ITest<AABox> tester) {
    }
    public void pickBox(Object source,
                        final IElemSource<Boolean> visFaceEdges,
                        final IIsectFilter filter,
                        final ConvexHull region,
                        final IBoxCollector isects) 
      throws CancelObjectPicking 
    {
    }
    public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
    }
    public void getAll(IResult<? super IPrimitive> result) {
    }
    public void generateManipHandles(final Consumer<? super IHandle> handles) {
      // Handles come from a plain AABoxGeom over the corners. Each one is wrapped so that drag
      // results come back as a GridGeom instead of a box.
      AABoxGeom bg = new AABoxGeom(min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU));
      bg.generateManipHandles(handle -> handles.accept(new Handle(this, handle)));
    }
    
    /**
     * Passes picking, constraints and the drag itself to the wrapped box handle. The box the drag
     * produces is turned into a GridGeom whose faces sit on division lines of the original
     * geometry. The line positions it needs are cached between begin and end.
     */
    private static class Handle
      implements IHandle
    {
      private final GridGeom geom;
      private final IHandle handle;
      private double[] d_x;
      private double[] d_y;
      private double[] d_z;
      
      public Handle(GridGeom originalGeom, IHandle handle) {
        this.geom = originalGeom;
        this.handle = handle;
      }
      
      public boolean equals(Object obj) {
        return (obj == this) || ((obj instanceof Handle) && (((Handle) obj).handle.equals(handle)));
      }
      
      public IGeomNode getGeom() {
        return handle.getGeom();
      }
      public Pair<SnapMode, IIsectFilter> getPickFilter() {
        return handle.getPickFilter(); 
      }
      public ISnapConstraint getConstraint(Point3d handleLoc) {
        return handle.getConstraint(handleLoc);
      }
      public void begin(Point3d handleLoc, ISnapConstraint constraint) {
        handle.begin(handleLoc, constraint);
        
        // Line positions are cached per axis as LU doubles for binary search. begin must therefore
        // run before modify or end, which read them through convert.
        d_x = convertDivisionsToDoublePositions(geom.min.xu(), geom.max.xu(), geom.dx);
        d_y = convertDivisionsToDoublePositions(geom.min.yu(), geom.max.yu(), geom.dy);
        d_z = convertDivisionsToDoublePositions(geom.min.zu(), geom.max.zu(), geom.dz);
      }
      
      public Object modify(Point3d newLoc) 
        throws ManipException 
      {
        Object mod = handle.modify(newLoc);
        return convert(mod);
      }
      
      public Object end() {
        Object result = null;
        try {
          // Any failure, such as the ManipException trimDivs throws when a face is dragged past
          // the opposite one, is swallowed and gives a null result.
          result = convert( handle.end() );
        } catch (Exception e) {
        }
        // The cache is cleared whether or not conversion succeeded.
        d_x = d_y = d_z = null;
        return result;
      }

      private GridGeom convert(Object mod) 
        throws ManipException 
      {
        // A result that is not a box, such as null, is passed on as null.
        if (!(mod instanceof AABoxGeom)) return null;
        AABoxGeom bg = (AABoxGeom) mod;
        
        // Each face snaps to the nearest line. The line index it returns then decides which widths
        // survive in trimDivs.
        Pair<Double, Integer> minx = snapCoordinate(d_x, bg.min.x);
        Pair<Double, Integer> maxx = snapCoordinate(d_x, bg.max.x);
        Pair<Double, Integer> miny = snapCoordinate(d_y, bg.min.y);
        Pair<Double, Integer> maxy = snapCoordinate(d_y, bg.max.y);
        Pair<Double, Integer> minz = snapCoordinate(d_z, bg.min.z);
        Pair<Double, Integer> maxz = snapCoordinate(d_z, bg.max.z);
        
        return new GridGeom(new UnitPoint3D(minx.v1, miny.v1, minz.v1, Geometry.LU),
                            new UnitPoint3D(maxx.v1, maxy.v1, maxz.v1, Geometry.LU),
                            trimDivs(geom.dx, minx.v2, maxx.v2),
                            trimDivs(geom.dy, miny.v2, maxy.v2),
                            trimDivs(geom.dz, minz.v2, maxz.v2) );
      }
      
      private Pair<Double, Integer> snapCoordinate(double[] divs, double val) {
        // Fewer than two positions means the axis has no widths, so the value is kept and given
        // index 0.
        if (divs.length < 2) return new Pair(val, 0);
        int pos = Arrays.binarySearch(divs, val);
        if (pos >= 0) return new Pair(val, pos);
        
        // Arrays.binarySearch encodes a miss as -(insertion point) - 1, which needs ascending
        // positions and therefore positive widths.
        int insertPos = -pos - 1;
        if (insertPos == 0) {
          // Extrapolate at front
          double dv = divs[1]-divs[0];
          // Before the first line, the grid is extended by the first cell width. With lines [0, 1,
          // 2, 3] and val -2.4: dv = 1, count = round(-2.4) = -2, giving (-2.0, -2). The index is
          // negative.
          int count = (int)Math.round( ((val-divs[0])/dv) );
          return new Pair(divs[0] + dv*count, count);
        } else if (insertPos == divs.length) {
          // Extrapolate at end
          double dv = divs[divs.length-1]-divs[divs.length-2];
          int count = (int)Math.round( ((val-divs[divs.length-1])/dv) );
          // After the last line, the last cell width is used. With lines [0, 1, 2, 3] and val 4.6:
          // dv = 1, count = round(1.6) = 2, giving (5.0, 5).
          return new Pair(divs[divs.length-1] + dv*count, (count+divs.length-1));
        }
        
        double v1 = divs[insertPos-1];
        double v2 = divs[insertPos];
        // Between two lines the nearer one wins and ties go to the upper line, e.g. 1.5 between 1
        // and 2 gives (2.0, 2).
        return ((val - v1) < (v2 - val)) ? 
            new Pair(v1, insertPos-1) :
            new Pair(v2, insertPos);
      }
      
      private static UnitDouble[] trimDivs(UnitDouble[] divs, int min, int max) 
        throws ManipException 
      {
        if (divs.length == 0) return divs;
        // min and max are line indices, so the cells between them are min..max-1. Zero or negative
        // cells throw.
        if (--max < min) throw new ManipException();
        
        List<UnitDouble> newDivs = new ArrayList<UnitDouble>();
        
        // A negative line index means the face was dragged outward, so copies of the first width
        // are prepended, matching the front extrapolation in snapCoordinate.
        if (min < 0) {
          int num = Math.abs(min);
          for (int m = 0; m < num; m ++) newDivs.add(divs[0]);
          min = 0;
        }
        
        for (int m = min; m <= Math.min(divs.length-1, max); m ++) {
          newDivs.add(divs[m]);
        }
        
        // Copies of the last width pad past the end. For example, widths [a, b, c] with lines -2
        // and 5 give [a, a, a, b, c, c, c]: 7 cells for 7 gaps.
        if (max >= divs.length) {
          int num = Math.abs(max+1 - divs.length);
          for (int m = 0; m < num; m ++) newDivs.add(divs[divs.length-1]);
        }
        
        return newDivs.toArray( new UnitDouble[ newDivs.size() ] );
      }
    } // end static class Handle as inner class of Grid
  } // end static class GridGeom as inner class of Grid
  
  public IGeomNode getGeom() {
    // Builds a fresh GridGeom on each call, wrapped in a geometry node.
    return GeomNodeUtil.newNode(getGridGeom());
  }
  
  public IGeom getGridGeom() {
    // Shares the grid's corner objects and width arrays and does not copy them.
    return new GridGeom(d_minPoint, d_maxPoint, d_x, d_y, d_z);
  }
  
  public void setGeom(IGeomNode geom) {
    // Flattens the node so that only its local geometry is examined.
    setGeom(geom.flatten().getLocalGeom());
  }
  
  public void setGeom(IGeom geom) {
    // Geometry that is not a GridGeom is ignored without error or event.
    if (geom instanceof GridGeom) {
      GridGeom gg = (GridGeom) geom;
      setGeom(gg.min, gg.max, gg.dx, gg.dy, gg.dz);
    }
  }
  
  public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
  {
    // The default surface is looked up only when the grid belongs to a domain. It supplies the
    // colour fallback and the face surface.
    Surface surf = null;
    if (getDomain() != null) {
      surf = getDomain().getSimParams().getMisc().getSurfDefault(); 
    }
    IGeomNode geom = getGeom();
    
    // A planar texture coordinate generator anchored at the world origin is attached to the
    // geometry as a local element.
    PlanarCoordMapper texGen = TexCoordGenerator.newGenerator(geom, TexOrigin.DEF_WORLD);
    IPropertySet elements = Elements.newElements(new Object[] { "teciuv0x193fa", texGen });
    geom = geom.applyLocalElements(elements);
    
    Color color = resolveColor(getColor(), surf);
    return new DisplayGeom(geom, new IPrimProps.Face(color, surf, 2));
  }

  private static Color resolveColor(Color c, Surface s) {
    // An explicit grid colour takes precedence over the surface colour.
    if (c != null) return c;
    return s.getColor();
  }
  
  public boolean isVisible() {
    return d_visible;
  }
  
  public void setVisible(boolean visible) {
    // Fires the visibility event only on a real change.
    if (d_visible != visible) {
      d_visible = visible;
      changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
  }
  
  public TexOrigin getTextureOrigin() {
    return TexOrigin.DEF_WORLD;
  }
  
  public Task taskImprint(Object o) {
    // Overload resolution decides between this and taskImprint(Grid): a call whose static type is
    // Object lands here. Non-grids get EmptyTask. Unlike the Grid overload, no holder snapshot of
    // the current state is taken.
    if (o instanceof Grid == false) return EmptyTask.INSTANCE;
    final Grid grid = (Grid)o;
    return new AOneTimeTask() {
      public void run() {
        Grid.this.imprint(grid);
      }
    };  
  }
  
  public String getFYI() {
  // Callers never see null.
  return d_fyi == null ? "" : d_fyi;
  }
  
  public void setFYI(String fyi) {
    d_fyi = fyi;
    changedEvt();
  }
  
  public UnitDouble getVolume() {
    // Computed from the corners alone; the widths are not consulted.
    return Util.calcVolume(d_minPoint, d_maxPoint);
  }
  
  public boolean syncTimeStep() {
    return d_syncTimeStep;
  }

  public void setSyncTimeStep(boolean sync) {
    d_syncTimeStep = sync;
    changedEvt();
  }

  public void setColor(Color c) {
    d_color = c;
    changedEvt();
  }

  public Color getColor() { return d_color; }
  
  public void setEvacuation(boolean flag) {
    if (d_evacuation != flag) {
      d_evacuation = flag;
      changedEvt();
    }
  }
  
  public boolean getEvacuation() {
  return d_evacuation;
  }

  public void setEvacHumans(boolean flag) {
    if (d_evacHumans != flag) {
      d_evacHumans = flag;
      changedEvt();
    }
  }
  
  public boolean getEvacHumans() {
    return d_evacHumans;
  }

  public void setEvacZOffset(UnitDouble ud) {
    // Compared by reference, so an equal but distinct UnitDouble still counts as a change and
    // fires an event.
    if (d_evacZOffset != ud) {
      d_evacZOffset = ud;
      changedEvt();
    }
  }

  public UnitDouble getEvacZOffset() {
    return d_evacZOffset;
  }
  
  /** Returns a cloned and imprinted instance of this mesh. */
  public Object clone() {
    // super.clone copies field references. imprint then gives the clone its own width arrays,
    // though the UnitDouble elements remain shared.
    Grid clone = (Grid)super.clone();
    clone.imprint(this);
    return clone;
  }

  public Task taskRefine(double factor) {
    // A factor of at least 1 is rounded to a cell split count, e.g. 2.4 splits each cell into 2
    // and 1.4 leaves the count unchanged. A factor below 1 coarsens the grid.
    return new RefineGridTask(this, factor);
  }
  
  /** 
   * Coarsen this mesh, making its number of cells factor times the current number. 
   * 
   * @param factor between 0 and 1
   */
  private void coarsen(double factor) {
    // No axis is coarsened below 3 cells, or below its current count if that is smaller.
    int minDivsOnAxis = 3;
    
    // Widths are rebuilt uniformly across the min-to-max extent, so any varied spacing is lost.
    // For example, 50 cells at factor 0.5 become 25, and 4 cells at factor 0.1 become max(3, 0.4)
    // = 3.
    d_x = makeUniformDivisions(getRefinedDivisionsN(getXDivisions().length, minDivsOnAxis, factor),
        getMinPoint().xu(), getMaxPoint().xu());

    d_y = makeUniformDivisions(getRefinedDivisionsN(getYDivisions().length, minDivsOnAxis, factor),
        getMinPoint().yu(), getMaxPoint().yu());

    d_z = makeUniformDivisions(getRefinedDivisionsN(getZDivisions().length, minDivsOnAxis, factor),
        getMinPoint().zu(), getMaxPoint().zu());

    changedEvt();
  }
  
  private void refine(int cellsPerDiv) {
    // Each axis keeps its varied layout while every cell is split, e.g. [0.4, 0.2] with 2 becomes
    // [0.2, 0.2, 0.1, 0.1].
    d_x = getRefinedDivisions(getXDivisions(), cellsPerDiv);
    d_y = getRefinedDivisions(getYDivisions(), cellsPerDiv);
    d_z = getRefinedDivisions(getZDivisions(), cellsPerDiv);
    changedEvt();
  }
  
  private static UnitDouble[] getRefinedDivisions(UnitDouble[] divs, int cellsPerDiv) {
    assert 0 < cellsPerDiv;
    UnitDouble[] refined = new UnitDouble[divs.length * cellsPerDiv];
    for (int i = 0; i < divs.length; i++) {
      UnitDouble div = divs[i];
      UnitDouble refDiv = new UnitDouble(div.getValueNoUnit() / (double)cellsPerDiv, div.getUnit());
      int insertAt = i*cellsPerDiv;
      // Each run of cellsPerDiv slots shares a single UnitDouble instance.
      Arrays.fill(refined, insertAt, insertAt + cellsPerDiv, refDiv);
    }    
    return refined;
  }
  
  /** 
   * Get the number of cells given a factor of an original number. The result will be an integer value
   * >= min(minDivs, origDivs).
   * 
   * @param origDivs Original number of divisions
   * @param minDivs e.g. 3 for minimum 3 cells along an axis
   * @param factor e.g. 1/2 = half divisions
   * @return number of divisions based on the factor
   */
  private int getRefinedDivisionsN(int origDivs, int minDivs, double factor) {
    // Capping minDivs at origDivs stops coarsening from ever adding cells. With origDivs = 2 and
    // factor 0.5 the result is max(2, 1) = 2.
    minDivs = Math.min(origDivs, minDivs);
    return (int)Math.round(Math.max(minDivs, (double)origDivs * factor));
  }
  
  /** 
   * Task to copy properties of the given grid into
   * this grid. 
   */
  public Task taskImprint(Grid g) {
    return new ImprintGridTask(this, g);
  } 
  
  /** 
   * Copy properties of the given grid into this grid. 
   * 
   */
  public void imprint(Grid g) {
    assert (this != g);
    // Updates are paused so that setName and the field writes do not notify one by one. One
    // changedEvt fires after resumeUpdates.
    pauseUpdates(false);
    
    d_fyi = g.d_fyi;
    setName(g.getName());
    d_minPoint = g.d_minPoint;
    d_maxPoint = g.d_maxPoint;
    
    // Fresh arrays are built so that later changes to one grid's arrays do not reach the other;
    // the elements themselves are shared.
    d_x = new UnitDouble[ g.d_x.length ];
    for (int m = 0; m < g.d_x.length; m ++) {
      d_x[m] = g.d_x[m];
    }
    d_y = new UnitDouble[ g.d_y.length ];
    for (int m = 0; m < g.d_y.length; m ++) {
      d_y[m] = g.d_y[m];
    }
    d_z = new UnitDouble[ g.d_z.length ];
    for (int m = 0; m < g.d_z.length; m ++) {
      d_z[m] = g.d_z[m];
    }
    
    // Visibility is not copied and stays as it was on this grid.
    d_color = g.d_color;
    d_syncTimeStep = g.d_syncTimeStep;
    d_evacuation = g.d_evacuation;  
    d_evacHumans = g.d_evacHumans;
    d_evacZOffset = g.d_evacZOffset;
    d_customProps = g.d_customProps;
    resumeUpdates();
    changedEvt();
  }
  
  public boolean equals(Object o) {
    // Compares widths, name, colour, the sync flag and the corners. The note, visibility,
    // evacuation fields and custom props are ignored.
    if (!(o instanceof Grid)) return false;
    
    Grid g = (Grid)o;
    if (d_x.length != g.d_x.length) return false;
    if (d_y.length != g.d_y.length) return false;
    if (d_z.length != g.d_z.length) return false;
    
    for (int m = 0; m < d_x.length; m ++) {
      if (d_x[m].equals(g.d_x[m]) == false) return false;
    }
    for (int m = 0; m < d_y.length; m ++) {
      if (d_y[m].equals(g.d_y[m]) == false) return false;
    }
    for (int m = 0; m < d_z.length; m ++) {
      if (d_z[m].equals(g.d_z[m]) == false) return false;
    }
      
    return getName().equals( g.getName() ) &&
                    (d_color == null? g.d_color == null : d_color.equals(g.d_color)) &&
                    d_syncTimeStep == g.d_syncTimeStep &&
                    (d_minPoint == null? g.d_minPoint == null : d_minPoint.equals(g.d_minPoint)) &&
                    (d_maxPoint == null? g.d_maxPoint == null : d_maxPoint.equals(g.d_maxPoint));
  }
  
  public static UnitDouble[] makeUniformDivisions(int numDivs, UnitDouble min, UnitDouble max) {
    // Widths are in metres, and every slot holds one shared instance. For example, 0 to 3 m with 6
    // divisions gives 0.5 m each. Zero divisions give an empty array.
    UnitDouble[] divs = new UnitDouble[ numDivs ];
    Unit u = SI.METER;
    double width = (max.getValue(u) - min.getValue(u)) / numDivs;
    Arrays.fill(divs, new UnitDouble(width, u));
    return divs;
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
  
  public UnitDouble getXDivisionLength() {
    // The first width stands for the axis, which matches the cell size only when spacing is
    // uniform.
    return d_x.length > 0? d_x[0] : new UnitDouble(DEFAULT_CELL_SIZE, Geometry.LU);
  }
  
  public UnitDouble[] getYDivisions() {
    return d_y;
  }
  
  public UnitDouble getYDivisionLength() {
    return d_y.length > 0? d_y[0] : new UnitDouble(DEFAULT_CELL_SIZE, Geometry.LU);
  }
  
  public UnitDouble[] getZDivisions() {
    return d_z;
  }
  
  public UnitDouble getZDivisionLength() {
    return d_z.length > 0? d_z[0] : new UnitDouble(DEFAULT_CELL_SIZE, Geometry.LU);
  }
  
  /**
   * @return Number of cells: x divisions * y divisions * z divisions
   */
  public long getNumCells() {
    // The product of the three cell counts.
    return getXDivisions().length *
           getYDivisions().length *
           getZDivisions().length;
  }
  
  private static UnitDouble[] convertDivisionsToPositions(UnitDouble minPos, UnitDouble maxPos, UnitDouble[] divisions) {
    // n widths give n+1 line positions, accumulated from minPos; maxPos is not read. For example,
    // min 0 with widths [0.5, 0.5, 1] gives [0, 0.5, 1, 2]. The last line equals the max corner
    // only when the widths add up to the extent.
    UnitDouble[] positions = new UnitDouble[ divisions.length+1 ];
    positions[0] = minPos;
    for (int i = 1; i < positions.length; i ++) {
      positions[i] = positions[i-1];
      positions[i] = positions[i].add( divisions[i-1] );
    }
    return positions;
  }
  
  /** @return positions in LU without units */
  private static double[] convertDivisionsToDoublePositions(UnitDouble minPos, UnitDouble maxPos, UnitDouble[] divisions) {
    // The same accumulation as above, but as plain doubles in Geometry.LU, which is the form
    // Handle searches.
    double[] positions = new double[ divisions.length+1 ];
    positions[0] = minPos.getValue(Geometry.LU);
    for (int i = 1; i < positions.length; i ++) {
      positions[i] = positions[i-1];
      positions[i] += divisions[i-1].getValue(Geometry.LU);
    }
    return positions;
  }
  
  /** Get the real line positions along the given axis */
  public UnitDouble[] getLinePositions(int axis) {
    // Axis 0 is x, axis 1 is y, and any other value is treated as z.
    switch(axis) {
    case 0:
      return getXLinePositions();
    case 1:
      return getYLinePositions();
    default:
      return getZLinePositions();
    }
  }
  
  public UnitDouble[] getXLinePositions() {
    return convertDivisionsToPositions(d_minPoint.xu(), d_maxPoint.xu(), d_x);
  }
  
  public UnitDouble[] getYLinePositions() {
    return convertDivisionsToPositions(d_minPoint.yu(), d_maxPoint.yu(), d_y);
  }
  
  public UnitDouble[] getZLinePositions() {
    return convertDivisionsToPositions(d_minPoint.zu(), d_maxPoint.zu(), d_z);
  }
  
  /**
   * Task to copy properties of the given grid into
   * this grid. 
   */
  private static class ImprintGridTask 
    implements Task 
  {
    /**
     * The holder is a snapshot taken when the task is built, not when it runs, so undo restores
     * the state from construction time.
     */
    private final Grid d_target;
    private final Grid d_holder;
    /**
     * Held by reference, so changes made to this grid before run are what get applied.
     */
    private final Grid d_newData;
    public ImprintGridTask(Grid target, Grid newData) {
      d_target = target;
      d_newData = newData;
      // The default constructor supplies the arrays that imprint then replaces.
      d_holder = new Grid( target.getName() );
      d_holder.imprint(target);
    }
    public boolean canUndo() { return true; }
    public void undo() { d_target.imprint(d_holder); }
    public int getEst() { return 0; }
    public void run() { d_target.imprint(d_newData); }
  }
  
  /** 
   * Task to coarsen or refine a grid. The given factor determines how divisions are calculated.
   */
  private static class RefineGridTask 
    implements Task 
  {
    private final Grid d_target;
    private final Grid d_holder;
    private final double d_factor;
    public RefineGridTask(Grid target, double factor) {
      d_target = target;
      d_factor = factor;
      d_holder = new Grid( target.getName() );
      d_holder.imprint(target);
    }
    public boolean canUndo() { return true; }
    public void undo() { d_target.imprint(d_holder); }
    public int getEst() { return 0; }
    /**
     * The state before refining was captured in the holder at construction, and undo imprints it
     * back.
     */
    public void run() {
      if (1.0 <= d_factor) {
        d_target.refine((int)Math.round(d_factor));
      } else {
        d_target.coarsen(d_factor);
      }
    }
  }
  
  public void getAll(Consumer<Object> result, IIsectFilter filter) {
    
  }

  public String toString() {
    return String.format("Grid[name=%s]", getName());
  }
  
  public int getCellCount() {
    // Same product as getNumCells, returned as int.
    return d_x.length * d_y.length * d_z.length;
  }
  
  /**
   * Returns the first width per axis. The caller passes a flag array of length at least 3, and an
   * axis is only ever set to false, never to true. Each axis needs at least one width.
   */
  public UnitPoint3D getCellSize(boolean[] uniform) {
    return new UnitPoint3D(
        getDivisionSize(getXDivisions(), uniform, 0),
        getDivisionSize(getYDivisions(), uniform, 1),
        getDivisionSize(getZDivisions(), uniform, 2) );
  }
  
  private UnitDouble getDivisionSize(UnitDouble[] divs, boolean[] uniform, int dir) {
    double tol = 1e-6;
    UnitDouble ud0 = divs[0];
    for (UnitDouble div : divs) {
      // An axis counts as non-uniform as soon as any width's diff from the first exceeds 1e-6 m.
      if (tol < ud0.diff(div).getValue(SI.METER)) {
        uniform[dir] = false;
        // TODO: return average?
        return ud0;
      }
    }
    return ud0;
  }

  /**
   * The name serves as the ID, so IDs are unique only as far as names are.
   */
  public String getUniqueID() { return getName(); }

  @Override
  public void getCustomFDSTypes(Collection<String> recTypes) {
    // Grids offer custom properties for the MESH record only.
    recTypes.add("MESH");
  }
  
  @Override
  public void setCustomFDSProps(String recType, CustomFDSProps props) {
    // recType is ignored; any record type replaces the single stored props object.
    d_customProps = props;
    changedEvt();
  }
  
  @Override
  public CustomFDSProps getCustomFDSProps(String recType) {
    return d_customProps;
  }
}
