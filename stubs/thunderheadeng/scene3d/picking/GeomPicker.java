// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): picks and snaps objects of a view under a screen point or inside a screen rectangle.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;

/**
 * Casts pick rays (with a screen tolerance) and pick regions from a view into the objects of a
 * pick root. Ray hits are sorted by geometry type (by mode), by proximity to the ray, then by the
 * root's draw order; hits hidden behind occluding faces are dropped.
 */
public class GeomPicker {

	public enum Mode {
		SNAP, PICK
	}

	/** Accepts everything but volumes. */
	public static final IIsectFilter ACCEPT_ALL = new DefaultFilter() {
		@Override
		public boolean acceptGeomType(Object source, GeomType type) {
			return type != GeomType.VOLUME;
		}
	};

	private static final double TOL = 1e-9;

	private final IPickRoot d_root;
	private final View d_view;

	public GeomPicker(IPickRoot root, View view) {
		d_root = root;
		d_view = view;
	}

	/**
	 * Objects under the screen point (within screenTol pixels), closest first.
	 * @throws CancellationException if the progress is cancelled
	 */
	public Collection<IsectInfo> pick(TaskProgress progress, Mode mode, Point2d viewScr,
			double screenTol, IIsectFilter filter) {
		if (filter == null)
			filter = ACCEPT_ALL;
		IPickSession session = d_root.beginPicking();
		session.begin();
		try {
			Point3d near = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 0));
			Point3d far = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 1));
			List<IsectInfo> all = new ArrayList<>();
			for (IPickConfig config : session.getPickConfigs()) {
				ConvexHull clip = config.getClippingRegion();
				Point3d[] ray = trim(near, far, clip);
				if (ray == null)
					continue;
				ConvexHull region = screenTol > 0
						? intersect(toFrustum(viewScr.x - screenTol, viewScr.y - screenTol,
								viewScr.x + screenTol, viewScr.y + screenTol), clip)
						: null;
				ITest<AABox> test = region != null ? region : new LineSegRTreeTest(ray[0], ray[1]);
				RayCollector coll = new RayCollector(progress, session, config,
						new VisibilityFilter(filter, session, config), ray[0], ray[1], viewScr, screenTol, clip);
				pickRay(session, config, coll, test, false);
				all.addAll(coll.isects);
			}
			Collections.sort(all, new IsectSorter(mode, session));
			if (!all.isEmpty())
				all = removeOccluded(progress, session, all);
			return all;
		}
		finally {
			session.end();
		}
	}

	/** The objects inside (or touching) the screen rectangle. */
	public Collection<Object> pickBox(Point2d viewScr1, Point2d viewScr2, IIsectFilter filter) {
		if (filter == null)
			filter = ACCEPT_ALL;
		IPickSession session = d_root.beginPicking();
		session.begin();
		try {
			ConvexHull frustum = toFrustum(Math.min(viewScr1.x, viewScr2.x), Math.min(viewScr1.y, viewScr2.y),
					Math.max(viewScr1.x, viewScr2.x), Math.max(viewScr1.y, viewScr2.y));
			Collection<Object> objs = new LinkedIdentityHashSet<>();
			for (IPickConfig config : session.getPickConfigs()) {
				ConvexHull region = intersect(frustum, config.getClippingRegion());
				IIsectFilter visFilter = new VisibilityFilter(filter, session, config);
				config.find(region, (pickable, ctmt) -> {
					if (ctmt == Containment.INSIDE)
						pickable.getAll(objs::add, visFilter);
					else
						session.pickBox(pickable, objs::add, visFilter, region);
				}, false);
			}
			return objs;
		}
		finally {
			session.end();
		}
	}

	private static void pickRay(IPickSession session, IPickConfig config, RayCollector coll,
			ITest<AABox> test, boolean quick) {
		IResult<IPickable> result = (pickable, ctmt) -> {
			coll.validate();
			session.pickPoints(pickable, coll, coll.filter, coll.rayBegin, coll.rayDirN, coll.rayLen, test);
		};
		config.find(test, result, quick);
	}

	/**
	 * Drops the hits on occlusion targets that lie behind a face of an occlusion source, seen
	 * from the camera.
	 */
	private List<IsectInfo> removeOccluded(TaskProgress progress, IPickSession session, List<IsectInfo> isects) {
		List<IsectInfo> kept = new ArrayList<>(isects.size());
		Map<Point3d, Boolean> occluded = new HashMap<>();
		for (IsectInfo ii : isects) {
			if (!session.isOcclusionTarget(ii.obj, false)
					|| !occluded.computeIfAbsent(ii.isectPoint, p -> isOccluded(progress, session, p)))
				kept.add(ii);
		}
		return kept;
	}

	/** Whether a face of an occlusion source lies between the camera and p. */
	private boolean isOccluded(TaskProgress progress, IPickSession session, Point3d p) {
		Point3d screen = d_view.worldToScreen(p);
		Point3d near = d_view.screenToWorld(new Point3d(screen.x, screen.y, 0));
		double dist = near.distance(p);
		if (dist < 1e-6)
			return false;
		IIsectFilter filter = new DefaultFilter(GeomType.FACE) {
			@Override
			public boolean acceptPickObject(Object obj) {
				return session.isOcclusionSource(obj);
			}
		};
		for (IPickConfig config : session.getPickConfigs()) {
			Point3d[] ray = trim(near, p, config.getClippingRegion());
			if (ray == null)
				continue;
			RayCollector coll = new RayCollector(progress, session, config,
					new VisibilityFilter(filter, session, config), ray[0], ray[1], null, 0, config.getClippingRegion());
			pickRay(session, config, coll, new LineSegRTreeTest(ray[0], ray[1]), true);
			for (IsectInfo ii : coll.isects) {
				if (ii.isectPoint.distance(near) < dist - 1e-6 && ii.isectPoint.distance(p) > 1e-6)
					return true;
			}
		}
		return false;
	}

	/** The part of the segment p1-p2 inside the hull, or null if none. */
	private static Point3d[] trim(Point3d p1, Point3d p2, ConvexHull ch) {
		if (ch == null || ch.acceptsAll())
			return new Point3d[] { p1, p2 };
		if (ch.acceptsNone())
			return null;
		Vector3d dir = Util3D.vector(p1, p2);
		double tmin = 0, tmax = 1;
		for (Plane3d plane : ch.getPlanes()) {
			// inside is plane.dot(p) < 0
			double d0 = plane.dot(p1);
			double dd = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
			if (Math.abs(dd) < 1e-15) {
				if (d0 > TOL)
					return null;
				continue;
			}
			double t = -d0 / dd;
			if (dd > 0)
				tmax = Math.min(tmax, t);
			else
				tmin = Math.max(tmin, t);
			if (tmin > tmax + TOL)
				return null;
		}
		return new Point3d[] { Util3D.linePoint(p1, dir, tmin), Util3D.linePoint(p1, dir, tmax) };
	}

	private static ConvexHull intersect(ConvexHull a, ConvexHull b) {
		if (b == null || b.acceptsAll())
			return a;
		if (b.acceptsNone())
			return ConvexHull.ACCEPT_NONE;
		List<Plane3d> planes = new ArrayList<>();
		Collections.addAll(planes, a.getPlanes());
		Collections.addAll(planes, b.getPlanes());
		return new ConvexHull(planes);
	}

	/** The view frustum of the screen rectangle (pixel coordinates), between depth 0 and 1. */
	private ConvexHull toFrustum(double x1, double y1, double x2, double y2) {
		Point3d[] n = {
			d_view.screenToWorld(new Point3d(x1, y1, 0)), d_view.screenToWorld(new Point3d(x2, y1, 0)),
			d_view.screenToWorld(new Point3d(x2, y2, 0)), d_view.screenToWorld(new Point3d(x1, y2, 0)) };
		Point3d[] f = {
			d_view.screenToWorld(new Point3d(x1, y1, 1)), d_view.screenToWorld(new Point3d(x2, y1, 1)),
			d_view.screenToWorld(new Point3d(x2, y2, 1)), d_view.screenToWorld(new Point3d(x1, y2, 1)) };
		Point3d inside = d_view.screenToWorld(new Point3d((x1 + x2) / 2, (y1 + y2) / 2, 0.5));
		List<Plane3d> planes = new ArrayList<>(6);
		for (int m = 0; m < 4; m++) {
			int k = (m + 1) % 4;
			// a zero-width rectangle still gives a side plane through the near and far edges
			Point3d third = n[m].epsilonEquals(n[k], 1e-12) ? f[k] : n[k];
			addPlane(planes, inside, n[m], f[m], third);
		}
		addPlane(planes, inside, n[0], n[1], n[2]);
		addPlane(planes, inside, f[0], f[1], f[2]);
		return new ConvexHull(planes);
	}

	/** Adds the plane through the points, facing away from the inside point. */
	private static void addPlane(List<Plane3d> planes, Point3d inside, Point3d a, Point3d b, Point3d c) {
		Vector3d normal = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c));
		if (normal.lengthSquared() < 1e-30)
			return;
		normal.normalize();
		Plane3d plane = new Plane3d(normal, a);
		if (plane.dot(inside) > 0)
			plane = plane.negate();
		planes.add(plane);
	}

	/** The base filter, less hidden objects and the faces of wireframe objects. */
	private static class VisibilityFilter implements IIsectFilter {
		private final IIsectFilter d_base;
		private final IPickSession d_session;
		private final IPickConfig d_config;

		VisibilityFilter(IIsectFilter base, IPickSession session, IPickConfig config) {
			d_base = base;
			d_session = session;
			d_config = config;
		}

		@Override
		public boolean acceptPickObjType(@SuppressWarnings("rawtypes") Class type) {
			return d_base.acceptPickObjType(type);
		}

		@Override
		public boolean acceptPickObject(Object obj) {
			return d_base.acceptPickObjType(obj.getClass()) && d_base.acceptPickObject(obj)
					&& d_session.isVisible(d_config, obj);
		}

		@Override
		public boolean acceptGeomType(Object source, GeomType type) {
			if (type == GeomType.FACE && d_session.isWireframe(d_config, source))
				return false;
			return d_base.acceptGeomType(source, type);
		}

		@Override
		public boolean acceptIntersection(IsectInfo info) {
			return d_base.acceptIntersection(info);
		}
	}

	/** Gathers the ray hits near the ray, with their proximity. */
	private class RayCollector implements IIsectCollector {
		final TaskProgress progress;
		final IPickSession session;
		final IPickConfig config;
		final IIsectFilter filter;
		final Point3d rayBegin;
		final Vector3d rayDirN;
		final double rayLen;
		final Point2d viewScr;
		final double screenTol;
		final ConvexHull clip;
		final List<IsectInfo> isects = new ArrayList<>();

		RayCollector(TaskProgress progress, IPickSession session, IPickConfig config, IIsectFilter filter,
				Point3d rayBegin, Point3d rayEnd, Point2d viewScr, double screenTol, ConvexHull clip) {
			this.progress = progress;
			this.session = session;
			this.config = config;
			this.filter = filter;
			this.rayBegin = rayBegin;
			Vector3d dir = Util3D.vector(rayBegin, rayEnd);
			this.rayLen = dir.length();
			if (rayLen > 0)
				dir.scale(1 / rayLen);
			this.rayDirN = dir;
			this.viewScr = viewScr;
			this.screenTol = screenTol;
			this.clip = clip;
		}

		@Override
		public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
				Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps props) {
			add(GeomType.FACE, obj, p, getPrim, getNormal, faceElements, props, false);
		}

		@Override
		public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
			add(type, obj, p, null, null, primElements, null, false);
		}

		@Override
		public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
			add(type, obj, p, prim == null ? null : () -> prim, null, IPrimElements.NONE, null, true);
		}

		@Override
		public void validate() throws CancellationException {
			if (progress != null)
				progress.check();
		}

		private void add(GeomType type, Object obj, Point3d p, Supplier<? extends IPrimitive> getPrim,
				Supplier<Vector3d> getNormal, IPrimElements elements, IPrimProps props, boolean infinite) {
			validate();
			if (p == null)
				return;
			RayPointProx prox = getProximity(p, infinite);
			if (prox == null)
				return;
			// the edges and vertices of wireframe faces count as plain edges and vertices
			if (session.isWireframe(config, obj)) {
				if (type == GeomType.FACE_EDGE)
					type = GeomType.EDGE;
				else if (type == GeomType.FACE_VERTEX)
					type = GeomType.VERTEX;
			}
			IsectInfo info = new IsectInfo(type, obj, p, getPrim, getNormal, elements, props, prox);
			if (filter.acceptIntersection(info))
				isects.add(info);
		}

		private RayPointProx getProximity(Point3d p, boolean infinite) {
			if (!infinite && clip != null && !clip.contains(p, 1e-6))
				return null;
			double t = Util3D.tOnLine(rayBegin, rayDirN, p);
			if (screenTol > 0 && viewScr != null) {
				Point3d sc = d_view.worldToScreen(p);
				if (sc.z < -1e-6 || sc.z > 1 + 1e-6)
					return null;
				double dx = sc.x - viewScr.x, dy = sc.y - viewScr.y;
				double proximity = dx * dx + dy * dy;
				if (proximity > screenTol * screenTol)
					return null;
				return new RayPointProx(rayBegin.distance(p), proximity);
			}
			double tol = 1e-6 * Math.max(1, rayLen);
			if (t < -tol || t > rayLen + tol)
				return null;
			if (Util3D.linePoint(rayBegin, rayDirN, t).distance(p) > tol)
				return null;
			return new RayPointProx(Math.max(0, t), 0);
		}
	}

	/** Orders hits by type priority (by mode), proximity, then the session's draw order. */
	private static class IsectSorter implements Comparator<IsectInfo> {
		private final IPickSession d_session;
		private final Mode d_mode;

		IsectSorter(Mode mode, IPickSession session) {
			d_mode = mode;
			d_session = session;
		}

		private int priority(GeomType type) {
			if (d_mode == Mode.SNAP) {
				switch (type) {
					case VERTEX: case FACE_VERTEX: case FACE_CENTROID: return 0;
					case EDGE: case FACE_EDGE: return 1;
					case FACE: return 2;
					default: return 3;
				}
			}
			switch (type) {
				case VERTEX: return 0;
				case EDGE: return 1;
				case FACE: return 2;
				case FACE_EDGE: case FACE_VERTEX: case FACE_CENTROID: return 3;
				default: return 4;
			}
		}

		@Override
		public int compare(IsectInfo o1, IsectInfo o2) {
			int p1 = priority(o1.searchType), p2 = priority(o2.searchType);
			if (p1 != p2)
				return p1 - p2;
			int proxCompare = o1.prox.compareTo(o2.prox);
			if (proxCompare != 0)
				return proxCompare;
			return o1.obj == o2.obj ? 0 : d_session.compare(o1.obj, o2.obj);
		}
	}
}
