package eltabex.legacy_2012_1.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Edge;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.EdgeUse;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Face;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.FaceLoop;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Model;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.NmtUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyUtil;

/**
 * Utility functions for merging grids.
 *
 */
public class GridMergeUtil {
	/**
	 * Encapsulates the result of a merge of grids.
	 */
	public static class MergeResult {	
		/** The merged grid model comprising the outer bounds of the grids. */
		public final Model model;
		/** Mapping from input grids to the bounding faces/edges. */
		public final Map<Grid,BoundaryInfo> faces;
		
		public MergeResult(Model model, Map<Grid, BoundaryInfo> faces) {
			this.model = model;
			this.faces = faces;
		}
	}
	
	/**
	 * These values are the face ids packed into the top bits by encodeModelId, and they must stay
	 * in 0..5.
	 */
	public static final int GRIDFACE_MINX = 0;
	public static final int GRIDFACE_MAXX = 1;
	public static final int GRIDFACE_MINY = 2;
	public static final int GRIDFACE_MAXY = 3;
	public static final int GRIDFACE_MINZ = 4;
	public static final int GRIDFACE_MAXZ = 5;
	
	/** All vents are assigned to a group with this id. */
	private static final int VENT_GROUPID = 0x7fffffff;
	
	/**
	 * Encapsulates the info about a grid's boundary in a merged collection of grids.
	 */
	public static class BoundaryInfo {
		/** The faces of the outer surface model that are part of the corresponding grid. */
		public final List<Face> faces;
		/** Edges of the outer surface that are part of the corresponding grid. */
		public final List<Edge> boundaryEdges;
		
		public BoundaryInfo(List<Face> faces, List<Edge> bedges) {
			this.faces = faces;
			this.boundaryEdges = bedges;
		}
	}
	
	/**
	 * Merges the given grids.
	 * Assumes no grid overlaps another in more than a single face.
	 * @param grids Grids to merge.
	 * @return the merged outer surface model and the boundary info of each input grid.
	 */
	public static MergeResult mergeGrids(Collection<? extends Grid> grids, Collection<? extends IPyroGeomSrc> vents) {
		List<Grid> gridsList = new ArrayList<Grid>(grids);
		// Create bounding boxes to outline each grid.
		List<AABox> boxes = new ArrayList<AABox>( grids.size() );
		// A box's index in this list becomes its grid id, so later lookups by id refer to this
		// same order.
		for(int i=0; i<grids.size(); i++) {
			Grid g = gridsList.get(i);
			boxes.add( new AABox(
					g.getMinPoint().getPoint3dValue(Geometry.LU), 
					g.getMaxPoint().getPoint3dValue(Geometry.LU) ) );
		}
		
		Model model = mergeBoxes(boxes, vents);
		
		return new MergeResult(model, getGridBoundary(gridsList, model));
	}

	/**
	 * Merges the given bounding boxes.
	 * - Assumes no grid overlaps another in more than a single face.
	 * - All vents must be coplanar and on the outermost face they're facing.
	 * @param gridBBs Bounding boxes to merge.
	 * @return a single model comprising the outer bounds of the grids.
	 */
	public static Model mergeBoxes(List<AABox> gridBBs, Collection<? extends IPyroGeomSrc> vents) {
		Model mergeModel = null;
		List<Face> delFaces = new ArrayList<Face>();
		for(int i=0; i<gridBBs.size(); i++) {
			// The merge builds up one box at a time; grid i is merged into everything merged
			// before it.
			Model model2 = modelFromGrid(gridBBs.get(i), i);
			if( i == 0 ) {
				mergeModel = model2;
			}
			else {
				// The copy keeps the state from before this merge, so faces can be tested against
				// the old solid and the new box separately.
				Model model1 = (Model)mergeModel.clone();
				mergeModel.merge(model2);
				delFaces.clear();
				for(Face face : mergeModel.getFaces()) {
					// Faces are gathered first and deleted afterwards so the face collection is
					// not changed while it is being iterated.
					if( isMergeDeleteFace(model1, model2, i, mergeModel, face) ) {
						delFaces.add(face);
					}
				}
				for(Face delFace : delFaces) {
					mergeModel.deleteFace(delFace, true, true);
				}
			}
		}
		
		if( mergeModel != null ) {
			deleteVents(mergeModel, vents);
		}

		// mergeModel will be null if grids is empty.
		if( mergeModel == null ) {
			mergeModel = new Model();
		}
		
		return mergeModel;
	}

	private static void deleteVents(Model model, Collection<? extends IPyroGeomSrc> vents) {
		for(IPyroGeomSrc vent : vents) {
			List<IFace> faces = eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.explode(vent.getGeom(), IFace.class);
			for(IFace face : faces) {
				// Convert the face to one or more polygons.
				List<IPolygon> polys = eltabex.legacy_2012_1.domain.GeomUtil.toPolys(face, 1e-1, true);
				for(IPolygon poly : polys) {
					Point3d[] verts = PolyUtil.getAllVerts(poly, false);
					model.addPolygonFace(VENT_GROUPID, PolyUtil.getPlane(poly), verts);
				}
			}	
		}
		
		List<Face> delFaces = new ArrayList<Face>(vents.size());
		for(Face face : model.getFaces()) {
			if( face.partOfGroup(VENT_GROUPID) ) {
				delFaces.add(face);
			}
		}
		for(Face delFace : delFaces) {
			// The edges are kept at this point; the loop below removes only those that no longer
			// border any face.
			model.deleteFace(delFace, false, false);
		}
		
		// Remove any connecting edges that no longer connect to a delete face.
		for(Face delFace : delFaces) {
			for(FaceLoop loop : delFace.edgeLoops) {
				for(EdgeUse eu : loop.edges) {
					if( eu.edge.faces.isEmpty() && 
							(!eu.edge.partOfGroup(VENT_GROUPID) || eu.edge.groups.length == 1) ) {
						model.deleteEdge(eu.edge, true);
					}
				}
			}
		}		
	}
	
	/**
	 * Encode the grid and face ids into one.
	 * @param gridid
	 * @param faceid
	 * @return encoded groupid.
	 */
	public static int encodeModelId(int gridid, int faceid) {
		// Face ids take the top 3 bits and grid ids the low 29 bits. For example, grid 5 with face
		// 3 gives 3<<29 | 5 = 0x60000005.
		assert faceid < 6 && faceid >= 0;
		assert gridid < (int)Math.pow(2.0, 29) && gridid >= 0;
		int id = faceid << 29;
		id |= gridid;
		
		return id;
	}

	/**
	 * @param encodedModelId as encoded by 'encodeModelId'.
	 * @return the extracted grid/face ids.
	 */
	public static int[] extractGridFaceId(int encodedModelId) {
		int gridid = encodedModelId & 0x1fffffff;
		// The unsigned shift keeps face ids up to 7 non-negative even when bit 31 is set.
		int faceid = encodedModelId >>> 29;
		return new int[] {gridid, faceid};
	}

	private static Model modelFromGrid(AABox grid, int gridid) {
		Model model = new Model();

		// The order of these ids must match the face order returned by AABox.getFaces.
		int[] faceids = {GRIDFACE_MINX, GRIDFACE_MAXX, GRIDFACE_MINY, GRIDFACE_MAXY, GRIDFACE_MINZ, GRIDFACE_MAXZ};
		Point3d[][] faces = grid.getFaces();
		assert faces.length == faceids.length;
		for(int i=0; i<6; i++) {
			Point3d[] face = faces[i];
			Plane3d plane = new Plane3d(face);
			int id = encodeModelId(gridid, faceids[i]);
			model.addPolygonFace(id, plane, face);
		}
		
		return model;
	}
	
	private static boolean isMergeDeleteFace(Model model1, Model model2, int mod2Id, Model mergeModel, Face mergeFace) {
		boolean partOfMod2 = false;
		for(int groupid : mergeFace.groups) {
			// A face belongs to the new box when any of its groups decodes to that box's grid id.
			if( extractGridFaceId(groupid)[0] == mod2Id ) {
				partOfMod2 = true;
				break;
			}
		}
		// A face in more than one group is shared by both models.
		boolean partOfMod1 = !partOfMod2 || mergeFace.groups.length > 1;
		
		// A face that belongs to only one side is deleted when it lies inside the other side's
		// solid, which makes it interior.
		if( partOfMod1 && !partOfMod2 && NmtUtil.faceInSolid(model2, mergeModel, mergeFace) ||
				!partOfMod1 && partOfMod2 && NmtUtil.faceInSolid(model1, mergeModel, mergeFace) ) {
			return true;
		}
		
		// We know the face is part of at least one model.
		if( partOfMod2 && partOfMod1 ) {
			Point3d pInFace = mergeModel.findPointInFace(mergeFace);
			Vector3d normal = mergeFace.plane.getNormal();
			
			Point3d testPoint1 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
			// When no test point can be found on either side, the shared face is kept.
			if( testPoint1 == null ) return false;
			normal.negate();
			Point3d testPoint2 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
			if( testPoint2 == null ) return false;

			return model1.contains(testPoint1) && model2.contains(testPoint2) || 
			model1.contains(testPoint2) && model2.contains(testPoint1);
		}
		
		return false;
	}
	
	private static Point3d findTestPoint(Model model, Face ignoreFace, Point3d raysrc, Vector3d raydir) {
		// Find the closest intersection along the ray.
		AABox bb = model.getBoundingBox();
		// Twice the diagonal of the model's bounds, so the ray passes through the whole model from
		// any point on its surface.
		double extents = bb.getMin().distance( bb.getMax() ) * 2;
		raydir = Util3D.scale(raydir, extents);
		Point3d p2 = Util3D.add(raysrc, raydir);
		LineSeg3D testCurve = new LineSeg3D(raysrc, p2);
		double neart = Double.MAX_VALUE;
		for(Face face : model.getFaces()) {
			if( face == ignoreFace ) continue;
			double[] isects = model.isect(testCurve, face);
			if( isects != null && isects.length > 0 && isects[0] < neart) {
				neart = isects[0];
			}
		}

		// Halfway to the nearest other face, so the point lies strictly within the region next to
		// the face. If nothing is hit, neart stays at MAX_VALUE.
		return testCurve.get(neart * 0.5);
	}
	
	/**
	 * Get the faces that are boundary faces of the given grid.
	 * @param mergedGrids as returned by 'mergeGrids'.
	 * @param gridid
	 * @return the faces.
	 */
	public static List<Face> getGridFaces(Model mergedGrids, int gridid) {
		List<Face> faces = new ArrayList<Face>();
		for(Face face : mergedGrids.getFaces()) {
			for(int groupid : face.groups) {
				if( extractGridFaceId(groupid)[0] == gridid ) {
					faces.add(face);
					break;
				}
			}
		}
		return faces;
	}

	/**
	 * Get the faces/edges that are part of each grid's boundary.
	 * @param grids
	 * @param mergedGrids as returned by 'mergeGrids'.
	 * @return an entry for each input grid.
	 */
	public static Map<Grid,BoundaryInfo> getGridBoundary(List<Grid> grids, Model mergedGrids) {
		List<BoundaryInfo> faces = new ArrayList<BoundaryInfo>();
		for(int i=0; i<grids.size(); i++) {
			faces.add( new BoundaryInfo(new ArrayList<Face>(0), new ArrayList<Edge>(0)) );
		}

		// Get faces.
		for(Face face : mergedGrids.getFaces()) {
			for(int groupid : face.groups) {
				int grid = GridMergeUtil.extractGridFaceId(groupid)[0];
				assert grid >= 0 && grid < grids.size();
				// Only grid ids are decoded here; a face from several grids is listed under each
				// of them.
				faces.get(grid).faces.add(face);
			}
		}
		// Get edges.
		for(Edge edge : mergedGrids.getEdges()) {
			boolean isBoundary = true;
			// Edges between two coplanar faces, in either orientation, are seams inside a flat
			// side and do not count as boundary edges.
			if( !edge.partOfGroup(VENT_GROUPID) && edge.faces.size() == 2 ) {
				// Filter coplanar faces.
				Plane3d plane1 = edge.faces.get(0).plane;
				Plane3d plane2 = edge.faces.get(1).plane;
				if( plane1.epsilonEquals(plane2, 1e-6) ||
						new Plane3d(plane1).negate().epsilonEquals(plane2, 1e-6) ) {
					isBoundary = false;
				}
			}
			
			if( isBoundary ) {
				// Add the edge itself.
				for(int groupid : edge.groups) {
					// Vent groups carry no grid id, so they are skipped to avoid an out-of-range
					// index.
					if( groupid == VENT_GROUPID ) continue;
					
					int grid = GridMergeUtil.extractGridFaceId(groupid)[0];
					faces.get(grid).boundaryEdges.add(edge);
				}
				// Add attached faces.
				for(Face attachedFace : edge.faces) {
					for(int groupid : attachedFace.groups) {
						int grid = GridMergeUtil.extractGridFaceId(groupid)[0];
						// The edge is also listed under every grid that owns an attached face, so
						// one grid can list the same edge more than once.
						faces.get(grid).boundaryEdges.add(edge);
					}
				}
			}
		}
		
		// Grids are looked up by identity, not by equals, so equal but distinct grids get separate
		// entries.
		Map<Grid,GridMergeUtil.BoundaryInfo> gridFaces = new IdentityHashMap<Grid, BoundaryInfo>( grids.size() );
		for(int i=0; i<grids.size(); i++) {
			gridFaces.put(grids.get(i), faces.get(i));
		}
		
		return gridFaces;
	}
}
