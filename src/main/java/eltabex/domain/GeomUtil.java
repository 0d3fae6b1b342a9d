/*
 * Converts geometry between display objects, plain polygons and the non-manifold topology Model,
 * and provides the surrounding helpers for bounds, per-face property arrays, clip caps and
 * statistic markers. toModel turns faces into Model faces with a face id in their groups, CREASEID
 * or NOCREASEID on every edge, and a ModelAttrib (normal, UV) per vertex. toGeomNode reverses
 * this, using toPoly to rebuild polygons and read back creases and attributes. makeManifold chains
 * both with face and edge cleanup, and validateGEOM picks between a quick library path and that
 * path. The identity-compared sentinels s_invalidNormal, s_invalidUV and INVALID_ATTRIB are shared
 * by toModel, toGeomNode and ModelAttribInterpolator. optimize collapses uniform per-face arrays
 * to one element, and matchPrimCount expands them again.
 */
package eltabex.domain;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.output.StatGeom;
import eltabex.geom.Geometry;
import eltabex.geom.IGeomSource;
import eltabex.geom.IPyroDisplayProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.ITriInterpolator3d;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.IAttribInterpolator;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.ManifoldSolid;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.SolidGeom;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.ElementPoly;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeLeaf;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MappedIterator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadFunction;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class GeomUtil extends thunderheadeng.geometry.objs.GeomUtil {
	/**
	 * Edge group id that toModel puts on creased edges and toGeomNode looks for. It sits near the
	 * top of the int range, away from the prim indexes used as face ids and from
	 * Integer.MAX_VALUE, which generateClipCaps uses for solid faces.
	 */
	public static final int CREASEID = Integer.MAX_VALUE - 2;
	/**
	 * Edge group id for non-creased edges. toGeomNode treats an edge as creased if it carries
	 * CREASEID or lacks this id, so an edge that carries both ids counts as creased, and so does
	 * one that carries neither.
	 */
	public static final int NOCREASEID = Integer.MAX_VALUE - 3;

	private static final Logger LOGGER = Logger.getLogger(GeomUtil.class.getSimpleName());

	/**
	 * Fills a freshly constructed box, so the caller owns the result.
	 */
	public static AABox getBounds(IGeom geomObj) {
		AABox bounds = new AABox();
		geomObj.getBoundingBox(bounds);

		return bounds;
	}

	public static AABox getBounds(IGeomSource geomObj) {
		return geomObj.getBounds();
	}

	/**
	 * Unions each source's bounds. An empty collection returns the box exactly as the AABox
	 * constructor left it.
	 */
	public static AABox getBounds(Collection<? extends IGeomSource> geomObjs) {
		AABox bounds = new AABox();
		for (IGeomSource src : geomObjs) {
			bounds.add(src.getBounds());
		}
		return bounds;
	}

	/**
	 * Wraps the raw box in the geometry length unit Geometry.LU.
	 */
	public static UnitAABox getUnitBounds(IGeomSource geomObj) {
		return new UnitAABox(getBounds(geomObj), Geometry.LU);
	}

	public static UnitAABox getUnitBounds(IGeom geomObj) {
		return new UnitAABox(getBounds(geomObj), Geometry.LU);
	}

	/**
	 * An empty array is not uniform, while a one-element array always is. identityEquals picks ==
	 * over theUtil.equal; for example, [a, a, b] fails at index 2.
	 */
	public static <T> boolean isUniform(T[] vals, boolean identityEquals) {
		if (vals.length == 0) {
			return false;
		}
		T base = vals[0];
		if (identityEquals) {
			for (int i = 1; i < vals.length; ++i) {
				if (vals[i] != base) {
					return false;
				}
			}
		} else {
			for (int i = 1; i < vals.length; ++i) {
				if (!theUtil.equal(base, vals[i])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only arrays of two or more equal entries are replaced by a new one-element array. Anything
	 * else, including an empty array, comes back as the same instance. For example, [red, red,
	 * red] becomes [red]; matchPrimCount can expand it back.
	 */
	public static<T> T[] optimizeArray(T[] vals, Class<T> clazz, boolean identityEquals) {
		if (isUniform(vals, identityEquals) && vals.length > 1) {
			T[] newVals = (T[]) Array.newInstance(clazz, 1);
			newVals[0] = vals[0];
			return newVals;
		} else {
			return vals;
		}
	}

	/**
	 * Surfaces are compared by identity, so two equal but distinct Surface objects count as
	 * different.
	 */
	public static boolean isUniform(Surface[] surfs) {
		return isUniform(surfs, true);
	}

	public static Surface[] optimize(Surface[] surfs) {
		return optimizeArray(surfs, Surface.class, true);
	}

	/**
	 * Colors are compared with theUtil.equal, so distinct Color objects with the same value count
	 * as uniform.
	 */
	public static boolean isUniform(Color[] colors) {
		return isUniform(colors, false);
	}

	public static Color[] optimize(Color[] colors) {
		return optimizeArray(colors, Color.class, false);
	}

	/**
	 * Returns one-element arrays when every face shares its props, otherwise per-face arrays. Each
	 * material must be a Surface, or the cast throws. props must yield no more than numFaces
	 * entries, because ix indexes arrays of that size.
	 */
	public static Pair<Surface[], Color[]> getSurfsAndColors(int numFaces, IPropsSrc props) {
		int nUniform = props.getUniformCount(0, numFaces);
		Surface[] surfs;
		Color[] colors;
		if (nUniform == numFaces) {
			// all faces same material
			IPrimProps first = props.iterator().next();
			surfs = new Surface[] { (Surface) first.getMaterial() };
			colors = new Color[] { first.getColor() };
		} else {
			// mixed materials
			surfs = new Surface[numFaces];
			colors = new Color[numFaces];
			int ix = 0;
			for (IPrimProps pprops : props) {
				surfs[ix] = (Surface) pprops.getMaterial();
				colors[ix] = pprops.getColor();
				++ix;
			}
			// Runs that are not uniform in props can still share the same surface or colour alone,
			// so each array is collapsed on its own.
			surfs = optimize(surfs);
			colors = optimize(colors);
		}
		return new Pair<>(surfs, colors);
	}

	/**
	 * Flattens the node, takes per-vertex crease flags for each run of polygons, and emits one
	 * two-point segment per creased edge. The result is a Mesh whose indices are simply 0..n-1
	 * over the collected points, with one props entry per segment.
	 */
	public static DisplayGeom convertToOutline(DisplayGeom dispGeom) {
		IGeomNode fnode = dispGeom.node.flatten();
		List<IPrimitive> prims = explodeToTypes(fnode.getLocalGeom(), 7);
		IElemSource<Boolean> creaseElem = fnode.getElements(Elements.CREASE);
		IElemSource<Elements.Orient> orientElem = fnode.getElements(Elements.ORIENT);

		List<Point3d> resultGeom = new ArrayList<>();
		PropsBuilder resultProps = new PropsBuilder();
		Elements.processPolys(prims, (ufaces, start, allPolys) -> {
			// Crease flags are only generated for polygon runs, so other primitives produce no
			// outline.
			if (!allPolys) {
				return; // ignore non-polygons
			}
			// ignore orientation since it won't make any difference
			int pcount = ufaces.size();
			List<Boolean> creases = creaseElem.subset(start, pcount)
					.generate(Boolean.class, ufaces, orientElem.subset(start, pcount), dispGeom.props.subset(start, pcount));
			Iterator<Boolean> creaseit = creases.iterator();
			Iterator<IPrimProps> propit = dispGeom.props.subset(start, pcount).iterator();
			for (IPrimitive prim : ufaces) {
				IPolygon poly = (IPolygon) prim;
				IPrimProps props = propit.next();
				int nloops = poly.getNumLoops();
				for (int j = 0; j < nloops; ++j) {
					int nverts = poly.getNumPoints(j);
					for (int k = 0; k < nverts; ++k) {
						// Exactly one crease flag is consumed per vertex, in loop order, so the
						// flags must be produced in the same order as the loops are walked here.
						Boolean creased = creaseit.next();
						if (creased) {
							resultGeom.add(poly.getPoint(j, k));
							// The modulo closes the loop: for a 4-vertex loop, k = 3 gives the
							// edge 3→0.
							resultGeom.add(poly.getPoint(j, (k + 1) % nverts));
							resultProps.add(props);
						}
					}
				}
			}
		});

		Mesh mesh = new Mesh(theUtil.toArray(resultGeom, Point3d.class), theUtil.sequentialList(0, resultGeom.size()),
				(byte) 1);
		IPropsSrc props = resultProps.finalizeProps();
		return new DisplayGeom(GeomNodeUtil.newNode(mesh), props);
	}

	/**
	 * True if the node's own geometry, or any node below it at any depth, counts as cull geometry.
	 */
	public static boolean isCullGeom(IGeomNode node) {
		if (isCullGeom(node.getLocalGeom())) {
			return true;
		}
		for (IGeomNode child : node.getChildren()) {
			if (isCullGeom(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Box geometry counts, and proxies defer to their base. A group counts only if every child
	 * does, so an empty group returns true.
	 */
	public static boolean isCullGeom(IGeom geom) {
		if (geom instanceof AABoxGeom) {
			return true;
		} else if (geom instanceof IProxyGeom) {
			return isCullGeom(((IProxyGeom) geom).getBase());
		} else if (geom instanceof GeomGroup) {
			for (IGeom child : ((GeomGroup) geom).children) {
				if (!isCullGeom(child)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public static List<IPolygon> toPolys(IFace face, double errorTol, boolean triangulateIfHoles) {
		List<IPolygon> polys = new ArrayList<>();
		toPolys(face, errorTol, triangulateIfHoles, polys);
		return polys;
	}

	/**
	 * Appends to the caller's list. A polygon is added as is when holes need no triangulation or
	 * it has at most one loop. Every other face, including any non-polygon, is added as triangles
	 * from getTriangles at errorTol.
	 */
	public static void toPolys(IFace face, double errorTol, boolean triangulateIfHoles, List<IPolygon> polys) {
		if (face instanceof IPolygon) {
			IPolygon poly = (IPolygon) face;
			if (!triangulateIfHoles || poly.getNumLoops() <= 1) {
				polys.add(poly);
				return;
			}
		}
		polys.addAll(GeomUtil.getTriangles(errorTol, face));
	}

	public static <T> T[] matchPrimCount(IGeomNode geom, int primTypes, T[] vals, Class<T> type) {
		return matchPrimCount(geom, primTypes, vals, type, false);
	}

	public static <T> T[] matchPrimCount(IGeomNode geom, int primTypes, T[] vals, Class<T> type, boolean newArray) {
		return matchPrimCount(vals, type, newArray, geom.getNumPrims(primTypes));
	}

	/**
	 * An array that already has primCount entries comes back as itself, or as a clone if newArray
	 * is set. Otherwise a single value is repeated; for example, [s] with primCount 4 gives [s, s,
	 * s, s]. With assertions off, only vals[0] is used whatever the length.
	 */
	public static <T> T[] matchPrimCount(T[] vals, Class<T> type, boolean newArray, int primCount) {
		if (vals.length == primCount) {
			return newArray ? vals.clone() : vals;
		} else {
			assert vals.length == 1;
			T[] newVals = (T[]) Array.newInstance(type, primCount);
			for (int i = 0; i < primCount; ++i) {
				newVals[i] = vals[0];
			}
			return newVals;
		}
	}

	/**
	 * The same changedEvt fires on both run and undo, so listeners refresh in both directions.
	 */
	public static Task taskChanged(IPyroObject obj) {
		return new ChangedTask(obj);
	}

	public static IPolygon toPoly(Model model, Face face) {
		return toPoly(model, face, i -> {
		}, o -> {
		});
	}

	/**
	 * Rebuilds a polygon from the face's loops, using each edge use's start vertex v1 as that loop
	 * point. For every emitted vertex, in order, edgeids receives that edge's groups and vertAttrs
	 * receives the vertex's attribute for this face. If the vertex has none, vertAttrs gets the
	 * interpolator default, or null when the model has no interpolator. toGeomNode relies on this
	 * order to line up creases and attributes with polygon vertices.
	 */
	public static <T> IPolygon toPoly(Model model, Face face, Consumer<int[]> edgeids, Consumer<T> vertAttrs) {
		T defAttrs = model.getAttributeInterpolator() != null ? (T) model.getAttributeInterpolator().getDefault() : null;
		List<Point3d[]> verts = new ArrayList<>();
		for (int i = 0; i < face.edgeLoops.size(); ++i) {
			FaceLoop loop = face.edgeLoops.get(i);
			// Loops with fewer than three edge uses are dropped before any callback runs, so
			// callback counts still match the polygon's vertices.
			if (loop.edges.size() < 3) {
				continue;
			}
			Point3d[] loopVerts = new Point3d[loop.edges.size()];
			for (int j = 0; j < loop.edges.size(); ++j) {
				EdgeUse eu = loop.edges.get(j);
				Vertex v = eu.v1();
				loopVerts[j] = v.loc;
				Object attrs = v.getFaceAttrib(face);
				edgeids.accept(eu.edge.groups);
				vertAttrs.accept(attrs != null ? (T) attrs : defAttrs);
			}
			verts.add(loopVerts);
		}
		return PolyUtil.newPoly(theUtil.toArray(verts, Point3d[].class));
	}

	/**
	 * Generates the cap geometry based on opacity property. If psrc is null it is assumed auto opacity is on
	 */
	public static DisplayGeom generateClipCaps(IPyroDisplayProps drawProps, DisplayGeom uncappedGeom, ConvexHull region, IPropsSrc psrc, boolean autoOpacity,
			IElemSource<Point2d> capUV) {
		// Builds a Model holding one oversized rectangle per clip plane that crosses the geometry,
		// plus the solid faces. It keeps the resulting pieces that lie inside the region and
		// inside a solid, and returns them as polygons coloured from psrc, indexed by plane. Every
		// early exit and every failure returns DisplayGeom.EMPTY.
		if (drawProps == null) {
			return DisplayGeom.EMPTY;
		}
		try {
			if (uncappedGeom.node.getNumPrims(1) == 0) {
				return DisplayGeom.EMPTY;
			}
			// Only non-shell pieces are kept, since a shell has no inside to cap.
			Collection<GeomNodeUtil.QuickFlatten> solidGeom = theUtil.filter(uncappedGeom.node.quickFlatten(5),
					pair -> !pair.geom.isShell());
			if (solidGeom.isEmpty()) {
				return DisplayGeom.EMPTY;
			}
			AABox bounds = uncappedGeom.node.getBoundingBox(new AABox());
			// Bounds wholly inside or wholly outside the region mean no plane cuts the solid, so
			// no cap is needed.
			if (region.test(bounds) != Containment.INTERSECTS) {
				return DisplayGeom.EMPTY;
			}
			// Group id for solid faces. Clip rectangles use their plane index i instead, so any
			// face group other than Integer.MAX_VALUE is a plane index.
			int geomid = Integer.MAX_VALUE;
			Model model = null;
			Matrix4d wl = null, lw = null;
			Point3d tp = null;
			AABox lbounds = null;
			Plane3d[] planes = region.getPlanes();
			for (int i = 0; i < planes.length; ++i) {
				Plane3d plane = planes[i];
				double side = Inter3D.testPlaneAABox(plane, bounds, 1e-6);
				// Only planes for which the test returns 0 are treated as crossing the bounds and
				// get a rectangle.
				if (side == 0) {
					// The model and scratch objects are created on the first crossing plane, and
					// lbounds is reset for each later one.
					if (model == null) {
						model = new Model();
						wl = new Matrix4d();
						lw = new Matrix4d();
						tp = new Point3d();
						lbounds = new AABox();
					} else {
						lbounds.reset();
					}
					// wl maps world points into the plane's local frame. The eight box corners are
					// projected there, the rectangle is built at z = 0 from the bounds enlarged by
					// scale(1.5), and lw maps it back to world space.
					Util.getPlaneTransforms(plane, wl, lw);
					for (int corner = 0; corner < 8; ++corner) {
						bounds.getCorner(corner, tp);
						wl.transform(tp);
						lbounds.add(tp);
					}
					lbounds = lbounds.scale(1.5);
					Point3d[] fverts = new Point3d[] { new Point3d(lbounds.getMinX(), lbounds.getMinY(), 0),
							new Point3d(lbounds.getMaxX(), lbounds.getMinY(), 0),
							new Point3d(lbounds.getMaxX(), lbounds.getMaxY(), 0),
							new Point3d(lbounds.getMinX(), lbounds.getMaxY(), 0) };
					for (Point3d p : fverts) {
						lw.transform(p);
					}
					// The plane index becomes the face's group, so psrc must have an entry at
					// every index that crosses.
					model.addPolygonFace(i, plane, fverts);
				}
			}

			if (model == null || model.getFaces().isEmpty()) {
				// model was empty to begin with (entire geometry is on one side of the cap)
				return DisplayGeom.EMPTY;
			}

			// Each piece is moved to world coordinates with its own transform info, so its faces
			// share a frame with the clip rectangles and the region.
			List<IGeom> xformedSolidGeoms = new ArrayList<>(theUtil.map(solidGeom, qxform -> qxform.geom.transform(qxform.ti, 0)));
			// Transform solid geometry here and then run it through explode

			List<IFace> solidFaces = explode(xformedSolidGeoms, IFace.class);
			// Reused scratch list. Faces are copied into it before deleting, because deleteFace
			// changes the model's face collection.
			List<Face> delFaces = new ArrayList<>();
			for (IFace face : solidFaces) {
				boolean triangulate = true;
				if (face instanceof IPolygon) {
					IPolygon poly = (IPolygon) face;
					if (poly.getNumLoops() == 1) {
						// single-loop polygon can be added without triangulating
						model.addPolygonFace(geomid, poly.getPlane(true), PolyUtil.getAllVerts(poly, false));
						triangulate = false;
					}
				}
				if (triangulate) {
					// Holed polygons and non-polygon faces are split into triangles at the display
					// face error, and each triangle is added as its own face under geomid.
					Mesh fmesh = face.triangulate(drawProps.getFaceError());
					for (int m = 0; m < fmesh.indices.length;) {
						Point3d p1 = fmesh.vertices[fmesh.indices[m++]];
						Point3d p2 = fmesh.vertices[fmesh.indices[m++]];
						Point3d p3 = fmesh.vertices[fmesh.indices[m++]];
						model.addPolygonFace(geomid, new Plane3d(true, new Point3d[] { p1, p2, p3 }), new Point3d[] { p1, p2, p3 });
					}
				}
				// remove faces that belong only to the solid; faces shared with a clip plane remain
				delFaces.clear();
				delFaces.addAll(model.getFaces(geomid));
				for (Face delFace : delFaces) {
					if (delFace.groups.length > 1) {
						continue;
					}
					model.deleteFace(delFace, true, true);
				}
			}

			// -1 means every cap keeps its own alpha. Auto opacity takes the first run of face
			// props on the geometry. For example, if the first run is uniform over prims 0–4 and
			// is not face props, the next check is at prim 5.
			int alpha = -1;
			if (psrc == null || autoOpacity) {
				IPropsSrc cprops = null;
				int numPrims = uncappedGeom.node.getNumPrims(7);
				for (int m = 0, nuniform; m < numPrims; m += nuniform) {
					nuniform = uncappedGeom.props.getUniformCount(m, numPrims - m);
					IPrimProps pprops = uncappedGeom.props.get(m);
					if (pprops instanceof IPrimProps.Face) {
						cprops = new UniformProps(pprops);
						break;
					}
				}
				if (cprops == null) {
					return DisplayGeom.EMPTY;
				}
				if (psrc == null) {
					// With no psrc, caps use that face props. It is wrapped as UniformProps, so
					// any plane index returns it.
					psrc = cprops;
				} else {
					// Otherwise only the alpha is borrowed. It comes from the colour when there is
					// no material, and from the material's diffuse and opacity when there is one.
					IPrimProps props0 = cprops.get(0);
					if (props0.getMaterial() == null) {
						alpha = props0.getColor().getAlpha();
					} else {
						IMatAttrs attrs = props0.getMaterial().getAttributes();
						alpha = attrs.getAlphaFromDiffuseAndOpacity();
					}
				}
			}

			List<ManifoldSolid> solidInfos = null;
			List<IGeom> geomResult = new ArrayList<>();
			PropsBuilder pbuilder = new PropsBuilder();
			for (Face face : model.getFaces()) {
				// Faces with no interior point, or whose point lies outside the region within
				// 1e-6, are skipped.
				tp = model.findPointInFace(face);
				if (tp == null) {
					continue;
				}
				if (!region.contains(tp, 1e-6)) {
					continue;
				}
				// A face carrying only one group is a bare clip-plane piece. It is kept only if
				// its point is not OUTSIDE some solid; the ManifoldSolid classifiers are built
				// once, the first time they are needed.
				if (face.groups.length == 1) {
					if (solidInfos == null) {
						solidInfos = new ArrayList<>();
						for (IGeom solid : xformedSolidGeoms) {
							solidInfos.add(new ManifoldSolid(solid, false));
						}
					}
					boolean inSolid = false;
					for (ManifoldSolid si : solidInfos) {
						if (si.classify(tp, 1e-6) != ManifoldSolid.PointClassify.OUTSIDE) {
							inSolid = true;
							break;
						}
					}
					if (!inSolid) {
						continue;
					}
				}
				IPolygon poly = GeomUtil.toPoly(model, face);
				geomResult.add(poly);
				int pid = -1;
				// Picks the first group that is not the solid id. For example, groups
				// {Integer.MAX_VALUE, 2} give pid 2 and the props psrc.get(2).
				for (int id : face.groups) {
					if (id != Integer.MAX_VALUE) {
						pid = id;
						break;
					}
				}
				assert pid != -1;
				IPrimProps fprops = psrc.get(pid);
				// Replaces only the alpha and keeps the RGB of the plane's colour.
				if (alpha != -1 && alpha != fprops.getColor().getAlpha()) {
					Color c = fprops.getColor();
					fprops = fprops.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
				}
				pbuilder.add(fprops);
			}
			if (geomResult.isEmpty()) {
				return DisplayGeom.EMPTY;
			}
			// Attaches the caller's cap UV source to the output under a fixed UV-set key.
			IPropertySet elements = Elements.newElements("teciuv0x193fa", capUV);
			IGeomNode node = GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(geomResult), elements);
			return new DisplayGeom(node, pbuilder.finalizeProps());
		} catch (Throwable t) {
			// The error is printed and no caps are drawn, so a geometry failure never breaks
			// display.
			t.printStackTrace();
			return DisplayGeom.EMPTY;
		}
	}

	public static List<GeomNodeUtil.QuickFlatten> flatten(IGeomNode node) {
		return node.quickFlatten(1);
	}

	/**
	 * Returns numPoints evenly spaced points, with the endpoints being the passed-in instances.
	 * For example, (0,0,0) to (3,0,0) with 4 points gives x = 0, 1, 2, 3. With numPoints 1 both
	 * endpoint writes hit index 0, leaving p2.
	 */
	private static Point3d[] calcPointArray(Point3d p1, Point3d p2, int numPoints) {
		Point3d[] r = new Point3d[numPoints];
		double dx = (p2.x - p1.x) / (numPoints - 1), dy = (p2.y - p1.y) / (numPoints - 1), dz = (p2.z - p1.z) / (numPoints - 1);
		r[0] = p1;
		r[numPoints - 1] = p2;
		for (int i = 1; i < (numPoints - 1); ++i) {
			r[i] = new Point3d(p1.x + dx * i, p1.y + dy * i, p1.z + dz * i);
		}
		return r;
	}

	/**
	 * Groups the segment, drawn as a 3.0-wide edge, with a Point marker at every sample. Props are
	 * added in the same order as the geometries, one entry each.
	 */
	public static DisplayGeom generateLinearArrayDisplayGeom(StatGeom.LinearPointArrayGeom geom, IPrimProps pointProp) {
		assert geom instanceof LineSeg;
		List<IGeom> geoms = new ArrayList<>();
		PropsBuilder gprops = new PropsBuilder();

		geoms.add(geom);
		gprops.add(new IPrimProps.Edge(pointProp.getColor(), 3.0, IPrimProps.DEF_STIPPLE, 0));
		Point3d[] r = calcPointArray(geom.p1, geom.p2, geom.d_numPoints);
		for (Point3d p : r) {
			geoms.add(new Point(p));
			gprops.add(pointProp);
		}
		IGeom geometry = thunderheadeng.geometry.objs.GeomUtil.group(geoms);
		IGeomNode node = GeomNodeUtil.newNode(geometry);
		return new DisplayGeom(node, gprops.finalizeProps());
	}

	public static DisplayGeom generateLinearVolumeArrayDisplayGeom(StatGeom.LinearVolumeArrayGeom geom, IPrimProps props) {
		assert geom instanceof LineSeg;
		List<IGeom> geoms = new ArrayList<>();
		PropsBuilder gprops = new PropsBuilder();

		geoms.add(geom);
		gprops.add(new IPrimProps.Edge(props.getColor(), 3.0, IPrimProps.DEF_STIPPLE, 0));
		Point3d[] r = calcPointArray(geom.p1, geom.p2, geom.d_numPoints);
		Point3d delta = geom.getDelta();
		for (Point3d p : r) {
			// Each sample becomes a box reaching delta on each side of the point along every axis.
			geoms.add(new AABoxGeom(new AABox(p.x - delta.x, p.y - delta.y, p.z - delta.z, p.x + delta.x, p.y + delta.y, p.z + delta.z)));
			// Six props entries per box, one for each of its faces, keep the props aligned with
			// the primitives.
			gprops.add(props, 6);
		}
		IGeom geometry = thunderheadeng.geometry.objs.GeomUtil.group(geoms);
		IGeomNode node = GeomNodeUtil.newNode(geometry);
		return new DisplayGeom(node, gprops.finalizeProps());
	}

	/**
	 * Holds a bitwise OR of OPT_ flags. test succeeds only if every requested bit is set. For
	 * example, options 6 (INTERSECT|REMOVE_INTERNAL_FACES): test(4) is true, while test(3) gives 6
	 * & 3 = 2 and is false.
	 */
	public static final class GEOMValidateParams {
		public final int options;

		public GEOMValidateParams(int options) {
			this.options = options;
		}

		public boolean test(int options) {
			return (this.options & options) == options;
		}
	}

	/**
	 * Each flag is a distinct single bit, so they combine with | into GEOMValidateParams.
	 */
	public static final int OPT_QUICK_TEST_MANIFOLD = 1 << 0;
	public static final int OPT_INTERSECT = 1 << 1;
	public static final int OPT_REMOVE_INTERNAL_FACES = 1 << 2;
	public static final int OPT_UNION_PIECES = 1 << 3;
	public static final int OPT_KEEP_ISECT_RESULT_IF_NONMANIFOLD = 1 << 4;
	public static final int OPT_REMOVE_VESTIGIAL_FACES = 1 << 5;
	public static final int OPT_SPLIT_INTO_SOLIDS = 1 << 6;

	/**
	 * Maps the kept parts of the obstructions geometry to the original faces after making manifold
	 */
	public static Pair<IGeomNode, IntUnaryOperator> validateGEOM(GEOMValidateParams params, IObstruction obst) {
		// Tries the library's quick manifold fix first, then the full Model path. The returned
		// operator maps result face indexes to original face indexes. null means neither path
		// succeeded; splitting into several solids is not allowed here, because exactly one result
		// is expected.
		IGeomNode gnode = obst.getGeom();
		assert !params.test(OPT_SPLIT_INTO_SOLIDS);
		IGeomNode fnode = gnode.flatten();
		if (params.test(OPT_QUICK_TEST_MANIFOLD) && fnode.getLocalGeom().canBeMadeManifold()) {
			Pair<IGeom, IntUnaryOperator> manifoldResult = fnode.getLocalGeom().makeManifold();
			if (manifoldResult != null) {
				// The same instance coming back means nothing was changed, so the faces keep their
				// indexes and the identity map applies.
				if (manifoldResult.v1 == fnode.getLocalGeom()) {
					// nothing was done
					gnode = GeomNodeUtil.solidify(gnode);
					return new Pair<>(gnode, i -> i);
				} else {
					assert manifoldResult.v1.getNumPrims(6) == 0;
					int numOriginalFaces = fnode.getLocalGeom().getNumPrims(1);
					int numFaces = manifoldResult.v1.getNumPrims(1);
					// Element data only has to be rebuilt if the faces were reordered or some
					// original face was dropped.
					BitSet originalFaces = new BitSet(numOriginalFaces);
					boolean faceOrderSame = true;
					for (int i = 0; i < numFaces; ++i) {
						int origIx = manifoldResult.v2.applyAsInt(i);
						faceOrderSame &= origIx == i;
						originalFaces.set(origIx);
					}
					IPropertySet elems = fnode.getLocalElements();
					if (!faceOrderSame || originalFaces.cardinality() != numOriginalFaces) {
						ElementsBuilder newElemsBuilder = new ElementsBuilder();
						int count;
						// Copies element data in runs of consecutive source indexes. For example,
						// the map [0,1,2,5,6] gives addRange(elems, 0, 3) and addRange(elems, 5,
						// 2).
						for (int i = 0; i < numFaces; i += count) {
							int mappedIx = manifoldResult.v2.applyAsInt(i);
							count = 1;
							// extend the range while the mapped indexes stay consecutive
							for (int j = i + 1; j < numFaces; ++j) {
								int nextMappedIx = manifoldResult.v2.applyAsInt(j);
								if (nextMappedIx != mappedIx + (j - i)) {
									break;
								}
								++count;
							}
							newElemsBuilder.addRange(elems, mappedIx, count);
						}
						elems = newElemsBuilder.finish();
					}
					IGeom solidGeom = GeomUtil.solidify(manifoldResult.v1);
					IGeomNode newNode = GeomNodeUtil.newNode(solidGeom, elems);
					return new Pair<>(newNode, manifoldResult.v2);
				}
			}
		}
		if (params.test(OPT_INTERSECT)) {
			try {
				List<Pair<IGeomNode, IntUnaryOperator>> result = makeManifold(params, fnode, obst.getDisplayProps());
				assert result.size() == 1;
				return result.get(0);
			} catch (NmtSolidUtil.ManifoldException e) {
				// ignore
			}
		}
		return null;
	}

	public static List<Pair<IGeomNode, IntUnaryOperator>> makeManifold(GEOMValidateParams params, IGeomNode geom, IPropsSrc dprops) throws NmtSolidUtil.ManifoldException {
		IGeomNode fgeom = geom.flatten();
		try {
			// Each face's id is its prim index, so later model faces can be traced back to the
			// original prim and its props.
			Model model = toModel(TransformUtil.IDENTITY_INFO, fgeom.getLocalGeom(),
					(ix, props) -> ix,
					dprops, 0, fgeom.getLocalElements(), 0);
			if (model.getFaces().isEmpty()) {
				throw new NmtSolidUtil.ManifoldException(Intl.intl("Geometry is empty."));
			}
			List<Edge> remEdges = new ArrayList<>();
			for (Edge edge : model.getEdges()) {
				// Edges used by one face and lying inside that face are detached. Any endpoint
				// left with no edges but still sitting on a face is then removed too.
				if (edge.faces.size() == 1 && edge.faces.get(0).isInternalEdge(edge)) {
					remEdges.add(edge);
				}
			}
			List<Vertex> potRemVerts = new ArrayList<>();
			for (Edge edge : remEdges) {
				potRemVerts.add(edge.v1);
				potRemVerts.add(edge.v2);
				model.removeEdgeFromFace(edge);
			}
			for (Vertex v : potRemVerts) {
				if (v.edges.isEmpty() && v.face != null) {
					model.removeVertexFromFace(v);
				}
			}
			boolean removeAllVestigial = params.test(OPT_REMOVE_VESTIGIAL_FACES);
			if (params.test(OPT_REMOVE_INTERNAL_FACES)) {
				Set<Face> remFaces = new LinkedIdentityHashSet<>();
				// Only faces carrying several ids (coincident input faces merged into one) that
				// touch an edge shared by more than two faces are treated as internal.
				Predicate<Face> testRemove = face -> {
					if (face.groups.length == 1) {
						return false;
					}
					boolean anyEdgesNonManifold = face.edgeLoops.stream().flatMap(loop -> loop.edges.stream())
							.anyMatch(eu -> eu.edge.faces.size() > 2);
					return anyEdgesNonManifold;
				};

				for (Face face : model.getFaces()) {
					if (testRemove.test(face)) {
						remFaces.add(face);
					}
				}
				// if we're not removing ALL vestigial faces then keep track only of faces
				// adjacent to ones we removed
				Set<Face> adjFaces = new LinkedIdentityHashSet<>();
				for (Face remFace : remFaces) {

					// Neighbours are only tracked for the vestigial pass when the full pass below
					// will not run. They are gathered before deleteFace so the edges still link
					// them.
					if (!removeAllVestigial) {
						for (FaceLoop loop : remFace.edgeLoops) {
							for (EdgeUse eu : loop.edges) {
								for (Face adjFace : eu.edge.faces) {
									if (!remFaces.contains(adjFace)) {
										adjFaces.add(adjFace);
									}
								}
							}
						}
					}
					model.deleteFace(remFace, true, true);
				}
				removeVestigialNonManifoldFaces(model, adjFaces);
			}
			if (removeAllVestigial) {
				removeVestigialNonManifoldFaces(model, model.getFaces());
			}
			if (model.isEmpty()) {
				throw new NmtSolidUtil.ManifoldException(Intl.intl("Geometry was empty after removing non-manifold faces."));
			}
			Boolean isManifold = null;
			// isManifold is set to true only after validation returns. When it is left null, the
			// split test below checks closure itself.
			if (!params.test(OPT_KEEP_ISECT_RESULT_IF_NONMANIFOLD)) {
				NmtSolidUtil.validateClosedManifold(model, false, Geometry.LU, UnitSystem.getSource(UnitSystem.LENGTH));
				isManifold = true;
			}
			List<Pair<IGeomNode, IntUnaryOperator>> result = new ArrayList<>();
			// Each output face takes its first group as the original prim index, for both the
			// index map and its props. For example, faces with groups [3] and [0, 5] give faceIds
			// [3, 0], so the map sends 1 to 0.
			BiConsumer<Model, Collection<Face>> addModel = (mod, faces) -> {
				int numOrigFaces = fgeom.getNumPrims(1);
				int[] faceIds = new int[faces.size()];
				IPrimProps[] resultProps = new IPrimProps[faces.size()];
				int fix = 0;
				for (Face face : faces) {
					assert face.groups.length != 0;
					assert IntStream.of(face.groups).allMatch(i -> i >= 0 && i < numOrigFaces);
					int id = face.groups[0];
					faceIds[fix] = id;
					resultProps[fix] = dprops.get(id);
					++fix;
				}
				IntUnaryOperator mapFaceIxes = i -> faceIds[i];
				IGeomNode finalGeom = toGeomNode(mod, faces, new FlattenedProps(resultProps), true, true);
				result.add(new Pair<>(finalGeom, mapFaceIxes));
			};
			// Splitting needs a closed manifold. Each separated solid yields one result built from
			// all of its shells' faces.
			if (params.test(OPT_SPLIT_INTO_SOLIDS) && ((isManifold != null && isManifold) ||
					(isManifold == null && NmtSolidUtil.isClosedManifold(model, false)))) {
				List<NmtSolidUtil.Solid> solids = NmtSolidUtil.separateSolids(model);
				for (NmtSolidUtil.Solid solid : solids) {
					addModel.accept(model, theUtil.flatMap(solid.shells, shell -> shell.faces));
				}
			} else {
				addModel.accept(model, model.getFaces());
			}
			return result;
		} catch (NmtSolidUtil.ManifoldException e) {
			// ManifoldExceptions pass through unchanged, and any other failure is logged and
			// wrapped in one.
			throw e;
		} catch (Throwable t) {
			TeciLogging.log(LOGGER, t);
			throw new NmtSolidUtil.ManifoldException(t);
		}
	}

	private static void removeVestigialNonManifoldFaces(Model model, Collection<Face> seedFaces) {
		// seed faces having an edge used by only one face go to the open queue;
		// each processed face is removed and its neighbours across two-face edges
		// are queued if they haven't been visited (closed) yet
		if (seedFaces.isEmpty()) {
			return;
		}
		// Only seed faces with a free edge start the flood. Edges shared by more than two faces
		// are never crossed. For example, a fin hanging off a closed box is removed, while the box
		// faces stay, because the fin's shared edge touches three faces.
		Deque<Face> open = new ArrayDeque<>();
		for (Face face : seedFaces) {
			if (face.edgeLoops.stream().flatMap(loop -> loop.edges.stream()).anyMatch(eu -> eu.edge.faces.size() == 1)) {
				open.addLast(face);
			}
		}
		List<Face> toRemove = new ArrayList<>();
		Set<Face> closed = new IdentityHashSet<>();
		closed.addAll(open);
		while (!open.isEmpty()) {
			Face face = open.removeFirst();
			toRemove.add(face);
			for (FaceLoop loop : face.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					if (eu.edge.faces.size() == 2) {
						for (Face adjFace : eu.edge.faces) {
							if (adjFace == face || !closed.add(adjFace)) {
								continue;
							}
							open.addLast(adjFace);
						}
					}
				}
			}
		}
		// When every face is to go, the model is cleared in one call rather than face by face.
		if (toRemove.size() == model.getFaces().size()) {
			model.clear();
		} else {
			for (Face face : toRemove) {
				model.deleteFace(face, true, true);
			}
		}
	}

	/**
	 * Explodes the transformed geometry into faces and reads elements from elemOffset and props
	 * from propOffset over that many faces. Each face is added under the id from getFaceId(face
	 * index, props). Polygon runs keep their loops; other faces are triangulated at a fixed 0.1
	 * tolerance, with each triangle added under the same id. Every vertex gets a crease edge id
	 * and, when normals or UVs exist, a ModelAttrib.
	 */
	public static Model toModel(TransformInfo xform, IGeom geom, BiFunction<Integer, IPrimProps, Integer> getFaceId, IPropsSrc props, int propOffset, IPropertySet elements, int elemOffset) {
		Model model = new Model(new ModelAttribInterpolator());
		List<IFace> faces = explode(geom.transform(xform, 0), IFace.class);
		int nprims = faces.size();
		IPropertySet subElems = Elements.subset(elements, elemOffset, nprims);
		Elements.transformEq(subElems, xform);
		IElemSource<Boolean> creases = subElems.get(Elements.CREASE);
		IElemSource<Elements.Orient> orients = subElems.get(Elements.ORIENT);
		Map<String, IElemSource<Point2d>> texuv = subElems.get(Elements.UV);
		IElemSource<Vector3d> normals = subElems.get(Elements.NORMAL);
		// NOTE: Normals are in the coordinate system of the transformed geometry given
		IPropsSrc sprops = props.subset(propOffset, nprims);
		Iterator<IPrimProps> propit = sprops.iterator();
		// Shared single-element id arrays that toGeomNode later recognises in an edge's groups.
		int[] creaseid = { CREASEID };
		int[] nocreaseid = { NOCREASEID };
		List<int[]> edgeids = new ArrayList<>();
		List<ModelAttrib> attribs = new ArrayList<>();
		// Scratch holder for one three-point loop, reused for every triangle.
		Point3d[][] tpoints = new Point3d[1][3];
		Elements.processPolys(faces, (ufaces, start, allPoly) -> {
			int ucount = ufaces.size();
			if (allPoly) {
				IElemSource<Elements.Orient> uorients = orients.subset(start, ucount);
				IPropsSrc uprops = sprops.subset(start, ucount);
				List<Boolean> ucreases = creases.subset(start, ucount).generate(Boolean.class, ufaces, uorients, uprops);
				Iterator<Boolean> creaseit = ucreases.iterator();
				Iterator<Vector3d> ccwNormIt = normals != Elements.NO_NORMAL ?
						normals.subset(start, ucount).generate(Vector3d.class, ufaces, uorients, uprops).iterator() : null;
				// Both iterators read the same underlying normal sequence, so whichever one a face
				// uses advances it. Clockwise faces get the normals negated.
				Iterator<Vector3d> cwNormIt = ccwNormIt != null ? new MappedIterator<>(ccwNormIt, Util3D::negate) : null;
				Map<String, Iterator<Point2d>> texuvIts = new LinkedHashMap<>();
				for (Map.Entry<String, IElemSource<Point2d>> entry : texuv.entrySet()) {
					texuvIts.put(entry.getKey(), entry.getValue().subset(start, ucount).generate(Point2d.class, ufaces, uorients, uprops).iterator());
				}
				Iterator<Elements.Orient> orientIt = uorients.getPerPrimIterator();
				int fix = start;
				for (IFace face : ufaces) {
					IPrimProps prop = propit.next();
					Integer id = getFaceId.apply(fix, prop);
					IPolygon poly = (IPolygon) face;
					Point3d[][] loops = PolyUtil.getLoops(poly, false);
					int nverts = PolyUtil.getNumVerts(poly);
					Elements.Orient orient = orientIt.next();
					Iterator<Vector3d> fnormIt = orient.isCCW() ? ccwNormIt : cwNormIt;
					Iterator<Point2d> ftexuvIt = Elements.chooseUVItem(texuvIts, prop.getMaterial());

					// These lists are reused for every face, so they are cleared before each
					// face's vertices are collected.
					edgeids.clear();
					attribs.clear();
					Runnable addNextAttrib = getFaceAttribAdder(attribs, fnormIt, ftexuvIt);
					for (int j = 0; j < nverts; ++j) {
						boolean crease = creaseit.next();
						edgeids.add(crease ? creaseid : nocreaseid);
						addNextAttrib.run();
					}
					// advance the UV iterators that were not used for this polygon
					for (Iterator<Point2d> texuvIt : texuvIts.values()) {
						if (texuvIt != ftexuvIt) {
							for (int j = 0; j < nverts; ++j) {
								texuvIt.next();
							}
						}
					}
					model.addPolygonFace(poly.getPlane(true), loops, new int[] { id }, edgeids, attribs);
					++fix;
				}
			} else {
				int fix = start;
				for (IFace face : ufaces) {
					IPrimProps prop = propit.next();
					Integer id = getFaceId.apply(fix, prop);
					// Triangulation means creases, normals and UVs are generated per triangle
					// vertex of the mesh rather than per polygon vertex.
					Mesh mesh = face.triangulate(0.1);
					Elements.Orient orient = orients.getPrimElement(fix);
					ElementMesh<Boolean> fcreases = creases.getPrimSource(fix).generate(Boolean.class, face, orient, mesh, prop);
					Iterator<Boolean> fcreaseit = fcreases.iterator();
					Iterator<Vector3d> fnormIt = normals != Elements.NO_NORMAL ?
							normals.getPrimSource(fix).generate(Vector3d.class, face, orient, mesh, prop).iterator() : null;
					IElemSource<Point2d> fuvs = Elements.chooseUVItem(texuv, prop.getMaterial());
					Iterator<Point2d> fuvsIt = fuvs != null ? fuvs.getPrimSource(fix).generate(Point2d.class, face, orient, mesh, prop).iterator() : null;
					Runnable addNextAttrib = getFaceAttribAdder(attribs, fnormIt, fuvsIt);
					for (int j = 0; j < mesh.indices.length; j += 3) {
						edgeids.clear();
						attribs.clear();
						for (int k = 0; k < 3; ++k) {
							tpoints[0][k] = mesh.vertices[mesh.indices[j + k]];
							edgeids.add(fcreaseit.next() ? creaseid : nocreaseid);
							addNextAttrib.run();
						}
						model.addPolygonFace(new Plane3d(true, tpoints[0]), tpoints, new int[] { id }, edgeids, attribs);
					}
					++fix;
				}
			}
		});
		return model;
	}

	/**
	 * If neither source exists, a no-op is returned and attribs stays empty. Otherwise each call
	 * appends one ModelAttrib, using a sentinel for a missing part; for example, normals only
	 * gives (normal, s_invalidUV).
	 */
	private static Runnable getFaceAttribAdder(List<ModelAttrib> attribs, Iterator<Vector3d> normIt, Iterator<Point2d> ftexuvIt) {
		if (ftexuvIt == null && normIt == null) {
			return () -> {
			};
		}
		return () -> {
			Vector3d normal = normIt != null ? normIt.next() : s_invalidNormal;
			Point2d uv = ftexuvIt != null ? ftexuvIt.next() : s_invalidUV;
			attribs.add(new ModelAttrib(normal, uv));
		};
	}

	public static GeomNodeLeaf toGeomNode(Model srcModel, IPropsSrc faceProps, boolean isSolid, boolean orientSolidFaces) {
		return toGeomNode(srcModel, srcModel.getFaces(), faceProps, isSolid, orientSolidFaces);
	}

	/**
	 * Rebuilds one polygon per face, consuming one props entry per face in iteration order. Each
	 * face gets an orientation, crease flags from edge groups, normals if all of them are valid,
	 * and UVs if all are valid and its material names a UV set.
	 */
	public static GeomNodeLeaf toGeomNode(Model srcModel, Collection<Face> faces, IPropsSrc faceProps, boolean isSolid, boolean orientSolidFaces) {
		List<IGeom> geoms = new ArrayList<>(faces.size());
		ElementsBuilder elements = new ElementsBuilder();
		List<Boolean> creaseList = new ArrayList<>();
		List<Vector3d> normalList = new ArrayList<>();
		List<Point2d> uvList = new ArrayList<>();
		Iterator<IPrimProps> propsIt = faceProps.iterator();

		// Orientation is worked out over a model holding only the chosen faces, so unselected
		// faces cannot affect it.
		if (orientSolidFaces && faces.size() != srcModel.getFaces().size()) {
			// recreate the model without non-selected faces
			srcModel = new Model(srcModel.getAttributeInterpolator());
			srcModel.add(faces, Collections.emptyList(), Collections.emptyList());
			faces = srcModel.getFaces();
		}
		Model fSrcModel = srcModel; // appease lambdas
		Supplier<Predicate<Face>> getPosFaces = () -> {
			if (orientSolidFaces) {
				Predicate<Face> posFaces = NmtSolidUtil.getSolidFaceOrients(fSrcModel);
				if (posFaces != null) {
					return posFaces;
				}
			}
			return Predicates.alwaysTrue();
		};
		Predicate<Face> posFaces = getPosFaces.get();
		for (Face face : faces) {
			IPrimProps props = propsIt.next();
			creaseList.clear();
			normalList.clear();
			uvList.clear();
			// One-element arrays let the lambda clear these flags for the current face.
			final boolean normalsValid[] = { true };
			final boolean uvsValid[] = { true };
			Consumer<ModelAttrib> attrsResult = attrs -> {
				// A missing or wholly invalid attribute drops both normals and UVs for the face,
				// while a per-field sentinel drops just that field. The checks use identity, so a
				// real zero normal still counts as valid.
				if (attrs == GeomUtil.INVALID_ATTRIB || attrs == null) {
					normalsValid[0] = false;
					uvsValid[0] = false;
				} else {
					if (attrs.normal != s_invalidNormal) {
						normalList.add(attrs.normal);
					} else {
						normalsValid[0] = false;
					}
					if (attrs.texuv != GeomUtil.s_invalidUV) {
						uvList.add(attrs.texuv);
					} else {
						uvsValid[0] = false;
					}
				}
			};
			IPolygon poly = toPoly(srcModel, face, eids -> {
				// These values equal CREASEID and NOCREASEID.
				boolean crease = NmtUtil.findGroup(eids, Integer.MAX_VALUE - 2) || !NmtUtil.findGroup(eids, Integer.MAX_VALUE - 3);
				creaseList.add(crease);
			}, attrsResult);

			boolean isOrientPos = posFaces.test(face);
			IElemSource<Elements.Orient> orient = isOrientPos ? Elements.CCW : Elements.CW;
			elements.add(Elements.ORIENT, orient, 1);

			geoms.add(poly);

			elements.add(Elements.CREASE, new ElementPoly<>(theUtil.toArray(creaseList, Boolean.class)), 1);

			IElemSource<Vector3d> normals;
			if (!normalsValid[0]) {
				normals = Elements.NO_NORMAL;
			} else {
				// Clockwise faces get negated normals so the normals follow the flipped winding.
				List<Vector3d> finalNormals = isOrientPos ? normalList : theUtil.map(normalList, v -> Util3D.negate(v));
				normals = new ElementPoly<>(theUtil.toArray(finalNormals, Vector3d.class));
			}
			elements.add(Elements.NORMAL, normals, 1);

			String uvSet = props.getMaterial() != null ? props.getMaterial().getAttributes().getUVSet() : null;
			if (uvsValid[0] && uvSet != null) {
				elements.addUV(uvSet, new ElementPoly<>(theUtil.toArray(uvList, Point2d.class)), 1);
			}
			// Every add above used count 1, and next(1) moves the builder on to the next face.
			elements.next(1);
		}
		IGeom geom = thunderheadeng.geometry.objs.GeomUtil.group(geoms);
		if (isSolid) {
			geom = new SolidGeom(geom);
		}
		IPropertySet elems = elements.finish();
		// The debug flag forces every edge to be treated as a crease.
		if (EltaBex.FDS7_DEBUG) {
			elems = Elements.copyOf(elems);
			elems.set(Elements.CREASE, Elements.ALL_CREASE);
			elems = Elements.finalizeElements(elems);
		}
		return GeomNodeUtil.newNode(geom, elems);
	}

	/**
	 * Undoable task whose undo repeats the same change notification as run.
	 */
	private static class ChangedTask extends AUndoableTask {
		private final IPyroObject d_obj;

		public ChangedTask(IPyroObject obj) {
			d_obj = obj;
		}

		@Override
		public void run() {
			d_obj.changedEvt();
		}

		@Override
		public void undo() {
			d_obj.changedEvt();

		}
	}

	/**
	 * Per-vertex attribute stored in a Model. A field equal by identity to its sentinel means that
	 * value is absent.
	 */
	public static class ModelAttrib {
		public final Vector3d normal;
		public final Point2d texuv;

		public ModelAttrib(Vector3d normal, Point2d texuv) {
			this.normal = normal;
			this.texuv = texuv;
		}

		@Override
		public String toString() {
			return String.format("normal=%s, texuv=%s", normal == s_invalidNormal ? "INVALID" : normal,
					texuv == s_invalidUV ? "INVALID" : texuv);
		}
	}

	/**
	 * Sentinels are compared only by identity: a new Vector3d() equals s_invalidNormal by value
	 * but is a valid normal.
	 */
	private static final Point2d s_invalidUV = new Point2d();
	private static final Vector3d s_invalidNormal = new Vector3d();
	/**
	 * Default for vertices with no attributes at all. It makes toGeomNode drop both normals and
	 * UVs for the face.
	 */
	public static final ModelAttrib INVALID_ATTRIB = new ModelAttrib(s_invalidNormal, s_invalidUV);

	/**
	 * Attribute handler given to each Model that toModel creates.
	 */
	public static class ModelAttribInterpolator implements IAttribInterpolator<ModelAttrib> {
		@Override
		public ModelAttrib getDefault() {
			return INVALID_ATTRIB;
		}

		/**
		 * Interpolates only when none of the three values is the sentinel, and otherwise returns
		 * the sentinel.
		 */
		private static <T> T interpolate(double[] params, T v1, T v2, T v3, T invalid, QuadFunction<double[], T, T, T, T> interpolate) {
			return (v1 != invalid) && (v2 != invalid) && (v3 != invalid) ? interpolate.apply(params, v1, v2, v3) :
					invalid;
		}

		public ModelAttrib interpolate(ITriInterpolator3d interpolator, double[] params, ModelAttrib a1, ModelAttrib a2, ModelAttrib a3) {
			if (a1 == INVALID_ATTRIB || a2 == INVALID_ATTRIB || a3 == INVALID_ATTRIB) {
				// all attributes valid or invalid, don't "mix and match" faces
				return INVALID_ATTRIB;
			}
			// Normals and UVs are interpolated separately, so one can become invalid while the
			// other stays valid.
			return new ModelAttrib(
					interpolate(params, a1.normal, a2.normal, a3.normal, s_invalidNormal, interpolator::interpolateNorm),
					interpolate(params, a1.texuv, a2.texuv, a3.texuv, s_invalidUV, interpolator::interpolate));
		}

		/**
		 * Only the normal is transformed, and UVs pass through unchanged. Fully invalid attributes
		 * and invalid normals are returned as the same instance.
		 */
		public ModelAttrib transform(ModelAttrib attrib, ITransform.ITransformer transform) {
			if (attrib == INVALID_ATTRIB) {
				return attrib;
			} else if (attrib.normal == s_invalidNormal) {
				return attrib;
			} else {
				return new ModelAttrib(transform.transformNew(attrib.normal), attrib.texuv);
			}
		}
	}
}
