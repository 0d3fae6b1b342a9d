/*
 * Manages the 3D displays for model objects that supply geometry. Each object gets a CapDisplay
 * that draws its plain geometry into the normal scene and, when a clip-caps scene target exists,
 * separate cap geometry into that target. CapDisplay builds both geometries together in
 * updateCache, from its source and from the clipping manager found in the draw props. It hands
 * them to its two GeomDisplay objects through inner GeomSource adapters that call back into
 * getGeom. Whether converted geometry stays cached follows whether the search tree is enabled.
 * Grid changes drop the merged grid boundaries and widen the update set to slices, vents and
 * obstructions, and clipping changes re-update only displays that had caps or that the clip region
 * intersects.
 */
package eltabex.mv.displays;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.IPrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theTimer;

/**
 * Display manager keyed by IPyroGeomSrc objects, with one CapDisplay per object held in the
 * inherited display map.
 */
public class GeomDisplayMgr extends APyroDisplayMgr<IPyroGeomSrc, GeomDisplayMgr.CapDisplay> {
    /**
     * Draw props passed to every CapDisplay this manager creates; cap generation needs them to be
     * PyroDrawProps with a clipping manager.
     */
    private final PyroDrawProps d_drawProps;
    /**
     * Merged grid result built lazily by getGridBoundaries; null means it must be rebuilt, which
     * happens after removeAll or any grid add, remove or change.
     */
    private GridMergeUtil.MergeResult d_gridBoundaries;
    /**
     * Fixed at construction from whether the scene map has a CLIP_CAPS target; when false, no
     * display gets a capped GeomDisplay and updateClipping does nothing.
     */
    private final boolean d_capsEnabled;

    /**
     * Pairs an uncapped GeomDisplay with an optional capped one over the same source, and keeps
     * selection, visibility and animation in step on both.
     */
    public static class CapDisplay implements IPyroDisplay {
        private IDisplayableGeomSrc d_src;
        private final GeomDisplay d_uncappedDisp, d_cappedDisp;
        /**
         * Set only when caps are generated for a restrictive clip region, true if the generated
         * caps hold any prims; updateClipping reads it to re-update displays that had caps on the
         * previous clip.
         */
        public boolean containsCaps = false;
        /**
         * When false, getGeom hands each cached geometry out once and then drops it, so a later
         * request regenerates it.
         */
        private boolean d_retainCache = false;

        /* If the collision-detection object has already been created, it will be cached here
           until the visible representation is regenerated (thus, caching the most recent prims
           -> tris/quads/lines conversion).
         */
        private DisplayGeom d_cachedUncapped;
        private DisplayGeom d_cachedCapped;

        /**
         * Caps exist only if capsEnabled, and the capped display is then null for this object's
         * whole life.
         */
        public CapDisplay(INativeDisplayProps dispProps,
                          IDisplayableGeomSrc source,
                          IPrimTransformAnim anim,
                          boolean capsEnabled,
                          boolean cachingEnabled)
        {
            // Both fields must be set before updateCache, which reads d_src and decides whether to
            // keep results.
            d_retainCache = cachingEnabled;
            d_src = source;
            // Uses the overload with an explicit flag because d_cappedDisp is not assigned yet and
            // the one-argument overload would read it as null and skip caps.
            updateCache(dispProps, capsEnabled);  // initialize d_cachedUncapped, d_cachedCapped

            // The true-flagged source feeds uncapped geometry and the false-flagged one feeds
            // caps; both route through getGeom, so the displays consume what updateCache just
            // stored.
            GeomSource d_uncappedSrc = new GeomSource(true),
                    d_cappedSrc = capsEnabled ? new GeomSource(false) : null;

            d_uncappedDisp = new GeomDisplay(dispProps, d_uncappedSrc, anim);
            d_cappedDisp = capsEnabled ? new GeomDisplay(dispProps, d_cappedSrc, anim) : null;
        }

        /**
         * Regenerates both geometries from the new source and rebuilds both displays at once.
         */
        public void setSource(IDisplayableGeomSrc newSrc) {
            d_src = newSrc;
            update(); // update cache with new source
        }

        /**
         * Disabling also drops anything cached, so retained geometry from the caching period is
         * not served afterwards.
         */
        public void setCacheEnabled(boolean enabled) {
            d_retainCache = enabled;
            if (!enabled) {
                d_cachedUncapped = null;
                d_cachedCapped = null;
            }
        }

        /**
         * Bounds come from the uncapped display only, even when caps are present.
         */
        @Override public AABox getBounds() { return d_uncappedDisp.getBoundingBox(); }

        @Override
        public void getAll(Consumer<Object> result, IIsectFilter filter) {
           // Reports the source object rather than this display, so pick results name model
           // objects.
           if (filter.acceptPickObject(d_src)) result.accept(d_src);
        }

        /**
         * Box picking tests the uncapped geometry and, if present, the caps, both with the
         * uncapped display's props; the suppliers fetch geometry only if the picker asks for it.
         */
        public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
            if (!filter.acceptPickObject(d_src)) return;

            IDisplayProps props = d_uncappedDisp.getDisplayProps();

            IPickable.pickBox(d_src, () -> getGeom(props, true), result, filter, region);
            if (d_cappedDisp != null) IPickable.pickBox(d_src, () -> getGeom(props, false), result, filter, region);
        }

        /**
         * Same scheme as pickBox but for a ray from rayBegin along the normalized rayDirN up to
         * maxDist.
         */
        public void pickPoints(IIsectCollector isects,
                               IIsectFilter filter,
                               Point3d rayBegin,
                               Vector3d rayDirN,
                               double maxDist,
                               ITest<AABox> tester)
        {
            if (!filter.acceptPickObject(d_src)) return;

            IDisplayProps props = d_uncappedDisp.getDisplayProps();

            IPickable.pickPoints(d_src, () -> getGeom(props, true), isects, filter, rayBegin, rayDirN, maxDist, tester);
            if (d_cappedDisp != null) IPickable.pickPoints(d_src, () -> getGeom(props, false), isects, filter, rayBegin, rayDirN, maxDist, tester);
        }

        @Override
        public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays) {
            // Targets other than NORMAL and CLIP_CAPS add nothing, and CLIP_CAPS adds nothing when
            // caps are disabled.
            switch (target) {
                case NORMAL:
                    displays.add(d_uncappedDisp);
                    break;
                case CLIP_CAPS:
                {
                    if (d_cappedDisp != null)
                        displays.add(d_cappedDisp);
                }
            }
        }

        /**
         * Runs the action on the uncapped display and, when caps exist, on the capped one, keeping
         * their state identical.
         */
        private void apply(Consumer<GeomDisplay> disp) {
            disp.accept(d_uncappedDisp);
            if (d_cappedDisp != null) disp.accept(d_cappedDisp);
        }

        @Override
        public void setSelected(final boolean selected) { apply(disp -> disp.setSelected(selected)); }

        /**
         * Reads only the uncapped display, which is enough because setters always go through
         * apply.
         */
        @Override
        public boolean isSelected() { return d_uncappedDisp.isSelected(); }

        @Override
        public void setVisible(final boolean visible) { apply(disp -> disp.setVisible(visible)); }

        @Override
        public boolean isVisible() { return d_uncappedDisp.isVisible(); }

        public void setTransformAnim(IPrimTransformAnim anim) { apply(disp -> disp.setTransformAnim(anim)); }

        /**
         * After construction, whether caps are enabled is inferred from the capped display's
         * existence.
         */
        private void updateCache(IDisplayProps props) { updateCache(props, d_cappedDisp != null); }

        /**
         * Computes the uncapped geometry and the caps in one pass and stores both; caps stay the
         * EMPTY sentinel unless enabled and a clip region restricts anything.
         */
        private void updateCache(IDisplayProps props, boolean capsEnabled) {
            DisplayGeom uncapped = d_src.getDisplayGeom(props);
            DisplayGeom caps = DisplayGeom.EMPTY;

            // Caps are skipped when props are not PyroDrawProps, there is no clipping manager, or
            // the clip region accepts everything.
            if (capsEnabled && props instanceof PyroDrawProps pprops) {
                ClippingManager cmgr = pprops.getClippingManager();
                if (cmgr != null && !cmgr.getClipRegion().acceptsAll()) {
                    IElemSource<Point2d> defPrimUV = TexCoordGenerator.DEFAULT_OBJ;

                    IPropsSrc psrc = null;
                    boolean autoOpacity = false;

                        // Cap appearance always comes from the clipping manager's clip props with
                        // automatic opacity in this path.
                        psrc = cmgr.getClipProps();
                        autoOpacity = true;

                    // Caps are cut from the uncapped geometry before any outline conversion, so
                    // they follow the filled shape.
                    caps = GeomUtil.generateClipCaps(pprops,
                            uncapped, cmgr.getClipRegion(),
                            psrc, autoOpacity,
                            defPrimUV);
                    containsCaps = caps.node.getNumPrims(7) != 0;

                }
            }

            // outline conversion is applied after the caps are generated
            if (uncapped instanceof PyroDisplayGeom pdisp) {
                // When bit 1 of the geometry options is set, both results become outlines; the
                // identity test against EMPTY skips converting absent caps.
                if ((pdisp.options & 1) != 0) {
                    uncapped = GeomUtil.convertToOutline(uncapped);
                    if (caps != DisplayGeom.EMPTY)
                        caps = GeomUtil.convertToOutline(caps);
                }
            }

            // update cache
            d_cachedUncapped = uncapped;
            // Overwrites both cached entries even when only one was requested.
            d_cachedCapped = caps;
        }

        /**
         * Order matters: the cache is refilled first, so the displays' update pulls the new
         * geometry through GeomSource and getGeom instead of regenerating it per display.
         */
        @Override public void update() {
            // update cache
            IDisplayProps currProps = d_uncappedDisp.getDisplayProps();
            updateCache(currProps);

            // update displays
            apply(disp -> disp.update());
        }

        /**
         * Adapter through which a GeomDisplay pulls either the uncapped geometry or the caps from
         * the enclosing CapDisplay.
         */
        private class GeomSource implements IDisplayableGeomSrc {
            private boolean d_uncapped;

            public GeomSource(boolean uncapped) { d_uncapped = uncapped; }

            /**
             * Returns no bounds, is always visible and ignores setVisible; visibility is managed
             * on the GeomDisplay itself.
             */
            @Override public AABox getBounds() { return null; }

            @Override public boolean isVisible() { return true; }
            @Override public void setVisible(boolean visible) { }

            @Override public DisplayGeom getDisplayGeom(IDisplayProps props) {
                return CapDisplay.this.getGeom(props, d_uncapped);
            }
        }
        /**
         * Example with caching off: update fills both entries, the uncapped display takes and
         * clears its entry, the capped display takes the caps; a later pick finds null, so
         * updateCache regenerates both and the pick consumes one.
         */
        private synchronized DisplayGeom getGeom(IDisplayProps props, boolean uncapped) {
            // regenerate the requested geometry if it isn't cached; without retained
            // caching, the cached entry is handed out once and then dropped
            if (uncapped && d_cachedUncapped == null ||
                !uncapped && d_cachedCapped == null)
            {
                // Regenerates using the caller's props, which for picking are the uncapped
                // display's props.
                updateCache(props);
            }

            if (uncapped) {
                DisplayGeom result = d_cachedUncapped;
                if (!d_retainCache) d_cachedUncapped = null;
                return result;
            } else {
                DisplayGeom result = d_cachedCapped;
                if (!d_retainCache) d_cachedCapped = null;
                return result;
            }
        }
    }

    /**
     * Caps are enabled for this manager exactly when the scene map yields a CLIP_CAPS target.
     */
    public GeomDisplayMgr(PyroMod mod, ModelView mv, TargetSceneMap scenes,
                          PyroDrawProps drawProps, DisplayFilter df, Predicate<IPyroGeomSrc> filter)
    {
        super(mod, mv, scenes, df,
                new ObjFilter(IPyroGeomSrc.class,
                        filter, Grid.class));
        d_drawProps = drawProps;
        d_capsEnabled = scenes.apply(RenderTarget.CLIP_CAPS).isPresent();
    }

    /**
     * Composites flattened by addAll to find displayable objects; grids come from the grid manager
     * and are not in this list.
     */
    protected Composite<? extends IPyroObject>[] getManagers(PyroMod domain) {
        return new Composite[] {
                domain.getObstructions(), // includes VENTs
                domain.getZoneMgr(),
                domain.getDevices(),
                domain.getMsrStatMgr(),
                domain.getSlcfList(),
                domain.getSlcf3dList(),
                domain.getViews(),
        };
    }

    /**
     * A geometry-specific preview is built only when the copy manager is also a GeomDisplayMgr;
     * otherwise the inherited preview is used.
     */
    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super IPyroGeomSrc> copyMgr,
                                                 Collection<? extends IPyroGeomSrc> objs,
                                                 boolean copyMode)
    {
        if (!(copyMgr instanceof GeomDisplayMgr cmgr)) {
            return super.getTransformPreview(copyMgr, objs, copyMode);
        } else {
            return new GeomDispTransformPreview(this, cmgr, objs, copyMode,
                    new GeomDispTransformPreview.IAppHook<IPyroGeomSrc, CapDisplay>()
                    {
                        @Override public void copyVis(IDisplayMgr<IPyroGeomSrc> srcMgr, IDisplayMgr<IPyroGeomSrc> destMgr,
                                                      Collection<Pair<CapDisplay, CapDisplay>> displays)
                        {
                            for (Pair<CapDisplay, CapDisplay> entry : displays) {
                                // Copies visibility and selection from the first display of each
                                // pair to the second.
                                entry.v2.setVisible(entry.v1.isVisible());
                                entry.v2.setSelected(entry.v1.isSelected());
                            }
                        }
                        // Hides and deselects the given displays, for example the originals while
                        // the preview shows them.
                        @Override public void hide(IDisplayMgr<IPyroGeomSrc> mgr, Collection<? extends CapDisplay> cdisps) {
                            for (CapDisplay cdisp : cdisps) {
                                cdisp.setVisible(false);
                                cdisp.setSelected(false);
                            }
                        }
                        @Override public CapDisplay getDisplay(IDisplayMgr<IPyroGeomSrc> mgr, IPyroGeomSrc obj) {
                            return ((GeomDisplayMgr) mgr).getDisplay(obj);
                        }
                        @Override
                        public void setDispAnim(IDisplayMgr<IPyroGeomSrc> mgr,
                                                         Collection<? extends CapDisplay> displays,
                                                         Function<CapDisplay, PrimTransformAnim> anims)
                        {
                            // Gives each display its own animation through apply, so caps move
                            // together with the uncapped geometry.
                            for (CapDisplay disp : displays) {
                                disp.setTransformAnim(anims.apply(disp));
                            }
                        }

                        @Override public void transformUpdated(IDisplayMgr<IPyroGeomSrc> mgr) {
                            // do nothing
                        }
                    });
        }
    }

    /**
     * Toggles caching only on a real change, checked before super runs because getSearchTree still
     * reports the old state at this point.
     */
    @Override
    public void setSearchTreeEnabled(boolean enabled, boolean updateAllObjsOnEnable) {
        // disable/enable caching
        if (enabled != getSearchTree().isPresent()) {
            for (CapDisplay display : getDisplayMap().values())
                display.setCacheEnabled(enabled);
        }
        super.setSearchTreeEnabled(enabled, updateAllObjsOnEnable);
    }

    @Override
    public void addAll() {
        // Adds a display for every IPyroGeomSrc in each composite that passes this manager's
        // object filter.
        for (Composite<? extends IPyroObject> mgr : getManagers(getMediator())) {
            addDisplays(mgr.flatten(IPyroGeomSrc.class,
                    getObjFilter().toTypedPredicate()));
        }
    }

    @Override
    protected GeomDisplayMgr.CapDisplay createDisplay(IPyroGeomSrc obj, boolean visible, boolean selected) {
        PyroDrawProps dispProps = getDrawProps();
        // Starts with the identity animation, and keeps geometry cached only if a search tree
        // exists when the display is created.
        CapDisplay disp = new CapDisplay(dispProps, obj, GeomDispTransformPreview.IDENTITY_ANIM, d_capsEnabled,
                getSearchTree().isPresent());
        disp.setSelected(selected);
        disp.setVisible(visible);

        return disp;
    }

    @Override
    public void updateDisplay(IPyroGeomSrc obj, CapDisplay display) {
        // Source is reset on every update, which also regenerates geometry and rebuilds both
        // displays, then the search entry is refreshed for the new geometry.
        updateSelection(obj, display);
        updateVisibility(obj, display);

        // always update source, since appearance or state other than selection
        // or visibility may have changed
        display.setSource(obj);
        updateSearch(obj, display);
    }

    @Override
    protected boolean isVisible(IPyroGeomSrc obj) {
        // Visible only if the object is enabled, visible on its own, and not removed by the
        // display filter.
        return obj.isEnabled() && obj.isVisible() && !isFiltered(obj);
    }

    @Override
    public void removeAll() {
        super.removeAll();
        // Removing all displays also drops the merged grid boundaries so they are rebuilt on next
        // use.
        d_gridBoundaries = null;
    }

    /**
     * Starts from objects with general or appearance changes; any grid add, remove or change adds
     * every filtered planar slice, volume slice, vent and obstruction.
     */
    @Override
    protected Set<? extends IPyroGeomSrc> getUpdateObjs(Events events, IEventRecord<IPyroGeomSrc> evts) {
        Set<IPyroGeomSrc> updateObjs = evts.getChangedObjs(EventChannel.EVT_GENERAL,
                PyroMod.EVT_APPEARANCE);

        // assemble additional update objects, "depended-on" objects of a certain type.
        Set<IPyroGeomSrc> additionalUpdateObjs = new IdentityHashSet();
        IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);

        // With no extra event types given, this counts grids changed by anything other than
        // selection, visibility or parent changes.
        Set<Grid> changedGrids = getChangedDependedOn(events, Grid.class);

        // grids have changed -> update all objects that depend on grid boundaries
        if (gridEvts.hasAddedObjs() || gridEvts.hasRemovedObjs() ||
                !changedGrids.isEmpty())
        {
            additionalUpdateObjs.addAll(getMediator().getSlcfList()
                    .flatten(PlanarSlice.class,
                    getObjFilter().toTypedPredicate()));
            additionalUpdateObjs.addAll(getMediator().getSlcf3dList()
                    .flatten(VolumeSlice.class,
                    getObjFilter().toTypedPredicate()));
            additionalUpdateObjs.addAll(getMediator().getObstructions()
                    .flatten(Vent.class,
                    getObjFilter().toTypedPredicate()));
            additionalUpdateObjs.addAll(getMediator().getObstructions()
                    .flatten(Obstruction.class,
                    getObjFilter().toTypedPredicate()));
        }

        // if additional changed objects happened, notify
        if (!additionalUpdateObjs.isEmpty()) {
            // Copied into a new identity set so the set obtained from the event record is not
            // modified.
            updateObjs = new IdentityHashSet<>(updateObjs);
            updateObjs.addAll(additionalUpdateObjs);
        }

        return updateObjs;
    }
    /**
     * Returns objects of depOnType changed by the listed events, or, if none are listed, by any
     * event except selection, visibility and parent changes.
     */
    private static <T extends IPyroObject> Set<T> getChangedDependedOn(Events events, Class<T> depOnType,
                                                                       Object... includeEvts)
    {
        IEventRecord<T> objEvents = events.getEvents(depOnType);
        return (includeEvts.length > 0) ?
                objEvents.getChangedObjs(includeEvts) :
                objEvents.getChangedNotOfType(PyroMod.EVT_SEL,
                        PyroMod.EVT_VISIBILITY_CHANGED,
                        PyroMod.EVT_PARENT_CHANGED);
    }

    /**
     * Uses the same grid test as getUpdateObjs and clears the boundaries before delegating, so the
     * next getGridBoundaries call rebuilds from current grids.
     */
    @Override
    public void processEvents(Events events, EventResult result) {
        // get grids. If they've changed, invalidate the cache.
        IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);
        Set<Grid> changedGrids = gridEvts.getChangedNotOfType(
                PyroMod.EVT_SEL,
                PyroMod.EVT_VISIBILITY_CHANGED,
                PyroMod.EVT_PARENT_CHANGED);
        if (gridEvts.hasAddedObjs() || gridEvts.hasRemovedObjs() ||
            !changedGrids.isEmpty())
        {
            // grids changed, so the snapping boundaries don't correspond anymore -> delete
            // the cached boundaries information.
            d_gridBoundaries = null;
        }

        super.processEvents(events, result);
    }

    /**
     * Re-updates only displays that may have caps for the new clip: those with caps from the
     * previous clip plus those whose objects the new region intersects.
     */
    @Override
    public void updateClipping(ClippingManager clipMgr) {
        if (!d_capsEnabled) return;
        theTimer timer = new theTimer();

        // Insertion-ordered identity set, so a display found by both routes is updated once.
        Set<CapDisplay> displays = new LinkedIdentityHashSet<>();
        // first collect previous displays which contained caps
        // (other displays get caps added by region collection)
        for (CapDisplay disp : getDisplayMap().values()) {
            if (disp.containsCaps) displays.add(disp);
        }
        ConvexHull region = clipMgr.getClipRegion();
        // Only INTERSECTS adds a display; objects wholly inside or outside the region are not
        // added by this search.
        IResult<? super IDisplayableGeomSrc> result = (obj, ctmt) -> {
            if (ctmt == Containment.INTERSECTS && obj instanceof IPyroGeomSrc) {
                CapDisplay disp = getDisplay((IPyroGeomSrc) obj);
                if (disp != null) displays.add(disp);
            }
        };
        // The clip hull is passed through a raw cast to serve as the spatial test for the geometry
        // locator.
        getMediator().getGeomLocator().find((ITest) region, result, true, true);
        // Prints how many of all displays are being updated, then the elapsed seconds when done.
        System.out.printf("Updating clip caps for %d/%d displays...", displays.size(), getDisplayMap().size());
        System.out.flush();
        for (CapDisplay disp : displays) {
            disp.update();
        }
        System.out.printf("done (%g s)%n", timer.curr());
    }

    /**
     * Built on first use from enabled grids only, with an empty second list, and kept until grid
     * events or removeAll clear it.
     */
    public GridMergeUtil.MergeResult getGridBoundaries() {
        if (d_gridBoundaries == null) {
            Collection<Grid> grids = getMediator().getGridManager().flatten(new EnabledFilter());
            d_gridBoundaries = GridMergeUtil.mergeGrids(grids, Collections.EMPTY_LIST);
        }
        return d_gridBoundaries;
    }

    protected PyroDrawProps getDrawProps() { return d_drawProps; }


    /**
     * Vents are picked through this manager's CapDisplay, so caps count as well; other objects use
     * the inherited picker.
     */
    @Override
    public IPickable getPicker(IPyroGeomSrc obj) {
        // vents are picked through their display in this manager
        if (obj instanceof Vent)
            return getDisplay(obj);
        else
            return super.getPicker(obj);
    }
}
