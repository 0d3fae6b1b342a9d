/*
 * Answers picking queries for the model view. Each session holds a read lock on the model while it
 * is active and offers two pick configurations. One covers geometry owned by clipped display
 * managers, plus finite snappers. The other covers the remaining domain objects, grid and origin
 * snappers, and extra snaps. Visibility, occlusion and ordering depend on manipulation state,
 * selection, camera type and the tree-view entry points, and the current tool is read lazily for
 * the angled-snap basis.
 */
package eltabex.mv;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacNode;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.ISnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.IPyroFunc;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxf;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTreef;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.util.Predicates;

public class PyroPickRoot implements IPickRoot
{

    private final PyroMod d_domain;
    private final ModelView d_mv;

    public PyroPickRoot(PyroMod domain, ModelView mv)
    {
        this.d_domain = domain;
        this.d_mv = mv;
    }

    @Override
    public IPickSession beginPicking()
    {
        return new Session();
    }

    private class Session implements IPickSession
    {

        /**
         * Read once when the session is created, so a later camera change is not seen by this
         * session's occlusion and snap queries.
         */
        private final Camera d_camera = d_mv.getMainView().getCamera();
        /**
         * Depth of begin calls. The assertions below require it to be positive, so every query
         * must run between begin and end.
         */
        private int d_active = 0;
        private PyroMod.Lock d_lock;

        Session()
        {

        }

        @Override
        public boolean isActive()
        {
            return d_active > 0;
        }

        @Override
        public void begin()
        {
            d_active++;
            // The lock is closed in end, so each begin must be matched by an end; queries read
            // model geometry while it is held.
            d_lock = d_domain.beginRead();

        }

        @Override
        public void end()
        {
            d_lock.close();
            d_active--;
            assert d_active >= 0;
        }

        private class GeomConfig implements IPickConfig
        {
            @Override
            public ConvexHull getClippingRegion()
            {
                assert isActive();
                return d_mv.getClipManager().getClipRegion();
            }

            @Override
            public void find(ITest<AABox> test, final IResult<IPickable> baseResult, boolean quick)
            {
                assert isActive();

                // Builds a result adapter for one display manager. Finite snappers are marked as
                // they are. Other objects that pass the filter are replaced by the manager's
                // picker, and objects with no picker are dropped.
                final BiFunction<Predicate<Object>, IPyroDisplayMgr<Object>, IResult<Object>> filterResult = (filter,
                    dmgr) -> (obj, ctmt) ->
                    {
                        if(obj instanceof ISnapper && !isInfiniteSnapper((ISnapper)obj))
                        {
                            baseResult.mark((ISnapper)obj, ctmt);
                        }
                        else if(filter.test(obj))
                        {
                            IPickable picker = dmgr.getPicker(obj);
                            if(picker == null)
                                return;
                            baseResult.mark(picker, ctmt);
                        }
                    };

                ITest<AABoxf> dispTest = AABox.toAABoxfTest(test);

                Predicate<Object> domainFilter = Predicates.alwaysFalse();
                // Managers without a search tree are not searched here. Their object filters are
                // OR-ed into domainFilter, so the domain search below catches their objects and
                // maps them through the main display manager. Managers with a tree are searched
                // directly, but only when quick is false. For example, if manager A has no tree
                // and manager B has one, a quick pick finds A's objects through the domain locator
                // and skips B entirely.
                for(IPyroDisplayMgr mgr : d_mv.getClipManager().getClippedDisplayMgrs())
                {
                    Optional<RTreef<?>> search = mgr.getSearchTree();
                    if(!search.isPresent())
                    {
                        domainFilter = Predicates.or(domainFilter, mgr.getObjFilter().toArbitraryPredicate());
                        continue;
                    }

                    if(!quick)
                    {
                        IResult<Object> dispResult = filterResult.apply(Predicates.alwaysTrue(), mgr);
                        search.get().find(dispTest, dispResult);
                    }
                }

                // Even if no manager lacked a tree, so domainFilter stays always-false, finite
                // snappers found by the locator are still marked by the adapter.
                findInDomain(test, filterResult.apply(domainFilter, d_mv.getDisplayManager()), quick);

            }
        }

        private class InfiniteConfig implements IPickConfig
        {
            @Override
            public ConvexHull getClippingRegion()
            {
                // This hull has no planes, so picks under this config are not limited by the clip
                // region that GeomConfig returns.
                return new ConvexHull(new Plane3d[0]);
            }

            @Override
            public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick)
            {
                assert isActive();
                findAdditionalSnaps(test, result);

                // Objects claimed by any clipped display manager, and finite snappers, are
                // excluded here because GeomConfig reports those. Grid and origin snappers and
                // other pickable domain objects come through this config.
                Predicate<Object> clipFilter = Predicates.alwaysFalse();
                for(IPyroDisplayMgr mgr : d_mv.getClipManager().getClippedDisplayMgrs())
                    clipFilter = Predicates.or(clipFilter, mgr.getObjFilter().toArbitraryPredicate());

                final Predicate<Object> fclipFilter = Predicates.or(clipFilter, getFiniteSnapperFilter());
                final IResult<IPickable> baseResult = result;

                IResult<IDisplayableGeomSrc> fresult = (obj, ctmt) ->
                    {
                        if(obj instanceof IPickable && !fclipFilter.test(obj))
                            baseResult.mark((IPickable)obj, ctmt);
                    };

                findInDomain(test, fresult, quick);
            }
        }

        @Override
        public boolean isVisible(IPickConfig config, Object o)
        {
            assert isActive();

            // While a manipulation runs, handles and the manipulated object count as invisible, so
            // picks pass through them.
            if(d_mv.getManipMgr().isManipulating())
            {
                if(o instanceof IHandle || d_mv.getManipMgr().isManipulating(o))
                    return false;
            }
            
            if(o instanceof IDisplayableGeomSrc)
            {
                boolean enabled = !(o instanceof IPyroObject) || ((IPyroObject) o).isEnabled();
                IDisplayableGeomSrc src = (IDisplayableGeomSrc)o;
                // Because && binds tighter than ||, selection overrides the other tests: a
                // selected source is visible even if it is hidden, disabled or filtered out.
                // Objects that are not IPyroObject count as enabled.
                return src.isVisible() && enabled && !d_mv.getDisplayManager().d_dispFilter.filter(o) ||
                        d_domain.getSelectionModel().isSelected(src);
            }
            else if(o instanceof ISnapConstraint)
            {
                return true;
            }
            return true;
        }

        @Override
        public IPickConfig[] getPickConfigs()
        {
            assert isActive();
            // New config instances are made on each call, with the geometry config first. Both are
            // inner classes bound to this session and assert that it is active.
            return new IPickConfig[] {new GeomConfig(), new InfiniteConfig()};
        }

        private void findInDomain(
                ITest<AABox> test,
                IResult<? super IDisplayableGeomSrc> result,
                boolean quick)
        {
            d_domain.getGeomLocator().find(test,
                    result,
                    true,
                    // looking for discrete objects
                    !quick); // perform more accurate region search
        }

        private Predicate<Object> getFiniteSnapperFilter()
        {
            return o -> o instanceof ISnapper && !isInfiniteSnapper((ISnapper)o);
        }

        private boolean isInfiniteSnapper(ISnapper obj)
        {
            // Grid and origin snappers are treated as infinite and go to InfiniteConfig; any other
            // snapper is finite and goes to GeomConfig.
            return obj instanceof SnapToGrid || obj instanceof OriginSnapper;
        }

        private void findAdditionalSnaps(
                ITest<AABox> test,
                IResult<IPickable> result)
        {
            // The basis supplier runs only when the snap search asks for it, reading whichever
            // tool is current at that moment.
            IPickSession.findAdditionalSnaps(test,
                    result,
                    d_camera,
                    d_mv.getManipMgr().isManipulating(),
                    () ->
                    {
                        Tool tool = d_mv.getToolManager().getCurrentTool();
                        return getAngleSnapBasis(tool);
                    });
        }

        @Override
        public void pickPoints(IPickable obj,
                IIsectCollector isects,
                IIsectFilter filter,
                Point3d rayBegin,
                Vector3d rayDirN,
                double maxDist,
                ITest<AABox> tester)
        {
            assert isActive();
            // The hit is tested against the model view's current draw props.
            obj.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, d_mv.getDrawProps());
        }

        @Override
        public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region)
        {
            assert isActive();
            obj.pickBox(result, filter, region, d_mv.getDrawProps());
        }

        @Override
        public boolean isWireframe(IPickConfig config, Object o)
        {
            assert isActive();
            return d_mv.isWireframe(o);
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            assert isActive();
            // The lower preference sorts first. For a handle against a vent, 0 - 3 = -3, so the
            // handle comes first. Values lie between 0 and 5, so the subtraction cannot overflow.
            return getClassPreference(o1) - getClassPreference(o2);
        }

        @Override
        public boolean isOcclusionTarget(Object o, boolean occludeGuides)
        {
            assert isActive();
            // use prims instead of gridsnappers in perspective camera
            if(o instanceof IGridSnapper)
                return d_camera instanceof PerspectiveCamera;
            // Other snappers and snap constraints are never occlusion targets; every remaining
            // object is.
            return !(o instanceof ISnapper) && !(o instanceof ISnapConstraint);
        }

        @Override
        public boolean isOcclusionSource(Object o)
        {
            assert isActive();
            // The object being manipulated, objects being transformed and handles never count as
            // occlusion sources. All other objects defer to their tree-view entry point.
            if(d_mv.getManipMgr().isManipulating() && d_mv.getManipMgr().getCurrentManipObj() == o ||
                    d_mv.getTransformMgr().isTransforming(o) ||
                    o instanceof IHandle)
                return false;

            return isOccluder(o);
        }

        private boolean isOccluder(Object o)
        {
            return TVEntryPoints.ep(o).isOccluder(d_domain, o);
        }
    }

    private static Point3d getAngleSnapBasis(Tool currTool)
    {
        // Advanced tools supply the basis themselves, and cursor tools defer to their IPyroFunc if
        // they have one; otherwise null is returned.
        if(currTool instanceof IAdvancedTool)
            return ((IAdvancedTool)currTool).getAngledSnapBasis();
        if(currTool instanceof CursorTool)
        {
            IPyroFunc pfunc = getPyroFunc((CursorTool)currTool);
            if(pfunc != null)
                return pfunc.getAngledSnapBasis((CursorTool)currTool);
        }
        return null;
    }

    private static IPyroFunc getPyroFunc(CursorTool tool)
    {
        return tool.findFunc(IPyroFunc.class).orElse(null);
    }

    private static int getClassPreference(Object obj)
    {
        // The checks run in this order, so an object matching several types gets the first, lowest
        // value.
        if(obj instanceof IHandle)
            return 0;
        if(obj instanceof HvacNode)
            return 1;
        if(obj instanceof FlowMeasurer)
            return 2;
        if(obj instanceof Vent)
            return 3;
        if(obj instanceof IHole)
            return 4;

        return 5;
    }
}
