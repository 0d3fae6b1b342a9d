/*
 * A particle cloud placed at a point or in an axis-aligned box and written out as an INIT record.
 * Each cloud references a Particle, which may be null, plus two serializable strategy objects: an
 * IDropletCount that computes the initial particle count from the cloud, and an IInsertion that
 * says when particles are inserted. Its display color comes from the particle, and box shapes are
 * made translucent. The particle is a strong dependency: replacing it goes through an
 * AReplaceRefTask, and changes to it are reported as changes to the cloud. Static property objects
 * route editor edits through the setters, and each setter fires changedEvt.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A <code>PartCloud</code> is an FDS object that represents a particle cloud in
 * the simulation.
 * <p>
 * A <code>PartCloud</code> has the following functionality:
 * <ul>
 * <li>Its geometry is a point or an axis-aligned box</li>
 * <li> The initial condition can be defined by using <code>IDropletCount</code>
 * and <code>IInsertion</code>.</li>
 * </ul>
 *
 */
public class PartCloud extends AFDSObject implements IDirectDependent, ICustomFDSPropsContainer {

    static final long serialVersionUID = 1L;

    /**
     * Alpha of 0x33 (51 of 255, about 20% opacity) for any shape that is not a Point.
     */
    private static final int VOLUME_ALPHA = 0x33;
    /**
     * Used when no particle is set.
     */
    private static final Color DEF_COLOR = new Color(0.7f, 0.7f, 0.9f, 0.2f);

    /**
     * Meant to be a Point or an AABoxGeom; setGeom enforces this through getGeomTypeFilter, but
     * the constructors store their argument unchecked.
     */
    private IGeom d_geom;
    private Particle d_particle;
    private IDropletCount d_initDropCount;
    private IInsertion d_insertion;

    /**
     * Read only from older serialized data; readObject moves it into an InsertOnce and clears it.
     */
    @Deprecated
    private UnitDouble d_density;

    static {
        // Runs once at class load, registering Particle with TVEntryPoint as a referenced update
        // type.
        TVEntryPoint.registerReferencedUpdateTypes(Particle.class);
    }

    public PartCloud() {
        // No particle and a zero-size box at the origin, so colors fall back to DEF_COLOR until a
        // particle is set.
        this(Intl.intl("Particle Cloud"), null,
                new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN));
    }

    public PartCloud(String description, Particle particle, IGeom geom) {
        super(description);

        d_geom = geom;
        d_particle = particle;
        // Defaults are a density-based count and a single insertion, each built by its no-argument
        // constructor.
        d_initDropCount = new DropDensityCount();
        d_insertion = new InsertOnce();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PartCloud)) {
            return false;
        }

        PartCloud partCloud = (PartCloud) obj;

        // Geometry and name are not compared, so two clouds at different places with the same
        // particle, counts, insertion and custom props are equal. hashCode is not overridden here.
        // d_particle may be null, so it is compared with theUtil.equal.
        return d_initDropCount.equals(partCloud.getInitDrops())
                && theUtil.equal(d_particle, partCloud.getParticle())
                && d_insertion.equals(partCloud.d_insertion)
                && this.getCustomFDSProps().equals(partCloud.getCustomFDSProps());
    }


    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // A stream that holds the deprecated density replaces the deserialized insertion with an
        // InsertOnce using that value. The field is cleared so the value exists in only one place.
        if (d_density != null) {
            d_insertion = new InsertOnce(d_density);
            d_density = null;
        }
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("INIT");
    }
    
    @Override
    public boolean isControllable() {
        return true;
    }
    
    public Particle getParticle() {
        return d_particle;
    }

    public void setParticle(Particle particle) {
        // null is allowed; getColors then falls back to DEF_COLOR.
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

    @Override
    public void setColors(Color... c) {
    }

    @Override
    public Color[] getColors() {
        return getColors(getPartCloudGeom());
    }

    /**
     * Starts from DEF_COLOR, uses the particle's default color when a particle is set, and prefers
     * its ConstColoring color when it has one. Any shape that is not a Point then gets
     * VOLUME_ALPHA in place of the original alpha. Example: a constant color of (255,0,0,255)
     * gives (255,0,0,51) on a box but stays opaque on a point.
     */
    public Color[] getColors(IGeom geom) {
        Color color = DEF_COLOR;

        if (d_particle != null) {
            color = d_particle.getDefaultColor();
            IColoring partColoring = d_particle.getColoring();

            // use the particle's constant color if it has one
            if (partColoring != null && (partColoring instanceof ConstColoring)) {
                color = ((ConstColoring) partColoring).color;
            }

        }

        if (!(geom instanceof Point)) {
            color = new Color(color.getRed(), color.getGreen(), color.getBlue(), VOLUME_ALPHA);
        }

        return new Color[]{color};
    }

    @Override
    public IFDSObjProps getFragGenerator() {
        return null;    // No generated frag
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);

        // The particle is linked strongly, unlike the weak species links of an init region.
        deps.add(DLink.STRONG, d_particle);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Matches by reference against the current particle; the candidates are narrowed with
        // Util.keepIfNullOr to Particle.
        if (old == d_particle) {
            Util.keepIfNullOr(objs, Particle.class);
        } else {
            super.removeInvalidReplacements(old, objs);
        }
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (!(old instanceof Particle)) {
            return super.taskReplaceDep(old, replacement);
        }

        assert (replacement != null);

        // The task's set hook goes through setParticle, so each application fires changedEvt.
        return new AReplaceRefTask<Particle>(old, replacement) {

            @Override
            protected void set(Particle obj) {
                setParticle(obj);
            }
        };
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        if (dep instanceof Particle) {
            // Color and display come from the particle, so any particle change is reported as a
            // change of this cloud's geometry.
            return GeomUtil.taskChanged(this);
        } else {
            return super.taskUpdateDep(dep, changes);
        }
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeom geom = getPartCloudGeom();
        Color[] colors = getColors(geom);
        IPrimProps sprops;

        // A point is drawn as a vertex of size 10 and a box as a translucent face.
        if (geom instanceof Point) {
            sprops = new IPrimProps.Vertex(colors[0], 10.0);
        } else {
            sprops = new IPrimProps.Face(colors[0], null, 2);
        }

        return new DisplayGeom(GeomNodeUtil.newNode(geom), sprops);
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getPartCloudGeom());
    }

    /**
     * Points and BlockGeoms are returned as stored. A plain AABoxGeom is wrapped in a new
     * BlockGeom on every call, and d_geom is left unchanged.
     */
    public IGeom getPartCloudGeom() {
        // plain boxes are handed out as BlockGeom
        if (d_geom instanceof AABoxGeom) {
            if (!(d_geom instanceof BlockGeom)) {
                AABoxGeom aabox = (AABoxGeom) d_geom;
                return new BlockGeom(aabox.min, aabox.max);
            }
        }
        return d_geom;
    }

    @Override
    public void setGeom(IGeomNode geom) {
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // A shape the filter rejects is dropped silently, with no change event.
        if (getGeomTypeFilter().test(geom.getClass())) {
            d_geom = geom;
            changedEvt();
        }
    }

    public Predicate<Class<? extends IGeom>> getGeomTypeFilter() {
        return (type) -> {
            // isAssignableFrom also admits subclasses, so BlockGeom passes as an AABoxGeom.
            if (Point.class.isAssignableFrom(type) || AABoxGeom.class.isAssignableFrom(type)) {
                return true;
            } else {
                return false;
            }
        };
    }

    /**
     * Get the volume of the particle cloud's bounding box.
     */
    public UnitDouble getVolume() {
        // Uses the stored d_geom's bounding box, not the BlockGeom wrapper. Example: extents of 2
        // by 1 by 0.5 give 1.0 in the SIUS volume unit.
        AABox bounds = d_geom.getBoundingBox(new AABox());

        double dx = bounds.getWidth();
        double dy = bounds.getDepth();
        double dz = bounds.getHeight();

        return new UnitDouble(dx * dy * dz, SIUS.unit(UnitSystem.VOLUME));
    }

    // =======================================================
    // ========== Droplet Count Interfaces ===================
    // =======================================================
    public static interface IDropletCount extends Serializable {

        /**
         * Computes the initial particle count for the given cloud.
         */
        public int getNumDrops(PartCloud cloud);
    }

    /**
     * A constant droplet count.
     *
     * This ignores the size of its bounding box.
     *
     */
    public static class ConstDropletCount implements IDropletCount {

        static final long serialVersionUID = 1L;

        public final int d_dropCount;

        public ConstDropletCount() {
            // Default of 100 particles.
            this(100);
        }

        public ConstDropletCount(int count) {
            d_dropCount = count;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ConstDropletCount)) {
                return false;
            }

            ConstDropletCount cdc = (ConstDropletCount) obj;

            return d_dropCount == cdc.d_dropCount;
        }

        @Override
        public int getNumDrops(PartCloud cloud) {
            return d_dropCount;
        }
    }

    /**
     * The number of particles should be some number per cell.
     *
     */
    public static class PerCellCount implements IDropletCount {

        static final long serialVersionUID = 1L;

        public final int partPerCell;
        public final boolean cellCentered;

        public PerCellCount() {
            // Default of one particle per cell, not cell-centered.
            this(1, false);
        }

        public PerCellCount(int count, boolean cellCentered) {
            this.partPerCell = count;
            this.cellCentered = cellCentered;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PerCellCount)) {
                return false;
            }

            PerCellCount cpc = (PerCellCount) obj;

            return partPerCell == cpc.partPerCell && cellCentered == cpc.cellCentered;
        }

        @Override
        public int getNumDrops(PartCloud cloud) {
            // the count is not derived from the cloud here
            return 0;
        }
    }

    /**
     * This interpolates a droplet density over the entire bounding box.
     *
     * Because this is spatial in nature, the droplet count will change as its
     * bounds change.
     *
     */
    public static class DropDensityCount implements IDropletCount {

        static final long serialVersionUID = 1L;

        public final UnitDouble d_density;

        public DropDensityCount() {
            // default density is 10
            this(SIUS.newud(10.0, UnitSystem.DROPLET_DENSITY));
        }

        public DropDensityCount(UnitDouble density) {
            d_density = density;
        }

        @Override
        public int getNumDrops(PartCloud cloud) {
            // Volume and density are both read in SIUS units, so their product is a particle
            // count.
            double volume = cloud.getVolume().getValue(SIUS.unit(UnitSystem.VOLUME));
            double dropDens = d_density.getValue(SIUS.unit(UnitSystem.DROPLET_DENSITY));

            // Rounded to the nearest whole number: a volume of 0.25 at density 10 gives 2.5, which
            // Math.round turns into 3.
            return (int) Math.round(volume * dropDens);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DropDensityCount)) {
                return false;
            }

            DropDensityCount ddc = (DropDensityCount) obj;

            return d_density.equals(ddc.d_density);
        }
    }

    // ====================================================
    // ========== IInsertion Interfaces ===================
    // ====================================================
    public static interface IInsertion extends Serializable {
    }

    public static class InsertOnce implements IInsertion {

        private static final long serialVersionUID = 1L;

        public final UnitDouble massPerVolume;

        public InsertOnce() {
            // Default mass per volume of 1.0 in the SIUS density unit.
            this(SIUS.newud(1.0, UnitSystem.DENSITY));
        }

        public InsertOnce(UnitDouble massPerVolume) {
            this.massPerVolume = massPerVolume;
        }

        @Override
        public boolean equals(Object obj) {
            // theUtil.equal is used here as well, so a null massPerVolume on both sides counts as
            // equal.
            return obj instanceof InsertOnce
                    && theUtil.equal(((InsertOnce) obj).massPerVolume, this.massPerVolume);
        }
    }

    public static class InsertPeriodically implements IInsertion {

        private static final long serialVersionUID = 1L;

        public final UnitDouble dt;
        public final UnitDouble massPerTime;

        public InsertPeriodically() {
            // Default interval of 0.01 seconds and a rate of 1.0 in the SIUS mass-per-time unit.
            this(new UnitDouble(0.01, SI.SECOND),
                    SIUS.newud(1.0, UnitSystem.MASS_PER_TIME));
        }

        public InsertPeriodically(UnitDouble dt, UnitDouble massPerTime) {
            this.dt = dt;
            this.massPerTime = massPerTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof InsertPeriodically)) {
                return false;
            }

            InsertPeriodically insert = (InsertPeriodically) obj;

            // dt is compared directly, while massPerTime goes through theUtil.equal, as d_particle
            // does in PartCloud.equals.
            return dt.equals(insert.dt)
                    && theUtil.equal(massPerTime, insert.massPerTime);
        }
    }

    // =============================================
    // ========== Property Objects =================
    // =============================================
    public static final Composite.IObjectProp insertionProp = new Composite.AObjectProp<PartCloud, IInsertion>(PartCloud.class) {

        @Override
        public void set(PartCloud obj, IInsertion prop) {
            // Replaces the whole insertion strategy and fires changedEvt.
            obj.setInsertion(prop);
        }

        @Override
        public Object get(PartCloud obj) {
            return obj.getInsertion();
        }
    };

    /**
     * Reads and writes the droplet count strategy through getInitDrops and setInitDrops.
     */
    public static final Composite.IObjectProp initDropsProp = new Composite.AObjectProp<PartCloud, IDropletCount>(PartCloud.class) {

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

        @Override
        public boolean equal(Particle obj1, Particle obj2) {
            // Particles are compared by reference, so a different Particle object counts as a new
            // choice even when its contents match.
            return obj1 == obj2;
        }
    };
}
