/*
 * Turns FDS GEOM and MESH input records into obstruction objects, each with a triangle-mesh or
 * primitive geometry and per-face surfaces. MESH records are only remembered as grid data in
 * d_meshes. GEOM records are dispatched by the keys they contain to a builder for binary files,
 * blocks, spheres, cylinders, terrains, extruded polygons or plain vertex/face solids; each
 * builder returns a geometry paired with its surface array and may fill shared normal and crease
 * elements. The sphere builder reads the first stored mesh and the terrain builders read every
 * stored mesh, so MESH records must be processed before the GEOM records that rely on them. The
 * finished geometry is wrapped in a node with any MOVE transform, kept in d_components under its
 * ID, and added as an Obstruction.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.SolidGeom;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.io.LEDataInputStream;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Parser registered for both GEOM and MESH records. It keeps state across records, so one instance
 * must see all MESH and GEOM records of a file in input order.
 */
public class GeomParser extends AFDSObjParser {
    /**
     * Components built so far, keyed by GEOM ID in insertion order; a later record with the same
     * ID replaces the earlier entry.
     */
    private final Map<String, Pair<IGeomNode, Surface[]>> d_components = new LinkedHashMap<>();
    /**
     * Source of named transforms for MOVE_ID lookups in process.
     */
    private final MoveParser d_move;
    /**
     * Grid data of every MESH record seen so far, in input order. Spheres use the first entry for
     * their cell size; terrains use all entries for the outer bounding box and for the depth below
     * the domain.
     */
    private List<MeshData> d_meshes = new ArrayList<MeshData>();

    /**
     * The MOVE parser is kept so that transforms it holds can be looked up by name while GEOM
     * records are processed.
     */
    public GeomParser(FDS6ParsingInfo parsingInfo, MoveParser move) {
        super(parsingInfo);
        d_move = move;
    }

    /**
     * Claims MESH as well as GEOM, so MESH records also reach process and fill d_meshes.
     */
    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("GEOM");
        types.add("MESH");
    }

    /**
     * No field of either record type is reported as unsupported.
     */
    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    }

    /**
     * For MESH records only the grid extents and cell counts are stored, and no object is created.
     * For GEOM records the branches are tried in a fixed order, so a record holding keys of
     * several kinds is built by the first match. BINARY_FILE wins over everything. An XB without
     * ZVALS or IS_TERRAIN is a block even if SPHERE_ORIGIN is also present. A record matching no
     * test is read as an unstructured solid from VERTS and FACES.
     */
    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (rec.getType().equals("MESH")) {

            // XB is required here; its two corner points later feed the mesh bounding box and
            // guard-depth computations.
            UnitPoint3D[] meshXB = parseXB(rec, "MESH", "XB", true);
            FDSArray<Integer> meshIJK = rec.getArray("IJK", true);
            d_meshes.add(new MeshData(meshIJK, meshXB));
            return true;
        }

        // Records without an ID all share the name "Geom", so each such record replaces the
        // previous one in d_components.
        String id = rec.getString("ID");
        if (id == null) {
            id = "Geom";
        }

        // Each branch below overwrites these values. The empty values survive only when a builder
        // returns them itself, as the unstructured solid does for empty VERTS or FACES.
        IGeom geom = EmptyGeom.INSTANCE;
        Surface[] surfs = new Surface[0];
        // Builders write normals and crease settings into this shared property set; it is
        // finalized only after the geometry is built.
        IPropertySet elements = Elements.newElements();

        if (isBinGeom(rec)) {
            Pair<IGeom, Surface[]> binResult = parseBinaryFile(rec, elements);
            geom = binResult.v1;
            surfs = binResult.v2;
        } else if (isBlock(rec)) {
            Pair<IGeom, Surface[]> blockResult = parseBlock(rec);
            geom = blockResult.v1;
            surfs = blockResult.v2;
        } else if (isSphere(rec)) {
            Pair<IGeom, Surface[]> sphereResult = parseSphere(rec, elements);
            geom = sphereResult.v1;
            surfs = sphereResult.v2;
            // parseSphere already set smooth radial normals, so crease generation is switched off
            // for spheres after the builder returns.
            elements.set(Elements.CREASE, Elements.NO_CREASE);
        } else if (isCylinder(rec)) {
            Pair<IGeom, Surface[]> cylinderResult = parseCylinder(rec, elements);
            geom = cylinderResult.v1;
            surfs = cylinderResult.v2;
        } else if (isTerrainWithZvals(rec)) {
            Pair<IGeom, Surface[]> terrainWithZvals = parseXYZTerrain(rec, elements);
            geom = terrainWithZvals.v1;
            surfs = terrainWithZvals.v2;
        } else if (isTerrainWithVertsandFaces(rec)) {
            Pair<IGeom, Surface[]> terrainWithVertsFaces = parseTerrainFaces(rec, elements);
            geom = terrainWithVertsFaces.v1;
            surfs = terrainWithVertsFaces.v2;
        } else if (isExtrudedPoly(rec)) {
            Pair<IGeom, Surface[]> extrudedPolyResult = parseExtrudedPolygon(rec);
            geom = extrudedPolyResult.v1;
            surfs = extrudedPolyResult.v2;
        } else {
            // hasVerticesAndFaces
            Pair<IGeom, Surface[]> unstructuredSolid = parseUnstructuredSolid(rec, elements);
            geom = unstructuredSolid.v1;
            surfs = unstructuredSolid.v2;
        }


        // Without MOVE_ID the node uses the identity transform.
        ITransform xform = TransformUtil.IDENTITY;
        String idMove = rec.getString("MOVE_ID");

        if (idMove != null) {
            // A null result from the MOVE parser is reported as a missing MOVE record naming both
            // IDs.
            xform = d_move.getTransform(idMove);

            if (xform == null) {
                addWarning(new FDSParseWarning(rec,
                        String.format(
                                Intl.intl("The MOVE record, %s, does not exist."),
                                idMove),
                        String.format(Intl.intl(
                                "Ignoring unrecognized MOVE record for GEOM, %s."),
                                id)));
            }
        }

        // Finalizing happens after the builder has set its normals and creases, and before the
        // node is created from the elements.
        elements = Elements.finalizeElements(elements);
        IGeomNode geomNode = GeomNodeUtil.newNode(xform, geom, elements);
        // The surface array is reduced through GeomUtil.optimize before it is both stored and
        // attached to the obstruction, so both use the same array.
        surfs = GeomUtil.optimize(surfs);


        // Store away the component for future XREFs
        d_components.put(id, new Pair<IGeomNode, Surface[]>(geomNode, surfs));

        // Create an Obstruction from the Component and add it to the mission
        Obstruction obst = new Obstruction(id, geomNode, surfs);
        obst.setOptions(IObstruction.OPTION_WRITEGEOM, true);
        // Custom FDS properties are read from the same record before the obstruction is handed to
        // addObject.
        parseCustomFDSProps(obst, rec);
        addObject(obst);

        return true;
    }

    /**
     * Builds a unit latitude/longitude sphere in flat lists: three doubles per vertex and three
     * 0-based vertex indices per triangle. Vertex 0 is the north pole, then nLat-2 rings of nLong
     * vertices each from north to south, then the south pole at index nLong*(nLat-2)+1. For nLat=3
     * and nLong=6 that gives vertices 0..7: pole 0, one ring 1..6 and pole 7, with six north-cap
     * and six south-cap triangles and no middle band. parseSphere raises nLat to at least 3 before
     * calling.
     */
    private static void InitSphere2(int nLat, int nLong, List<Double> sphereVert, List<Integer> sphereFaces) {

        List<Double> cosLat = new ArrayList<Double>();
        List<Double> sinLat = new ArrayList<Double>();
        List<Double> cosLong = new ArrayList<Double>();
        List<Double> sinLong = new ArrayList<Double>();
        for (int i = 1; i <= nLat; i++) {
            // Latitudes run evenly from +π/2 at i=1 down to -π/2 at i=nLat. The first and last
            // entries are the poles and are never used as ring latitudes.
            double lat = Math.PI / 2 - Math.PI * ((double) (i - 1)) / ((double) (nLat - 1));
            cosLat.add(Math.cos(lat));
            sinLat.add(Math.sin(lat));
        }

        for (int i = 1; i <= nLong; i++) {
            // Longitudes are nLong equal steps starting at -π. Dividing by nLong rather than
            // nLong-1 keeps the last longitude one step short of +π, so no ring vertex is
            // duplicated. Example nLong=4: -π, -π/2, 0, π/2.
            double longitude = -Math.PI + 2 * Math.PI * ((double) (i - 1)) / ((double) (nLong));
            cosLong.add(Math.cos(longitude));
            sinLong.add(Math.sin(longitude));
        }

        sphereVert.add(0.0);
        sphereVert.add(0.0);
        sphereVert.add(1.0);
        // Ring i (1..nLat-2) puts its vertex j at index 1 + (i-1)*nLong + j.
        for (int i = 1; i < nLat - 1; i++) {
            for (int j = 0; j < nLong; j++) {
                sphereVert.add(cosLong.get(j) * cosLat.get(i));
                sphereVert.add(sinLong.get(j) * cosLat.get(i));
                sphereVert.add(sinLat.get(i));
            }
        }
        sphereVert.add(0.0);
        sphereVert.add(0.0);
        sphereVert.add(-1.0);

        // North cap: each triangle joins the pole with two neighbouring vertices of the first
        // ring. The last triangle wraps back to ring vertex 1 instead of index nLong+1, which
        // would belong to the next ring.
        for (int iLong = 0; iLong < nLong; iLong++) {
            int I11 = iLong + 1;
            int I12 = iLong + 2;
            int I22 = 0;
            sphereFaces.add(I22);
            sphereFaces.add(I11);
            sphereFaces.add(iLong == (nLong - 1) ? 1 : I12);

        }

        // Middle bands: iLat is the lower of two adjacent rings. Each quad between ring iLat-1
        // (i12, i22) and ring iLat (i11, i21) is split into two triangles. At the last longitude
        // the right-hand neighbours wrap to the first vertex of each ring. The loop runs nLat-3
        // times, so it is empty when there is only one ring.
        for (int iLat = 1; iLat < nLat - 2; iLat++) {
            for (int iLong = 0; iLong < nLong; iLong++) {
                int i11 = 1 + iLong + nLong * iLat;
                int i21 = i11 + 1;
                int i12 = 1 + iLong + nLong * (iLat - 1);
                int i22 = i12 + 1;
                if (iLong == (nLong - 1)) {
                    i21 = 1 + nLong * iLat;
                    i22 = 1 + nLong * (iLat - 1);
                }
                sphereFaces.add(i12);
                sphereFaces.add(i11);
                sphereFaces.add(i22);
                sphereFaces.add(i22);
                sphereFaces.add(i11);
                sphereFaces.add(i21);
            }
        }

        /*Faces around the south pole*/
        for (int iLong = 0; iLong < nLong; iLong++) {
            // i11 and i12 lie on the last ring, which starts at 1 + nLong*(nLat-3), and i22 is the
            // south pole index. The wrap for the final longitude works as in the north cap.
            int i11 = iLong + 1 + nLong * (nLat - 3);
            int i12 = iLong == (nLong - 1) ? 1 + nLong * (nLat - 3) : i11 + 1;
            int i22 = nLong * (nLat - 2) + 1;
            sphereFaces.add(i11);
            sphereFaces.add(i22);
            sphereFaces.add(i12);
        }
    }

    /**
     * Running counts of vertices and triangles shared by all refineFace calls for one sphere. The
     * starting values 12 and 20 match the base geodesic shape that InitSphere writes before
     * refining.
     */
    private static class vertsAndFaces {
        private int nVerts = 12;
        private int nFaces = 20;

        public int getVerts() {
            return nVerts;
        }

        public int getFaces() {
            return nFaces;
        }

        public void setVerts(int v) {
            nVerts = v;
        }

        public void setFaces(int f) {
            nFaces = f;
        }
    }

    /**
     * Builds a unit geodesic sphere from a twelve-vertex, twenty-triangle base shape whose faces
     * refineFace then splits recursively nLevels times. Vertices and faces are appended to the
     * given flat lists: three doubles per vertex and three 0-based indices per face. Splitting
     * stops early once three more faces or vertices would pass maxFaces or maxVerts.
     */
    private static void InitSphere(int nLevels, int maxFaces, int maxVerts, List<Double> sphereVerts, List<Integer> sphereFaces) {
        vertsAndFaces vf = new vertsAndFaces();


        // Vertex 0 is the north pole; FACE_LIST refers to it as index 0.
        sphereVerts.add(0.0);
        sphereVerts.add(0.0);
        sphereVerts.add(1.0);

        /*Geodesic sphere described by 12 verticies and 20 triangular faces*/
        double[] VERT = new double[]{0.0, 0.0, 0.0};
        // Twenty triangles by 0-based vertex index: five around vertex 0, ten in the band between
        // the two rings, and five around vertex 11.
        int[] FACE_LIST = {0, 1, 2,
            0, 2, 3,
            0, 3, 4,
            0, 4, 5,
            0, 5, 1,
            1, 6, 2,
            2, 6, 7,
            2, 7, 3,
            3, 7, 8,
            3, 8, 4,
            4, 8, 9,
            4, 9, 5,
            5, 9, 10,
            5, 10, 1,
            1, 10, 6,
            11, 7, 6,
            11, 8, 7,
            11, 9, 8,
            11, 10, 9,
            11, 6, 10};

        // Upper ring, vertex indices 1..5, at azimuths 0, 72, 144, 216 and 288 degrees with z =
        // 1/√5 before scaling. Each point is divided by its length, which is √(1 + 1/5) for every
        // one of them, so all five land on the unit sphere.
        for (int i = 2; i <= 6; i++) {
            double ARG = (double) ((i - 2) * 72);
            ARG = 2.0 * Math.PI * ARG / 360.0;
            VERT[0] = Math.cos(ARG);
            VERT[1] = Math.sin(ARG);
            VERT[2] = 1.0 / Math.sqrt(5.0);
            double NormVert = norm2(VERT);
            sphereVerts.add(VERT[0] / NormVert);
            sphereVerts.add(VERT[1] / NormVert);
            sphereVerts.add(VERT[2] / NormVert);
        }

        // Lower ring, vertex indices 6..10, turned 36 degrees against the upper ring (36, 108,
        // 180, 252, 324 degrees) and mirrored to negative z.
        for (int i = 7; i <= 11; i++) {

            double ARG = 36.0 + (i - 7) * 72.0;
            ARG = 2.0 * Math.PI * ARG / 360.0;
            VERT[0] = Math.cos(ARG);
            VERT[1] = Math.sin(ARG);
            VERT[2] = -1.0 / Math.sqrt(5.0);
            double NormVert2 = norm2(VERT);
            sphereVerts.add(VERT[0] / NormVert2);
            sphereVerts.add(VERT[1] / NormVert2);
            sphereVerts.add(VERT[2] / NormVert2);
        }


        // South pole, vertex index 11.
        sphereVerts.add(0.0);
        sphereVerts.add(0.0);
        sphereVerts.add(-1.0);

        for (int face : FACE_LIST) {
            sphereFaces.add(face);
        }


        /*Begin recursively refining the triangular faces*/
        for (int i = 0; i < 20; i++) {
            refineFace(nLevels, i, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
        }
    }

    /**
     * Splits face IFace into four using its edge midpoints pushed out to the unit sphere, then
     * recurses on all four with one level fewer, so a full run turns each face into 4^nLevels
     * faces. The first child overwrites IFace in place and the other three are appended; vf
     * supplies the new vertex and face numbers and is advanced by three each. Midpoints are not
     * shared between neighbouring faces, so every split appends its own three vertices: with
     * nLevels=1 the twenty base faces give 80 faces and 12 + 60 = 72 vertices.
     */
    private static void refineFace(int nLevels, int IFace, int maxFaces, int maxVerts, vertsAndFaces vf, List<Double> sphereVerts, List<Integer> sphereFaces) {
        /*There will be 4^nlevels triangles*/
        /*Nlevels: Number of Levels
         * IFace: Current Face
         * maxFaces: Maximum Faces
         * vf: Vertex and Faces Struct
         * sphereVerts: sphere Verticies
         * sphereFaces: sphere Faces
         * */

        if (!(nLevels != 0 && vf.getFaces() + 3 <= maxFaces && vf.getVerts() + 3 <= maxVerts)) {
            // Reached at level 0, or when three more faces or vertices would pass the caps; the
            // face is then left as it is.
            return;
        }

        // The three corner indices are read before the face slot is overwritten below.
        int face1[] = {sphereFaces.get(3 * IFace), sphereFaces.get(3 * IFace + 1), sphereFaces.get(3 * IFace + 2)};

        double[] v1 = new double[]{sphereVerts.get(3 * face1[0]), sphereVerts.get(3 * face1[0] + 1), sphereVerts.get(3 * face1[0] + 2)};
        double[] v2 = new double[]{sphereVerts.get(3 * face1[1]), sphereVerts.get(3 * face1[1] + 1), sphereVerts.get(3 * face1[1] + 2)};
        double[] v3 = new double[]{sphereVerts.get(3 * face1[2]), sphereVerts.get(3 * face1[2] + 1), sphereVerts.get(3 * face1[2] + 2)};

        // Edge midpoints lie inside the sphere; the loop below divides each one by its length to
        // place it on the unit sphere.
        double[] v12 = new double[]{(v1[0] + v2[0]) / 2.0, (v1[1] + v2[1]) / 2.0, (v1[2] + v2[2]) / 2.0};
        double[] v13 = new double[]{(v1[0] + v3[0]) / 2.0, (v1[1] + v3[1]) / 2.0, (v1[2] + v3[2]) / 2.0};
        double[] v23 = new double[]{(v2[0] + v3[0]) / 2.0, (v2[1] + v3[1]) / 2.0, (v2[2] + v3[2]) / 2.0};


        double norm2V12 = norm2(v12);
        double norm2V13 = norm2(v13);
        double norm2V23 = norm2(v23);
        for (int i = 0; i < 3; i++) {
            v12[i] = v12[i] / norm2V12;
            v13[i] = v13[i] / norm2V13;
            v23[i] = v23[i] / norm2V23;
        }

        // Midpoints are appended in the order v12, v13, v23, so they get indices vf.getVerts(), +1
        // and +2, which the child faces below rely on.
        sphereVerts.add(v12[0]);
        sphereVerts.add(v12[1]);
        sphereVerts.add(v12[2]);

        sphereVerts.add(v13[0]);
        sphereVerts.add(v13[1]);
        sphereVerts.add(v13[2]);

        sphereVerts.add(v23[0]);
        sphereVerts.add(v23[1]);
        sphereVerts.add(v23[2]);

        // Children: (corner0, v12, v13) replaces the parent, face2 is (v12, corner1, v23), face3
        // is the middle (v12, v23, v13), and face4 is (v13, v23, corner2). All four keep the
        // parent's winding.
        int[] face2 = {vf.getVerts(), face1[1], vf.getVerts() + 2};
        int[] face3 = {vf.getVerts(), vf.getVerts() + 2, vf.getVerts() + 1};
        int[] face4 = {vf.getVerts() + 1, vf.getVerts() + 2, face1[2]};

        sphereFaces.set(3 * IFace, face1[0]);
        sphereFaces.set(3 * IFace + 1, vf.getVerts());
        sphereFaces.set(3 * IFace + 2, vf.getVerts() + 1);

        sphereFaces.add(face2[0]);
        sphereFaces.add(face2[1]);
        sphereFaces.add(face2[2]);

        sphereFaces.add(face3[0]);
        sphereFaces.add(face3[1]);
        sphereFaces.add(face3[2]);

        sphereFaces.add(face4[0]);
        sphereFaces.add(face4[1]);
        sphereFaces.add(face4[2]);

        int n1, n2, n3, n4;

        // The children's face numbers are captured before vf is advanced: the parent's own slot
        // plus the next three face numbers, matching the three faces just appended.
        n1 = IFace;
        n2 = vf.getFaces();
        n3 = vf.getFaces() + 1;
        n4 = vf.getFaces() + 2;

        // The counters must be advanced before recursing, because every nested call reads them to
        // number its own new vertices and faces.
        vf.setFaces(vf.getFaces() + 3);
        vf.setVerts(vf.getVerts() + 3);

        /*Stop at "terminal" level*/
        if (nLevels == 1) {
            return;
        }

        /*Recursively iterate over various levels*/
        refineFace(nLevels - 1, n1, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
        refineFace(nLevels - 1, n2, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
        refineFace(nLevels - 1, n3, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
        refineFace(nLevels - 1, n4, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);


    }

    /**
     * Builds a closed cylinder in a local frame whose axis is x, from -length/2 to +length/2, then
     * rotates it onto cylinderAxis and moves it to cylinderOrigin. Fills verts with three doubles
     * per vertex, faces with three 0-based indices per triangle, normalIndices with one normal
     * index per face corner, and normalVecs with the distinct normals. surfaceList[0][k] and
     * surfaceList[1][k] receive the 1-based first and last face numbers of the lower cap (k=0),
     * the side (k=1) and the top cap (k=2).
     */
    private static void defineCylinder(FDSArray<Double> cylinderAxis, double cylinderLength, Integer cylinderNsegAxis, Integer cylinderNsegTheta, List<Double> verts, List<Integer> faces, List<Vector3d> normalVecs, List<Integer> normalIndices, int[][] surfaceList, UnitDouble cylinderRadius, UnitPoint3D cylinderOrigin) {
        /*Define a cylindrical geometry*/

        double[] ex = new double[]{1.0, 0.0, 0.0};

        /*Calculating the axis rotation matrix*/
        double[] e1 = new double[3];
        double[] e2 = new double[3];
        double[] e3 = new double[3];

        /*Normal of the top cap, index 0 in the normal list*/
        Vector3d cylinderAxisVec = (Vector3d) GeomConstants.VEC3D_XPOS.clone();
        double twoEpsilonEB = 1e-323;
        // An axis lying along a coordinate axis gets a fixed orthonormal frame whose first vector
        // e1 is that positive coordinate axis; the test compares the other two components against
        // twoEpsilonEB. The general case takes e1 as the normalized axis, e2 as ex × e1
        // normalized, and e3 as e1 × e2.
        if (((Math.abs(cylinderAxis.get(1) - 0.0)) < twoEpsilonEB) && ((Math.abs(cylinderAxis.get(2) - 0.0)) < twoEpsilonEB)) {
            e1 = ex.clone();
            e2[0] = 0;
            e2[1] = 1;
            e2[2] = 0;
            e3[0] = 0;
            e3[1] = 0;
            e3[2] = 1;
        } else if (((Math.abs(cylinderAxis.get(2) - 0.0)) < twoEpsilonEB) && ((Math.abs(cylinderAxis.get(0) - 0.0)) < twoEpsilonEB)) {
            e3 = ex.clone();
            e1[0] = 0;
            e1[1] = 1;
            e1[2] = 0;
            e2[0] = 0;
            e2[1] = 0;
            e2[2] = 1;
        } else if (((Math.abs(cylinderAxis.get(0) - 0.0)) < twoEpsilonEB) && ((Math.abs(cylinderAxis.get(1) - 0.0)) < twoEpsilonEB)) {
            e2 = ex.clone();
            e3[0] = 0;
            e3[1] = 1;
            e3[2] = 0;
            e1[0] = 0;
            e1[1] = 0;
            e1[2] = 1;
        } else {
            double norm = norm3(cylinderAxis);
            e1[0] = cylinderAxis.get(0) / norm;
            e1[1] = cylinderAxis.get(1) / norm;
            e1[2] = cylinderAxis.get(2) / norm;
            e2 = crossProduct(ex, e1);
            norm = norm3(e2);
            for (int i = 0; i < 3; i++) {
                e2[i] = e2[i] / norm;
            }
            e3 = crossProduct(e1, e2);
        }

        // The frame vectors become the columns of tgl, so multiplying by tgl maps local x onto e1,
        // local y onto e2 and local z onto e3.
        double tgl[][] = new double[3][3];
        for (int i = 0; i < 3; i++) {
            tgl[i][0] = e1[i];
            tgl[i][1] = e2[i];
            tgl[i][2] = e3[i];
        }

        /*Construct grid*/
        int npL = cylinderNsegAxis + 1;
        int npT = cylinderNsegTheta;

        double deltaL = cylinderLength / Double.valueOf(cylinderNsegAxis);
        double deltaT = 2.0 * Math.PI / Double.valueOf(cylinderNsegTheta);

        /*Place vertex points on surface*/
        double pos1 = -cylinderLength / 2.0;
        double pos2 = 0.0;
        double pos3 = 0.0;
        verts.add(pos1);
        verts.add(pos2);
        verts.add(pos3);
        for (int i = 1; i <= npL; i++) {
            pos1 = -cylinderLength / 2.0 + (double) (i - 1) * deltaL;
            for (int j = 1; j <= npT; j++) {
                double theta = (double) (j - 1) * deltaT;
                // Ring vertices start at angle 0 and step by 2π/npT around the local x axis. The
                // radius is converted with Geometry.LU here, whereas the caller has already
                // converted the length.
                pos2 = cylinderRadius.getValue(Geometry.LU) * Math.cos(theta);
                pos3 = cylinderRadius.getValue(Geometry.LU) * Math.sin(theta);
                verts.add(pos1);
                verts.add(pos2);
                verts.add(pos3);

            }
        }

        pos1 = cylinderLength / 2.0;
        pos2 = 0.0;
        pos3 = 0.0;
        verts.add(pos1);
        verts.add(pos2);
        verts.add(pos3);

        /*Construction of surface vertices and faces*/
        int nVerts = verts.size();
        int I1;
        int I2;
        int I3;
        int I4;
        int iVert = 1;
        int counter = 0;
        // surfaceList entries are 1-based face numbers; counter holds the number of triangles
        // written so far.
        surfaceList[0][0] = counter + 1;

        /*Lower boundary surface*/
        Vector3d lowAxisPlaneVector = (Vector3d) GeomConstants.VEC3D_XNEG.clone(); //ex is the plane normal vector, just other sign
        /*Map of plane normal vectors to their index in normal list*/
        Map<Vector3d, Integer> normalMap = new LinkedHashMap<Vector3d, Integer>();
        normalMap.put(cylinderAxisVec, 0);
        normalMap.put(lowAxisPlaneVector, 1);

        for (int i = 1; i <= npT; i++) {

            if (i < npT) {
                I1 = 1 + i + 1;
                I2 = 1 + i;
                I3 = iVert;
            } else {
                I1 = iVert + 1;
                I2 = i + 1;
                I3 = iVert;
            }
            faces.add(I1 - 1);
            normalIndices.add(1);

            faces.add(I2 - 1);
            normalIndices.add(1);

            faces.add(I3 - 1);
            normalIndices.add(1);
            counter = counter + 1;
        }

        // The lower cap occupies faces 1..npT; the side starts at the next number.
        surfaceList[1][0] = counter;
        surfaceList[0][1] = counter + 1;

        /*Surface Side*/
        for (int i = 2; i <= npL; i++) {
            for (int j = 1; j <= npT; j++) {
                if (j < npT) {
                    I1 = (i - 1) * npT + 1 + j - 1;
                    I2 = (i - 1) * npT + 1 + j + 1 - 1;
                    I3 = (i - 2) * npT + 1 + j - 1;
                    I4 = (i - 2) * npT + 1 + j + 1 - 1;
                } else {
                    I1 = (i - 1) * npT + 1 + j - 1;
                    I2 = (i - 1) * npT + 1 + 1 - 1;
                    I3 = (i - 2) * npT + 1 + j - 1;
                    I4 = (i - 2) * npT + 1 + 1 - 1;
                }


                /*Normals - Only vectors without x-component are possible*/
                int ni1 = normalMap.computeIfAbsent(cylinderSideVecHelper(ixToPointHelper(I1, verts)), (ti) -> normalMap.size());
                int ni2 = normalMap.computeIfAbsent(cylinderSideVecHelper(ixToPointHelper(I2, verts)), (ti) -> normalMap.size());
                int ni3 = normalMap.computeIfAbsent(cylinderSideVecHelper(ixToPointHelper(I3, verts)), (ti) -> normalMap.size());
                int ni4 = normalMap.computeIfAbsent(cylinderSideVecHelper(ixToPointHelper(I4, verts)), (ti) -> normalMap.size());

                /*Point indices and normal indices are added*/
                faces.add(I1);
                normalIndices.add(ni1);

                faces.add(I3);
                normalIndices.add(ni3);

                faces.add(I2);
                normalIndices.add(ni2);

                faces.add(I3);
                normalIndices.add(ni3);

                faces.add(I4);
                normalIndices.add(ni4);

                faces.add(I2);
                normalIndices.add(ni2);

                counter = counter + 2;
            }
        }
        // Side faces run from the lower cap's last number + 1 to counter; with one axial segment
        // and npT=8 that is faces 9..24.
        surfaceList[1][1] = counter;
        surfaceList[0][2] = counter + 1;
        // nVerts/3 is npL*npT + 2, one past the top centre's 0-based index, so I3 - 1 below
        // addresses the top centre.
        iVert = nVerts / 3;

        /*Top*/
        for (int i = 1; i <= npT; i++) {
            if (i < npT) {
                I1 = (npL - 1) * npT + 1 + i;
                I2 = (npL - 1) * npT + 1 + i + 1;
                I3 = iVert;
            } else {
                I1 = (npL - 1) * npT + 1 + i;
                I2 = (npL - 1) * npT + 1 + 1;
                I3 = iVert;
            }


            faces.add(I1 - 1);
            normalIndices.add(0);

            faces.add(I2 - 1);
            normalIndices.add(0);

            faces.add(I3 - 1);
            normalIndices.add(0);
            counter = counter + 1;
        }
        // With one axial segment and npT=8, the top cap holds faces 25..32.
        surfaceList[1][2] = counter;

        /*Transform objects*/
        double[] v = new double[3];

        double[] r = new double[3];
        Point3d cylinderOriginConverted = cylinderOrigin.getValue(Geometry.LU);
        // Each vertex is rotated by tgl and then shifted by the origin in the same length units.
        // nVerts still counts doubles, so i steps by three.
        for (int i = 0; i < nVerts; i = i + 3) {
            v[0] = verts.get(i);
            v[1] = verts.get(i + 1);
            v[2] = verts.get(i + 2);
            r = matrixVectorTransform(tgl, v);
            verts.set(i, r[0] + cylinderOriginConverted.x);
            verts.set(i + 1, r[1] + cylinderOriginConverted.y);
            verts.set(i + 2, r[2] + cylinderOriginConverted.z);
        }

        /*Transform normals*/
        Matrix3d transform = new Matrix3d(Stream.of(tgl).flatMapToDouble(DoubleStream::of).toArray());
        normalVecs.addAll(normalMap.keySet());
        for (int i = 0; i < normalVecs.size(); i++) {
            transform.transform(normalVecs.get(i));
        }
    }

    /**
     * Reads vertex number index from the flat list, three doubles per vertex.
     */
    private static Point3d ixToPointHelper(int index, List<Double> verts) {
        return new Point3d(verts.get((3 * index)), verts.get((3 * index) + 1), verts.get((3 * index) + 2));
    }

    /**
     * Returns the unit vector from the local x axis out to vertex, measured from the nearest axis
     * point. A vertex within 1e-4 of the axis would give a near-zero vector, so the direction from
     * the origin is used for it instead.
     */
    private static Vector3d cylinderSideVecHelper(Point3d vertex) {
        /*Vector from center of cylindre vertex point*/
        Point3d nearest = Inter3D.nearestPointOnLine(GeomConstants.PNT3D_ORIGIN, GeomConstants.VEC3D_XPOS, vertex);
        Vector3d vec;
        if (nearest.epsilonEquals(vertex, 1e-4)) {
            vec = Util3D.vector(GeomConstants.PNT3D_ORIGIN, vertex);
        } else {
            vec = Util3D.vector(nearest, vertex);
        }
        vec.normalize();
        return vec;
    }

    /**
     * Euclidean length of a three-component array; the sphere code divides by it to push points
     * onto the unit sphere.
     */
    private static double norm2(double[] verts) {
        /*Find the length of the vector*/
        return Math.sqrt(verts[0] * verts[0] + verts[1] * verts[1] + verts[2] * verts[2]);
    }

    /**
     * Same length computation for an FDSArray axis; only its first three entries are read.
     */
    private static double norm3(FDSArray<Double> axis) {
        /*Find the length of the axis vector*/
        return Math.sqrt(axis.get(0) * axis.get(0) + axis.get(1) * axis.get(1) + axis.get(2) * axis.get(2));
    }

    private static double norm3(double[] axis) {
        /*Find the length of an axis vector*/
        return Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
    }

    /**
     * Cross product v1 × v2, returned as a new array; the inputs are copied into Vector3d objects
     * and are not changed.
     */
    private static double[] crossProduct(double[] v1, double[] v2) {
        Vector3d t1 = new Vector3d(v1);
        Vector3d t2 = new Vector3d(v2);
        t1.cross(t1, t2);
        return new double[]{t1.x, t1.y, t1.z};

    }

    /**
     * 3x3 matrix times column vector: result[j] is row j of tgl dotted with v. With tgl holding
     * e1, e2, e3 as columns, v = (1, 0, 0) returns e1.
     */
    private static double[] matrixVectorTransform(double tgl[][], double[] v) {
        double[] result = new double[3];
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 3; k++) {
                result[j] = result[j] + tgl[j][k] * v[k];
            }
        }
        return result;
    }


    /**
     * Reads a little-endian binary geometry file named by BINARY_FILE, resolved against the
     * directory of the FDS file being parsed. Vertex and face counts come from the header and are
     * checked against the file size before any arrays are allocated; faces are stored 0-based.
     * Terrain files (type 2) go to the general terrain builder with indices turned back to
     * 1-based. Other files become one mesh whose faces map to SURF_ID entries through their
     * material index.
     */
    private Pair<IGeom, Surface[]> parseBinaryFile(FDSParseRecord rec, IPropertySet elements) throws FDSRecordFormatException {

        String fdsFilename = super.getParsingInfo().getParsingFile();
        File dirPath = new File(fdsFilename).getParentFile();
        File bingeom = new File(dirPath, rec.getString("BINARY_FILE"));

        Point3d[] verts = null;
        int[] faceIndices = null;
        int[] surfIndices = null;

        boolean isTerrain = false;
        // LEDataInputStream reads every int and double in little-endian order, and
        // try-with-resources closes the file on every path.
        try (LEDataInputStream ds = new LEDataInputStream(new FileInputStream(bingeom))) {
            ds.skipBytes(4 * 1);

            // Only the value 2 selects terrain handling; any other type is read as an ordinary
            // mesh.
            int geomType = ds.readInt(); //Terrain = 2, otherwise not Terrain
            isTerrain = (2 == geomType);
            ds.skipBytes(4 * 2);

            int nVerts = ds.readInt();
            int nFaces = ds.readInt();

            // each vertex takes 3 doubles, each face 3 ints plus 1 int for its material
            if (nVerts < 0 || nFaces < 0
                    || 24L * nVerts + 16L * nFaces > bingeom.length()) {
                // Reached for negative counts, or when the vertex and face data alone would not
                // fit in the file. The products are formed in long so large counts cannot wrap
                // around. Example: 100 vertices and 196 faces need 2400 + 3136 = 5536 bytes.
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("The %s record cannot be read."), "BINARY_FILE"));
            }

            // skip the remaining header fields
            ds.skipBytes(4 * 2);
            ds.skipBytes(4 * 2);

            /* Handle vertices */
            verts = new Point3d[nVerts];
            // Three doubles per vertex, x then y then z.
            for (int i = 0; i < nVerts; i++) {
                double x = ds.readDouble();
                double y = ds.readDouble();
                double z = ds.readDouble();
                verts[i] = new Point3d(x, y, z);
            }

            /* Handle faces */
            ds.skipBytes(4 * 2);

            faceIndices = new int[3 * nFaces];
            int faceIndiceIter = 0;
            for (int i = 0; i < nFaces; i++) {
                // File indices are 1-based; subtracting one makes them 0-based for Mesh.
                faceIndices[faceIndiceIter++] = ds.readInt() - 1;
                faceIndices[faceIndiceIter++] = ds.readInt() - 1;
                faceIndices[faceIndiceIter++] = ds.readInt() - 1;
            }

            /* Handle materials */
            ds.skipBytes(4 * 2);
            surfIndices = new int[nFaces];
            for (int i = 0; i < nFaces; i++) {
                // Material indices are kept raw: 0 means the default surface and k means the k-th
                // SURF_ID entry, as mapped later.
                surfIndices[i] = ds.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("The %s record cannot be read."), "BINARY_FILE"));
        }

        // Terrain data is turned back into flat lists with 1-based face indices, the format
        // parseTerrainFaces expects. The non-empty surface list is what makes that method treat
        // the input as binary, with three ints per face.
        if (isTerrain) {
            List<Double> vertValsList = new ArrayList<Double>(3 * verts.length);

            for (Point3d vert : verts) {
                vertValsList.add(vert.x);
                vertValsList.add(vert.y);
                vertValsList.add(vert.z);
            }

            List<Integer> facesList = new ArrayList<Integer>(faceIndices.length);

            for (int faceIx : faceIndices) {
                facesList.add(faceIx + 1);
            }

            List<Integer> surfsList = new ArrayList<Integer>(surfIndices.length);
            for (int surfIx : surfIndices) {
                surfsList.add(surfIx);
            }

            return parseTerrainFaces(rec, elements, () -> facesList, () -> vertValsList, () -> surfsList);
        }

        // Each face gets its own Surface: material 0 maps to the default material and k to SURF_ID
        // entry k-1.
        Surface[] surfs = getSurfArray(getUniqueSurfs(rec), surfIndices);
        
        Mesh tempMesh = new Mesh(verts, faceIndices, (byte) 2);
    

        // notice the elements for normals and crease info
        IElemSource<Elements.Orient> faceOrients = Elements.CCW;
        double degree = 60;
        // Normals are generated for counter-clockwise faces with a 60-degree crease angle; crease
        // flags are then derived from them and the display properties of the surfaces, and both
        // are written to elements.
        IElemSource<Vector3d> normalMesh = Elements.generateNormals(tempMesh, faceOrients, Math.toRadians(degree));

        IPropsSrc props = IObstruction.getDisplayProps(surfs, new Color[]{null}, false, GeomUtil.isCullGeom(tempMesh));
        IElemSource<Boolean> creases = Elements.generateCreasesFromNormals(tempMesh, props, normalMesh, faceOrients);
        elements.setIfNotDefault(Elements.NORMAL, normalMesh);
        elements.setIfNotDefault(Elements.CREASE, creases);

        IGeom geom = tempMesh;
        return new Pair<IGeom, Surface[]>(geom, surfs);
    }

    /**
     * Resolves every SURF_ID name in listed order through the obstruction surface filter; position
     * k-1 in the result is what a face's surface index k refers to.
     */
    private List<Surface> getUniqueSurfs(FDSParseRecord rec) throws FDSRecordFormatException {
        List<String> names = rec.getList("SURF_ID", true);

        Predicate<Surface> filter = Obstruction.getSurfaceFilter();
        List<Surface> uniqueSurfs = new ArrayList<Surface>(names.size());

        for (String name : names) {
            uniqueSurfs.add(getSurfaceSafe(rec, name, filter));
        }
        return uniqueSurfs;
    }

    /**
     * One Surface per face index: 0 gives the default material and any other k gives uniqueSurfs
     * entry k-1. Example: indices [0, 2, 1] give the default, the second and the first.
     */
    private Surface[] getSurfArray(List<Surface> uniqueSurfs, int[] surfIxs) {
        Surface[] surfs = new Surface[surfIxs.length];

        for (int i = 0; i < surfIxs.length; i++) {
            surfs[i] = (surfIxs[i] == 0) ? getDefaultMat() : uniqueSurfs.get(surfIxs[i] - 1);
        }

        return surfs;
    }

    /**
     * Axis-aligned box from the XB corners, with one or six surfaces from getSurfs.
     */
    private Pair<IGeom, Surface[]> parseBlock(FDSParseRecord rec) throws FDSRecordFormatException {
        IGeom geom = parseXBGeom(rec, "GEOM", "XB", true);
        Surface[] surfs = getSurfs(rec);

        return new Pair<IGeom, Surface[]>(geom, surfs);
    }

    /**
     * Resolves block surfaces into either one entry or six. SURF_ID uses its first name. SURF_IDS
     * fills the six slots from its three entries: slots 0-3 from entry 1, slot 4 from entry 2 and
     * slot 5 from entry 0. SURF_ID6 maps one to one, and with none of these keys the default
     * material is used. Six surfaces that GeomUtil.isUniform accepts collapse to one.
     */
    private Surface[] getSurfs(FDSParseRecord rec) throws FDSRecordFormatException {
        Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

        Surface[] surfs = null;
        if (rec.contains("SURF_ID")) {
            List<String> names = rec.getList("SURF_ID", true);
            Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
            surfs = new Surface[]{surf};
        } else if (rec.contains("SURF_IDS")) {
            FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
            surfs = new Surface[]{
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(2), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(0), surfFilter)};
        } else if (rec.contains("SURF_ID6")) {
            FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);
            surfs = new Surface[]{
                getSurfaceSafe(rec, surfIDs.get(0), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(2), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(3), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(4), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(5), surfFilter)};
        } else {
            Surface defSurf = getDefaultMat();
            surfs = new Surface[]{defSurf};
        }

        if (surfs.length > 1 && GeomUtil.isUniform(surfs)) {
            surfs = new Surface[]{surfs[0]};
        }

        if (surfs.length == 1) {
            return surfs;
        } else {
            // Only arrays of length six reach here, since every branch above yields one or six
            // entries.
            Surface[] finalSurfs = new Surface[6];
            finalSurfs[0] = surfs[0];
            finalSurfs[1] = surfs[1];
            finalSurfs[2] = surfs[2];
            finalSurfs[3] = surfs[3];
            finalSurfs[4] = surfs[4];
            finalSurfs[5] = surfs[5];
            return finalSurfs;
        }
    }

    /**
     * Builds a triangulated sphere of SPHERE_RADIUS around SPHERE_ORIGIN, either geodesic
     * (N_LEVELS) or latitude/longitude (N_LAT and N_LONG), with one surface for all faces.
     * Vertices from the unit-sphere builders are scaled and shifted into place, and every face
     * corner gets the radial normal of its vertex. The first stored MESH supplies the cell size
     * for automatic resolution, so at least one MESH record must have been parsed before.
     */
    private Pair<IGeom, Surface[]> parseSphere(FDSParseRecord rec, IPropertySet elements) throws FDSRecordFormatException {
        // Determine the surface
        Surface[] surfs = null;

        // SURF_IDS and SURF_ID6 are not used for spheres; after the warning the default material
        // is used, even if SURF_ID is also present.
        if (rec.contains("SURF_IDS") || rec.contains("SURF_ID6")) {
            String errorRec = rec.contains("SURF_IDS") ? "SURF_IDS" : "SURF_ID6";
            addWarning(rec,
                    String.format(
                            Intl.intl("Spherical GEOM records do not support %s."),
                            errorRec),
                    String.format(
                            Intl.intl("%s dropped from record."),
                            errorRec));
            // A sphere with no SURF keyword at all also gets the default surface.
            surfs = new Surface[1];
            surfs[0] = getDefaultMat();

        } else if (rec.contains("SURF_ID")) {
            Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

            List<String> names = rec.getList("SURF_ID", true);
            Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
            surfs = new Surface[]{surf};
        } else {
            surfs = new Surface[]{getDefaultMat()};
        }
        // The origin is required, and a missing radius is reported right after it is read.
        UnitPoint3D sphereOrigin = parseLoc(rec, "GEOM", "SPHERE_ORIGIN", true);
        UnitDouble sphereRadius = rec.getUnitDouble("SPHERE_RADIUS");

        if (sphereRadius == null) {
            throw new FDSRecordFormatException(
                    rec, String.format(Intl.intl("%s is missing in a geom record."), "SPHERE_RADIUS"));
        }
        Integer nLevels = rec.getInteger("N_LEVELS");
        Integer nLat = rec.getInteger("N_LAT");
        Integer nLong = rec.getInteger("N_LONG");

        // Without N_LEVELS and without both N_LAT and N_LONG, the geodesic form with one
        // refinement level is used.
        if (nLevels == null && (nLat == null || nLong == null)) {
            addWarning(rec,
                    Intl.intl("Spherical GEOM records need either the N_LEVELS parameter or both the N_LAT and N_LONG parameter"),
                    Intl.intl("Substituting default values for N_LEVEL"));
            nLevels = 1;
        }

        // get(0) throws IndexOutOfBoundsException when no MESH record has been stored yet.
        double meshDx = d_meshes.get(0).getMeshDx();

        int nFaces = 0;
        // The latitude/longitude form (type 2) is chosen only when N_LEVELS is absent and both
        // counts are positive; otherwise sphereType is 1, the geodesic form.
        int sphereType = (nLevels == null && nLat > 0 && nLong > 0) ? 2 : 1;

        // Determine how many faces the sphere will use if approximated
        if (sphereType == 1) {
            if (nLevels == -1) {
                // N_LEVELS = -1 picks the level from size as log2(2πr / (5·dx)), truncated.
                // Example r = 1 m, dx = 0.1 m: 2π/0.5 ≈ 12.57, log2 ≈ 3.65, so 3 levels.
                nLevels = (int) (Math.log(2 * Math.PI * sphereRadius.getValue(Geometry.LU) / (5 * meshDx)) / Math.log(2.0));
            }

            // Levels are clamped to 0..7.
            nLevels = Math.min(7, Math.max(0, nLevels));

            // Face estimate 20·(4^n + 1), so n = 3 gives 20·65 = 1300. It only feeds the caps
            // below, which never drop under 24000 faces.
            nFaces = (int) (20.0 * (Math.pow(4.0, nLevels) + 1.0));
        } else {
            if (nLong < 6) {

                // A count below the minimum is replaced by one derived from the cell size: about
                // one vertex per cell around the equator, and at least 6. Example r = 1 m, dx =
                // 0.1 m: 2π/0.1 ≈ 62.8, giving 63.
                nLong = Math.max(6, (int) (2.0 * Math.PI * sphereRadius.getValue(Geometry.LU) / meshDx) + 1);
            }

            if (nLat < 3) {
                // Likewise about one latitude per cell from pole to pole, and at least 3; r = 1 m
                // and dx = 0.1 m give 32.
                nLat = Math.max(3, (int) (Math.PI * sphereRadius.getValue(Geometry.LU) / meshDx) + 1);

            }
            nFaces = 2 * nLat * nLong;
        }

        // Initialize data structures
        List<Double> sphereVerts = new ArrayList<Double>();
        List<Integer> sphereFaces = new ArrayList<Integer>();

        // Caps for geodesic refinement: at least 24000 faces, and vertices at least three times
        // the face cap, so at least 72000.
        int maxFaces = nFaces;
        maxFaces = Math.max(maxFaces, 24000);
        int maxVerts = Math.max(24000, 3 * maxFaces);

        // Initialize sphere verticies and faces
        if (sphereType == 1) {
            InitSphere(nLevels, maxFaces, maxVerts, sphereVerts, sphereFaces);
        } else {
            InitSphere2(nLat, nLong, sphereVerts, sphereFaces);
        }


        double sphere_radius = sphereRadius.getValue(Geometry.LU);
        Point3d origin = sphereOrigin.getValue(Geometry.LU);
        
        // Unit-sphere coordinates are scaled by the radius and offset by the origin. vix is taken
        // before m advances three times, so it names the vertex being built.
        Point3d[] verts = new Point3d[sphereVerts.size() / 3];
        int m = 0;
        while (m < sphereVerts.size()) {
            int vix = m / 3;
            verts[vix] = new Point3d(origin.x + sphere_radius * sphereVerts.get(m++),
                                     origin.y + sphere_radius * sphereVerts.get(m++),
                                     origin.z + sphere_radius * sphereVerts.get(m++));
        }

        // Cast faces to an int array to satisfy IGeom constructor
        int[] indicies = new int[sphereFaces.size()];

        
        
        // create the normal vectors for each vertex
        Vector3d[] sphereNormals = new Vector3d [verts.length];

        // Face indices are copied unchanged, since both sphere builders already produce 0-based
        // indices.
        for (int i = 0; i < sphereFaces.size(); i++) {
            indicies[i] = sphereFaces.get(i);
        }

        // The normal of each vertex is the unit vector from the centre to it, which is exact for a
        // sphere.
        for(int i = 0; i < sphereNormals.length; i++){
            sphereNormals[i] = Util3D.vector(sphereOrigin.getValue(Geometry.LU), verts[i]);
            sphereNormals[i].normalize();
        }
        
        // The normal mesh uses the same index array as the faces, so every triangle corner picks
        // the normal of its own vertex and shading runs smoothly across faces.
        ElementMesh<Vector3d> normalMesh = new ElementMesh<Vector3d>(
                        ElementMesh.Mapping.PER_PRIM_VERTEX, sphereNormals, indicies, 3);
        elements.setIfNotDefault(Elements.NORMAL, normalMesh);
        // The triangles are wrapped in a SolidGeom, using the same 0-based indices.
        IGeom geom = new SolidGeom(new Mesh(verts, indicies, (byte) 2));
        
        return new Pair<IGeom, Surface[]>(geom, surfs);
    }

    /**
     * Builds a cylinder from CYLINDER_LENGTH, CYLINDER_RADIUS, CYLINDER_ORIGIN and CYLINDER_AXIS
     * with defineCylinder, then assigns surfaces, per-corner normals and creases. With SURF_IDS
     * each face gets its own Surface in face order: entry 2 for the lower-cap faces, entry 1 for
     * the side and entry 0 for the top cap. The face ranges come from what defineCylinder records
     * in surfaceList.
     */
    private Pair<IGeom, Surface[]> parseCylinder(FDSParseRecord rec, IPropertySet elements) throws FDSRecordFormatException {
        // Determine the surface
        Surface[] surfs = null;
        Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();
        List<Surface> surfList = new ArrayList<Surface>();
        // Row 0 holds the first and row 1 the last 1-based face number of the lower cap, side and
        // top cap, in columns 0, 1 and 2.
        int[][] surfaceList = new int[2][3];

        UnitDouble cylinderLength = rec.getUnitDouble("CYLINDER_LENGTH");
        UnitDouble cylinderRadius = rec.getUnitDouble("CYLINDER_RADIUS");
        UnitPoint3D cylinderOrigin = parseLoc(rec, "GEOM", "CYLINDER_ORIGIN", true);
        FDSArray<Double> cylinderAxis = rec.getArray("CYLINDER_AXIS", true);

        Integer cylinderNsegTheta = rec.getInteger("CYLINDER_NSEG_THETA");
        Integer cylinderNsegAxis = rec.getInteger("CYLINDER_NSEG_AXIS");

        // Fill in optional variables with default values if they are not defined
        if (cylinderNsegAxis == null) {
            cylinderNsegAxis = 1;
        }
        if (cylinderNsegTheta == null) {
            cylinderNsegTheta = 8;
        }

        List<Double> verts = new ArrayList<Double>();
        List<Integer> faces = new ArrayList<Integer>();
        List<Vector3d> normalVerts = new ArrayList<Vector3d>();
        List<Integer> normalIndices = new ArrayList<Integer>();

        // The length is converted to length units here; radius and origin are converted inside
        // defineCylinder.
        defineCylinder(cylinderAxis, cylinderLength.getValue(Geometry.LU), cylinderNsegAxis, cylinderNsegTheta, verts, faces,
                        normalVerts, normalIndices, surfaceList, cylinderRadius, cylinderOrigin);
        //normals are filled in here

        if (rec.contains("SURF_ID6")) {
            addWarning(rec,
                    String.format(
                            Intl.intl("Cylindrical GEOM records do not support %s."),
                            "SURF_ID6"),
                    String.format(
                            Intl.intl("%s dropped from record."),
                            "SURF_ID6"));
            surfs = new Surface[1];
            surfs[0] = getDefaultMat();
        } else if (rec.contains("SURF_ID")) {
            List<String> names = rec.getList("SURF_ID", true);
            Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
            surfs = new Surface[]{surf};
        } else if (rec.contains("SURF_IDS")) {
            FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
            // one surface per face: bottom cap, side, top cap
            for (int i = 1; i <= surfaceList[1][0]; i++) {
                surfList.add(getSurfaceSafe(rec, surfIDs.get(2), surfFilter));
            }
            for (int i = surfaceList[0][1]; i <= surfaceList[1][1]; i++) {
                surfList.add(getSurfaceSafe(rec, surfIDs.get(1), surfFilter));
            }
            for (int i = surfaceList[0][2]; i <= surfaceList[1][2]; i++) {
                surfList.add(getSurfaceSafe(rec, surfIDs.get(0), surfFilter));
            }

            surfs = new Surface[surfList.size()];
            for (int i = 0; i < surfList.size(); i++) {
                surfs[i] = surfList.get(i);
            }
        } else {
            surfs = new Surface[]{getDefaultMat()};
        }


        int[] indicies = new int[faces.size()];
        for (int i = 0; i < faces.size(); i++) {
            indicies[i] = faces.get(i);
        }

        // Flat coordinates become points, three values per vertex.
        Point3d[] verts3d = new Point3d[verts.size() / 3];
        int m = 0;
        while (m < verts.size()) {
            int vix = m / 3;
            verts3d[vix] = new Point3d(verts.get(m++), verts.get(m++), verts.get(m++));
        }

        // normalIndices holds one entry per face corner, the same length as indicies, so each
        // corner picks its normal from cylinderNorms. Side corners share radial normals, and cap
        // corners share the axial ones.
        Vector3d[] cylinderNorms = theUtil.toArray(normalVerts);
        ElementMesh<Vector3d> normalMesh = new ElementMesh<Vector3d>(
                        ElementMesh.Mapping.PER_PRIM_VERTEX, cylinderNorms, theUtil.toIntArray(normalIndices), 3);
        elements.setIfNotDefault(Elements.NORMAL, normalMesh);

        IGeom geom = new SolidGeom(
                        new Mesh(verts3d, indicies, (byte) 2));
        // Crease flags are derived from these per-corner normals and the display properties of the
        // chosen surfaces, for counter-clockwise winding.
        IPropsSrc dispProps = IObstruction.getDisplayProps(
                        surfs, new Color[]{null}, false, eltabex.domain.GeomUtil.isCullGeom(geom));
        elements.setIfNotDefault(Elements.CREASE,
                        Elements.generateCreasesFromNormals(geom, dispProps, normalMesh, Elements.CCW));

        return new Pair<IGeom, Surface[]>(geom, surfs);

    }

    /**
     * Terrain from a text GEOM. FACES holds four ints per face (three 1-based vertex numbers and a
     * surface index), and VERTS holds three coordinates per vertex. The empty surface list tells
     * the general builder that surface indices are inline in FACES.
     */
    private Pair<IGeom, Surface[]> parseTerrainFaces(FDSParseRecord rec, IPropertySet elements) throws FDSRecordFormatException {
        return parseTerrainFaces(rec, elements, 
                () -> rec.getList("FACES", true), 
                () -> rec.getList("VERTS", true), 
                () -> Collections.emptyList());
    }

    /**
     * Closes an open triangulated terrain into a solid. Edge uses are counted to find boundary
     * edges (used by one triangle), which are chained into a loop of boundary vertices. Without
     * EXTEND_TERRAIN a skirt runs straight down to a floor at zlow. With it, rails of points are
     * first placed on the outer edges of all meshes, then skirts join the terrain to the rails and
     * the rails to the floor. Input face numbers are 1-based; the result has 0-based indices and
     * one Surface per face, and added faces use surface index 0.
     */
    private Pair<IGeom, Surface[]> parseTerrainFaces(FDSParseRecord rec, IPropertySet elements, 
                        Supplier<List<Integer>> faceSupplier, Supplier<List<Double>> vertSupplier,
                                                        Supplier<List<Integer>> surfIDSupplier ) 
                                                                        throws FDSRecordFormatException {
        
        boolean shouldExtend = rec.getBoolean("EXTEND_TERRAIN", true); // boolean

        // A non-empty surface list marks binary input: faces then hold three ints each, and
        // surfaces come from the supplier instead of a fourth int.
        boolean isBinaryFile = !surfIDSupplier.get().isEmpty();
        int facesExtendedIter = isBinaryFile ? 3 : 4;

        Surface[] surfs = new Surface[0];
        
        List<Surface> uniqueSurfs = new ArrayList<Surface>();
        // collect the surfaces referenced by the surface indices of the faces
        if (rec.contains("SURF_ID")) {
            uniqueSurfs = getUniqueSurfs(rec);
        } else if (rec.contains("SURF_IDS")) {
            FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
            for (int i = 0; i < 3; i++) {
                uniqueSurfs.add(getSurfaceSafe(rec, surfIDs.get(i), Obstruction.getSurfaceFilter()));
            }
        } else if (rec.contains("SURF_ID6")) {
            FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);
            for (int i = 0; i < 6; i++) {
                uniqueSurfs.add(getSurfaceSafe(rec, surfIDs.get(i), Obstruction.getSurfaceFilter()));
            }
        }


        // The face count follows the stride: four values per text face, three per binary face.
        List<Integer> faces = faceSupplier.get();
        int numFaces;
        if (isBinaryFile) {
            numFaces = faces.size() / 3;
        } else {
            numFaces = faces.size() / 4;
        }

        List<Double> vertValues = vertSupplier.get();
        // Three coordinates per vertex, so numPoints is also the first 0-based index free for
        // added vertices.
        int numPoints = vertValues.size() / 3;

        // count how many triangles share each edge of the mesh

        Map<UnorderedPair<Integer, Integer>, Integer> edgeCounts = new LinkedHashMap<>();

        // UnorderedPair makes (a, b) and (b, a) the same key, so an interior edge shared by two
        // triangles reaches a count of 2 while a rim edge stays at 1.
        for (int i = 0; i < faces.size(); i += facesExtendedIter) {
            UnorderedPair<Integer, Integer> e1 = new UnorderedPair<Integer, Integer>(faces.get(i), faces.get(i + 1));
            UnorderedPair<Integer, Integer> e2 = new UnorderedPair<Integer, Integer>(faces.get(i + 1), faces.get(i + 2));
            UnorderedPair<Integer, Integer> e3 = new UnorderedPair<Integer, Integer>(faces.get(i + 2), faces.get(i));

            Integer count1 = edgeCounts.get(e1);
            if (count1 == null) {
                edgeCounts.put(e1, 1);
            } else {
                edgeCounts.put(e1, count1 + 1);
            }

            Integer count2 = edgeCounts.get(e2);
            if (count2 == null) {
                edgeCounts.put(e2, 1);
            } else {
                edgeCounts.put(e2, count2 + 1);
            }
            Integer count3 = edgeCounts.get(e3);
            if (count3 == null) {
                edgeCounts.put(e3, 1);
            } else {
                edgeCounts.put(e3, count3 + 1);
            }
        }

        // a boundary edge is one that belongs to only one triangle
        List<UnorderedPair<Integer, Integer>> boundEdges = edgeCounts.entrySet().stream().filter(kvPair -> kvPair.getValue() == 1)
                        .map(kvPair -> kvPair.getKey()).collect(Collectors.toList());

        // Boundary edges keep the map's insertion order, the order in which faces first mention
        // them.
        int n_bedges = boundEdges.size();

        // to re-order the edges properly (so each are one after another)
        // we need to find where to start from. That is the first boundary edge
        // we find, along with it's direction
        boolean edgeDirIncreasing = true;
        UnorderedPair<Integer, Integer> startingEdge = null;
        // Looks for a face with a boundary edge to start the chain, and records whether that edge
        // runs from a lower to a higher vertex number as written in the face. The scan stops at
        // the first face whose first edge is a boundary edge.
        for (int i = 0; i < faces.size(); i += facesExtendedIter) {
            int v0 = faces.get(i), v1 = faces.get(i + 1), v2 = faces.get(i + 2);

            UnorderedPair<Integer, Integer> e1 = new UnorderedPair<Integer, Integer>(v0, v1);
            if (edgeCounts.get(e1) == 1) {
                startingEdge = e1;
                edgeDirIncreasing = v0 < v1;
                break;
            }

            UnorderedPair<Integer, Integer> e2 = new UnorderedPair<Integer, Integer>(v1, v2);
            if (edgeCounts.get(e2) == 1) {
                startingEdge = e2;
                edgeDirIncreasing = v1 < v2;
            }

            UnorderedPair<Integer, Integer> e3 = new UnorderedPair<Integer, Integer>(v2, v0);
            if (edgeCounts.get(e3) == 1) {
                startingEdge = e3;
                edgeDirIncreasing = v2 < v0;
            }

        }

        // what vertex should be the start?
        int searchVert = -1;
        // The chain starts at the vertex the starting edge leaves from in the face's own order:
        // the smaller number if the edge runs upward, the larger if it runs downward.
        if (edgeDirIncreasing) {
            searchVert = Integer.min(startingEdge.v1, startingEdge.v2);
        } else {
            searchVert = Integer.max(startingEdge.v1, startingEdge.v2);
        }

        List<Integer> sortedEdges = new ArrayList<Integer>(n_bedges);
        sortedEdges.add(searchVert);

        // counted[j] marks boundary edges already added to the chain, so each one is followed only
        // once.
        boolean[] counted = new boolean[n_bedges];
        for (int i = 0; i < n_bedges; i++) {
            counted[i] = false;
        }

        // Each pass scans all unused edges and follows every one that touches the current end
        // vertex, so one pass may extend the chain by several steps; n_bedges passes cover a
        // closed loop. Starting at 1 with edges (1,2), (2,3), (3,4), (4,1) listed in that order,
        // sortedEdges becomes [1, 2, 3, 4, 1], with the start repeated at the end.
        for (int i = 0; i < n_bedges; i++) {
            // the following loop should never fail because everything is a closed curve,
            // and therefore all the boundary edges should be connected to one another
            // if this is not true, then that means the original terrain is not manifold
            // anymore (a weird geometry configuration would be needed for that)

            for (int j = 0; j < n_bedges; j++) {
                if (counted[j]) {
                    continue;
                }

                UnorderedPair<Integer, Integer> edge = boundEdges.get(j);
                if (edge.v1 == searchVert) {
                    sortedEdges.add(edge.v2);
                    searchVert = edge.v2;
                    counted[j] = true;
                } else if (edge.v2 == searchVert) {
                    sortedEdges.add(edge.v1);
                    searchVert = edge.v1;
                    counted[j] = true;
                }
            }
        }

        // the boundary edges are now ordered as a chain of points; build the
        // closing geometry below the terrain, extended or not

        List<Double> vertsExtended = new ArrayList<Double>();
        List<Integer> facesExtended = new ArrayList<Integer>();
        for (double vert : vertValues) {
            vertsExtended.add(vert);
        }
        for (int faceIx : faces) {
            facesExtended.add(faceIx);
        }

        // determine the new zmin from the one defined in the document
        // or set default values for when not specified.

        Double zminSpecified = rec.getDouble("ZMIN", false);

        // nguard is a depth of six cells. deltaZ is the largest six-cell height over all meshes,
        // and zmin2 is the lowest mesh bottom minus that mesh's own six cells. Example: one mesh
        // from z = 0 to 10 with 20 cells has cells of 0.5, so deltaZ = 3 and zmin2 = -3.
        double zmin2 = Double.MAX_VALUE, deltaZ = 0;

        int nguard = 6;
        for (MeshData mesh : d_meshes) {
            deltaZ = Double.max(deltaZ,
                            ((double) nguard / mesh.meshIJK.get(2)) * (mesh.meshXB[1].z() - mesh.meshXB[0].z()));
            zmin2 = Double.min(zmin2,
                            mesh.meshXB[0].z() - ((double) nguard / mesh.meshIJK.get(2)) * (mesh.meshXB[1].z() - mesh.meshXB[0].z()));
        }

        double zhi = -Double.MAX_VALUE, zlow = Double.MAX_VALUE;
        for (int i = 0; i < numPoints; i++) {
            zhi = Math.max(zhi, vertValues.get(3 * i + 2));
            zlow = Math.min(zlow, vertValues.get(3 * i + 2));
        }
        // The floor zlow is the lower of the lowest terrain point minus deltaZ and zmin2. With a
        // lowest point of 1 and the mesh above, that is min(1 - 3, -3) = -3. ZMIN can only lower
        // it further.
        zlow = Math.min(zlow - deltaZ, zmin2);

        if (zminSpecified != null) {
            zlow = Math.min(zlow, zminSpecified);
        }

        // A missing ZVAL_HORIZON becomes a value above 1E20, which sets zval_factor to 0, so rail
        // points copy the height of their boundary vertex. A horizon of at most 1E20 keeps the
        // factor at 1 and puts every rail point at that height.
        Double zvalHorizon = rec.getDouble("ZVAL_HORIZON", true);
        if (zvalHorizon == null) {
            zvalHorizon = 1.0009999999999998E20;
        }
        double zval_factor = 1.0;
        if (zvalHorizon > 1E20) {
            zval_factor = 0.0;
        }

        if (shouldExtend) {
            // if the extension is requested, extend 4 "rails" until the boundaries
            // of the meshes (we'll put many points along each rail for numerical stability)

            // determine the bounding box of all meshes
            double xlow = Double.MAX_VALUE, xhi = -Double.MAX_VALUE,
                            ylow = Double.MAX_VALUE, yhi = -Double.MAX_VALUE;

            // Outer x and y bounds over all meshes; the rails run along this rectangle.
            for (MeshData mesh : d_meshes) {
                xlow = Math.min(xlow, mesh.meshXB[0].x());
                xhi = Math.max(xhi, mesh.meshXB[1].x());
                ylow = Math.min(ylow, mesh.meshXB[0].y());
                yhi = Math.max(yhi, mesh.meshXB[1].y());
            }

            // B_IND holds the boundary chain twice in a row, plus a closing repeat of its first
            // vertex, so loops may run past n_bedges without wrapping. E_IND and F_IND use the
            // same positions for the rail vertex and the floor vertex that match each boundary
            // vertex.
            int[] B_IND = new int[2 * n_bedges + 1];
            int[] E_IND = new int[2 * n_bedges + 1];
            int[] F_IND = new int[2 * n_bedges + 1];

            for (int i = 0; i < n_bedges; i++) {
                B_IND[i] = sortedEdges.get(i);
                B_IND[i + n_bedges] = sortedEdges.get(i);
            }

            B_IND[2 * n_bedges] = sortedEdges.get(0); // the beginning and end are the same obviously

            // Rectangle corners in counter-clockwise order seen from above, starting at (xhi,
            // ylow) and repeating it at the end so that corner icpt+1 always exists.
            Point2d[] corners = new Point2d[5];

            corners[0] = new Point2d(xhi, ylow);
            corners[1] = new Point2d(xhi, yhi);
            corners[2] = new Point2d(xlow, yhi);
            corners[3] = new Point2d(xlow, ylow);
            corners[4] = new Point2d(xhi, ylow);

            int nearestBounds[] = new int[5]; // last element is the first one shifted by n_bedges to make
                                              // the logic below valid

            for (int i = 0; i < 4; i++) {
                double minDistance = Double.MAX_VALUE;
                int nearestBoundIx = -1;

                for (int j = 0; j < n_bedges; j++) {
                    int vertIx = sortedEdges.get(j); // the vertex to be tested
                    Point2d testPt = new Point2d(vertValues.get(3 * (vertIx - 1)), vertValues.get(3 * (vertIx - 1) + 1));
                    double testDistance = testPt.distance(corners[i]);

                    if (testDistance < minDistance) {
                        nearestBoundIx = j;
                        minDistance = testDistance;
                    }
                }

                nearestBounds[i] = nearestBoundIx;
            }

            // check for the wrap-around condition. If it is detected, we artificially continue the
            // counting above n_boundEdges to make the iterations in subsequent loops more natural

            for (int i = 1; i < 4; i++) {
                if (nearestBounds[i] < nearestBounds[i - 1]) {
                    nearestBounds[i] += n_bedges;
                }

            }

            // Position 4 is position 0 one full loop later (75 in the example above), so each of
            // the four sides spans the chain steps up to the next corner.
            nearestBounds[4] = nearestBounds[0] + n_bedges;

            // at this point, we should have 5 points, 4 corners + the first one again to avoid
            // some indexing issue. The nearestBounds array contains the indices of the closest
            // points to the corners. If we say nearestBounds = [100 110 120 130 100], then it
            // means that corner 1 should match the edge nodes index 100, corner 2 edge nodes
            // index 110, etc. The last element being the same as the first one makes iterating
            // easier below.

            int ij = numPoints; // keeping track of the index

            // rails
            for (int icpt = 0; icpt < 4; icpt++) {
                // ije boundary vertices belong to this side, so the side is divided into ije equal
                // steps, each getting one rail point starting at the corner; disti is the step
                // length.
                int ije = nearestBounds[icpt + 1] - nearestBounds[icpt];

                // compute the direction and number of rail points
                double disti = corners[icpt].distance(corners[icpt + 1]) / ije;
                int j = 0;
                // the following arrays give the directions coefficients to add points on the
                // rail

                // e.g. if we are at icpt==1, then we need to add moving in the minus-x direction
                // to get to the next corner

                int verxy_i[] = new int[]{0, -1, 0, 1};
                int verxy_j[] = new int[]{1, 0, -1, 0};

                for (int i = nearestBounds[icpt]; i < nearestBounds[icpt + 1]; i++) {
                    double x = corners[icpt].x + disti * verxy_i[icpt] * j;
                    double y = corners[icpt].y + disti * verxy_j[icpt] * j;

                    // ZVAL is either the prescribed terrain height or ZVAL_HORIZON
                    double z = (1.0 - zval_factor) * vertValues.get(3 * (B_IND[i] - 1) + 2) + zval_factor * zvalHorizon;

                    vertsExtended.add(x);
                    vertsExtended.add(y);
                    vertsExtended.add(z);

                    // E_IND records the 0-based index of each new rail vertex, numbered on from
                    // numPoints; the faces later add one to make it 1-based.
                    E_IND[i] = ij;
                    ij += 1;
                    j += 1;
                }

            }

            // Closes the rail loop, so position nearestBounds[4] refers back to the first rail
            // vertex.
            E_IND[nearestBounds[4]] = E_IND[nearestBounds[0]];

            // this is the plane at zlow
            double x_center = 0, y_center = 0;
            for (int icpt = 0; icpt < 4; icpt++) {

                for (int i = nearestBounds[icpt]; i < nearestBounds[icpt + 1]; i++) {
                    double x = vertsExtended.get(3 * E_IND[i]);
                    double y = vertsExtended.get(3 * E_IND[i] + 1);
                    double z = zlow;

                    vertsExtended.add(x);
                    vertsExtended.add(y);
                    vertsExtended.add(z);

                    F_IND[i] = ij;

                    x_center += vertsExtended.get(3 * E_IND[i]);
                    y_center += vertsExtended.get(3 * E_IND[i] + 1);

                    ij += 1;
                }
            }

            F_IND[nearestBounds[4]] = F_IND[nearestBounds[0]];

            // The centre is added at 0-based index ij; after the increment, ij is its 1-based
            // number, used directly in the fan faces below.
            vertsExtended.add(x_center / n_bedges);
            vertsExtended.add(y_center / n_bedges);
            vertsExtended.add(zlow);

            ij += 1;

            // create the faces for the sides, namely making triangles connecting the
            // terrain nodes with the prescribed boundaries
            int ijf = numFaces;
            for (int icpt = 0; icpt < 4; icpt++) {
                for (int i = nearestBounds[icpt]; i < nearestBounds[icpt + 1]; i++) {

                    int i1 = E_IND[i] + 1;
                    int i2 = E_IND[i + 1] + 1;
                    // This uses the boundary entries at i+1 and i, like the other branch.
                    int i3 = B_IND[(i + 1)];
                    int i4 = B_IND[i];
                    facesExtended.add(i1);
                    facesExtended.add(i2);
                    facesExtended.add(i3);
                    if (!isBinaryFile) {
                        facesExtended.add(0);
                    }

                    ijf += 1;

                    facesExtended.add(i1);
                    facesExtended.add(i3);
                    facesExtended.add(i4);
                    if (!isBinaryFile) {
                        facesExtended.add(0);
                    }

                    ijf += 1;

                }
            }

            // faces connecting the rails down to the zlow plane
            for (int icpt = 0; icpt < 4; icpt++) {
                for (int i = nearestBounds[icpt]; i < nearestBounds[icpt + 1]; i++) {

                    int i1 = F_IND[i] + 1;
                    int i2 = F_IND[i + 1] + 1;
                    int i3 = E_IND[i + 1] + 1;
                    int i4 = E_IND[i] + 1;
                    facesExtended.add(i1);
                    facesExtended.add(i2);
                    facesExtended.add(i3);
                    if (!isBinaryFile) {
                        facesExtended.add(0);
                    }
                    ijf += 1;

                    facesExtended.add(i1);
                    facesExtended.add(i3);
                    facesExtended.add(i4);
                    if (!isBinaryFile) {
                        facesExtended.add(0);
                    }
                    ijf += 1;

                }
            }

            // triangular faces towards the "center"
            for (int icpt = 0; icpt < 4; icpt++) {
                for (int i = nearestBounds[icpt]; i < nearestBounds[icpt + 1]; i++) {

                    int i1 = F_IND[i] + 1;
                    int i2 = ij;
                    int i3 = F_IND[i + 1] + 1;
                    facesExtended.add(i1);
                    facesExtended.add(i2);
                    facesExtended.add(i3);
                    if (!isBinaryFile) {
                        facesExtended.add(0);
                    }
                    ijf += 1;

                }
            }

        } else {
            // without extension, close the terrain with side walls down to zlow and a bottom plane

            int[] B_IND = new int[n_bedges + 1];

            // Without extension only n_bedges positions plus one closing repeat are needed, since
            // no loop runs past the end of the chain.
            int[] F_IND = new int[n_bedges + 1];

            for (int i = 0; i < n_bedges; i++) {
                B_IND[i] = sortedEdges.get(i);
            }

            B_IND[n_bedges] = B_IND[0]; // this is to make things naturally iterable below
                        
            // B_IND stores the boundary vertex of edge i, F_IND the matching vertex on the zlow plane

            // this is the plane at zlow
            int ij = numPoints; // create a new number for indexing

            double xCenter = 0, yCenter = 0;
            for (int i = 0; i < n_bedges; i++) {
                // Boundary vertex numbers are 1-based, so B_IND[i] - 1 addresses their
                // coordinates; the floor vertex keeps x and y and drops to zlow.
                double x = vertValues.get(3 * (B_IND[i] - 1));
                double y = vertValues.get(3 * (B_IND[i] - 1) + 1);
                double z = zlow;

                vertsExtended.add(x);
                vertsExtended.add(y);
                vertsExtended.add(z);

                F_IND[i] = ij;

                xCenter += x;
                yCenter += y;
                ij += 1;

            }

            F_IND[n_bedges] = F_IND[0]; // to make the next loop natural

            // add 1 more point which is the center of this plane

            vertsExtended.add(xCenter / n_bedges);
            vertsExtended.add(yCenter / n_bedges);
            vertsExtended.add(zlow);

            // add the triangles along the side of the plane (the side of the
            // original surface on that plane actually, perpendicular to it)
            ij += 1;

            // Walls: each boundary step gives a quad from two floor vertices (0-based, +1) and two
            // boundary vertices, split into two triangles.
            int ijf = numFaces;
            for (int i = 0; i < n_bedges; i++) {

                int i1 = F_IND[i] + 1;
                int i2 = F_IND[i + 1] + 1;
                int i3 = B_IND[(i + 1)];
                int i4 = B_IND[i];
                facesExtended.add(i1);
                facesExtended.add(i2);
                facesExtended.add(i3);
                if (!isBinaryFile) {
                    facesExtended.add(0); // surface index 0
                }
                ijf += 1;

                facesExtended.add(i1);
                facesExtended.add(i3);
                facesExtended.add(i4);
                if (!isBinaryFile) {
                    facesExtended.add(0); // surface index 0
                }
                ijf += 1;

            }

            // close below
            for (int i = 0; i < n_bedges; i++) {

                // Floor fan around the centre point, whose 1-based number is ij after the
                // increment above.
                int i1 = F_IND[i] + 1;
                int i2 = ij;
                int i3 = F_IND[i + 1] + 1;
                facesExtended.add(i1);
                facesExtended.add(i2);
                facesExtended.add(i3);
                if (!isBinaryFile) {
                    facesExtended.add(0);
                }
                ijf += 1;
            }

        }

        // finalize the mesh and store it.

        Point3d[] vertices = new Point3d[vertsExtended.size() / 3];
        for (int i = 0; i < vertsExtended.size() / 3; i++) {
            vertices[i] = new Point3d(vertsExtended.get(3 * i), 
                                      vertsExtended.get(3 * i + 1),
                                      vertsExtended.get(3 * i + 2));
        }
        
        // Stride of four values per face for text input, three for binary. Example: 100 text faces
        // plus 40 added faces give 560 values and 140 faces.
        int numFacesExt = facesExtended.size() / facesExtendedIter;

        surfs = new Surface[numFacesExt];
        int[] indices = new int[3 * numFacesExt];
        int surfIx = 0, indicesIx = 0;
        for (int i = 0; i < facesExtended.size(); i += facesExtendedIter) {
            // Converts the 1-based vertex numbers to the 0-based indices Mesh uses.
            indices[indicesIx++] = (facesExtended.get(i) - 1);
            indices[indicesIx++] = (facesExtended.get(i + 1) - 1);
            indices[indicesIx++] = (facesExtended.get(i + 2) - 1);

            if (!isBinaryFile) {
                int surf = facesExtended.get(i + 3);
                // Surface index 0, which includes every face added above, takes the first listed
                // surface if there is one, and otherwise the default material.
                if (surf == 0) {
                    if (uniqueSurfs.size() > 0) {
                        surfs[surfIx] = uniqueSurfs.get(0);
                    } else {
                        surfs[surfIx] = getDefaultMat();
                    }
                } else {
                    // account for the fact that the indices start at 1 in the FDS file
                    surfs[surfIx] = uniqueSurfs.get(surf - 1);
                }

                surfIx++;
            }

        }

        // for a binary file, the surface indices come separately from the faces

        if (isBinaryFile) {
            // For binary input the supplier gives one surface index per original face, mapped like
            // inline indices; the faces beyond those, the added ones, take the first listed
            // surface or the default.
            List<Integer> surfIds = surfIDSupplier.get();
            
            int iter = 0;
            for (int id : surfIds) {
                if (id == 0) {
                    if (uniqueSurfs.size() > 0) {
                        surfs[iter] = uniqueSurfs.get(0);
                    } else {
                        surfs[iter] = getDefaultMat();
                    }
                } else {
                    surfs[iter] = uniqueSurfs.get(id - 1);
                }
                iter++;
            }
            
            // the faces added around and below the terrain get the first surface

            for (int i = iter; i < numFacesExt; i++) {
                if (uniqueSurfs.size() > 0) {
                    surfs[iter] = uniqueSurfs.get(0);
                } else {
                    surfs[iter] = getDefaultMat();
                }
                iter++;
            }

        }

        Mesh tempMesh = new Mesh(vertices, indices, (byte) 2);

        IElemSource<Elements.Orient> faceOrients = Elements.CCW;
        double degree = 60;
        // Normals use a 60-degree crease angle for counter-clockwise faces. With FDS7_DEBUG set,
        // every edge is marked as a crease instead of deriving creases from the normals.
        IElemSource<Vector3d> normalMesh = Elements.generateNormals(tempMesh, faceOrients, Math.toRadians(degree));

        IPropsSrc props = IObstruction.getDisplayProps(surfs, new Color[]{null}, false, GeomUtil.isCullGeom(tempMesh));
        IElemSource<Boolean> creases = EltaBex.FDS7_DEBUG ? Elements.ALL_CREASE
                        : Elements.generateCreasesFromNormals(tempMesh, props, normalMesh, faceOrients);
        elements.setIfNotDefault(Elements.NORMAL, normalMesh);
        elements.setIfNotDefault(Elements.CREASE, creases);

        return new Pair<IGeom, Surface[]>(tempMesh, surfs);
    }

    /**
     * Builds a closed terrain solid from a regular height grid. IJK gives the point counts in x
     * and y, XB the x and y extent, and ZVALS one height per point, row by row with x varying
     * fastest. The grid is triangulated with two triangles per cell, skirted down to a floor at
     * ZLOW either directly or through an outer ring at the meshes' edges, and closed underneath. A
     * single surface is used for the whole solid.
     */
    private Pair<IGeom, Surface[]> parseXYZTerrain(FDSParseRecord rec, IPropertySet elements) throws FDSRecordFormatException {
        Surface[] surfs = null;
        Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

        // SURF_ID6 wins over the other keys and is replaced by the default material. Without
        // SURF_ID, SURF_IDS is required and only its first name is used.
        if (rec.contains("SURF_ID6")) {
            addWarning(rec,
                            String.format(
                                            Intl.intl("Terrain GEOM records do not support %s."),
                                            "SURF_ID6"),
                            String.format(
                                            Intl.intl("%s dropped from record."),
                                            "SURF_ID6"));
            surfs = new Surface[1];
            surfs[0] = getDefaultMat();
        } else if (rec.contains("SURF_ID")) {
            List<String> names = rec.getList("SURF_ID", true);
            Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
            surfs = new Surface[]{surf};
        } else {
            FDSArray<String> names = rec.getArray("SURF_IDS", true);
            Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
            surfs = new Surface[]{surf};
        }

        FDSArray<UnitDouble> xb = rec.getArray("XB", true);
        // XB values are read in metres, and only the first four (the x and y bounds) are used.
        double xb_xMin = xb.get(0).get(SI.METER);
        double xb_xMax = xb.get(1).get(SI.METER);
        double xb_yMin = xb.get(2).get(SI.METER);
        double xb_yMax = xb.get(3).get(SI.METER);

        Double zMin_specified = rec.getDouble("ZMIN");

        // determine the grid size of the terrain
        FDSArray<Integer> terrainIJK = rec.getArray("IJK", true);
        int n_xVals = terrainIJK.get(0);
        int n_yVals = terrainIJK.get(1);

        // At least two points per direction are needed, since the spacings below divide by n - 1.
        if ((n_xVals < 2) || (n_yVals < 2)) {
            throw new FDSRecordFormatException(rec, Intl.intl("Error: IJK(1) and IJK(2) on %GEOM line needs to be at least 2"));
        }

        // read the z values of the terrain
        List<UnitDouble> zValsAsUD = rec.getList("ZVALS", true);
        List<Double> zvals = new ArrayList<Double>();
        for (UnitDouble item : zValsAsUD) {
            zvals.add(item.getValue(SI.METER));
        }


        // validate the data parsed. There should be a z value for every point of the
        // mesh
        // so the number of z values is the product of the number of x values and the
        // number of y values
        int n_zvals = zValsAsUD.size();
        // Example: IJK of 4 and 3 needs exactly 12 ZVALS.
        int numZ_expected = n_xVals * n_yVals;
        if (n_zvals != numZ_expected) {
            throw new FDSRecordFormatException(rec,
                            String.format(Intl.intl("ERROR: Expected %d Z values, found %d"), numZ_expected, n_zvals));
        }

        // prep the terrain "extension" parameters
        boolean extendTerrain = rec.getBoolean("EXTEND_TERRAIN", true);// boolean

        Double zvalHorizon = rec.getDouble("ZVAL_HORIZON", true);
        double zvalFactor = 1.0;
        if (zvalHorizon == null) {
            zvalHorizon = 1.0009999999999998E20;
        }

        if (zvalHorizon > 1e20) {
            zvalFactor = 0.0;
        }

        double XLOW = Double.MAX_VALUE, XHI = -Double.MAX_VALUE,
                        YLOW = Double.MAX_VALUE, YHI = -Double.MAX_VALUE;

        // EXTEND_TERRAIN needs the XB rectangle strictly inside the combined x/y bounds of the
        // meshes; touching or crossing any side throws.
        if (extendTerrain) {
            for (MeshData mesh : d_meshes) {
                XLOW = Math.min(XLOW, mesh.meshXB[0].x());
                XHI = Math.max(XHI, mesh.meshXB[1].x());
                YLOW = Math.min(YLOW, mesh.meshXB[0].y());
                YHI = Math.max(YHI, mesh.meshXB[1].y());
            }

            boolean write_warning = false;
            if (xb_xMin <= XLOW || xb_xMax >= XHI) {
                write_warning = true;
                extendTerrain = false;
            }

            if (xb_yMin <= YLOW || xb_yMax >= YHI) {
                write_warning = true;
                extendTerrain = false;
            }

            if (write_warning) {
                throw new FDSRecordFormatException(rec,
                                Intl.intl("Cannot be extended. When setting EXTEND_TERRAIN= TRUE, make sure it lays entirely within the computational domain"));
            }
        }

        // default zmin below the lowest mesh

        double ZMIN2 = 1E10;
        for (MeshData mesh : d_meshes) {
            ZMIN2 = Math.min(ZMIN2,
                            mesh.meshXB[0].z() - (6.0 / mesh.meshIJK.get(2)) * (mesh.meshXB[1].z() - mesh.meshXB[0].z()));
        }

        double ZHI = Collections.max(zvals);
        double ZLOW = Collections.min(zvals);

        // The floor ZLOW is the lowest height minus 10% of the height range, rounded down, unless
        // ZMIN2 or ZMIN is lower. Example heights 2..12: 2 - 1 = 1, then min(1, -3) = -3.
        ZLOW = Math.min(Math.floor(ZLOW - 0.1 * (ZHI - ZLOW)), ZMIN2);
        if (zMin_specified != null) {
            ZLOW = Math.min(ZLOW, zMin_specified);
        }

        // add all the vertices of the terrain (scaled using the XB coordinates)
        List<Double> verts = new ArrayList<Double>();
        int z_index = 1; // one-based index into zvals
        // Point (i, j), both 1-based, gets the 1-based number (j-1)*n_xVals + i. x runs linearly
        // from xb_xMin at i = 1 to xb_xMax at i = n_xVals; for n_xVals = 3 over 0..10 that gives x
        // = 0, 5, 10.
        for (int j = 1; j <= n_yVals; j++) {
            for (int i = 1; i <= n_xVals; i++) {
                verts.add((xb_xMin * (n_xVals - i) + xb_xMax * (i - 1)) / (n_xVals - 1));
                verts.add((xb_yMin * (n_yVals - j) + xb_yMax * (j - 1)) / (n_yVals - 1));
                verts.add(zvals.get(z_index - 1));
                z_index += 1;
            }
        }

        // collect the one-based indices of the boundary points around the terrain
        int[] B_IND = new int[2 * (n_xVals + n_yVals) - 3];

        // the following is only used when extending terrain
        int[] E_IND = new int[2 * (n_xVals + n_yVals) - 3];

        // this is used for both creating the "fence" for non-extended terrains and also
        // the "fence" along the sides of the extended terrains
        int[] F_IND = new int[2 * (n_xVals + n_yVals) - 3];

        // The rim has 2·(n_x + n_y) - 4 points, and the arrays hold one more for a repeat of the
        // first; a 3 by 3 grid gives 8 rim points and 9 slots. The traversals below list rim
        // points counter-clockwise seen from above: along min y, up max x, back along max y and
        // down min x.
        int bIndIx = 0;
        // one traversal along the x at the min y
        for (int i = 1; i <= n_xVals; i++) {
            B_IND[bIndIx] = i;
            bIndIx++;
        }

        // the second traversal along the y at max x
        for (int j = 2; j <= n_yVals; j++) {
            B_IND[bIndIx] = (j - 1) * n_xVals + n_xVals;
            bIndIx++;
        }

        // third traversal along the x at max y but in negative direction
        for (int i = n_xVals - 1; i >= 1; i--) {
            B_IND[bIndIx] = (n_yVals - 1) * n_xVals + i;
            bIndIx++;
        }

        // fourth traversal along the y at min x
        for (int j = n_yVals - 1; j >= 2; j--) {
            B_IND[bIndIx] = (j - 1) * n_xVals + 1;
            bIndIx++;
        }
        // repeat the first index to make looping trivially
        B_IND[bIndIx] = B_IND[0];

        // IJB is the rim count plus the closing repeat.
        int IJB = bIndIx + 1; // storing the total number of indexes in IJB

        // this part creates the triangles for the surface, two per grid cell.
        int i1, i2, i3, i4;

        List<Integer> faces = new ArrayList<Integer>();
        for (int j = 1; j <= (n_yVals - 1); j++) {
            for (int i = 1; i <= (n_xVals - 1); i++) {
                // For cell (i, j), i1 is lower-left, i2 lower-right, i3 upper-right and i4
                // upper-left, so the triangles (i1, i2, i3) and (i1, i3, i4) wind
                // counter-clockwise seen from above. Indices are written 0-based.
                i1 = (j - 1) * n_xVals + i;
                i2 = i1 + 1;
                i3 = i2 + n_xVals;
                i4 = i3 - 1;

                faces.add(i1 - 1);
                faces.add(i2 - 1);
                faces.add(i3 - 1);

                faces.add(i1 - 1);
                faces.add(i3 - 1);
                faces.add(i4 - 1);

            }
        }

        if (extendTerrain) {

            // this part builds the "sides" of the terrain.
            double DELX = (XHI - XLOW) / (n_xVals - 1);
            double DELY = (YHI - YLOW) / (n_yVals - 1);

            int IJE = 1; // storing the locations when the terrain is "extended" outwards.
            // IJ starts at z_index, which after the grid loop equals n_xVals·n_yVals + 1, the
            // 1-based number of the next vertex; E_IND and F_IND therefore hold 1-based numbers.
            int IJ = z_index;

            for (int i = 1; i <= n_xVals; i++) {
                verts.add(XLOW + DELX * (i - 1));
                verts.add(YLOW);
                // With zvalFactor 0 (no horizon, or one above 1E20) the ring point copies the
                // height of the rim point it faces; otherwise it takes ZVAL_HORIZON.
                verts.add((1d - zvalFactor) * zvals.get(i - 1) + zvalFactor * zvalHorizon);
                E_IND[IJE - 1] = IJ;
                IJE += 1;
                IJ += 1;
            }

            // E_IND[i] is the index of the points located on the outside of the prescribed
            // terrain surface (matching the indexes in B_IND)

            for (int j = 2; j <= n_yVals; j++) {
                verts.add(XLOW + DELX * (n_xVals - 1));
                verts.add(YLOW + DELY * (j - 1));
                verts.add((1d - zvalFactor) * zvals.get((j - 1) * n_xVals + n_xVals - 1) + zvalFactor * zvalHorizon);
                E_IND[IJE - 1] = IJ;
                IJE += 1;
                IJ += 1;
            }

            for (int i = n_xVals - 1; i >= 1; i--) {
                verts.add(XLOW + DELX * (i - 1));
                verts.add(YLOW + DELY * (terrainIJK.get(1) - 1));
                verts.add((1d - zvalFactor) * zvals.get((n_yVals - 1) * n_xVals + i - 1) + zvalFactor * zvalHorizon);
                E_IND[IJE - 1] = IJ;
                IJE += 1;
                IJ += 1;
            }

            for (int j = n_yVals - 1; j >= 2; j--) {
                verts.add(XLOW);
                verts.add(YLOW + DELY * (j - 1));
                verts.add((1 - zvalFactor) * zvals.get((j - 1) * n_xVals + 1 - 1) + zvalFactor * zvalHorizon);
                E_IND[IJE - 1] = IJ;
                IJE += 1;
                IJ += 1;
            }

            // ensures the last index is the duplicate of the first
            E_IND[IJE - 1] = E_IND[0];

            // Floor points go below each ring point. For a 1-based number E, its x and y sit at
            // flat indices 3E-3 and 3E-2.
            for (int i = 1; i <= IJE - 1; i++) {
                verts.add(verts.get(3 * E_IND[i - 1] - 2 - 1));
                verts.add(verts.get(3 * E_IND[i - 1] - 1 - 1));
                verts.add(ZLOW);
                F_IND[i - 1] = IJ;
                IJ += 1;

            }

            // ensures the last index is the duplicate of the first
            F_IND[IJE - 1] = F_IND[0];

            // faces between the terrain boundary and the extended boundary

            for (int i = 1; i <= 2 * (n_xVals + n_yVals) - 4; i++) {
                // Quads between consecutive ring and rim points, two triangles each, around all
                // 2·(n_x + n_y) - 4 rim steps. The closing repeats in both arrays let the last
                // step wrap to the first point.
                i1 = E_IND[i - 1];
                i2 = E_IND[i + 1 - 1];
                i3 = B_IND[(i + 1) - 1];
                i4 = B_IND[i - 1];


                faces.add(i1 - 1);
                faces.add(i2 - 1);
                faces.add(i3 - 1);

                faces.add(i1 - 1);
                faces.add(i3 - 1);
                faces.add(i4 - 1);
            }

            // faces between the extended boundary and the zlow plane
            for (int i = 1; i <= 2 * (n_xVals + n_yVals) - 4; i++) {

                // Second band, from the floor points up to the ring points, built the same way.
                i1 = F_IND[i - 1];
                i2 = F_IND[i + 1 - 1];
                i3 = E_IND[i + 1 - 1];
                i4 = E_IND[i - 1];

                faces.add(i1 - 1);
                faces.add(i2 - 1);
                faces.add(i3 - 1);

                faces.add(i1 - 1);
                faces.add(i3 - 1);
                faces.add(i4 - 1);

            }

        } else {
            // the case when the terrain is not extended. Below panels the whole terrain
            // with a
            // big surface at a very low z value.

            int IJ = z_index;

            // Without extension the floor points sit straight below the rim points themselves.
            for (int i = 1; i <= IJB - 1; i++) {
                verts.add(verts.get(3 * B_IND[i - 1] - 2 - 1));
                verts.add(verts.get(3 * B_IND[i - 1] - 1 - 1));
                verts.add(ZLOW);
                F_IND[i - 1] = IJ;
                IJ += 1;
            }

            // ensures the last index is the duplicate of the first
            F_IND[bIndIx] = F_IND[0];

            // faces between the terrain boundary and the zlow plane

            for (int i = 1; i <= 2 * (n_xVals + n_yVals) - 4; i++) {
                i1 = F_IND[i - 1];
                i2 = F_IND[i + 1 - 1];
                i3 = B_IND[(i + 1) - 1];
                i4 = B_IND[i - 1];

                faces.add(i1 - 1);
                faces.add(i2 - 1);
                faces.add(i3 - 1);

                faces.add(i1 - 1);
                faces.add(i3 - 1);
                faces.add(i4 - 1);
            }

        }

        // bottom plane at zlow
        i1 = F_IND[0];
        i2 = F_IND[1];
        i3 = F_IND[2 * (n_xVals + n_yVals) - 3 - 1 - 1];

        faces.add(i2 - 1);
        faces.add(i1 - 1);
        faces.add(i3 - 1);

        for (int i = 2; i <= (2 * (n_xVals + n_yVals) - 6) / 2; i++) {
            i1 = F_IND[i - 1];
            i2 = F_IND[i + 1 - 1];
            i3 = F_IND[2 * (n_xVals + n_yVals) - 3 - i - 1];
            i4 = F_IND[2 * (n_xVals + n_yVals) - 2 - i - 1];

            faces.add(i2 - 1);
            faces.add(i1 - 1);
            faces.add(i4 - 1);

            faces.add(i2 - 1);
            faces.add(i4 - 1);
            faces.add(i3 - 1);
        }

        int i = (2 * (n_xVals + n_yVals) - 4) / 2;
        i1 = F_IND[i - 1];
        i2 = F_IND[i + 1 - 1];
        i3 = F_IND[i + 2 - 1];
        faces.add(i2 - 1);
        faces.add(i1 - 1);
        faces.add(i3 - 1);

        // Face values are already 0-based and are copied unchanged.
        int[] indicies = new int[faces.size()];
        for (i = 0; i < faces.size(); i++) {
            indicies[i] = faces.get(i);
        }

        Point3d[] verts3d = new Point3d[verts.size() / 3];
        int m = 0;
        while (m < verts.size()) {
            int vix = m / 3;
            verts3d[vix] = new Point3d(verts.get(m++), verts.get(m++), verts.get(m++));
        }
        
        Mesh tempMesh = new Mesh(verts3d, indicies, (byte) 2);

        // notice the elements for normals and crease info
        IElemSource<Elements.Orient> faceOrients = Elements.CCW;
        double degree = 60;
        // Normals and creases are built as for the other meshes, with a 60-degree crease angle and
        // counter-clockwise winding.
        IElemSource<Vector3d> normalMesh = Elements.generateNormals(tempMesh, faceOrients, Math.toRadians(degree));

        IPropsSrc props = IObstruction.getDisplayProps(surfs, new Color[]{null}, false, GeomUtil.isCullGeom(tempMesh));
        IElemSource<Boolean> creases = Elements.generateCreasesFromNormals(tempMesh, props, normalMesh, faceOrients);
        elements.setIfNotDefault(Elements.NORMAL, normalMesh);
        elements.setIfNotDefault(Elements.CREASE, creases);

        IGeom geom = tempMesh;
        return new Pair<IGeom, Surface[]>(geom, surfs);
    }

    /**
     * Builds a prism by extruding the polygon listed in POLY (1-based numbers into VERTS) along
     * its plane normal by EXTRUDE. The polygon must have distinct, non-coincident, coplanar
     * vertices that form a simple polygon, and any violation throws. With three SURF_IDS the
     * surface array has POLY length + 2 entries: entry 0 and entry 2 in the first two slots, and
     * entry 1 in all remaining slots.
     */
    private Pair<IGeom, Surface[]> parseExtrudedPolygon(FDSParseRecord rec) throws FDSRecordFormatException {

        // Tolerance for a zero extrusion length and for coincident vertices.
        double geomEPS = 1e-12;
        UnitDouble extrude = rec.getUnitDouble("EXTRUDE");
        List<Integer> poly = rec.getList("POLY", true);
        List<Double> verts = rec.getList("VERTS", true);
        // Starts as the default material, which stays when no SURF key is given.
        Surface[] surfs = {getDefaultMat()};
        Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

        // If series of if statements for SURF_IDs, default material if not properly
        // declared
        if (rec.contains("SURF_ID6")) {
            addWarning(rec,
                            String.format(
                                            Intl.intl("Extruded polygon GEOM records do not support %s."),
                                            "SURF_ID6"),
                            String.format(
                                            Intl.intl("%s dropped from record."),
                                            "SURF_ID6"));
            surfs = new Surface[1];
            surfs[0] = getDefaultMat();
        } else if (rec.contains("SURF_ID")) {
            List<String> names = rec.getList("SURF_ID", true);
            Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
            surfs = new Surface[]{surf};
        } else if (rec.contains("SURF_IDS")) {
            FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
            // Anything other than exactly three names is warned about and replaced by the default
            // material.
            if (surfIDs.getTotalLength() != 3) { //Should support 3 surfaces
                addWarning(rec,
                                String.format(
                                                Intl.intl("%s only supports 3 elements."),
                                                "SURF_IDS"),
                                String.format(
                                                Intl.intl("%s dropped from record."),
                                                "SURF_IDS"));
                surfs = new Surface[1];
                surfs[0] = getDefaultMat();
            } else {

                surfs = new Surface[poly.size() + 2];

                surfs[0] = getSurfaceSafe(rec, surfIDs.get(0), surfFilter);
                surfs[1] = getSurfaceSafe(rec, surfIDs.get(2), surfFilter);

                Surface rest = getSurfaceSafe(rec, surfIDs.get(1), surfFilter);
                for (int i = 2; i < surfs.length; i++) {
                    surfs[i] = rest;
                }
            }
        }

        //Verticies to point 3d vectors
        List<Point3d> vertPoints = new ArrayList<Point3d>();
        // Coordinates are taken three at a time, so POLY number k refers to vertPoints entry k-1.
        for (int i = 0; i < verts.size(); i = i + 3) {
            vertPoints.add(new Point3d(verts.get(i), verts.get(i + 1), verts.get(i + 2)));
        }

        // Extrusion distance is defined and not zero
        if (Math.abs(extrude.get(Geometry.LU)) < geomEPS) {
            // Lengths below geomEPS in length units count as zero; negative values pass and scale
            // the normal the opposite way.
            throw new FDSRecordFormatException(
                            "Extruded polygon GEOM: "
                                            + "Extrusion distance in EXTRUDE field not defined or zero."
                                            + " Define EXTRUDE value in &GEOM.");
        }

        // the polyline cannot use more indices than there are vertices
        if (poly.size() > vertPoints.size()) {
            throw new FDSRecordFormatException(
                            "Extruded polygon GEOM: "
                                            + "Number of POLY indexes ("
                                            + poly.size() + ") is greater than"
                                            + " the number of VERTS (" + verts.size() + ").");
        }

        // all indices are unique and vertices form a segment with a length higher than
        // EPS
        // to avoid aligned vertices
        for (int j = 0; j < poly.size(); j = j + 1) {
            Vector3d v1;

            // Every pair of polygon entries is compared once, so n entries take n(n-1)/2 checks.
            // Equal numbers, or positions closer than geomEPS, throw.
            for (int i = j + 1; i < poly.size(); i = i + 1) {
                if (poly.get(i).equals(poly.get(j))) {
                    throw new FDSRecordFormatException(
                                    "Extruded polygon GEOM: "
                                                    + "Repeated vertex " + poly.get(i)
                                                    + " in Polyline");
                }
                v1 = Util3D.vector(vertPoints.get(poly.get(i) - 1), vertPoints.get(poly.get(j) - 1));
                if (v1.length() < geomEPS) {
                    throw new FDSRecordFormatException(
                                    "Extruded polygon GEOM: "
                                                    + "Vertices " + poly.get(i) + " and " + poly.get(j)
                                                    + " have the same position");
                }
            }

        }

        // all vertexes of the polygon belong to the same plane
        Point3d polyVerts[] = new Point3d[poly.size()];
        for (int i = 0; i < poly.size(); i++) {
            polyVerts[i] = vertPoints.get(poly.get(i) - 1);
        }

        // Coplanarity and the simple-polygon plane both use a tolerance of 0.001.
        boolean planesOrNot = Util3D.areCoplanar(0.001, polyVerts);
        if (!planesOrNot) {
            throw new FDSRecordFormatException(
                            "Extruded polygon GEOM: not"
                                            + " all verticies are on the same plane");
        }

        // if they belong to the same plane, they create a non self intersecting closed
        // area
        Plane3d polyPlane = Util3D.simplePolygonPlane(Arrays.asList(polyVerts), false, 0.001);
        if (polyPlane == null) {
            throw new FDSRecordFormatException(
                            "Extruded polygon GEOM: Issue with verts, check their definition");
        }

        IPolygon polyObj = PolyUtil.newPoly(polyVerts);

        // The extrusion vector is the polygon plane's normal scaled by EXTRUDE in length units.
        Vector3d extrudeVec = polyPlane.getNormal();
        extrudeVec.scale(extrude.get(Geometry.LU));

        ExtrudedPoly extPoly = new ExtrudedPoly(polyObj, extrudeVec);

        return new Pair<IGeom, Surface[]>(extPoly, surfs);
    }

    /**
     * Solid from VERTS (three coordinates per vertex) and FACES (three 1-based vertex numbers plus
     * a surface index per triangle). Surface index 0 gives the default material, and k gives the
     * k-th name from SURF_ID, SURF_IDS or SURF_ID6. An empty VERTS or FACES list yields the empty
     * geometry with no surfaces.
     */
    private Pair<IGeom, Surface[]> parseUnstructuredSolid(FDSParseRecord rec, IPropertySet elements) throws FDSRecordFormatException {
        List<Integer> faces = rec.getList("FACES", true);
        List<Double> vertComps = rec.getList("VERTS", true);

        IGeom geom = EmptyGeom.INSTANCE;
        Surface[] surfs = new Surface[0];
        List<Surface> uniqueSurfs = new ArrayList<Surface>();

        if (faces.isEmpty() || vertComps.isEmpty()) {
            // No geometry to parse if either field is missing or empty

        } else {
            if (rec.contains("SURF_ID")) {
                uniqueSurfs = getUniqueSurfs(rec);
            } else if (rec.contains("SURF_IDS")) {
                FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
                for (int i = 0; i < 3; i++) {
                    uniqueSurfs.add(getSurfaceSafe(rec, surfIDs.get(i), Obstruction.getSurfaceFilter()));
                }
            } else if (rec.contains("SURF_ID6")) {
                FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);
                for (int i = 0; i < 6; i++) {
                    uniqueSurfs.add(getSurfaceSafe(rec, surfIDs.get(i), Obstruction.getSurfaceFilter()));
                }
            }

            Point3d[] verts = new Point3d[vertComps.size() / 3];
            int m = 0;
            while (m < vertComps.size()) {
                int vix = m / 3;
                verts[vix] = new Point3d(vertComps.get(m++), vertComps.get(m++), vertComps.get(m++));
            }

            // Each triangular face need 3 ints value + one for the material index.
            int nfaces = faces.size() / 4;
            surfs = new Surface[nfaces];
            int soffset = 0;

            int[] indices = new int[nfaces * 3];
            int ioffset = 0;

            // m1 advances four times per face; each face writes three 0-based indices and one
            // surface.
            for (int m1 = 0; m1 < faces.size();) {
                indices[ioffset++] = (faces.get(m1++)) - 1;
                indices[ioffset++] = (faces.get(m1++)) - 1;
                indices[ioffset++] = (faces.get(m1++)) - 1;

                int isurf = faces.get(m1++);
                // FDS convention: if material index is 0,
                // it uses the default dummy material; otherwise translate to
                // zero-index, assuming the input is valid.
                surfs[soffset++] = (isurf == 0) ? getDefaultMat() : uniqueSurfs.get(isurf - 1);
            }

            // notice the elements for normals and crease info
            Mesh tempMesh = new Mesh(verts, indices, (byte) 2);
            IElemSource<Elements.Orient> faceOrients = Elements.CCW;
            double degree = 60;
            IElemSource<Vector3d> normalMesh = Elements.generateNormals(tempMesh, faceOrients, Math.toRadians(degree));

            IPropsSrc props = IObstruction.getDisplayProps(surfs, new Color[]{null}, false, GeomUtil.isCullGeom(tempMesh));
            // As for terrain, FDS7_DEBUG marks every edge as a crease instead of deriving creases
            // from the normals.
            IElemSource<Boolean> creases = EltaBex.FDS7_DEBUG ? Elements.ALL_CREASE
                            : Elements.generateCreasesFromNormals(tempMesh, props, normalMesh, faceOrients);
            elements.setIfNotDefault(Elements.NORMAL, normalMesh);
            elements.setIfNotDefault(Elements.CREASE, creases);
            geom = tempMesh;
        }

        return new Pair<IGeom, Surface[]>(geom, surfs);
    }

    /*Semantic Chunk Methods*/
    private static boolean isBinGeom(FDSParseRecord rec) {
        return rec.contains("BINARY_FILE");
    }

    private static boolean isBlock(FDSParseRecord rec) {
        // The terrain keys exclude the block test, because a ZVALS terrain also carries XB.
        return rec.contains("XB") && !rec.contains("ZVALS") && !rec.contains("IS_TERRAIN");
    }

    private static boolean isSphere(FDSParseRecord rec) {
        return rec.contains("SPHERE_ORIGIN");
    }

    private static boolean isCylinder(FDSParseRecord rec) {
        return rec.contains("CYLINDER_LENGTH");
    }

    private static boolean isTerrainWithZvals(FDSParseRecord rec) {
        return rec.contains("ZVALS");
    }

    private static boolean isTerrainWithVertsandFaces(FDSParseRecord rec) {
        return rec.contains("IS_TERRAIN");
    }

    private static boolean isExtrudedPoly(FDSParseRecord rec) {
        return rec.contains("EXTRUDE");
    }

    /**
     * Grid data of one MESH record: meshXB holds two corner points, index 0 used as the lower and
     * index 1 as the upper bound, and meshIJK the cell counts in x, y and z.
     */
    private static class MeshData {

        private final FDSArray<Integer> meshIJK;
        private final UnitPoint3D[] meshXB;

        public MeshData(FDSArray<Integer> meshIJK, UnitPoint3D[] meshXB) {
            this.meshIJK = meshIJK;
            this.meshXB = meshXB;
        }

        public double getMeshDx() {
            // Cell width in x, the extent divided by the x cell count; 0..10 with 100 cells gives
            // 0.1.
            return (meshXB[1].x() - meshXB[0].x()) / meshIJK.get(0);
        }

    }
}
