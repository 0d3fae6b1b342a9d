/*
 * Geometry helpers for java.awt.geom.Area: measuring area by triangulation, converting boundaries
 * to polygons, parametric pieces or per-component paths, and a custom union. Several operations
 * start from getBoundaryLoops, which splits the Area's path into closed Loop objects and nests
 * each under a loop containing it; even depths are read as outer boundaries and odd depths as
 * holes. The union builds a planar graph. Boundary segments of both areas become ParmDiv objects,
 * and intersection points become shared LoopVert objects keyed by rounded coordinates. The
 * segments are split into LoopEdge objects, and closed paths are traced by turning at each vertex
 * by edge angle. Loops touching no intersection are then added whole when they lie outside the
 * other area or inside one of its holes.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import eltabex.legacy_2012_1.thunderheadeng.delaunay.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.delaunay.MeshBuilder;
import eltabex.legacy_2012_1.thunderheadeng.delaunay.TriangulatorInfo;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyUtil;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class AreaUtil {
	/**
	 * Decimal places used when rounding points in get(), so intersection points that differ only
	 * beyond this place map to the same vertex.
	 */
	private static final int ROUND_DECIMALS = 6;

	/**
	 * Computes the area by triangulating it and summing the triangle areas.
	 */
	public static double area(Area a, AffineTransform xform, double curveError, double eqtol) {
		// An empty area returns before any mesh is built, skipping triangulation entirely.
		if(a.isEmpty())
			return 0.0;
		double totalArea = 0.0;
		// triangles holds three point indices per triangle, so the loop steps by 3; for example
		// {0,1,2,0,2,3} gives triangles over points 0-1-2 and 0-2-3, and their areas are added.
		TriangulatorInfo ti = triangulate(a, xform, curveError, eqtol);
		for(int m = 0; m < ti.triangles.length; m += 3) {
			Point2d p1 = ti.points[ti.triangles[m + 0]];
			Point2d p2 = ti.points[ti.triangles[m + 1]];
			Point2d p3 = ti.points[ti.triangles[m + 2]];
			totalArea += Util2D.triArea(p1, p2, p3);
		}
		return totalArea;
	}

	/**
	 * Finds a point inside the polygon
	 */
	private static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol) {
		// With no segment there is no starting point; findImmediateParentLevel maps this null to
		// level -1.
		if(poly.isEmpty())
			return null;
		// The start point is the parameter-0.5 point of the first segment, so it lies on the
		// boundary itself; a line through it is trimmed to the inside ranges, and the middle of
		// the first range longer than tol is returned.
		Point2d startPoint = poly.get(0).get(0.5);
		// A fixed seed makes the tried directions, and so the returned point, the same on every
		// call for the same input.
		Random rand = new Random(0);
		// Up to ten directions are tried; when every trimmed range is empty or no longer than tol,
		// startPoint is returned, which lies on the boundary rather than inside.
		for(int m = 0; m < 10; m++) {
			Vector2d rvec = randomVec(rand);
			List<double[]> trimmed = trimLineToPoly(poly, startPoint, rvec, tol);
			for(double[] seg : trimmed) {
				if(theUtil.eq(seg[0], seg[1], tol))
					continue;
				// Example: a range [2, 6] gives midt 4, the point startPoint + 4 * rvec.
				double midt = (seg[0] + seg[1]) * 0.5;
				return Util2D.linePoint(startPoint, rvec, midt);
			}
		}
		return startPoint;
	}

	private static Vector2d randomVec(Random rand) {
		// Both components start at zero so the loop runs at least once; it repeats only if both
		// draws give exactly 0.5, because a zero direction would make the line degenerate. Each
		// component lies in [-0.5, 0.5).
		double x = 0.0;
		double y = 0.0;
		while(x == 0.0 && y == 0.0) {
			x = rand.nextDouble() - 0.5;
			y = rand.nextDouble() - 0.5;
		}
		return new Vector2d(x, y);
	}

	/**
	 * Returns a array of parm ranges of the infinite line l1 + ldir * t where it is inside of poly.
	 */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d l1, Vector2d ldir, final double tol) {
		// Values farther apart than tol are ordered by value; values within tol fall back to
		// identity hash, so near-equal parameters are both kept rather than merged into one entry.
		TreeSet<Double> sortedIsects = new TreeSet<>(new Comparator<Double>() {
			@Override
			public int compare(Double o1, Double o2) {
				int compare = theUtil.compare(o1, o2, tol);
				if(compare != 0)
					return compare;
				return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			}
		});
		for(IParametric2D seg : poly) {
			List<double[]> isects = seg.getLineIsects(l1, ldir, tol);
			// isect[0] is the parameter on the boundary segment and isect[1] the parameter along
			// the line; only the line parameter is stored.
			for(double[] isect : isects) {
				// A hit at a segment's start or end is also reported by the neighbouring segment
				// sharing that vertex; it is kept only when the cross product of the line
				// direction with the tangent, taken pointing from the vertex into the segment,
				// exceeds tol.
				boolean comp0 = theUtil.eq0(isect[0], tol);
				boolean comp1 = theUtil.eq(isect[0], 1, tol);
				if(!comp0 && !comp1)
					sortedIsects.add(isect[1]);
				else {
					Vector2d tan = seg.getTangent(isect[0]);
					// At the end point the tangent is reversed so that, at both ends, it points
					// from the vertex into the segment.
					if(comp1)
						tan.negate();
					double cross = Util2D.cross(ldir, tan);
					if(theUtil.gt0(cross, tol))
						sortedIsects.add(isect[1]);
				}
			}
		}
		// No hits means the line misses the boundary; a single hit gives no range and an odd count
		// gives one range from first to last parameter, each reported on standard error.
		if(sortedIsects.isEmpty())
			return Collections.emptyList();
		if(sortedIsects.size() == 1) {
			System.err.println("Encountered 1 intersection during line to poly trim.");
			return Collections.emptyList();
		}
		if(sortedIsects.size() % 2 != 0) {
			System.err.println("Encounterd odd number of intersections during line to poly trim");
			//just return first to last.
			return Arrays.asList(new double[]{ sortedIsects.first(), sortedIsects.last() });
		}
		// Sorted parameters are paired as entry and exit points: {-2, 1, 3, 5} gives the inside
		// ranges [-2, 1] and [3, 5].
		ArrayList<double[]> validIsects = new ArrayList<>();
		double[] isects = theUtil.toDoubleArray(sortedIsects);
		for(int m = 0; m + 1 < isects.length; m += 2) {
			validIsects.add(new double[] { isects[m], isects[m + 1] });
		}
		validIsects.trimToSize();
		return validIsects;
	}

	/**
	 * TODO: Deal with curved coords. Don't flatten.
	 *
	 * @param area Area to convert.
	 * @param lwXform Local to world transform. Might be null.
	 * @param error Maximum error.
	 * @return A new poly.
	 */
	public static IPolygon toPoly(Area area, Matrix4d lwXform, double error) {
		// verts collects all loops back to back, and loopOffsets holds the index where each loop
		// starts, beginning with 0 for the first loop.
		List<Point3d> verts = new ArrayList<>();
		List<Integer> loopOffsets = new ArrayList<>();
		loopOffsets.add(0);
		PathIterator path = ShapeUtil.getPathIterator(area, null, error);
		double[] coords = new double[2];
		int lastLoopOffset = 0;
		Point3d firstPoint = null;
		while(!path.isDone()) {
			int type = path.currentSegment(coords);
			switch(type) {
				case PathIterator.SEG_MOVETO:
					// A loop's start offset is recorded when the next MOVETO arrives, or after the
					// iteration for the last loop, and only for loops after the first; example:
					// loops of 4 and 3 points give 7 verts and offsets {0, 4}.
					if(lastLoopOffset > 0 && verts.size() > lastLoopOffset)
						loopOffsets.add(lastLoopOffset);
					lastLoopOffset = verts.size();
					firstPoint = new Point3d(coords[0], coords[1], 0);
					// The transform is applied before the comparison below, so points are compared
					// to firstPoint in world coordinates.
					if(lwXform != null)
						lwXform.transform(firstPoint);
					verts.add(firstPoint);
					break;
				case PathIterator.SEG_CLOSE:
					break;
				default:
					Point3d currPoint = new Point3d(coords[0], coords[1], 0);
					if(lwXform != null)
						lwXform.transform(currPoint);
					// A point exactly equal to the loop's first point, such as the vertex that
					// closes a subpath, is dropped so the loop does not repeat its start;
					// SEG_CLOSE itself adds nothing.
					if(!currPoint.equals(firstPoint))
						verts.add(currPoint);
					break;
			}
			path.next();
		}
		if(lastLoopOffset > 0 && verts.size() > lastLoopOffset)
			loopOffsets.add(lastLoopOffset);
		return PolyUtil.newPoly(verts.toArray(new Point3d[verts.size()]), theUtil.toIntArray(loopOffsets));
	}

	public static TriangulatorInfo triangulate(Area area, AffineTransform xform, double error, double eqtol) {
		// eqtol goes to the MeshBuilder; each subpath becomes a chain of edges from lastPoint,
		// with SEG_CLOSE adding the closing edge back to firstPoint.
		MeshBuilder meshBuilder = new MeshBuilder(eqtol);
		PathIterator path = ShapeUtil.getPathIterator(area, xform, error);
		double[] coords = new double[2];
		Point2d firstPoint = null;
		Point2d lastPoint = null;
		while(!path.isDone()) {
			int type = path.currentSegment(coords);
			switch(type) {
				case PathIterator.SEG_MOVETO:
					firstPoint = new Point2d(coords[0], coords[1]);
					lastPoint = firstPoint;
					break;
				case PathIterator.SEG_CLOSE:
					meshBuilder.addEdge(lastPoint, firstPoint);
					break;
				default:
					Point2d currPoint = new Point2d(coords[0], coords[1]);
					meshBuilder.addEdge(lastPoint, currPoint);
					lastPoint = currPoint;
					break;
			}
			path.next();
		}
		Mesh dmesh = meshBuilder.build();
		// Triangles are selected by the even-odd rule, so a region enclosed by two nested loops is
		// left out of the output that area() sums.
		dmesh.triangulateEvenOdd(0);
		return dmesh.getOutput();
	}

	/**
	 * Rebuilds the area from its own path.
	 */
	public static void cleanupArea(Area a) {
		// The Area is copied to a path, emptied and refilled from that path, so the caller's
		// object is changed in place and ends up as whatever Area builds from its own outline.
		Path2D.Double gp = new Path2D.Double(a);
		a.reset();
		a.add(new Area(gp));
	}

	public static List<List<IParametric2D>> toParametrics(Area area, AffineTransform xform, double curveTol) {
		return toParametrics(getBoundaryLoops(area), xform, curveTol);
	}

	/**
	 * A stack walks the loop tree: each loop yields one list of boundary pieces and its children
	 * are pushed after it, so every loop, holes included, appears once with no record of its
	 * nesting. The list passed in is not modified.
	 */
	public static List<List<IParametric2D>> toParametrics(List<Loop> loops, AffineTransform xform, double curveTol) {
		List<List<IParametric2D>> parms = new ArrayList<>();
		Stack<Loop> loopStack = new Stack<>();
		loopStack.addAll(loops);
		while(!loopStack.isEmpty()) {
			Loop loop = loopStack.pop();
			Path2D.Double path = new Path2D.Double();
			loop.addToPath(path);
			parms.add(ShapeUtil.getBoundary2D(path, xform, curveTol));
			loopStack.addAll(loop.children);
		}
		return parms;
	}

	/**
	 * One outer boundary path together with the paths of the holes directly inside it.
	 */
	public static class ComponentArea {
		public final Path2D.Double posComp;
		public final Collection<Path2D.Double> negComps;

		public ComponentArea(Path2D.Double posComp, Collection<Path2D.Double> negComps) {
			this.posComp = posComp;
			this.negComps = negComps;
		}
	}

	public static List<ComponentArea> toSimpleAreas(Area area) {
		List<ComponentArea> simpleAreas = new ArrayList<>();
		toSimpleAreas(simpleAreas, getBoundaryLoops(area));
		return simpleAreas;
	}

	/**
	 * Each outer loop yields a ComponentArea with its direct children as holes; loops nested
	 * inside those holes are outer boundaries again and go through recursion, so islands inside
	 * holes become their own components.
	 */
	private static void toSimpleAreas(List<ComponentArea> sis, Collection<Loop> posLoops) {
		for(Loop posLoop : posLoops) {
			Path2D.Double posArea = posLoop.toPath();
			List<Path2D.Double> negAreas = new ArrayList<>();
			for(Loop negLoop : posLoop.children) {
				negAreas.add(negLoop.toPath());
			}
			sis.add(new ComponentArea(posArea, negAreas));
			for(Loop negLoop : posLoop.children) {
				toSimpleAreas(sis, negLoop.children);
			}
		}
	}

	/**
	 * coords has six slots so currentSegment can write any segment type, a cubic using all six.
	 */
	private static class PathCommand {
		public int type;
		public double[] coords = new double[6];
	}

	/**
	 * path is filled as the iterator is read and serves containment tests; commands keep the raw
	 * segments so fresh paths can be replayed; children holds loops nested directly inside once
	 * getBoundaryLoops has run.
	 */
	private static class Loop {
		public final Path2D.Double path;
		public final List<PathCommand> commands = new ArrayList<>();
		public final List<Loop> children = new ArrayList<>();

		/**
		 * End points of the loop's segments, set when SEG_CLOSE is read; it stays null for a
		 * subpath without a close.
		 */
		public Set<Point2d> points;

		public Loop(int windingRule) {
			this.path = new Path2D.Double(windingRule);
		}

		public boolean contains(Loop loop) {
			// Containment of a whole loop is judged from one point that findPointInPoly finds
			// inside the other loop, tested against this loop's path.
			List<IParametric2D> parms = ShapeUtil.getBoundary2D(loop.path, null, 0);
			Point2d testPoint = findPointInPoly(parms, 1e-6);
			return path.contains(testPoint.x, testPoint.y);
		}

		public Path2D.Double toPath() {
			Path2D.Double path = new Path2D.Double();
			addToPath(path);
			return path;
		}

		/**
		 * Replays the recorded commands into the given path, which lets several loops be combined
		 * into one path.
		 */
		public void addToPath(Path2D.Double path) {
			for(PathCommand command : commands) {
				switch(command.type) {
					case PathIterator.SEG_CLOSE:
						path.closePath();
						break;
					case PathIterator.SEG_CUBICTO:
						path.curveTo(
								command.coords[0],
								command.coords[1],
								command.coords[2],
								command.coords[3],
								command.coords[4],
								command.coords[5]);
						break;
					case PathIterator.SEG_LINETO:
						path.lineTo(command.coords[0], command.coords[1]);
						break;
					case PathIterator.SEG_MOVETO:
						path.moveTo(command.coords[0], command.coords[1]);
						break;
					case PathIterator.SEG_QUADTO:
						path.quadTo(command.coords[0], command.coords[1], command.coords[2], command.coords[3]);
						break;
				}
			}
		}

		public void createAreas(Collection<Area> areas, Path2D.Double path, int level) {
			boolean isEvenPath = level % 2 == 0;
			if(isEvenPath) {
				path = new Path2D.Double();
			}
			addToPath(path);
			int nextLevel = level + 1;
			for(Loop child : children) {
				child.createAreas(areas, path, nextLevel);
			}
			if(isEvenPath)
				areas.add(new Area(path));
		}
	}

	private static Point2d getCoords(double[] arr, int begin) {
		return new Point2d(arr[begin], arr[begin + 1]);
	}

	/**
	 * Keeps each segment's end point, index 4 for cubic, 2 for quadratic and 0 for line and move,
	 * skipping control points; the HashSet drops repeated points.
	 */
	private static Set<Point2d> getPathPoints(Collection<PathCommand> commands) {
		Set<Point2d> points = new HashSet<>();
		for(PathCommand command : commands) {
			switch(command.type) {
				case PathIterator.SEG_CLOSE:
					break;
				case PathIterator.SEG_CUBICTO:
					points.add(getCoords(command.coords, 4));
					break;
				case PathIterator.SEG_LINETO:
					points.add(getCoords(command.coords, 0));
					break;
				case PathIterator.SEG_MOVETO:
					points.add(getCoords(command.coords, 0));
					break;
				case PathIterator.SEG_QUADTO:
					points.add(getCoords(command.coords, 2));
					break;
			}
		}
		return points;
	}

	/**
	 * An iterator with the even-odd winding rule gets null instead of a list of loops.
	 */
	public static List<Loop> getBoundaryLoops(Area area) {
		final PathIterator it = area.getPathIterator(null);
		if(it.getWindingRule() == PathIterator.WIND_EVEN_ODD)
			return null;
		//Put all shapes into list
		final List<Loop> loops = new LinkedList<>();
		Loop currentLoop = null;
		// Each MOVETO starts a new Loop; the following segments are both drawn into its path and
		// recorded as commands.
		while(!it.isDone()) {
			PathCommand command = new PathCommand();
			command.type = it.currentSegment(command.coords);
			switch(command.type) {
				case PathIterator.SEG_MOVETO:
					currentLoop = new Loop(it.getWindingRule());
					loops.add(currentLoop);
					currentLoop.path.moveTo(command.coords[0], command.coords[1]);
					currentLoop.commands.add(command);
					break;
				case PathIterator.SEG_LINETO:
					currentLoop.path.lineTo(command.coords[0], command.coords[1]);
					currentLoop.commands.add(command);
					break;
				case PathIterator.SEG_QUADTO:
					currentLoop.path.quadTo(
							command.coords[0],
							command.coords[1],
							command.coords[2],
							command.coords[3]);
					currentLoop.commands.add(command);
					break;
				case PathIterator.SEG_CUBICTO:
					currentLoop.path.curveTo(
							command.coords[0],
							command.coords[1],
							command.coords[2],
							command.coords[3],
							command.coords[4],
							command.coords[5]);
					currentLoop.commands.add(command);
					break;
				case PathIterator.SEG_CLOSE:
					currentLoop.path.closePath();
					currentLoop.commands.add(command);
					currentLoop.points = getPathPoints(currentLoop.commands);
					break;
			}
			it.next();
		}
		//Check for parent-child relationships
		for(Iterator<Loop> it1 = loops.iterator(); it1.hasNext(); ) {
			// Each loop is attached to the first other loop still in the list whose path contains
			// its test point, then removed, so the returned list holds only loops not placed under
			// another. Removal goes through it1 and break drops it2 at once, so no iterator is
			// used after the list changes.
			Loop l1 = it1.next();
			for(Iterator<Loop> it2 = loops.iterator(); it2.hasNext(); ) {
				Loop l2 = it2.next();
				if(l1 == l2)
					continue;
				if(l2.contains(l1)) {
					l2.children.add(l1);
					it1.remove();
					break;
				}
			}
		}
		return loops;
	}

	/**
	 * Separates a composite area into all of its disconnected components
	 */
	public static Collection<Area> separateUnconnectedAreas(Area area) {
		// Each top-level loop, and each outer loop nested inside a hole, yields one Area.
		List<Loop> loops = getBoundaryLoops(area);
		Collection<Area> areas = new ArrayList<>(loops.size());
		for(Loop parentLoop : loops) {
			parentLoop.createAreas(areas, null, 0);
		}
		return areas;
	}

	public static boolean overlap(Area a1, Area a2) {
		// The clone keeps the caller's a1 unchanged, since Area.intersect modifies the receiver.
		a1 = (Area) a1.clone();
		a1.intersect(a2);
		return !a1.isEmpty();
	}

	/**
	 * With non-zero tol the intersection must triangulate to an area above tol, so touching or
	 * sliver overlaps count as none; tol also serves as the mesh equality tolerance, and 0 falls
	 * back to the exact emptiness test.
	 */
	public static boolean overlap(Area a1, Area a2, double curveError, double tol) {
		if(tol == 0.0)
			return overlap(a1, a2);
		a1 = (Area) a1.clone();
		a1.intersect(a2);
		double area = area(a1, null, curveError, tol);
		return area > tol;
	}

	//todo: use Zero set method?
	public static Area union(Area a1, Area a2) {
		// Equal areas return a copy, so the result never aliases an argument.
		if(a1.equals(a2))
			return (Area) a1.clone();
		List<Loop> loops1 = getBoundaryLoops(a1);
		List<Loop> loops2 = getBoundaryLoops(a2);
		// Both loop trees are flattened into piece lists with no transform and curve tolerance 0.
		List<List<IParametric2D>> a1Loops = toParametrics(loops1, null, 0);
		List<List<IParametric2D>> a2Loops = toParametrics(loops2, null, 0);
		List<List<IParametric2D>> nonIntersect1 = new ArrayList<>();
		List<List<IParametric2D>> nonIntersect2 = new ArrayList<>();
		// getIsects builds the shared vertex and edge graph and fills the two lists with loops of
		// each area that touch no intersection component.
		final Collection<LoopVert> verts = getIsects(a1Loops, a2Loops, nonIntersect1, nonIntersect2);

		Collection<LoopEdge> exitingEdges = getExitingEdges(verts);

		Path2D.Double path = new Path2D.Double();
		// Each trace starts at an exiting edge's v1 and follows v2.nextEdge until it returns to
		// that vertex. Every traversed edge is disconnected so no later trace or turn can use it
		// again. It is also removed from exitingEdges so it is not picked as a new start.
		while(!exitingEdges.isEmpty()) {
			LoopEdge exitEdge = exitingEdges.iterator().next();
			LoopVert firstVert = exitEdge.v1;
			path.moveTo(firstVert.p.x, firstVert.p.y);
			LoopEdge edge = exitEdge;
			while(true) {
				edge.parm.append(path);
				exitingEdges.remove(edge);
				if(edge.v2 == firstVert) {
					edge.disconnect();
					path.closePath();
					break;
				}
				// nextEdge must run before the edge is disconnected, since it looks up the
				// arriving edge's own angle bucket at v2.
				LoopEdge nedge = edge.v2.nextEdge(edge);
				edge.disconnect();
				assert (nedge != null);
				assert (nedge != edge);
				edge = nedge;
			}
		}
		// A loop without intersections is kept when its interior point lies outside every loop of
		// the other area (-1), or at odd depth inside one of that area's holes; at even depth it
		// lies in the other area's filled region and is covered by it.
		for(List<IParametric2D> loop1 : nonIntersect1) {
			int parentLevel = findImmediateParentLevel(loops2, loop1);
			if(parentLevel == -1 || parentLevel % 2 != 0)
				ShapeUtil.appendAsSubPath(path, loop1);
		}
		for(List<IParametric2D> loop2 : nonIntersect2) {
			int parentLevel = findImmediateParentLevel(loops1, loop2);
			if(parentLevel == -1 || parentLevel % 2 != 0)
				ShapeUtil.appendAsSubPath(path, loop2);
		}
		return new Area(path);
	}

	/**
	 * Descends from the top loops, taking at each level the first loop that contains the test
	 * point and continuing in its children; the result is the depth of the deepest containing
	 * loop: 0 inside a top loop, 1 inside one of its holes, -1 inside none or with no test point.
	 */
	private static int findImmediateParentLevel(List<Loop> topLoops, List<IParametric2D> parmLoop) {
		Point2d testPoint = findPointInPoly(parmLoop, 1e-6);
		if(testPoint == null)
			return -1;
		int level = -1;
		List<Loop> nextLoops = topLoops;
		while(nextLoops != null) {
			List<Loop> currLoops = nextLoops;
			nextLoops = null;
			for(Loop l : currLoops) {
				if(l.path.contains(testPoint.x, testPoint.y)) {
					level++;
					nextLoops = l.children;
					break;
				}
			}
		}
		return level;
	}

	/**
	 * A graph vertex holding its incident edges grouped by the angle, measured from the +x axis,
	 * of each edge's direction leaving the vertex; edges with identical angles share a list.
	 */
	private static class LoopVert {
		private final static Vector2d s_baseDir = new Vector2d(1, 0);

		private final TreeMap<Double, List<LoopEdge>> edges = new TreeMap<>();
		public final Point2d p;

		public LoopVert(Point2d p) {
			this.p = p;
		}

		/**
		 * add and remove compute the key the same way, so remove finds the bucket add used only
		 * while the edge's piece and endpoints stay unchanged.
		 */
		public void add(LoopEdge edge) {
			Vector2d dir = getRelativeDir(edge);
			double angle = Util2D.angle(s_baseDir, dir);
			List<LoopEdge> angleEdges = edges.get(angle);
			if(angleEdges == null) {
				angleEdges = new ArrayList<>(2);
				edges.put(angle, angleEdges);
			}
			angleEdges.add(edge);
		}

		public void remove(LoopEdge edge) {
			Vector2d dir = getRelativeDir(edge);
			double angle = Util2D.angle(s_baseDir, dir);
			List<LoopEdge> angleEdges = edges.get(angle);
			assert (angleEdges != null);
			angleEdges.remove(edge);
			if(angleEdges.isEmpty())
				edges.remove(angle);
		}

		/**
		 * True when edges from both areas (whichArea 0 and 1) meet here; edges from one area only
		 * give false.
		 */
		public boolean isIntersectVert() {
			int baseArea = -1;
			for(List<LoopEdge> angleEdges : edges.values()) {
				for(LoopEdge edge : angleEdges) {
					if(baseArea == -1) {
						baseArea = edge.whichArea;
					} else if(edge.whichArea != baseArea) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Direction pointing away from this vertex along the edge: the start tangent when the edge
		 * begins here, otherwise the reversed end tangent.
		 */
		private Vector2d getRelativeDir(LoopEdge edge) {
			if(edge.v1 == this)
				return edge.parm.getTangent(0);
			Vector2d dir = edge.parm.getTangent(1);
			dir.negate();
			return dir;
		}

		/**
		 * The bucket at the next lower angle, wrapping to the highest when none is lower;
		 * prevEdges mirrors this with the next higher angle, wrapping to the lowest. With one
		 * bucket both return that same bucket.
		 */
		private List<LoopEdge> nextEdges(double currAngle) {
			Map.Entry<Double, List<LoopEdge>> next = edges.lowerEntry(currAngle);
			return next == null ? edges.lastEntry().getValue() : next.getValue();
		}

		private List<LoopEdge> prevEdges(double currAngle) {
			Map.Entry<Double, List<LoopEdge>> prev = edges.higherEntry(currAngle);
			return prev == null ? edges.firstEntry().getValue() : prev.getValue();
		}

		/**
		 * For an edge arriving here, turns to the bucket at the next lower angle and returns its
		 * first edge if none there ends here; null when prev starts here or an edge leaving here
		 * shares prev's arrival direction.
		 */
		public LoopEdge nextEdge(LoopEdge prev) {
			if(prev.v1 == this) //ie., the parm would have to come back to the same vert
				return null;
			Vector2d dir = getRelativeDir(prev);
			double angle = Util2D.angle(s_baseDir, dir);
			List<LoopEdge> currEdges = edges.get(angle);
			assert (currEdges != null);
			//so that they don't intersect in the middle, by walking into another of the same polys.
			for(LoopEdge edge : currEdges) {
				if(edge.v1 == this)
					return null;
			}
			List<LoopEdge> nextEdges = nextEdges(angle);
			for(LoopEdge next : nextEdges) {
				if(next.v2 == this)//again, the polys are walking into each other
					return null;
			}
			return nextEdges.get(0);
		}

		/**
		 * Mirror of nextEdge for an edge leaving here: null when it ends here or its bucket holds
		 * an edge not leaving here; otherwise takes the bucket at the next higher angle and
		 * returns its first edge only if none there leaves this vertex.
		 */
		public LoopEdge prevEdge(LoopEdge next) {
			if(next.v2 == this)//ie., the parm would have to come back to the same vert
				return null;
			Vector2d dir = getRelativeDir(next);
			double angle = Util2D.angle(s_baseDir, dir);
			List<LoopEdge> currEdges = edges.get(angle);
			assert (currEdges != null);
			//so that they don't intersect in the middle, by walking into another of the same polys.
			for(LoopEdge edge : currEdges) {
				if(edge.v1 != this)
					return null;
			}
			List<LoopEdge> prevEdges = prevEdges(angle);
			for(LoopEdge prev : prevEdges) {
				if(prev.v1 == this)//again, the polys are walking into each other
					return null;
			}
			return prevEdges.get(0);
		}

		@Override
		public String toString() {
			return p.toString();
		}
	}

	/**
	 * whichArea is 0 for the first area and 1 for the second, as set in constructEdges; an edge is
	 * in its vertices' maps only between connect and disconnect.
	 */
	private static class LoopEdge {
		public final int whichArea;
		public final LoopVert v1, v2;
		public final IParametric2D parm;

		public LoopEdge(int whichArea, LoopVert v1, LoopVert v2, IParametric2D parm) {
			this.whichArea = whichArea;
			this.v1 = v1;
			this.v2 = v2;
			this.parm = parm;
		}

		public void connect() {
			v1.add(this);
			v2.add(this);
		}

		public void disconnect() {
			v1.remove(this);
			v2.remove(this);
		}

		@Override
		public String toString() {
			return "[LoopEdge: " + v1.p + " -> " + v2.p + "]";
		}
	}

	/**
	 * An edge taken in one direction: positive keeps v1 to v2, otherwise the two ends swap.
	 */
	private static class LoopEdgeUse {
		public final LoopEdge edge;
		public final boolean positive;

		public LoopEdgeUse(LoopEdge edge, boolean positive) {
			this.edge = edge;
			this.positive = positive;
		}

		public LoopVert v1() {
			return positive ? edge.v1 : edge.v2;
		}

		public LoopVert v2() {
			return positive ? edge.v2 : edge.v1;
		}
	}

	/**
	 * The order is needed: start vertices must exist before intersections are added, all divisions
	 * must be known before edges are cut, and edges must be connected before vertices can be
	 * classified.
	 */
	private static Collection<LoopVert> getIsects(List<List<IParametric2D>> a1Loops,
	                                              List<List<IParametric2D>> a2Loops,
	                                              List<List<IParametric2D>> nonIntersecting1,
	                                              List<List<IParametric2D>> nonIntersecting2) {
		// Segments failing isValid(1e-6) are dropped and loops left empty are skipped, so each
		// kept segment ends at the start vertex of the next kept one.
		a1Loops = removeInvalidSegs(a1Loops);
		a2Loops = removeInvalidSegs(a2Loops);

		Map<Point2d, LoopVert> vertMap = new HashMap<>();
		List<List<ParmDiv>> area1Isects = initVerts(vertMap, a1Loops);
		List<List<ParmDiv>> area2Isects = initVerts(vertMap, a2Loops);
		getIsects(area1Isects, area2Isects, vertMap);
		constructEdges(0, area1Isects);
		constructEdges(1, area2Isects);
		Collection<LoopVert> isectVerts = getIsectVerts(vertMap.values());
		getNonIsectLoops(area1Isects, isectVerts, nonIntersecting1);
		getNonIsectLoops(area2Isects, isectVerts, nonIntersecting2);
		return isectVerts;
	}

	/**
	 * Rounding makes the same intersection, computed from either segment, compare equal and work
	 * as a map key.
	 */
	private static Point2d get(IParametric2D parm, double t) {
		return Util2D.round(parm.get(t), ROUND_DECIMALS);
	}

	/**
	 * divs maps parameters along parm to vertices, starting with its ends at 0 and 1; the sorted
	 * keys let constructEdges cut pieces in order.
	 */
	private static class ParmDiv {
		public final IParametric2D parm;
		public final TreeMap<Double, LoopVert> divs;

		public ParmDiv(IParametric2D parm, LoopVert v1, LoopVert v2) {
			this.parm = parm;
			divs = new TreeMap<>();
			divs.put(0.0, v1);
			divs.put(1.0, v2);
		}
	}

	private static List<List<ParmDiv>> initVerts(Map<Point2d, LoopVert> vertMap,
	                                             List<List<IParametric2D>> loops) {
		List<List<ParmDiv>> loopDivs = new ArrayList<>(loops.size());
		for(List<IParametric2D> loop : loops) {
			List<LoopVert> verts = new ArrayList<>(loop.size());
			for(IParametric2D parm : loop) {
				// Vertices are keyed by the rounded start point but keep the unrounded point; a
				// segment's end vertex is the start vertex of the next segment, wrapping to the
				// first, so each loop is treated as closed even if its last end differs from its
				// first start.
				Point2d p = parm.get(0);
				Point2d rp = Util2D.round(p, 6);
				LoopVert vert = vertMap.get(rp);
				if(vert == null) {
					vert = new LoopVert(p);
					vertMap.put(rp, vert);
				}
				verts.add(vert);
			}
			List<ParmDiv> divs = new ArrayList<>(loop.size());
			loopDivs.add(divs);
			for(int m = 0; m < loop.size(); m++) {
				IParametric2D parm = loop.get(m);
				LoopVert v1 = verts.get(m);
				LoopVert v2 = verts.get((m + 1) % verts.size());
				divs.add(new ParmDiv(parm, v1, v2));
			}
		}
		return loopDivs;
	}

	private static List<List<IParametric2D>> removeInvalidSegs(List<List<IParametric2D>> loops) {
		List<List<IParametric2D>> result = new ArrayList<>(loops.size());
		for(List<IParametric2D> loop : loops) {
			List<IParametric2D> resultLoop = new ArrayList<>(loop.size());
			for(IParametric2D parm : loop) {
				if(parm.isValid(1e-6))
					resultLoop.add(parm);
			}
			if(resultLoop.size() > 0)
				result.add(resultLoop);
		}
		return result;
	}

	private static void getIsects(List<List<ParmDiv>> area1,
	                              List<List<ParmDiv>> area2,
	                              Map<Point2d, LoopVert> vertMap) {
		// Every piece of area 1 is tested against every piece of area 2, so cost grows with the
		// product of the piece counts.
		for(List<ParmDiv> loop1 : area1) {
			for(ParmDiv pd1 : loop1) {
				IParametric2D parm1 = pd1.parm;
				TreeMap<Double, LoopVert> parm1Isects = pd1.divs;
				for(List<ParmDiv> loop2 : area2) {
					for(ParmDiv pd2 : loop2) {
						IParametric2D parm2 = pd2.parm;
						TreeMap<Double, LoopVert> parm2Isects = pd2.divs;
						// isect also checks aligned overlaps when both pieces are LineSeg2D;
						// other pieces use their general intersection.
						List<double[]> isects = isect(parm1, parm2);
						for(double[] isect : isects) {
							Point2d p1 = get(parm1, isect[0]);
							Point2d p2 = get(parm2, isect[1]);
							// A hit is kept only when both segments give the same rounded point;
							// its vertex is stored once per segment at the parameter closest to
							// the vertex point, and a vertex already present, such as an endpoint
							// hit at 0 or 1, is not added again.
							if(p1.equals(p2)) {
								LoopVert v = vertMap.get(p1);
								if(v == null) {
									v = new LoopVert(p1);
									vertMap.put(p1, v);
								}
								if(!parm1Isects.containsValue(v)) {
									isect[0] = parm1.getClosestT(v.p);
									parm1Isects.put(isect[0], v);
								}
								if(!parm2Isects.containsValue(v)) {
									isect[1] = parm2.getClosestT(v.p);
									parm2Isects.put(isect[1], v);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Walks each segment's divisions in parameter order and makes one edge per gap; example: {0:
	 * A, 0.4: X, 1: B} gives A to X over [0, 0.4] and X to B over [0.4, 1]. Ends are snapped to
	 * the vertex points so neighbouring edges meet exactly.
	 */
	private static void constructEdges(int whichArea, List<List<ParmDiv>> area) {
		for(List<ParmDiv> loop : area) {
			for(ParmDiv pd : loop) {
				TreeMap<Double, LoopVert> parmVerts = pd.divs;
				double lastt = -1;
				LoopVert lastVert = null;
				for(Map.Entry<Double, LoopVert> entry : parmVerts.entrySet()) {
					double t = entry.getKey();
					LoopVert vert = entry.getValue();
					// The entry at t = 0 only sets the starting vertex, since no piece ends there.
					if(t > 0) {
						IParametric2D subseg = pd.parm.subsegment(lastt, t);
						subseg.setBegin(lastVert.p);
						subseg.setEnd(vert.p);
						LoopEdge edge = new LoopEdge(whichArea, lastVert, vert, subseg);
						edge.connect();
					}
					lastt = t;
					lastVert = vert;
				}
			}
		}
	}

	/**
	 * Starts from vertices where both areas meet and floods along edges, so every vertex connected
	 * to one of them is returned, including vertices with edges of one area only; the sets compare
	 * by reference.
	 */
	private static Collection<LoopVert> getIsectVerts(Collection<LoopVert> allVerts) {
		Set<LoopVert> closed = new LinkedIdentityHashSet<>();
		Set<LoopVert> open = new LinkedIdentityHashSet<>();
		for(LoopVert vert : allVerts)
			if(vert.isIntersectVert()) {
				open.add(vert);
			}
		closed.addAll(open);
		while(!open.isEmpty()) {
			LoopVert vert = open.iterator().next();
			open.remove(vert);
			for(List<LoopEdge> edges : vert.edges.values()) {
				for(LoopEdge edge : edges) {
					LoopVert otherVert = edge.v1 == vert ? edge.v2 : edge.v1;
					if(closed.add(otherVert))
						open.add(otherVert);
				}
			}

		}
		return closed;
	}

	/**
	 * A loop is reported, as its original unsplit pieces, only when none of its division vertices
	 * lies in the connected set.
	 */
	private static void getNonIsectLoops(List<List<ParmDiv>> loops,
	                                     Collection<LoopVert> isectVerts,
	                                     List<List<IParametric2D>> nonIsectLoops) {
		for(List<ParmDiv> loop : loops) {
			boolean doesIsect = false;
			for(ParmDiv pd : loop) {
				TreeMap<Double, LoopVert> parmIsects = pd.divs;
				for(LoopVert vert : parmIsects.values()) {
					if(isectVerts.contains(vert)) {
						doesIsect = true;
						break;
					}
				}
				if(doesIsect)
					break;
			}
			if(!doesIsect) {
				List<IParametric2D> parms = new ArrayList<>(loop.size());
				for(ParmDiv pd : loop) {
					parms.add(pd.parm);
				}
				nonIsectLoops.add(parms);
			}
		}
	}

	/**
	 * Gathers, from every vertex of the intersecting components, the edges isEdgeExiting accepts;
	 * these become the trace starts in union.
	 */
	private static Collection<LoopEdge> getExitingEdges(Collection<LoopVert> verts) {
		Set<LoopEdge> exitEdges = new LinkedIdentityHashSet<>();
		for(LoopVert vert : verts) {
			for(List<LoopEdge> edges : vert.edges.values()) {
				for(LoopEdge edge : edges) {
					if(isEdgeExiting(edge, vert)) {
						exitEdges.add(edge);
					}
				}
			}
		}
		return exitEdges;
	}

	/**
	 * An edge qualifies only at its start vertex and only when prevEdge finds an arriving
	 * neighbour at the next higher angle.
	 */
	private static boolean isEdgeExiting(LoopEdge edge, LoopVert vert) {
		if(edge.v2 == vert)
			return false;
		LoopEdge prevEdge = vert.prevEdge(edge);
		return prevEdge != null;
	}

	//todo: move to more central spot
	private static class TolComp implements Comparator<Double> {
		/**
		 * Compares with theUtil.compare at this tol and no identity-hash tie-break, so values
		 * within tol compare as equal.
		 */
		private final double tol;

		public TolComp(double tol) {
			this.tol = tol;
		}

		@Override
		public int compare(Double o1, Double o2) {
			return theUtil.compare(o1, o2, tol);
		}
	}

	//todo: make 2d and 3d versions.
	private static List<double[]> isect(IParametric2D parm1, IParametric2D parm2) {
		// For two line segments with no crossing, collinear overlaps are reported instead: each
		// aligned range adds its start and end as parameter pairs, the first value on parm1 and
		// the second on parm2.
		if(parm1 instanceof LineSeg2D && parm2 instanceof LineSeg2D) {
			List<double[]> isects = parm1.getIsects(parm2, 1e-6);
			if(isects.isEmpty()) {//ie., we may have a line to line overlap
				List<double[][]> align = parm1.getAlignedSegs(parm2, 1e-6);
				isects = new ArrayList<>(align.size() * 2);
				for(double[][] alignedSeg : align) {
					isects.add(new double[]{ alignedSeg[0][0], alignedSeg[1][0] });
					isects.add(new double[]{ alignedSeg[0][1], alignedSeg[1][1] });
				}
			}
			return isects;
		}
		return parm1.getIsects(parm2, 1e-6);
	}
}
