/*
 * Models a particle cloud: an axis-aligned box of space filled with one particle type, plus
 * pluggable rules for how many droplets start in it and how particles are inserted. Setters store
 * the new value and then call changedEvt. The static property objects at the end route generic
 * edits through those same setters. The particle is tracked as a strong dependency, so replacing
 * it goes through a replace task that ends in setParticle. Display colour and geometry are derived
 * on demand from the particle and the stored box, and droplet counts read the box volume through
 * getVolume.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.rasterization.IFDSObjProps;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BlockGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

public class PartCloud extends AFDSObject implements IDirectDependent {
  static final long serialVersionUID = 1L;

  /**
   * Alpha out of 255 that getColors forces onto the display colour, about 20% opacity.
   */
  private static final int ALPHA = 51;
  /**
   * Used only when no particle is set; its own alpha is replaced by ALPHA.
   */
  private static final Color DEF_COLOR = new Color(.7f, .7f, .9f, .2f);

  private AABoxGeom d_geom;
  private Particle d_particle;
  private IDropletCount d_initDropCount;
  private IInsertion d_insertion;
  private boolean d_isStatic;

  /**
   * Kept only so older serialized streams can still fill it; readObject moves any value into an
   * InsertOnce and nulls it.
   */
  @Deprecated private UnitDouble d_density;

  /**
   * Starts with no particle and a zero-size box at the origin, so getVolume gives 0 until setGeom
   * stores a real box.
   */
  public PartCloud() {
    this(Intl.intl("Particle Cloud"), null,
        new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN, 0));
  }

  /**
   * The particle may be null; the droplet count defaults to a density of 10 per unit volume and
   * insertion to a one-time insert.
   */
  public PartCloud(String description, Particle particle, AABoxGeom geom) {
    super(description);
    d_geom = geom;
    d_particle = particle;
    d_initDropCount = new DropDensityCount();
    d_insertion = new InsertOnce();
    d_isStatic = false;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality covers the static flag, droplet count rule, particle and insertion rule; the box
    // and description are not compared, so two clouds in different places can be equal.
    if (!(obj instanceof PartCloud partCloud)) {
      return false;
    }
    return d_isStatic == partCloud.isStatic()
        && d_initDropCount.equals(partCloud.getInitDrops())
        && Objects.equals(d_particle, partCloud.getParticle())
        && d_insertion.equals(partCloud.d_insertion);
  }

  // migrate the deprecated density field into an insertion
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // defaultReadObject has to run first so d_density holds whatever the stream carried; a
    // non-null value overrides the insertion just read, and nulling it means a later save writes
    // no density to migrate again.
    if (d_density != null) {
      d_insertion = new InsertOnce(d_density);
      d_density = null;
    }
  }

  public Particle getParticle() {
    return d_particle;
  }

  public void setParticle(Particle particle) {
    d_particle = particle;
    changedEvt();
  }

  public IDropletCount getInitDrops() {
    return d_initDropCount;
  }

  public void setInitDrops(IDropletCount numInitDrops) {
    d_initDropCount = numInitDrops;
    changedEvt();
  }

  public IInsertion getInsertion() {
    return d_insertion;
  }

  public void setInsertion(IInsertion insert) {
    d_insertion = insert;
    changedEvt();
  }

  public boolean isStatic() {
    return d_isStatic;
  }

  public void setStatic(boolean isStatic) {
    d_isStatic = isStatic;
    changedEvt();
  }

  /**
   * Ignored, because getColors always derives the colour from the particle.
   */
  @Override
  public void setColors(Color... c) {}

  @Override
  public Color[] getColors() {
    // Colors are determined by the Particle settings
    Color color = d_particle != null ? d_particle.getDescription().getColor() : DEF_COLOR;

    // Rebuilds the colour with the fixed alpha so the box draws translucent whatever alpha the
    // particle colour has.
    color = new Color(color.getRed(), color.getGreen(), color.getBlue(), ALPHA);
    return new Color[] {color};
  }

  @Override
  public IFDSObjProps getFragGenerator() {
    return null;
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    super.takeDepSnapshot(deps);
    // Only the particle is added here; everything else the cloud depends on comes from the
    // superclass snapshot.
    deps.add(DLink.STRONG, d_particle);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    // When the particle is the reference being replaced, only Particle candidates stay in the set;
    // any other old reference falls back to the inherited filtering.
    if (old == d_particle) {
      Util.removeAllNotOfType(objs, Particle.class);
    } else {
      super.removeInvalidReplacements(old, objs);
    }
  }

  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    // Non-particle references are left to the superclass; for the particle, the task's set
    // callback goes through setParticle so a change event fires.
    if (!(old instanceof Particle)) {
      return super.taskReplaceDep(old, replacement);
    }
    assert replacement != null;
    return new AReplaceRefTask<Particle>(old, replacement) {
      @Override
      protected void set(Particle obj) {
        setParticle(obj);
      }
    };
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
    Color[] colors = getColors();
    return new DisplayGeom(getGeom(), new IPrimProps.Face(colors[0], null, true));
  }

  @Override
  public AABoxGeom getGeom() {
    // Always hands out a BlockGeom: a stored plain box is wrapped in a new BlockGeom with the same
    // corners on each call, while a stored BlockGeom is returned as is.
    return d_geom instanceof BlockGeom ? d_geom : new BlockGeom(d_geom.min, d_geom.max, (short) 0);
  }

  @Override
  public void setGeom(IGeom geom, boolean optimizeGeom) {
    // The geometry is finalized before the type check; any result that is not an axis-aligned box
    // is dropped without storing it or firing a change event.
    geom = Geometry.finalize(geom, optimizeGeom);
    if (!(geom instanceof AABoxGeom)) {
      return;
    }
    d_geom = (AABoxGeom) geom;
    changedEvt();
  }

  /**
   * Product of the box extents in the SI volume unit, e.g. min (0,0,0) and max (2,3,0.5) give 3.0;
   * it reads the stored box directly rather than through getGeom.
   */
  public UnitDouble getVolume() {
    double dx = d_geom.max.x - d_geom.min.x;
    double dy = d_geom.max.y - d_geom.min.y;
    double dz = d_geom.max.z - d_geom.min.z;
    return new UnitDouble(dx * dy * dz, SIUS.unit(UnitSystem.VOLUME));
  }

  /**
   * Strategy that turns a cloud into an initial droplet count; implementations are serialized with
   * the cloud.
   */
  public interface IDropletCount extends Serializable {
    public int getNumDrops(PartCloud cloud);
  }

  /**
   * Fixed count that ignores the cloud, 100 by default.
   */
  public static class ConstDropletCount implements IDropletCount {
    static final long serialVersionUID = 1L;
    public final int d_dropCount;

    public ConstDropletCount() {
      this(100);
    }

    public ConstDropletCount(int count) {
      d_dropCount = count;
    }

    @Override
    public int getNumDrops(PartCloud cloud) {
      return d_dropCount;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ConstDropletCount cdc)) {
        return false;
      }
      return d_dropCount == cdc.d_dropCount;
    }
  }

  /**
   * Count derived from droplets per unit volume, 10 by default.
   */
  public static class DropDensityCount implements IDropletCount {
    static final long serialVersionUID = 1L;

    public final UnitDouble d_density; // num / volume

    public DropDensityCount() {
      this(SIUS.newud(10.0, UnitSystem.DROPLET_DENSITY));
    }

    public DropDensityCount(UnitDouble density) {
      d_density = density;
    }

    @Override
    public int getNumDrops(PartCloud cloud) {
      // Both values are taken in SI units before multiplying, e.g. a volume of 3 and a density of
      // 10 give round(30.0) = 30; the rounded long is narrowed to int.
      double volume = cloud.getVolume().getValue(SIUS.unit(UnitSystem.VOLUME));
      double dropDens = d_density.getValue(SIUS.unit(UnitSystem.DROPLET_DENSITY));
      return (int) Math.round(volume * dropDens);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof DropDensityCount ddc)) {
        return false;
      }
      return d_density.equals(ddc.d_density);
    }
  }

  /**
   * Marker for insertion rules; it declares no methods, so callers tell the kinds apart by type.
   */
  public interface IInsertion extends Serializable {}

  /**
   * One-time insert described by mass per volume, 1.0 in SI density units by default.
   */
  public static class InsertOnce implements IInsertion {
    private static final long serialVersionUID = 1L;

    public final UnitDouble massPerVolume;

    public InsertOnce() {
      this(SIUS.newud(1.0, UnitSystem.DENSITY));
    }

    public InsertOnce(UnitDouble massPerVolume) {
      this.massPerVolume = massPerVolume;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof InsertOnce && theUtil.equal(((InsertOnce) obj).massPerVolume, massPerVolume);
    }
  }

  /**
   * Repeated insert every dt, 0.01 s by default, with the amount held in massPerTime.
   */
  public static class InsertPeriodically implements IInsertion {
    private static final long serialVersionUID = 1L;

    public final UnitDouble dt;
    public final UnitDouble massPerTime;

    public InsertPeriodically() {
      this(new UnitDouble(.01, SI.SECOND), SIUS.newud(1.0, UnitSystem.DENSITY));
    }

    public InsertPeriodically(UnitDouble dt, UnitDouble massPerTime) {
      this.dt = dt;
      this.massPerTime = massPerTime;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof InsertPeriodically insert)) {
        return false;
      }
      return dt.equals(insert.dt) && theUtil.equal(massPerTime, insert.massPerTime);
    }
  }

  /**
   * Generic property accessors that read through the getters and write through the setters, so
   * edits made this way also fire changedEvt.
   */
  public static final Composite.IObjectProp insertionProp =
      new Composite.AObjectProp<PartCloud, IInsertion>(PartCloud.class) {
        @Override
        public void set(PartCloud obj, IInsertion prop) {
          obj.setInsertion(prop);
        }

        @Override
        public Object get(PartCloud obj) {
          return obj.getInsertion();
        }
      };

  public static final Composite.IObjectProp initDropsProp =
      new Composite.AObjectProp<PartCloud, IDropletCount>(PartCloud.class) {
        @Override
        public void set(PartCloud obj, IDropletCount prop) {
          obj.setInitDrops(prop);
        }

        @Override
        public Object get(PartCloud obj) {
          return obj.getInitDrops();
        }
      };

  public static final Composite.IObjectProp partProp = new Composite.AObjectProp<PartCloud, Particle>(PartCloud.class) {
    @Override
    public void set(PartCloud obj, Particle prop) {
      obj.setParticle(prop);
    }

    @Override
    public Object get(PartCloud obj) {
      return obj.getParticle();
    }

    // Particles match only when they are the same instance, not when equals would say so.
    @Override
    public boolean equal(Particle obj1, Particle obj2) {
      return obj1 == obj2;
    }
  };

  public static final Composite.IObjectProp staticProp = new Composite.AObjectProp<PartCloud, Boolean>(PartCloud.class) {
    @Override
    public void set(PartCloud obj, Boolean prop) {
      // Unboxes prop, so a null Boolean throws NullPointerException.
      obj.setStatic(prop);
    }

    @Override
    public Object get(PartCloud obj) {
      return obj.isStatic();
    }
  };
}
