/*
 * Builds one non-manifold model of the union of axis-aligned grid boxes, with vent shapes cut out,
 * and reports which faces and boundary edges belong to each grid. Each box becomes a six-face
 * model whose faces carry a group id that packs the grid index and the face side. Boxes are merged
 * one at a time, and after each merge, faces lying inside the union are deleted using containment
 * tests and probe points. Vent polygons are then added under a reserved group id and deleted.
 * getGridBoundary decodes the group ids to hand faces and edges back to their grids.
 */
package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class GridMergeUtil {
    /**
     * Face side codes stored in the top 3 bits of a group id; modelFromGrid pairs them by index
     * with AABox.getFaces(), so this order must match that array's order.
     */
    public static final int GRIDFACE_MINX = 0;
    public static final int GRIDFACE_MAXX = 1;
    public static final int GRIDFACE_MINY = 2;
    public static final int GRIDFACE_MAXY = 3;
    public static final int GRIDFACE_MINZ = 4;
    public static final int GRIDFACE_MAXZ = 5;
    
    public static class MergeResult {
        /**
         * The merged model, with each input grid's faces and boundary edges.
         */
        public final Model model;
        public final Map<Grid, BoundaryInfo> faces;
        public MergeResult(Model model, Map<Grid, BoundaryInfo> faces) {
            this.model = model;
            this.faces = faces;
        }
    }
    
    //the faces of a grid and the edges on its boundary
    public static class BoundaryInfo {
        public final List<Face> faces;
        public final List<Edge> boundaryEdges;
        public BoundaryInfo(List<Face> faces, List<Edge> boundaryEdges) {
            this.faces = faces;
            this.boundaryEdges = boundaryEdges;
        }
    }
    
    /**
     * The position of a grid in the list becomes its grid id, so boxes and gridsList must keep the
     * same order for getGridBoundary to map ids back to grids. Boxes come from the grid's min and
     * max points in Geometry.LU units.
     */
    public static MergeResult mergeGrids(Collection<? extends Grid> grids,
            Collection<? extends IPyroGeomSrc> vents) {
        List<Grid> gridsList = new ArrayList(grids);
        List<AABox> boxes = new ArrayList<AABox>(grids.size());
        for (int i = 0; i < grids.size(); i++) {
            Grid g = gridsList.get(i);
            boxes.add(new AABox(g.getMinPoint().getPoint3dValue(Geometry.LU), 
                    g.getMaxPoint().getPoint3dValue(Geometry.LU)));
        }
        Model model = mergeBoxes(boxes, vents);
        return new MergeResult(model, getGridBoundary(gridsList, model));
    }
    
    /**
     * Box i is merged into the accumulated model with grid id i. A clone taken before each merge
     * keeps the earlier union for inside tests. Faces are collected first and deleted after the
     * scan, so the face collection is not changed while it is iterated. An empty list yields an
     * empty Model, and vents are then not processed.
     */
    public static Model mergeBoxes(List<AABox> gridBBs, 
    			Collection<? extends IPyroGeomSrc> vents) {
    	Model mergeModel = null;
        List<Face> delFaces = new ArrayList<Face>();
    	for (int i = 0; i < gridBBs.size(); i++) {
    		Model gridModel = modelFromGrid(gridBBs.get(i), i);
    		if (i == 0) {
    			mergeModel = gridModel;
    		} else {
    		    Model prevModel = mergeModel.clone();
    			mergeModel.merge(gridModel);
    			delFaces.clear();
    			for (Face face : mergeModel.getFaces()) {
    			    if (isMergeDeleteFace(prevModel, gridModel, i, mergeModel, face)) {
    			        delFaces.add(face);
    			    }
    			}
    			for (Face delFace : delFaces) {
    			    mergeModel.deleteFace(delFace, true, true);
    			}
    		}
    	}
        if (mergeModel != null) {
            deleteVents(mergeModel, vents);
        }
        if (mergeModel == null) {
            mergeModel = new Model();
        }
        return mergeModel;
    }
    
    /**
     * Reserved group for vent faces. Decoded as a grid id it would read as grid 0x1FFFFFFF, face
     * 3, so code that decodes group ids has to skip it explicitly.
     */
    private static final int VENT_GROUPID = Integer.MAX_VALUE;
    
    /**
     * Flattens each vent's geometry, explodes it into faces, splits them into polygons with the .1
     * tolerance argument, and adds each polygon as a face in VENT_GROUPID. It then deletes every
     * face that carries that group, and afterwards deletes the edges left unused.
     */
    private static void deleteVents(Model model, 
            Collection<? extends IPyroGeomSrc> vents) {
        for (IPyroGeomSrc geo : vents) {
            List<IFace> faces = thunderheadeng.geometry.objs.GeomUtil.explode(
                    geo.getGeom().flatten().getLocalGeom(), new Class[]{IFace.class});
            for (IFace f : faces) {
                List<IPolygon> polys = GeomUtil.toPolys(f, .1d, true);
                for (IPolygon poly : polys) {
                    Point3d[] verts = PolyUtil.getAllVerts(poly, false);
                    model.addPolygonFace(VENT_GROUPID, poly.getPlane(true), verts);
                }
            }
        }
        List<Face> delFaces = new ArrayList<Face>(vents.size());
        for (Face delFace : model.getFaces()) {
            if (delFace.partOfGroup(VENT_GROUPID)) {
                delFaces.add(delFace);
            }
        }
        // Faces are deleted with both flags false, and the loop below then walks each deleted
        // face's own edge loops to decide edge by edge.
        for (Face delFace : delFaces) {
            model.deleteFace(delFace, false, false);
        }
        for (Face delFace : delFaces) {
            for (FaceLoop loop : delFace.edgeLoops) {
                for (EdgeUse eu : loop.edges) {
                    // An edge still used by a face stays. An unused edge that is in the vent group
                    // and in at least one other group is also kept; any other unused edge is
                    // deleted.
                    if (!eu.edge.faces.isEmpty()) {
                        continue;
                    }
                    if (eu.edge.partOfGroup(VENT_GROUPID) && eu.edge.groups.length > 1) {
                        continue;
                    }
                    model.deleteEdge(eu.edge, true);
                }
            }
        }
    }
    
    /**
     * Example: grid 5 with GRIDFACE_MAXY (3) gives 3<<29 | 5 = 1610612741. Face ids 4 and 5 set
     * the sign bit, so encoded ids can be negative; extractGridFaceId uses >>> so they still
     * decode.
     */
    public static int encodeModelId(int gridid, int faceid) {
        assert faceid < 6 && faceid >= 0;
        //face id in the top 3 bits, grid id in the lower 29
        assert gridid < Math.pow(2d, 29d) && gridid >= 0;
        
        int id = (faceid << 29);
        id |= gridid;

        return id;
    }
    
    /**
     * Returns {gridid, faceid}, masking the low 29 bits and shifting the top 3 down without sign
     * extension.
     */
    public static int[] extractGridFaceId(int encodedModelId) {
        int gridid = 0x1FFFFFFF&encodedModelId;
        int faceid = encodedModelId >>> 29;
        return new int[]{gridid, faceid};
    }
    
    /**
     * One face per box side, each with its own plane and a group id that records the grid and the
     * side.
     */
    private static Model modelFromGrid(AABox grid, int gridid) {
        Model model = new Model();
        //field to represent face of grid
        int[] faceids = new int[]{GRIDFACE_MINX, GRIDFACE_MAXX, 
                                GRIDFACE_MINY, GRIDFACE_MAXY,
                                GRIDFACE_MINZ, GRIDFACE_MAXZ};
        Point3d[][] faces = grid.getFaces();
        assert faces.length == faceids.length;
        for (int i = 0; i < 6; i++) {
            Point3d[] face = faces[i];
            Plane3d plane = new Plane3d(true, face);
            //group id encodes both the grid and its face
            int id = encodeModelId(gridid, faceids[i]);
            model.addPolygonFace(id, plane, face);
        }
        return model;
    }
    
    /**
     * A face counts as from the new grid when any of its groups decodes to mod2Id, and as from the
     * earlier union when it has no such group or has more than one group. A face from only one
     * side is deleted if it lies inside the other solid. A face from both sides is deleted when
     * probes on its two sides land one in the previous union and one in the new grid.
     */
    private static boolean isMergeDeleteFace(Model prevModel, Model gridModel, 
                        int mod2Id, Model mergeModel, Face mergeFace) {
        //a face of one model lying inside the other model is deleted.
        //a face shared by both models is deleted when it lies inside the union.
        boolean partOfMod2 = false;
        for (int groupid : mergeFace.groups) {
            if (extractGridFaceId(groupid)[0] == mod2Id) {
                partOfMod2 = true;
                break;
            }
        }
        boolean partOfMod1 = !partOfMod2 || mergeFace.groups.length > 1; 
        if (partOfMod1 && !partOfMod2 
                    && NmtSolidUtil.faceInSolid(gridModel, mergeModel, mergeFace)) {
            return true;
        } else if (!partOfMod1 && partOfMod2 
                    && NmtSolidUtil.faceInSolid(prevModel, mergeModel, mergeFace)) {
            return true;
        } else if (partOfMod2 && partOfMod1) {
            //face between 2 models. determine if face is on boundary 
            //or entirely in grid 1 or entirely in grid 2.
            //do by testing points on both sides of the face
            Point3d pInFace = mergeModel.findPointInFace(mergeFace);
            // If no interior point or probe point can be found, the face is kept.
            if (pInFace == null) {
                return false;
            }
            Vector3d normal = mergeFace.plane.getNormal();
            // Each probe sits halfway to the nearest other face along the normal, so it stays on
            // that side of mergeFace.
            Point3d testPoint1 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
            if (testPoint1 == null) {
                    return false;
            }
            // Flipped to probe the opposite side.
            normal.negate();
            Point3d testPoint2 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
            if (testPoint2 == null) {
                return false;
            }
            if (prevModel.contains(testPoint1) && gridModel.contains(testPoint2)
                    || prevModel.contains(testPoint2) && gridModel.contains(testPoint1)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Casts a segment from raysrc whose length is twice the diagonal of the model's bounding box,
     * so it leaves the model from any point inside. Only the first intersection reported for each
     * face is compared; the smallest parameter is kept and the point at half of it is returned.
     * Example: nearest hit at 0.2 gives the point at 0.1.
     */
    private static Point3d findTestPoint(Model model, Face ignoreFace, Point3d raysrc, Vector3d raydir) {
        AABox bb = model.getBoundingBox();
        double extents = bb.getMin().distance(bb.getMax()) * 2d;
        Vector3d scaledDir = Util3D.scale(raydir, extents); 
        Point3d p2 = Util3D.add(raysrc, scaledDir);
        LineSeg3D testCurve = new LineSeg3D(raysrc, p2);
        double neart = Double.MAX_VALUE;
        for (Face face : model.getFaces()) {
            if (face == ignoreFace) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Pair<Double, Model.FaceClassify>[] isects = model.isect(testCurve, face, NmtUtil.acceptPointsOnFace(), 1e-6d);
            if (isects.length > 0 && isects[0].v1 < neart) {
                neart = isects[0].v1;
            }
        }
        return testCurve.get(neart * .5d);
    }
    
    /**
     * A face shared with other grids is listed for each grid it carries; the break prevents adding
     * the same face twice for one grid.
     */
    public static List<Face> getGridFaces(Model mergedGrids, int gridid) {
        List<Face> faces = new ArrayList<Face>();
        for (Face face : mergedGrids.getFaces()) {
            for (int groupid : face.groups) {
                if (extractGridFaceId(groupid)[0] == gridid) {
                    faces.add(face);
                    break;
                }
            }
        }
        return faces;
    }
    
    /**
     * Faces are added to every grid found in their groups, so a shared face appears in several
     * lists. An edge is a boundary unless it is not a vent edge and joins exactly two faces whose
     * planes are equal or opposite within 1e-6, so seams across flat merged regions are skipped. A
     * boundary edge goes to the grids in its own groups, except the vent group, and to the grids
     * of every attached face.
     */
    public static Map<Grid, BoundaryInfo> getGridBoundary(List<Grid> grids, Model mergedGrids) {
        List<BoundaryInfo> faces = new ArrayList<BoundaryInfo>();
        for (int i = 0; i < grids.size(); i++) {
            faces.add(new BoundaryInfo(new ArrayList<Face>(0), new ArrayList<Edge>(0)));
        }
        // Grid ids must be list indexes, as the assert checks.
        for (Face face : mergedGrids.getFaces()) {
            for (int groupid : face.groups) {
                int grid = extractGridFaceId(groupid)[0];
                assert grid >= 0 && grid < grids.size();
                faces.get(grid).faces.add(face);
            }
        }
        for (Edge edge : mergedGrids.getEdges()) {
            //an edge between two coplanar faces is not a boundary
            boolean isBoundary = true;
            if (!edge.partOfGroup(VENT_GROUPID) && edge.faces.size() == 2) {
                Plane3d plane1 = edge.faces.get(0).plane;
                Plane3d plane2 = edge.faces.get(1).plane;
                if (plane1.epsilonEquals(plane2, 1e-6) 
                        || new Plane3d(plane1).negate().epsilonEquals(plane2, 1e-6)) {
                    isBoundary = false;
                }
            }
            if (isBoundary) {
                for (int groupid : edge.groups) {
                    if (groupid == VENT_GROUPID) {
                        continue;
                    }
                    int grid = extractGridFaceId(groupid)[0];
                    faces.get(grid).boundaryEdges.add(edge);
                }
                for (Face attachedFace : edge.faces) {
                    for (int groupid : attachedFace.groups) {
                        int grid = extractGridFaceId(groupid)[0];
                        faces.get(grid).boundaryEdges.add(edge);
                    }
                }
            }
        }
        // Keyed by grid identity, in list order.
        Map<Grid, BoundaryInfo> gridFaces = new LinkedIdentityHashMap(grids.size());
        for (int i = 0; i < grids.size(); i++) {
            gridFaces.put(grids.get(i), faces.get(i));
        }
        return gridFaces;
    }
}
