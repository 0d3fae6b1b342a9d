/*
 * Collects model geometry into TeciGeomWriter entries and writes them as one visualization file.
 * Mesh boundaries come first, when enabled and the default surface passes the surface filter,
 * followed by visible, enabled model leaves. Grouping ancestors are written before their children,
 * and each entry carries its own results id and its parent's. A display-properties object supplies
 * each object with hole filters, proximity data, a fill surface and lazily merged meshes for
 * building its geometry.
 */
package eltabex.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.GeomLocator;
import eltabex.domain.GeomProximity;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IGeomSource;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.GridDisplay;

import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class PyroGeomFile {
	/**
	 * Adds obj's ancestors topmost first, stopping at null or at the domain. Recursing before
	 * adding keeps parents ahead of children in the insertion-ordered set. Example: domain > A > B
	 * > obj adds A then B, and a second child of B adds nothing new because the set is
	 * identity-based.
	 */
	private static void addParents(IPyroObject obj, LinkedIdentityHashSet<IPyroObject> parents) {
		IPyroObject parent = obj.getParent(); 
		if (parent != null && parent != obj.getDomain()) {
			addParents(parent, parents);
			parents.add(parent);
		}
	}

	public static boolean write(
		File outDir, String filename, PyroMod model,
		Collection<? extends IPyroObject> allObjs,
		boolean linked, Map<IObstruction, List<Integer>> obstIxes, Map<Vent, Integer> ventIxes, 
		boolean force, Function<IObstruction, Predicate<IHole>> allowedCuttingHoles
	) throws IOException {
		File file = new File(outDir, filename);
			
		Collection<TeciGeomWriter.IObject> objects = new ArrayList<TeciGeomWriter.IObject>();
		// grid culled by surfaces
		Predicate<Surface> surfFilter = Filters.reject(
			model.getSurfaceMgr().get(PredefSurf.MIRROR),
			model.getSurfaceMgr().get(PredefSurf.OPEN),
			model.getSurfaceMgr().get(PredefSurf.PERIODIC)
		);
		Surface defSurf = model.getSimParams().getMisc().getSurfDefault();
		Collection<Grid> grids = Hierarchy.flatten(allObjs, Grid.class, new EnabledFilter());
		if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_MESHBOUNDS) && surfFilter.test(defSurf)) {
			// write grid boundaries
			LinkedIdentityHashSet<IPyroObject> gridObjs = new LinkedIdentityHashSet<IPyroObject>();
			Collection<Vent> vents = Hierarchy.flatten(allObjs, Vent.class);
			GridMergeUtil.MergeResult mergedGrids = GridMergeUtil.mergeGrids(grids,vents);
			Map<Grid, GridMergeUtil.BoundaryInfo> gridFaces = mergedGrids.faces;
			// Invisible grids are skipped, and each visible grid is preceded by its ancestors.
			for (Grid g : gridFaces.keySet()) {
				if (!g.isVisible()) continue;
				addParents(g, gridObjs);
				gridObjs.add(g);
			}
			for (IPyroObject obj : gridObjs) {
				// Ancestors that are neither a GridList nor a Grid add no entry; a missing parent
				// gives parent id 0.
				if (obj instanceof GridList) {
					GridList comp = (GridList)obj;
					IPyroObject parent = comp.getParent();
					objects.add(new TeciGeomWriter.DefaultObj(
						TeciGeomWriter.Type.GROUP, comp.getName(), DisplayGeom.EMPTY, Collections.emptyList(),
						comp.getResultsId(), parent != null ? parent.getResultsId() : 0
					));
				} else if (obj instanceof Grid) {
					Grid g = (Grid)obj;
					GridMergeUtil.BoundaryInfo boundaryInfo = gridFaces.get(g);
					Point3d gcenter = g.getBounds().getCenter();
					// Faces whose plane gives a negative dot product with the grid's centre are
					// flipped, so all boundary faces share one orientation relative to that
					// centre.
					for (Face face : boundaryInfo.faces) {
						if (face.plane.dot(gcenter)<0) face.flipOrient();
					}
					GridDisplay.DisplayData ddata = GridDisplay.generateDisplayData(boundaryInfo.faces, boundaryInfo.boundaryEdges, defSurf, true);
					IGeomNode geom = ddata.getGeom(true);
					int options = 2;
					IPrimProps fprops = new IPrimProps.Face(
						defSurf.getColor(), 
						defSurf.getAppearance()==null ? null : defSurf,
						options
					);
					IPyroObject parent = g.getParent();
					objects.add(new TeciGeomWriter.DefaultObj(
						linked ? TeciGeomWriter.Type.FDS_MESH : TeciGeomWriter.Type.GENERIC, g.getName(), 
						new DisplayGeom(geom, fprops), Collections.emptyList(),
						g.getResultsId(), parent != null ? parent.getResultsId() : 0
					));
				}
			}
		}
		// write model objs
		GeomLocator locator = new GeomLocator();
		GeomProximity geomProx = new GeomProximity(locator);
		// Every geometry source goes into the locator, not only the visible leaves; only sources
		// that register proximity join the index returned by getGeomProximity.
		theUtil.filter(allObjs, IGeomSource.class).forEach(geom -> {
			locator.add(geom);
			if (geom.registerProximity()) geomProx.add(geom);
		});
		// Leaves must be enabled and visible, and a vent is dropped when its surface is mirror,
		// open or periodic.
		Collection<IModelObj> leafObjs = Hierarchy.flatten(allObjs, IModelObj.class, new TypeFilter<>(
			GenericGeomSrc.class, ISurfObj.class
		)).stream().filter(leaf -> leaf.isEnabled() && leaf.isVisible() && (!(leaf instanceof Vent) || surfFilter.test(((Vent)leaf).getSurface()))).collect(Collectors.toList());
		LinkedIdentityHashSet<IPyroObject> objs = new LinkedIdentityHashSet<IPyroObject>();
		for (IPyroObject obj : leafObjs) {
			addParents(obj, objs);
			objs.add(obj);
		}
		Collection<TeciGeomWriter.BGImage> bgImages = new ArrayList<TeciGeomWriter.BGImage>();
		// A one-element array lets the anonymous class cache the merge result, because captured
		// locals must be effectively final. The result is computed on the first getMergedMeshes
		// call, without vents, and reused afterwards.
		GridMergeUtil.MergeResult[] mergedGrids = {null};
		IPyroDisplayProps dprop = new IPyroDisplayProps() {
			public double getFaceError() {return 0.1;}
			public double getCurveError() {return 0.1;}
			public Predicate<IHole> getHoleFilter(IObstruction obst) {
				return allowedCuttingHoles.apply(obst);
			}
			public GeomProximity getGeomProximity(IPyroObject obj) {
				// The proximity index is updated on every request before it is returned.
				geomProx.update();
				return geomProx;
			}
			public Surface getFillSurface(IObstruction obj) {
				return model.getSurfaceMgr().get(PredefSurf.INERT);
			}
			public GridMergeUtil.MergeResult getMergedMeshes() {
				if (mergedGrids[0]==null) {
					mergedGrids[0] = GridMergeUtil.mergeGrids(grids, Collections.emptyList());
				}
				return mergedGrids[0];
			}
			public boolean getVentOrientVisible() {return false;}
			public FDSRasterization getRasterizer() {return null;}
			public ClippingManager getClippingManager() {return null;}
			public boolean isWireframe(Object o) {return false;}
		};
		for (IPyroObject pobj : objs) {
			if (pobj instanceof ModelComposite) {
				ModelComposite comp = (ModelComposite)pobj;
				IPyroObject parent = comp.getParent();
				objects.add(new TeciGeomWriter.DefaultObj(
					TeciGeomWriter.Type.GROUP, comp.getName(), DisplayGeom.EMPTY, Collections.emptyList(),
					comp.getResultsId(), parent != null ? parent.getResultsId() : 0
				));
				continue;
			}
			// Any non-composite entry, including ancestors gathered by addParents, is cast to
			// IModelObj, so each such object must implement it or a ClassCastException follows.
			IModelObj obj = (IModelObj)pobj;
			TeciGeomWriter.Type type = TeciGeomWriter.Type.GENERIC;
			Collection<Integer> ids = Collections.emptyList();
			// Only linked output gets FDS types and indexes. A vent with no index, or an
			// obstruction missing from obstIxes, still gets its FDS type but an empty id list.
			// Unlinked objects stay GENERIC with no ids.
			if (linked) {
				if (obj instanceof Vent) {
					type = TeciGeomWriter.Type.FDS_VENT;
					Integer vix = ventIxes.get((Vent)obj);
					if (vix!=null) ids = Collections.singleton(vix);
				}	else if (obj instanceof IObstruction) {
					type = TeciGeomWriter.Type.FDS_OBST;
					ids = obstIxes.getOrDefault((IObstruction)obj, Collections.emptyList());
				}
			}
			DisplayGeom dg = obj.getDisplayGeom(dprop);
			IPyroObject parent = obj.getParent();
			objects.add(new TeciGeomWriter.DefaultObj(type, obj.getName(), dg, ids, obj.getResultsId(), parent != null ? parent.getResultsId() : 0));
		}
		// Unless forced, an empty result deletes any existing file at this path and returns false
		// instead of writing; the result of the delete is ignored.
		if (!force && objects.isEmpty() && bgImages.isEmpty()) {
			file.delete();
			return false;
		}
		// Output tolerances come from the display edge and face error preferences, whereas the
		// display geometry above was built with the fixed 0.1 errors from dprop.
		TeciGeomWriter.writeVis(
			file, new TeciGeomWriter.Options(
				PyroPrefs.getDouble(PyroPrefs.DISPLAY_EDGE_ERROR), 
				PyroPrefs.getDouble(PyroPrefs.DISPLAY_FACE_ERROR)
			), objects, bgImages
		);
		return true;
	}
}
