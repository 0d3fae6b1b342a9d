/*
 * Models a vent as a single-face rectangle with a surface, an optional outward normal, a texture
 * origin, an optional fire-spread source and optional open-boundary properties. Geometry leaves
 * and enters through VentGeom, a snapshot that bundles the rectangle with the normal and fire
 * spread: getGeom builds one, setGeom unpacks it, and transforms or handle drags return new ones.
 * getDisplayGeom draws the face, adding a line segment along the normal when one is set.
 * Dependency tracking and replacement tasks keep the surface and species references current, and
 * the static property objects expose fields to composite editing.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Fuel;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.rasterization.IFDSObjProps;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.TexCoordGenerator;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.APrimitive;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.Rectifier;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.LineConstraint;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.AcceptAllFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.HashPool;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

public class Vent extends AFDSObject implements ISurfObj
{
  static final long serialVersionUID = 1L;

  /**
   * Bit flag that makes getDisplayGeom convert the drawn geometry to an outline.
   */
  public static final int OPTION_OUTLINE = 1 << 0;
  /**
   * Mask applied by filterOptions, so only bits defined here reach the inherited flag storage.
   */
  public static final int ALL_OPTIONS = OPTION_OUTLINE; // new options should be
                                                        // ORed with this
  public static final int DEF_OPTIONS = 0; // new options should be ANDed with
                                           // this

  private AARectangle d_quad; // should be a 2d rectangle
  /**
   * When null, the display shows only the face and the normal handle sits at the rectangle's
   * center.
   */
  private Vector3d d_normal; // normal to quad; may be null
  private Surface d_surf; // should not be null
  private TexOrigin d_texOrigin; // should not be null
  private FireSpread d_fireSpread;
  private OpenProps d_openProps; // properties of the open boundary if this
                                 // vent is
                                 // open. may be null if the vent is not open

  public Vent(String name, Surface mat)
  {
    // Default geometry is the square from (0,0) to (1,1), with plane code 2 and plane value 0.
    this(name, mat, new AARectangle((byte) 2, 0, 0, 0, 1, 1));
  }

  public Vent(String name, Surface mat, AARectangle geom)
  {
    super(name);
    d_quad = geom;
    d_surf = mat;
    // Only the normal is taken from a VentGeom argument; fire spread starts null whatever the
    // geometry carries.
    d_normal = (geom instanceof Vent.VentGeom ? ((Vent.VentGeom) geom).normal : null);
    d_fireSpread = null;
    d_texOrigin = TexOrigin.defaultWorld();
    setOptions(DEF_OPTIONS, true);
  }

  public static IObjectFilter<Surface> getSurfaceFilter()
  {
    return new AcceptAllFilter<Surface>();
  }

  /**
   * Keeps only the bits in ALL_OPTIONS; for example, 3 & 1 gives 1.
   */
  private static int filterOptions(int options)
  {
    return options & ALL_OPTIONS;
  }

  public void setOptions(int options, boolean set)
  {
    setFlags(filterOptions(options), set);
  }

  public boolean getOptions(int options)
  {
    return testFlags(filterOptions(options));
  }

  public int getSetOptions()
  {
    return filterOptions(super.getSetFlags());
  }

  public void setNormal(Vector3d normal)
  {
    d_normal = normal;
    changedEvt();
  }

  public Vector3d getNormal()
  {
    return d_normal;
  }

  public TexOrigin getTextureOrigin()
  {
    return d_texOrigin;
  }

  public void setTextureOrigin(TexOrigin origin)
  {
    d_texOrigin = origin;
    changedEvt();
  }

  public void setOpenProps(OpenProps props)
  {
    d_openProps = props;
    changedEvt();
  }

  public OpenProps getOpenProps()
  {
    return d_openProps;
  }

  /**
   * One face, matching the single-element array from getSurfaces and the length check in
   * setSurfaces.
   */
  public int getNumFaces()
  {
    return 1;
  }

  public Surface[] getSurfaces()
  {
    return new Surface[] { getSurface() };
  }

  public void setSurfaces(Surface[] surfs)
  {
    // The assert runs only when assertions are enabled; otherwise an empty array throws
    // ArrayIndexOutOfBoundsException and extra entries are ignored.
    assert (surfs.length == 1);
    setSurface(surfs[0]);
  }

  public IObjectFilter<Surface> getSurfFilter()
  {
    return getSurfaceFilter();
  }

  public Surface getSurface()
  {
    return d_surf;
  }

  public void setSurface(Surface surf)
  {
    // An identical surface returns early, so no change event fires.
    if (d_surf == surf)
      return;

    d_surf = surf;
    changedEvt();
  }

  public IFDSObjProps getFragGenerator()
  {
    return null;
  }

  /**
   * Rectangle that also carries the vent's normal and fire spread, so both move with the geometry
   * through transforms and handle edits.
   */
  public static class VentGeom extends AARectangle
  {
    private static final long serialVersionUID = 2758477878491348619L;

    public final Vector3d normal;
    public final FireSpread fireSpread; // may be null

    public VentGeom(Vent vent)
    {
      this(vent.d_quad, vent.d_normal, vent.d_fireSpread);
    }

    public VentGeom(AARectangle rect, Vector3d normal, FireSpread spread)
    {
      // Copies the plane and extents, so the new object shares only the normal and fire spread
      // references with its source.
      super(rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny,
          rect.d_maxx, rect.d_maxy);
      this.normal = normal;
      this.fireSpread = spread;
    }

    /**
     * Returns itself instead of a pooled rectangle, so the result stays a VentGeom and keeps its
     * normal and fire spread.
     */
    public AARectangle optimize(HashPool<Point3d> pool)
    {
      return this;
    }

    public IDOF getDOF()
    {
      return IDOF.ALIGNED;
    }

    /**
     * Transforms the two bounding-box corners and rectifies them before building the rectangle,
     * because a mirror or rotation can swap a corner's coordinates. The normal and the fire-spread
     * source are transformed as well, and the spread rate is kept.
     */
    public VentGeom transform(Matrix4d xform, XformOp op)
    {
      AABox bounds = new AABox();
      super.getBoundingBox(bounds);

      Point3d newMin = Util3D.xform(xform, bounds.getMin());
      Point3d newMax = Util3D.xform(xform, bounds.getMax());
      Rectifier.rectify(newMin, newMax);

      AARectangle rect = AARectangle.construct(newMin, newMax);
      // If no rectangle can be built from the transformed corners, the transform is dropped and
      // this geometry is returned unchanged.
      if (rect == null)
        return this;

      Vector3d newNormal = normal;
      if (normal != null)
      {
        newNormal = Util3D.xform(xform, normal);
        // A scaling transform changes the vector's length; normalizing restores unit length.
        newNormal.normalize();
      }

      FireSpread newFireSpread = fireSpread;
      if (fireSpread != null)
      {
        UnitPoint3D newFSOrigin = Geometry.xform(xform, fireSpread.d_source);
        newFireSpread = new FireSpread(newFSOrigin, fireSpread.d_spreadRate);
      }

      return new VentGeom(rect, newNormal, newFireSpread);
    }

    public Collection<? extends IHandle> generateManipHandles()
    {
      Collection<? extends IHandle> shandles = super.generateManipHandles();
      List<IHandle> handles = new ArrayList<IHandle>(shandles);
      // The parent's handles come first, and the normal handle is appended last.
      handles.add(new NormalHandle(this)); // add normal handle
      return handles;
    }

    /**
     * Handle at the tip of the normal; dragging it along the normal line flips the normal or
     * clears it.
     */
    private static class NormalHandle implements IHandle
    {
      private VentGeom geom;

      public NormalHandle(VentGeom geom)
      {
        this.geom = geom;
      }

      public boolean equals(Object obj)
      {
        // Any NormalHandle equals any other, whatever geometry it holds.
        return (obj instanceof NormalHandle);
      }

      public IIsectFilter getPickFilter()
      {
        return null;
      }

      protected Point3d getMidPoint()
      {
        AABox bb = geom.getBoundingBox(new AABox());

        Point3d min = bb.getMin();
        Point3d max = bb.getMax();

        return Util3D.getMidPoint(min, max);
      }

      public IGeom getGeom()
      {
        return new Point(getLocation());
      }

      /**
       * Offsets the center by the normal times a quarter of the largest extent. For a 4 by 2
       * rectangle with normal (0,0,1), the handle sits at center + (0,0,1).
       */
      protected Point3d getLocation()
      {
        Point3d mid = getMidPoint();

        Vector3d normalU = geom.normal;
        if (normalU != null)
        {
          Vector3d normal = new Vector3d(normalU);
          normal.scale(getNormalDistFromCenter());

          mid.add(normal);
        }

        return mid;
      }

      public ISnapConstraint getConstraint(Point3d handleLoc)
      {
        // Restricts dragging to the line through the handle along the rectangle's getNormal
        // direction.
        return new LineConstraint(handleLoc, geom.getNormal());
      }

      public void begin(Point3d handleLoc, ISnapConstraint constraint)
      {
        // nothing to do
      }

      /**
       * Takes the drag point's parameter along the normal from the center. With handle distance 1,
       * |t| below 0.5 clears the normal; t = -0.8 flips the normal, and t = 0.8 keeps it.
       */
      public VentGeom modify(Point3d newLoc) throws Exception
      {
        Vector3d normal = geom.getNormal();
        Point3d mid = getMidPoint();

        double dist = Util3D.tOnLine(mid, normal, newLoc);

        Vector3d newNormal;
        if (Math.abs(dist) < getNormalDistFromCenter() * .5)
          newNormal = null; // too close to the center: no explicit normal
        else
        {
          // flip normal to point in direction of snap point
          newNormal = Util3D.scale(normal, Math.signum(dist));
        }

        // Stores the new geometry, so later drags and end() use the latest state.
        geom = new VentGeom(geom, newNormal, geom.fireSpread);
        return geom;
      }

      public Object end()
      {
        return geom;
      }

      public double getNormalDistFromCenter()
      {
        return Vent.getNormalDistFromCenter(geom.getBoundingBox(new AABox()));
      }
    }
  }

  /**
   * Texture coordinates come from the vent geometry and the texture origin, and face color is the
   * first entry of getColors.
   */
  public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
  {
    VentGeom vgeom = getGeom();

    TexCoordGenerator texGen = new TexCoordGenerator(vgeom, d_texOrigin);

    final Color color = getColors()[0];

    IPrimProps faceProps = new IPrimProps.Face(color, getSurface(), false);

    IGeom dgeom;
    IPrimProps[] props;

    // With a normal, draws a group of the face and a segment from the center to the handle tip;
    // the props array gives the face props first and a black width-1 edge second, matching the
    // primitive order.
    if (vgeom.normal != null)
    {
      AABox bb = vgeom.getBoundingBox(new AABox());

      Point3d mid = Util3D.getMidPoint(bb.getMin(), bb.getMax());

      Point3d normalEndpoint = new Point3d(vgeom.normal);
      normalEndpoint.scale(getNormalDistFromCenter(bb));
      normalEndpoint.add(mid);

      LineSeg seg = new LineSeg(mid, normalEndpoint);
      dgeom = new GeomGroup(Arrays.asList(new APrimitive[] { vgeom, seg }));

      props = new IPrimProps[] { faceProps, new IPrimProps.Edge(Color.BLACK, 1) };
    }
    else
    {
      dgeom = vgeom;
      props = new IPrimProps[] { faceProps };
    }

    DisplayGeom dispGeom = new DisplayGeom(dgeom, texGen, props);
    // Outline mode replaces the built display geometry as its last step.
    if (getOptions(OPTION_OUTLINE))
      dispGeom = GeomUtil.convertToOutline(dispGeom);
    return dispGeom;
  }

  /**
   * Returns a quarter of the largest box extent. Width 4, depth 2 and height 0 give 1.0. Because
   * the start is Double.MIN_VALUE, a box with all extents zero yields a tiny positive value
   * instead of zero.
   */
  public static double getNormalDistFromCenter(AABox bounds)
  {
    double xdiff = bounds.getWidth();
    double ydiff = bounds.getDepth();
    double zdiff = bounds.getHeight();
    double largest = Double.MIN_VALUE;
    if (xdiff > largest)
      largest = xdiff;
    if (ydiff > largest)
      largest = ydiff;
    if (zdiff > largest && zdiff > 0)
      largest = zdiff;
    return largest * .25;
  }

  /**
   * Builds a new snapshot on each call, so edits to it don't change the vent until setGeom is
   * called.
   */
  public VentGeom getGeom()
  {
    return new VentGeom(this);
  }

  /**
   * A VentGeom replaces the rectangle, normal and fire spread together. A plain AARectangle keeps
   * the current normal and clamps the fire spread into the new bounds. Any other geometry type is
   * ignored.
   */
  public void setGeom(IGeom geom, boolean optimizeGeom)
  {
    geom = Geometry.finalize(geom, optimizeGeom);

    if (geom instanceof VentGeom)
    {
      VentGeom vg = (VentGeom) geom;

      // Copies the extents into a plain AARectangle, so the stored quad does not hold the
      // VentGeom.
      d_quad = new AARectangle(vg.d_plane, vg.d_planeVal, vg.d_minx,
          vg.d_miny, vg.d_maxx, vg.d_maxy);
      d_normal = vg.normal;
      d_fireSpread = vg.fireSpread;
      changedEvt();
    }
    // also allow setting from a plain AARectangle
    else if (geom instanceof AARectangle)
    {
      // The clamp's setFireSpread and the following changedEvt both fire within one paused span.
      pauseUpdates();

      d_quad = (AARectangle) geom;
      clampFireSpread();
      changedEvt();

      resumeUpdates();
    }
  }

  /**
   * Moves the spread source onto the nearest point of the bounding box, axis by axis, in the
   * source's own unit. A source at x = 5 in a box from x = 0 to 3 moves to x = 3.
   */
  private void clampFireSpread()
  {
    if (d_fireSpread == null)
      return;

    Unit u = d_fireSpread.d_source.getUnit();
    Point3d o = d_fireSpread.d_source.getPoint3dValue(u);

    AABox bb = new AABox();
    getGeom().getBoundingBox(bb);

    Point3d min = bb.getMin();
    Point3d max = bb.getMax();

    if (o.x < min.x)
      o.x = min.x;
    else if (o.x > max.x)
      o.x = max.x;

    if (o.y < min.y)
      o.y = min.y;
    else if (o.y > max.y)
      o.y = max.y;

    if (o.z < min.z)
      o.z = min.z;
    else if (o.z > max.z)
      o.z = max.z;

    // Builds a new FireSpread with the clamped point and the same rate; setFireSpread fires a
    // change event.
    setFireSpread(new FireSpread(new UnitPoint3D(o, u),
        d_fireSpread.d_spreadRate));
  }

  public void setFireSpread(FireSpread spread)
  {
    d_fireSpread = spread;
    changedEvt();
  }

  public FireSpread getFireSpread()
  {
    return d_fireSpread;
  }

  /**
   * Valid for burner surfaces, and for layered surfaces whose reaction is a manual reaction; any
   * other description returns false. A null surface throws.
   */
  public static boolean isValidFireSpreadSurf(Surface surf)
  {
    if (surf.getSurfDesc() instanceof BurnerSurfDesc)
      return true;

    if (surf.getSurfDesc() instanceof LayeredSurfDesc)
    {
      LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
      return (desc.d_iReac instanceof Fuel.ManualReac);
    }

    return false;
  }

  public void takeDepSnapshot(DepList deps)
  {
    super.takeDepSnapshot(deps);

    // The surface is a required dependency, and species in open properties are weak ones.
    deps.add(DLink.REQUIRED, d_surf);

    if (d_openProps != null)
    {
      deps.add(DLink.WEAK, d_openProps.species.keySet());
    }
  }

  /**
   * Narrows the candidates so the surface is replaced only by a Surface and a species only by an
   * ExSpec.
   */
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
  {
    if (old == d_surf)
    {
      Util.removeAllNotOfType(objs, Surface.class);
    }
    else if (old instanceof ExSpec)
    {
      Util.removeAllNotOfType(objs, ExSpec.class);
    }
  }

  /**
   * A Surface swap goes through setSurface; an ExSpec swap rebuilds the species map with an
   * undoable task; anything else goes to the superclass.
   */
  public Task taskReplaceDep(IPyroObject old, final IPyroObject replacement)
  {
    if (old instanceof Surface)
      return new AReplaceRefTask<Surface>(old, replacement)
      {
        protected void set(Surface obj)
        {
          setSurface(obj);
        }
      };

    if (old instanceof ExSpec)
    {
      // A species dependency exists only through open properties, so they must be set here.
      assert (d_openProps != null);

      return new AUndoableTask()
      {
        private Vent.OpenProps d_props;

        public void run()
        {
          // Keeps the current props so undo can restore them.
          d_props = d_openProps;

          // if replacement is null then delete the specie
          Map<ExSpec, UnitDouble> newSpecs = new IdentityHashMap<ExSpec, UnitDouble>(
              d_openProps.species);

          // merge with the replacement's mass fraction if it is already in the
          // map
          if (replacement != null)
          {
            // Adds the old fraction to any fraction the replacement already has. With old 0.2 and
            // replacement 0.3, the replacement ends at 0.5 and the old entry is removed.
            UnitDouble oldMassFrac = d_openProps.species.get(old);
            UnitDouble newMassFrac = d_openProps.species.get(replacement);

            if (newMassFrac != null)
              oldMassFrac = newMassFrac.add(oldMassFrac);

            newSpecs.put((ExSpec) replacement, oldMassFrac);
          }

          // remove the old specie
          newSpecs.remove(old);

          // Temperature and pressure carry over unchanged; only the species map is new.
          setOpenProps(new Vent.OpenProps(d_openProps.temp, d_openProps.pressure, newSpecs));
        }

        // Restores the saved props and drops the reference.
        public void undo()
        {
          OpenProps props = d_props;
          d_props = null;
          setOpenProps(props);
        }
      };
    }

    return super.taskReplaceDep(old, replacement);
  }

  /**
   * Open-boundary settings; the map passed to the constructor is stored as given.
   */
  public static class OpenProps implements Serializable
  {
    static final long serialVersionUID = 1L;

    public static final OpenProps DEFAULT;
    static
    {
      // Default pressure is 0 in the SI pressure unit, under a default time function.
      final UnitDouble ambientPress = new UnitDouble(0.0, SIUS.unit(UnitSystem.PRESSURE));
      TimeFunction timeFunction = TimeFunction.newDefault();
      final TimeBasedValue<UnitDouble> ref = new TimeBasedValue<UnitDouble>(
          ambientPress, timeFunction);
      // No custom temperature and an empty species map, which cannot be modified.
      DEFAULT = new OpenProps(null, ref, Collections.<ExSpec, UnitDouble> emptyMap());
    }

    public final UnitDouble temp; // null if no custom temperature is specified
    public final Map<ExSpec, UnitDouble> species; // mass fractions of
                                                  // species/particles
    public final TimeBasedValue<UnitDouble> pressure;

    public OpenProps(UnitDouble temp, TimeBasedValue<UnitDouble> pressure,
        Map<ExSpec, UnitDouble> species)
    {
      this.temp = temp;
      this.species = species;
      this.pressure = pressure;
    }
  }

  /**
   * Accessor that routes composite edits of fire spread through setFireSpread, so each edit fires
   * a change event.
   */
  public static final Composite.IObjectProp fireSpreadProp = new Composite.AObjectProp<Vent, FireSpread>(
      Vent.class)
  {

    public void set(Vent obj, FireSpread prop)
    {
      obj.setFireSpread(prop);
    }

    public Object get(Vent obj)
    {
      return obj.getFireSpread();
    }
  };

  /**
   * Routes texture-origin edits through setTextureOrigin.
   */
  public static final Composite.IObjectProp texOriginProp = new Composite.AObjectProp<Vent, TexOrigin>(
      Vent.class)
  {

    public void set(Vent obj, TexOrigin prop)
    {
      obj.setTextureOrigin(prop);
    }

    public Object get(Vent obj)
    {
      return obj.getTextureOrigin();
    }
  };

  /**
   * Routes surface edits through setSurface, which skips the change event when the surface is the
   * same.
   */
  public static final Composite.IObjectProp surfProp = new Composite.AObjectProp<Vent, Surface>(
      Vent.class)
  {

    public void set(Vent obj, Surface prop)
    {
      obj.setSurface(prop);
    }

    public Object get(Vent obj)
    {
      return obj.getSurface();
    }
  };

  /**
   * Exposes one option bit as a Boolean property; the bit is masked by ALL_OPTIONS on both set and
   * get.
   */
  public static class OptionProp extends Composite.AObjectProp<Vent, Boolean>
  {
    private final int d_option;

    public OptionProp(int option)
    {
      super(Vent.class);
      d_option = option;
    }

    public void set(Vent obj, Boolean prop)
    {
      obj.setOptions(d_option, prop.booleanValue());
    }

    public Object get(Vent obj)
    {
      return obj.getOptions(d_option);
    }
  }
}
