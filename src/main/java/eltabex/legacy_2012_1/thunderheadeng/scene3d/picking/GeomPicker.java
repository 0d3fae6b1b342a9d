/*
 * Turns a screen position or screen rectangle into the scene objects under it, and tests whether a
 * world point is hidden behind faces. A pick builds a world-space segment or a tolerance frustum
 * from the view, trims it to each pick config's clipping region, and lets the pick root's spatial
 * search call back into RaySearchResult or BoxSearchResult, which ask each object for its
 * intersections. Every candidate passes a proximity detector and a filter chain that always
 * includes VisibilityFilter. The hits from all configs are then sorted together by geometry type
 * priority, proximity and the root's own ordering. Occlusion testing casts a segment from depth 0
 * on the point's screen line to the point, and stops at the first qualifying face hit by throwing
 * HaltException unless the closest occluder is requested.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Box3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSegRTreeTest;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.View;
import eltabex.legacy_2012_1.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.TaskProgress;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class GeomPicker
{

    /**
     * SNAP and PICK select different priority tables in IsectSorter; SNAP ranks face vertices and
     * face edges with free ones, while PICK ranks them after whole faces.
     */
    public enum Mode {
        SNAP, PICK
    }

    /**
     * Scene to search; it also answers the visibility, wireframe and occlusion-role questions, and
     * breaks ties between hits.
     */
    private final IPickRoot d_geometry;
    /**
     * Supplies pick frustums, the screen-to-world mapping and the camera matrices; its layout is
     * refreshed before each matrix read in this class.
     */
    private final View d_view;
    /**
     * When true, pick wraps its sorted hits in an OcclusionFilter so that hits hidden behind faces
     * are dropped; the constructor turns it on.
     */
    private boolean d_occlusionFilterEnabled;

    public GeomPicker(IPickRoot geometry, View view) {
        d_geometry = geometry;
        d_view = view;
        d_occlusionFilterEnabled = true;
    }

    public void setOcclusionFilteringEnabled(boolean enabled) {
        d_occlusionFilterEnabled = enabled;
    }

    public boolean isOcclusionFilteringEnabled() {
        return d_occlusionFilterEnabled;
    }

    public IPickRoot getGeomSource() {
        return d_geometry;
    }

    @Deprecated
    public IsectInfo pickClosest(Mode searchMode, Point2d viewScr, double screenTol) {
        return pickClosest(searchMode, viewScr, screenTol, ACCEPT_ALL);
    }

    @Deprecated
    public IsectInfo pickClosest(Mode searchMode, Point2d viewScr, double screenTol, IIsectFilter filter) {
        try {
            Collection<IsectInfo> isects = pick(new TaskProgress(), searchMode, viewScr, screenTol, filter);
            Iterator<IsectInfo> it = isects.iterator();
            if (!it.hasNext())
                return null;

            return it.next();
        } catch (Exception e) {
            return null;
        }
    }

    public Collection<IsectInfo> pick(TaskProgress progress, Mode searchMode, Point2d viewScr, double screenTol) {
        return pick(progress, searchMode, viewScr, screenTol, ACCEPT_ALL);
    }

    /**
     * Returns the hits of the view line through viewScr, best first; screenTol is a radius in
     * screen units around the cursor, and zero or less means exact hits only.
     */
    public Collection<IsectInfo> pick(TaskProgress progress, Mode searchMode, Point2d viewScr, double screenTol,
            IIsectFilter filter) {
        // Wrapping here means every search below also drops faces of wireframe objects and objects
        // that are not visible, whatever filter the caller passed.
        filter = new VisibilityFilter(filter, d_geometry);

        LineSeg3D ray = getPickRay(viewScr);

        List<IsectInfo> allIsects = new ArrayList();

        // Each config is searched separately with its own trimmed ray; a config whose clip region
        // the ray misses is skipped.
        for (IPickConfig pickConfig : d_geometry.getPickConfigs()) {
            LineSeg3D clipRay = trim(ray, pickConfig.getClippingRegion());
            if (clipRay == null) {
                continue;
            }

            ITest<AABox> test;
            IRayProxDetector proxDet;
            // A positive tolerance widens the pick to a screen-space frustum around the cursor,
            // clipped to the config region, and measures hits by screen distance; otherwise the
            // exact segment is used and hits must lie on it.
            if (screenTol > 0) {
                Box3d frustum = d_view.toFrustum(viewScr, screenTol);
                ConvexHull ch = intersect(frustum, pickConfig.getClippingRegion());
                test = new CHTest(ch);
                proxDet = new RayTolProxDetector(d_view, viewScr, screenTol, clipRay, ch);
            } else {
                test = new LineSegRTreeTest(clipRay.p1, clipRay.p2);
                proxDet = new RayProxDetector(clipRay);
            }

            // The test goes both to the index search and, through the result, to each object's
            // pickPoints, so objects and their parts are filtered by the same shape.
            RaySearchResult result = new RaySearchResult(progress, searchMode, filter, clipRay, test, d_geometry, proxDet);

            d_geometry.find(pickConfig, test, result);
            allIsects.addAll(result.getIsects());
        }

        // Sorting happens once over all configs, so a hit from a later config can rank ahead of
        // one from an earlier config.
        IsectSorter sorter = new IsectSorter(searchMode, d_geometry);
        Collections.sort(allIsects, sorter);

        Collection<IsectInfo> isects;
        if (!d_occlusionFilterEnabled) {
            isects = allIsects;
        } else {
            isects = new FilteredCollection(allIsects, IsectInfo.class, new OcclusionFilter(progress), true);
        }

        // An empty result comes back as the immutable shared empty list, so callers must not add
        // to the returned collection.
        if (isects.isEmpty()) {
            return Collections.emptyList();
        }

        return isects;
    }

    /**
     * Adapts a ConvexHull to the spatial search test, classifying each bounding box against the
     * hull with a fixed tolerance, 1e-9 unless one is given.
     */
    private static class CHTest implements ITest<AABox>
    {

        public final ConvexHull ch;
        public final double tol;

        public CHTest(ConvexHull ch) {
            this(ch, 1e-09);
        }

        public CHTest(ConvexHull ch, double tol) {
            this.ch = ch;
            this.tol = tol;
        }

        public Containment test(AABox bounds) {
            return ch.test(bounds, tol);
        }

    }

    /**
     * Clips a segment to a convex hull by finding the two parameters where it is inside at its
     * ends or crosses the hull surface; returns null when no part of it is found inside.
     */
    private static LineSeg3D trim(LineSeg3D ls, ConvexHull ch) {
        if (ch.acceptsAll()) {
            return ls;
        }
        if (ch.acceptsNone()) {
            return null;
        }
        LineSeg line = new LineSeg(ls.p1, ls.p2);
        Vector3d lineDir = ls.getDir();

        // Holds at most two parameters along the segment, 0 at p1 and 1 at p2; the NaN slots are
        // never sorted, because the method returns first when fewer than two are filled.
        int numTs = 0;
        double[] ts = new double[]{Double.NaN, Double.NaN};

        if (ch.contains(ls.p1, 1e-09)) {
            ts[numTs++] = 0;
        }
        if (ch.contains(ls.p2, 1e-09)) {
            ts[numTs++] = 1;
        }

        // Only when an endpoint lies outside is each hull plane crossed with the line; a crossing
        // is kept if its parameter is within [0, 1] and the crossing point is in the hull, so it
        // lies on the hull surface.
        if (numTs < 2) {
            for (Plane3d plane : ch.getPlanes()) {
                double t = Inter3D.linePlaneIntersectionT(ls.p1, lineDir, plane, 1e-09);
                if (Double.isNaN(t)) {
                    continue;
                }

                if (theUtil.ge0(t, 1e-09) && theUtil.le(t, 1, 1e-09)
                    && ch.contains(line.evaluate(t), 1e-09)) {
                    ts[numTs++] = t;
                    if (numTs == 2) {
                        break;
                    }
                }
            }
        }

        if (numTs == 0) {
            return null;
        } else if (numTs == 1) {
            System.err.println("0x223459f: Could not trim pick ray to clip region.");
            return ls; // only one end of the clipped segment was found, so the untrimmed ray is used.
        }
        // For example, p1 outside and p2 inside gives ts = {1} from the endpoint test, a plane
        // crossing at t = 0.3 makes it {1, 0.3}, sorting gives {0.3, 1}, and the result runs from
        // 30% along the segment to p2.
        Arrays.sort(ts);
        return new LineSeg3D(line.evaluate(ts[0]), line.evaluate(ts[1]));
    }

    /**
     * Intersects the box's hull with the clip region, giving the part of a pick frustum that lies
     * inside the region.
     */
    private static ConvexHull intersect(Box3d box, ConvexHull ch) {
        return box.toConvexHull().intersect(ch, true);
    }

    public Collection<Object> pickBox(Point2d viewScr1, Point2d viewScr2) {
        return pickBox(viewScr1, viewScr2, ACCEPT_ALL);
    }

    /**
     * Returns the objects inside the screen rectangle between the two corners, in no sorted order
     * and without occlusion filtering.
     */
    public Collection<Object> pickBox(Point2d viewScr1, Point2d viewScr2, IIsectFilter filter) {
        filter = new VisibilityFilter(filter, d_geometry);

        Box3d frustum = d_view.toFrustum(viewScr1, viewScr2);

        IPickConfig[] configs = d_geometry.getPickConfigs();
        // With several configs an identity set keeps an object once even if more than one config
        // reports it; with a single config the plain list keeps the reported order.
        Collection<Object> allObjs = (configs.length == 1) ? new ArrayList() : new IdentityHashSet();

        for (IPickConfig config : configs) {
            // Unlike pick there is no trimming step, because the frustum hull is already
            // intersected with each config's clip region.
            ConvexHull ch = intersect(frustum, config.getClippingRegion());
            BoxSearchResult result = new BoxSearchResult(filter, ch, d_geometry);

            d_geometry.find(config, new CHTest(ch), result);
            allObjs.addAll(result.d_objs);
        }

        return allObjs;
    }

    /**
     * Maps the screen point at depths 0 and 1 to world space, giving a segment along the view line
     * through that pixel; hit distances are later measured from the start of the trimmed segment.
     */
    private LineSeg3D getPickRay(Point2d viewScr) {
        Point3d rayBegin = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 0));
        Point3d rayEnd = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 1));
        return new LineSeg3D(rayBegin, rayEnd);
    }

    /**
     * Wraps another filter: face geometry of objects the root draws as wireframe is rejected, and
     * objects must also be visible; intersections and pick object classes are left to the wrapped
     * filter alone.
     */
    private static class VisibilityFilter implements IIsectFilter
    {

        private final IPickRoot d_display;
        private final IIsectFilter d_baseFilter;

        public VisibilityFilter(IIsectFilter baseFilter, IPickRoot geom) {
            d_display = geom;
            d_baseFilter = baseFilter;
        }

        public boolean acceptIntersection(IsectInfo info) {
            return d_baseFilter.acceptIntersection(info);
        }

        public boolean acceptGeomType(Object source, GeomType type) {
            if (type == GeomType.FACE && d_display.isWireframe(source)) {
                return false;
            }

            return d_baseFilter.acceptGeomType(source, type);
        }

        public boolean acceptPickObjType(Class type) {
            return d_baseFilter.acceptPickObjType(type);
        }

        public boolean acceptPickObject(Object obj) {
            // The base filter is asked first, so isVisible is only called for objects it accepts.
            return d_baseFilter.acceptPickObject(obj) && d_display.isVisible(obj);
        }

    }

    /**
     * Decides for each sorted hit whether a face hides it from the camera, returning true for
     * hidden hits. Answers are cached by intersection point, and faces that already hid some point
     * are retried one by one before a search of the whole scene.
     */
    private class OcclusionFilter implements IObjectFilter<IsectInfo>
    {

        private final TaskProgress d_progress;
        private IsectInfo d_firstFaceIsect = null;
        /**
         * Keyed by Point3d value, so equal points share one answer; a key point that changes after
         * insertion would no longer be found.
         */
        private Map<Point3d, Boolean> d_occludedCache = new HashMap();
        /**
         * Faces that hid an earlier hit; their primitives are cast to IFace when they are retried,
         * so a primitive of another kind would throw there.
         */
        private List<IsectInfo> d_foundOccluders = new ArrayList();
        private final Matrix4d d_wsXform, d_swXform;

        public OcclusionFilter(TaskProgress progress) {
            d_progress = progress;
            // The layout is updated before the camera is read so that both matrices match the
            // current view for every hit this filter tests.
            d_view.updateLayout();

            d_wsXform = d_view.getCamera().getMatrix(6);
            d_swXform = d_view.getCamera().getMatrix(7);
        }

        public boolean shouldFilter(IsectInfo o) {
            // Once the progress stops running, every remaining hit is reported as filtered.
            if (!d_progress.isRunning()) {
                return true;
            }
            // Objects that are not occlusion targets are always kept.
            if (!d_geometry.isOcclusionTarget(o.obj)) {
                return false;
            }

            Boolean occluded = d_occludedCache.get(o.isectPoint);
            if (occluded == null) {
                try {
                    for (IsectInfo occluder : d_foundOccluders) {
                        // A non-NaN value means the face has a hit more than 1e-6 from the point,
                        // which is taken as occlusion.
                        double distSq = findOccluderDistSq(d_progress, o.isectPoint, (IFace)occluder.prim, d_wsXform, d_swXform);
                        if (!Double.isNaN(distSq)) {
                            occluded = true;
                            break;
                        }
                    }
                    if (occluded == null) {
                        // With findClosest false the first qualifying face stops the search, which
                        // is enough for a yes or no answer.
                        IsectInfo occluder = findOccluder(d_progress, o.isectPoint, false, d_wsXform, d_swXform);
                        if (occluder != null) {
                            d_foundOccluders.add(occluder);
                        }
                        occluded = occluder != null;
                    }
                    d_occludedCache.put(o.isectPoint, occluded);
                } catch (HaltException e) {
                    // An interrupted test counts as hidden; this answer is not cached, so a later
                    // hit at the same point is tested again.
                    occluded = true;
                }
            }

            return occluded;
        }
    }

    /**
     * Returns the squared distance from p to the hit of the first face found hiding it, or NaN
     * when there is none; the first face found is not necessarily the nearest.
     */
    public double findOccluderDistSq(Point3d p) {
        IsectInfo occluder = findOccluder(new TaskProgress(), p);
        if (occluder == null) {
            return Double.NaN;
        }
        return occluder.isectPoint.distanceSquared(p);
    }

    public IsectInfo findOccluder(TaskProgress progress, Point3d p) {
        return findOccluder(progress, p, false);
    }

    /**
     * Refreshes the view layout, then reads the camera matrices; code testing many points can read
     * them once and pass them to the protected overload, as OcclusionFilter does.
     */
    public IsectInfo findOccluder(TaskProgress progress, Point3d p, boolean findClosest) {
        d_view.updateLayout();

        Matrix4d wsXform = d_view.getCamera().getMatrix(6);
        Matrix4d swXform = d_view.getCamera().getMatrix(7);
        return findOccluder(progress, p, findClosest, wsXform, swXform);
    }

    /**
     * Searches every config for a face of an occlusion source lying between p and the depth-0 end
     * of its screen line, and returns the occluder recorded by the filter, or null.
     */
    protected IsectInfo findOccluder(TaskProgress progress, Point3d p, boolean findClosest,
            Matrix4d wsXform, Matrix4d swXform) {
        OccludedPointIsectFilter occlfilter = new OccludedPointIsectFilter(d_geometry, p, findClosest);
        IIsectFilter filter = new VisibilityFilter(occlfilter, d_geometry);

        // Projecting p to screen and resetting its depth to 0 before mapping back gives the
        // depth-0 point on the same screen line, so the ray runs from there to p.
        Point3d screen = Util3D.xform(wsXform, p, true);
        screen.z = 0;

        Point3d nearP = Util3D.xform(swXform, screen, true);
        LineSeg3D ray = new LineSeg3D(nearP, p);

        // A HaltException from the filter ends the loop over all configs at once, not only the
        // current search.
        try {
            IPickConfig[] configs = d_geometry.getPickConfigs();
            for (int m = 0; m < configs.length; m++) {
                LineSeg3D trimRay = trim(ray, configs[m].getClippingRegion());
                if (trimRay == null) {
                    continue;
                }
                LineSegRTreeTest test = new LineSegRTreeTest(trimRay.getP1(), trimRay.getP2());
                RayProxDetector proxDet = new RayProxDetector(trimRay);
                // Nothing is read back from result: occlfilter rejects every intersection and
                // keeps the chosen one in its occluder field.
                RaySearchResult result =
                        new RaySearchResult(progress, Mode.SNAP, filter, trimRay, d_geometry, proxDet);

                d_geometry.find(configs[m], test, result);
            }
        } catch (HaltException e) {
        }

        return occlfilter.occluder;
    }

    /**
     * Tests one face primitive against the same depth-0-to-p segment used by findOccluder; the
     * first hit more than 1e-6 from p sets the result and throws HaltException to stop at once.
     * Returns NaN when there is no such hit.
     */
    protected double findOccluderDistSq(TaskProgress progress, final Point3d p, IFace prim,
            Matrix4d wsXform, Matrix4d swXform) {

        Point3d screen = Util3D.xform(wsXform, p, true);
        screen.z = 0;

        Point3d nearP = Util3D.xform(swXform, screen, true);
        LineSeg3D ray = new LineSeg3D(nearP, p);

        LineSegRTreeTest test = new LineSegRTreeTest(ray.getP1(), ray.getP2());
        // A one-element array lets the anonymous collector set the found point.
        final Point3d[] primIsect = new Point3d[]{null};

        IIsectCollector result = new IIsectCollector() {

            public void add(Object obj, Point3d ip, GeomType type, IPrimitive prim) {
                if (ip.distance(p) > 1e-06) {
                    primIsect[0] = p;
                    throw new HaltException();
                }
            }

            // Unbounded hits are handled like bounded ones.
            public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
                add(obj, p, type, prim);
            }

            public TaskProgress getProgress() {
                return progress;
            }
        };

        try {
            prim.pickPoints(result, new DefaultFilter(GeomType.FACE), null, ray.p1, ray.p2, ray.getDirN(),
                    test);
        } catch (HaltException e) {
        }

        return (primIsect[0] == null) ? Double.NaN : primIsect[0].distanceSquared(p);
    }

    /**
     * Unchecked so that it can unwind out of index searches and pickPoints callbacks; each place
     * in this class that throws it is caught by its caller in this class.
     */
    private static class HaltException extends RuntimeException
    {

        private static final long serialVersionUID = -820726468639723761L;

    }

    /**
     * Records the face hit that hides the search point instead of collecting hits. Only occlusion
     * sources are considered, and hits within 1e-6 of the point are ignored so that the surface
     * the point lies on does not hide it.
     */
    private static class OccludedPointIsectFilter extends DefaultFilter
    {

        private final IPickRoot d_pickRoot;
        private final Point3d d_searchPoint;
        private final boolean d_findClosest;
        public IsectInfo occluder = null;

        public OccludedPointIsectFilter(IPickRoot pickRoot, Point3d searchPoint, boolean findClosest) {
            super(GeomType.FACE);
            d_pickRoot = pickRoot;
            d_searchPoint = searchPoint;
            d_findClosest = findClosest;
        }

        public boolean acceptPickObject(Object obj) {
            return d_pickRoot.isOcclusionSource(obj);
        }

        public boolean acceptIntersection(IsectInfo info) {
            double dist = info.isectPoint.distance(d_searchPoint);
            if (dist > 1e-06) {
                // A larger distance from the search point lies nearer the ray start, so with
                // findClosest the stored occluder ends up being the hit closest to the depth-0
                // end.
                if (occluder == null || dist > occluder.isectPoint.distance(d_searchPoint)) {
                    occluder = info;
                }

                // Without findClosest the first qualifying hit ends the whole search.
                if (!d_findClosest) {
                    throw new HaltException();
                }
            }
            // Always false, so no hit ever reaches the collector's list.
            return false;
        }
    }

    /**
     * Accepts every geometry type except VOLUME; all other decisions come from DefaultFilter.
     */
    public final static IIsectFilter ACCEPT_ALL = new DefaultFilter()
    {

        public boolean acceptGeomType(Object source, GeomType type) {
            return type != GeomType.VOLUME;
        }
    };

    /**
     * Receives spatial search callbacks for a box pick and gathers objects into d_objs through a
     * BoxCollector bound to this result.
     */
    private static class BoxSearchResult
            implements IResult<IPickable>
    {

        public final List<Object> d_objs;
        private final ConvexHull d_tester;
        private final IIsectFilter d_searchFilter;
        private final IPickRoot d_display;
        private final BoxCollector d_result;

        public BoxSearchResult(IIsectFilter searchFilter, ConvexHull tester, IPickRoot display) {
            d_tester = tester;
            d_objs = new ArrayList();
            d_searchFilter = searchFilter;
            d_display = display;
            d_result = new BoxCollector(this);
        }

        public void mark(IPickable obj, Containment ctmt) {
            // Objects fully inside the hull hand over all of their geometry without testing each
            // part; any other containment goes to pickBox with the hull so each part is tested.
            switch (ctmt) {
                case INSIDE:
                    obj.getAll(d_result, d_searchFilter);
                    break;
                default:
                    obj.pickBox(d_result, d_searchFilter, d_tester);
                    break;
            }
        }

    }

    /**
     * Decides whether a point reported by an object counts as a hit, returning its ray distance
     * and screen proximity, or null to drop it.
     */
    private interface IRayProxDetector
    {

        public RayPointProx getProximity(Point3d p, boolean infinite);

    }

    /**
     * Receives spatial search callbacks for one trimmed ray and asks each reported object for its
     * intersections; the containment value is not used, so every reported object is tested in
     * full.
     */
    private static class RaySearchResult
            implements IResult<IPickable>
    {

        private final TaskProgress d_progress;
        private final ITest<AABox> d_tester;
        private final LineSeg3D d_ray;
        private final Vector3d d_rayDirN;
        private final IsectCollector d_isectCollector;

        public RaySearchResult(TaskProgress progress, Mode searchMode, IIsectFilter searchFilter,
                LineSeg3D ray, IPickRoot display, IRayProxDetector proxDet) {
            // Defaults the object-level test to an exact segment test on the ray.
            this(progress, searchMode, searchFilter, ray, new LineSegRTreeTest(ray.p1, ray.p2), display,
                    proxDet);
        }

        public RaySearchResult(TaskProgress progress, Mode searchMode, IIsectFilter searchFilter,
                LineSeg3D ray, ITest<AABox> tester, IPickRoot display, IRayProxDetector proxDet) {
            d_progress = progress;
            d_tester = tester;
            d_ray = ray;
            d_rayDirN = d_ray.getDirN();
            d_isectCollector = new IsectCollector(progress, display, searchFilter, proxDet);
        }

        public IsectCollector getResult() {
            return d_isectCollector;
        }

        public List<IsectInfo> getIsects() {
            return d_isectCollector.getIsects();
        }

        public void mark(IPickable pickObj, Containment ctmt) {
            d_progress.check();
            pickObj.pickPoints(d_isectCollector, d_isectCollector.d_searchFilter, d_ray.p1, d_ray.p2,
                    d_rayDirN, d_tester);
        }

    }

    /**
     * Appends each reported object to the owning result's list; the geometry type is ignored.
     */
    public static class BoxCollector
            implements IBoxCollector
    {

        private final BoxSearchResult d_result;

        public BoxCollector(BoxSearchResult result) {
            d_result = result;
        }

        public void add(Object obj) {
            add(obj, null);
        }

        public void add(Object obj, GeomType type) {
            d_result.d_objs.add(obj);
        }

    }

    /**
     * Turns the points that objects report into IsectInfo hits: each point is measured by the
     * proximity detector, relabelled for wireframe objects, and kept only if the search filter
     * accepts it.
     */
    public static class IsectCollector
            implements IIsectCollector
    {

        private final TaskProgress d_progress;
        private final IPickRoot d_pickRoot;
        private final IIsectFilter d_searchFilter;
        private final List<IsectInfo> d_points;
        private final IRayProxDetector d_proxDet;

        public IsectCollector(TaskProgress progress, IPickRoot pickRoot, IIsectFilter filter,
                IRayProxDetector proximityDetector) {
            d_pickRoot = pickRoot;
            d_searchFilter = filter;
            d_progress = progress;
            d_proxDet = proximityDetector;

            d_points = new ArrayList();
        }

        public TaskProgress getProgress() {
            return d_progress;
        }

        public List<IsectInfo> getIsects() {
            return d_points;
        }

        /**
         * This deprecated overload drops the point; reports must come through the overloads that
         * take a primitive.
         */
        @Deprecated
        public final void add(Object obj, Point3d p, GeomType type) {
        }

        public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
            add(obj, p, type, prim, true);
        }

        public void add(Object obj, Point3d p, GeomType type, IPrimitive prim) {
            add(obj, p, type, prim, false);
        }

        public void add(Object obj, Point3d p, GeomType type, IPrimitive prim, boolean infinite) {
            d_progress.check();

            RayPointProx prox = d_proxDet.getProximity(p, infinite);
            if (prox != null) {
                // A face edge or face vertex of an object drawn as wireframe is relabelled as a
                // plain edge or vertex, which ranks it ahead of faces in PICK mode; the SNAP
                // priorities are the same either way.
                if ((type == GeomType.FACE_EDGE || type == GeomType.FACE_VERTEX) && d_pickRoot.isWireframe(obj)) {
                    if (type == GeomType.FACE_EDGE) {
                        type = GeomType.EDGE;
                    } else {
                        type = GeomType.VERTEX;
                    }
                }

                IsectInfo si = new IsectInfo(type, obj, p, prim, prox);

                if (d_searchFilter.acceptIntersection(si)) {
                    d_points.add(si);
                }
            }
        }

    }

    /**
     * Exact detector for zero tolerance: a point counts only if it lies within 1e-9 of the
     * segment, and its distance is measured from the segment start with zero screen proximity; the
     * infinite flag is ignored.
     */
    private static class RayProxDetector implements IRayProxDetector
    {

        private final LineSeg3D d_ray;
        private final Vector3d d_rayDir;
        private final double d_rayLen;

        public RayProxDetector(LineSeg3D ray) {
            d_ray = ray;
            d_rayDir = ray.getDir();
            d_rayLen = ray.length();
        }

        public RayPointProx getProximity(Point3d p, boolean infinite) {
            // t is relative to the direction from getDir, with 0 and 1 treated as the segment
            // ends, which is why the distance below is t times the length.
            double t = Inter3D.nearestTOnLine(d_ray.p1, d_rayDir, p);
            if (theUtil.lt0(t, 1e-09) || theUtil.gt(t, 1, 1e-09)
                || Util3D.linePoint(d_ray.p1, d_rayDir, t).distance(p) > 1e-09) {
                return null;
            }
            // For example, a 10-unit ray and t = 0.25 give a distance of 2.5.
            double dist = t * d_rayLen;
            return new RayPointProx(dist, 0);
        }

        private static boolean pointWithinSeg(Point3d point, Point3d origin, Vector3d lineDir, double tol) {
            double dot = Util3D.dot(lineDir, point);
            return theUtil.ge0(dot, tol) && theUtil.le(dot, 1, tol);
        }

    }

    /**
     * Detector for a positive screen tolerance: the point must project within the tolerance of the
     * cursor and also lie in a pick frustum, the unclipped infinite frustum for unbounded points
     * or the clipped finite hull otherwise.
     */
    private static class RayTolProxDetector implements IRayProxDetector
    {

        private final LineSeg3D d_ray;
        private final ConvexHull d_infTolFrustum, d_tolFrustum;
        private final Point2d d_rayOriginSc;
        private final double d_tolScrSq;
        private final Matrix4d d_wsXform;

        public RayTolProxDetector(View v, Point2d viewScrPos, double tolScreen, LineSeg3D ray,
                ConvexHull test) {
            d_ray = ray;
            d_infTolFrustum = v.toInfiniteFrustum(viewScrPos, tolScreen);
            d_tolFrustum = test;
            d_rayOriginSc = viewScrPos;
            // Stored squared so that it can be compared with the squared screen distance without a
            // square root; a tolerance of 3 gives 9.
            d_tolScrSq = tolScreen * tolScreen;

            v.updateLayout();

            d_wsXform = v.getCamera().getMatrix(6);
        }

        public RayPointProx getProximity(Point3d p, boolean infinite) {
            RayPointProx prox = testTolerance(p);
            if (prox == null) {
                return null;
            } else if (infinite && d_infTolFrustum.contains(p, 1e-06)
                || !infinite && d_tolFrustum.contains(p, 1e-06)) {
                return prox;
            }
            return null;
        }

        private RayPointProx testTolerance(Point3d p) {

            Point3d isectScreen = Util3D.xform(d_wsXform, p, true);

            double dx = isectScreen.x - d_rayOriginSc.x;
            double dy = isectScreen.y - d_rayOriginSc.y;
            double proximity = dx * dx + dy * dy;

            // With a tolerance of 3, a point 2 right and 2 down of the cursor gives 8 and is kept,
            // while one 3 right and 1 down gives 10 and is dropped.
            if (proximity > d_tolScrSq) {
                return null;
            }
            // The distance is in world units from the ray start, and the proximity is the squared
            // screen distance.
            return new RayPointProx(d_ray.p1.distance(p), proximity);
        }
    }

    /**
     * Orders hits by the type priority of the search mode, then by proximity, then by the pick
     * root's comparison of the objects; hits on the same object with equal proximity compare
     * equal.
     */
    private static class IsectSorter<T> implements Comparator<IsectInfo>
    {

        private final static int[] s_snapTypePriorities;
        private final static int[] s_selTypePriorities;

        static {
            // Indexed by ordinal, so a GeomType whose ordinal is 6 or more would make compare
            // throw.
            s_snapTypePriorities = new int[6];
            s_snapTypePriorities[GeomType.VERTEX.ordinal()] = 0;
            s_snapTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 0;
            s_snapTypePriorities[GeomType.EDGE.ordinal()] = 1;
            s_snapTypePriorities[GeomType.FACE_EDGE.ordinal()] = 1;
            s_snapTypePriorities[GeomType.FACE.ordinal()] = 2;
            s_snapTypePriorities[GeomType.VOLUME.ordinal()] = 3;

            s_selTypePriorities = new int[6];
            s_selTypePriorities[GeomType.VERTEX.ordinal()] = 0;
            s_selTypePriorities[GeomType.EDGE.ordinal()] = 1;
            s_selTypePriorities[GeomType.FACE.ordinal()] = 2;
            s_selTypePriorities[GeomType.FACE_EDGE.ordinal()] = 3;
            s_selTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 3;
            s_selTypePriorities[GeomType.VOLUME.ordinal()] = 4;
        }
        private final IPickRoot d_geometry;
        private final int[] d_searchPriorities;

        public IsectSorter(Mode searchMode, IPickRoot geom) {
            d_searchPriorities = (searchMode == Mode.SNAP) ? s_snapTypePriorities : s_selTypePriorities;
            d_geometry = geom;
        }

        public int compare(IsectInfo o1, IsectInfo o2) {
            int prior1 = d_searchPriorities[o1.searchType.ordinal()];
            int prior2 = d_searchPriorities[o2.searchType.ordinal()];

            if (prior1 == prior2) {
                int proxCompare = o1.prox.compareTo(o2.prox);
                if (proxCompare == 0) {
                    return (o1.obj == o2.obj) ? 0 : d_geometry.compare(o1.obj, o2.obj);
                }
                return proxCompare;
            }

            // A lower priority value sorts first; in SNAP, for example, a FACE_VERTEX hit (0)
            // comes before an EDGE hit (1) whatever their distances.
            return prior1 - prior2;
        }
    }
}
