/*
 * Provides the shared state and behaviour of a measurement statistic: a quantity, a set of
 * statistic ids, a restricted kind of geometry, visibility and custom FDS properties. Subclasses
 * supply only the quantity filter. Mutators raise change events only when something changes. The
 * geometry is normalised on read into block or restricted-rectangle form for editing and display.
 * Dependency hooks track the quantity and any grid behind a grid geometry. They repoint the
 * quantity through a nested replacer and rebuild the geometry when a grid is replaced.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public abstract class AMsrStat extends NamedPyroObject implements IMeasurementStat, IDirectDependent {

    static final long      serialVersionUID = 1L;
    /**
     * The measured quantity. It is repointed only by QuantReplacer's task.
     */
    private IQuantity      d_msr;
    /**
     * Owned copy of the statistic ids. It is copied in the constructor and in clone, and exposed
     * read-only.
     */
    private Set<Long>      d_stats;
    /**
     * Always one of the kinds accepted by isValidGeom, because setGeom ignores anything else.
     */
    private IGeom          d_geom;
    private boolean        d_visible;
    private CustomFDSProps d_customProps;

    /**
     * Subclasses decide which quantities this statistic may measure.
     */
    public abstract Predicate<Quantity> getQuantityFilter();

    public AMsrStat(String name, IQuantity msr, Collection<Long> stats, IGeom geom) {
        super(name);
        d_msr = msr;
        // Copies the caller's collection, so later changes to it do not affect this statistic.
        d_stats = new HashSet<Long>(stats);
        assert(isValidGeom(geom));
        d_geom = geom;
        d_visible = true;
        d_customProps = CustomFDSProps.EMPTY;
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        // Deserialized objects without custom properties get the EMPTY instance instead of null,
        // which equals and the getters need.
        if (d_customProps == null) d_customProps = CustomFDSProps.EMPTY;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof AMsrStat)) return false;
        final AMsrStat stat = (AMsrStat) obj;
        // Equality ignores the name and visibility, and compares only quantity, stat ids, geometry
        // and custom properties.
        return d_msr.equals(stat.d_msr)
                && d_stats.equals(stat.d_stats)
                && d_geom.equals(stat.d_geom)
                && d_customProps.equals(stat.d_customProps);
    }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType) {
        // The record type is ignored, so one set of custom properties serves every record type.
        return d_customProps;
    }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        // Uses a reference comparison, so handing back the same instance raises no change event.
        if (d_customProps == props) return;
        d_customProps = props;
        changedEvt();
    }

    @Override
    public Object clone() {
        final AMsrStat clone = (AMsrStat) super.clone();
        // Gives the clone its own stat set so that setStats on one copy does not change the other.
        // All other fields stay shared.
        clone.d_stats = new HashSet<Long>(d_stats);
        return clone;
    }

    @Override
    public void setVisible(boolean visible) {
        if (d_visible == visible) return;
        d_visible = visible;
        // Fires the visibility event, not a plain change event, and only when the flag actually
        // flips.
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public IQuantity getQuantity() {
        return d_msr;
    }

    @Override
    public void setStats(Collection<Long> stats) {
        d_stats.clear();
        d_stats.addAll(stats);
        changedEvt();
    }

    @Override
    public Set<Long> getStats() {
        // A read-only view of the live set, which reflects later setStats calls.
        return Collections.unmodifiableSet(d_stats);
    }

    // IGeomSrc
    // --------

    public static boolean isValidGeom(IGeom geom) {
        // Only these five geometry kinds are accepted by the constructor assertion and by setGeom.
        return      (geom instanceof Point)
                ||	(geom instanceof AABoxGeom)
                ||	(geom instanceof AARectangle)
                || 	(geom instanceof StatGeom.GridGeom)
                || 	(geom instanceof StatGeom.LinearArrayGeom);
    }

    // Rectangle that only reports the aligned DOF
    public static class RestrictedRect extends AARectangle {
        static final long serialVersionUID = 1L;

        /**
         * Copies every field of the base rectangle, so only the reported degrees of freedom
         * differ.
         */
        public RestrictedRect(AARectangle baseRect) {
            super(baseRect.d_plane, baseRect.d_planeVal, baseRect.d_minx, baseRect.d_miny, baseRect.d_maxx, baseRect.d_maxy, baseRect.flipped);
        }

        public IDOF getDOF() {
            return IDOF.ALIGNED;
        }
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getMsrGeom());
    }

    @Override
    public IGeom getMsrGeom() {
        // Existing BlockGeom and RestrictedRect instances are returned as they are. RestrictedRect
        // is tested before AARectangle because it is one, and would otherwise be wrapped again on
        // every call. Other boxes become a BlockGeom over the same corners, and other rectangles
        // become a RestrictedRect.
        if (d_geom instanceof BlockGeom) {
            return d_geom;
        } else if (d_geom instanceof AABoxGeom) {
            final AABoxGeom g = (AABoxGeom) d_geom;
            return new BlockGeom(g.min, g.max);
        } else if (d_geom instanceof RestrictedRect) {
            return d_geom;
        } else if (d_geom instanceof AARectangle) {
            final AARectangle r = (AARectangle) d_geom;
            return new RestrictedRect(r);
        } else {
            return d_geom;
        }
    }

    @Override
    public void setGeom(IGeomNode geom) {
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // Geometry of any other kind is dropped silently, without an event.
        if (isValidGeom(geom)) {
            d_geom = geom;
            changedEvt();
        }
    }

    private static final Color s_boxColor = new Color(0.2f, 0.2f, 1, 0.3f);
    private static final Color s_pointColor = new Color(0.2f, 0.2f, 1, 1);

    static {
        TVEntryPoint.registerReferencedUpdateTypes(Grid.class);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        // Points are drawn opaque, and every other shape uses the same colour at 0.3 alpha. Points
        // and line segments are drawn as size-10 vertices, and the rest as faces.
        final Color c = d_geom instanceof Point ? s_pointColor : s_boxColor;
        final IPrimProps props = d_geom instanceof Point || d_geom instanceof LineSeg ? new IPrimProps.Vertex(c, 10) : new IPrimProps.Face(c, null, 2);
        // Linear volume arrays and linear point arrays get their own display builders. Everything
        // else goes through getGeom.
        if (d_geom instanceof StatGeom.LinearVolumeArrayGeom) return GeomUtil.generateLinearVolumeArrayDisplayGeom((StatGeom.LinearVolumeArrayGeom) d_geom, new IPrimProps.Face(c, null, 2));
        if (d_geom instanceof StatGeom.LinearPointArrayGeom) return GeomUtil.generateLinearArrayDisplayGeom((StatGeom.LinearPointArrayGeom) d_geom, props);
        else return new DisplayGeom(getGeom(), props);
    }

    // IDirectDependent
    // ----------------

    @Override
    public void takeDepSnapshot(DepList deps) {
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
        // A grid geometry adds a strong dependency on its grid, so replacing or changing that grid
        // reaches this statistic.
        if (d_geom instanceof StatGeom.GridGeom) deps.add(DLink.STRONG, ((StatGeom.GridGeom) d_geom).grid);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
            Set<T> objs) {
        // If the quantity is the object being replaced, only null is kept as a replacement
        // candidate.
        if (QuantityUtil.isQuantityRef(old, d_msr)) Util.keepOnlyNull(objs);
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old, IPyroObject replacement) {
        if (QuantityUtil.isQuantityRef(old, d_msr)) {
            // Quantity replacement expects an equal replacement, and QuantReplacer's
            // canReplaceQuant accepts only equal quantities.
            assert(old.equals(replacement));
            final QuantReplacer replacer = new QuantReplacer();
            return replacer.taskReplaceDep(old, replacement, d_msr);
        } else if (old instanceof Grid) {
            assert(replacement != null);
            return new AReplaceRefTask<Grid>(old ,replacement) {
                @Override
                protected void set(Grid obj) {
                    // Rebuilds the grid geometry around the new grid and applies it through
                    // setGeom, which raises a change event.
                    setGeom(GeomNodeUtil.newNode(new StatGeom.GridGeom(obj)));
                }
            };
        } else {
            return EmptyTask.INSTANCE;
        }
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // any change to a referenced grid is treated as a geometry change
        if (dep instanceof Grid) return GeomUtil.taskChanged(this);
        return EmptyTask.INSTANCE;
    }

    protected class QuantReplacer extends QuantityReplacer {
        public QuantReplacer() {
            // Built with this statistic's domain. Because it is an inner class, its task writes
            // straight into the outer d_msr.
            super(getDomain());
        }

        @Override
        protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
            return old.equals(repl);
        }

        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
            assert(newMsr != null);
            // The task targets the current d_msr, sets the new quantity and raises a change event.
            return new AReplaceRefTask<IQuantity>(d_msr, newMsr) {
                @Override
                protected void set(IQuantity obj) {
                    d_msr = obj;
                    changedEvt();
                }
            };
        }
    }
}
