/*
 * Turns GEOM and MESH input records into obstruction objects that carry triangle or extruded
 * geometry and per-face surfaces. process stores each MESH record's cell counts and bounds in
 * d_meshes. For each GEOM it picks one builder from the fields the record contains: binary file,
 * XB block, sphere, cylinder, ZVALS terrain, VERTS/FACES terrain, extruded polygon, or else a
 * plain VERTS/FACES solid. Each builder returns the geometry with its surfaces and may write
 * normals and creases into a shared element property set; process then adds an optional MOVE
 * transform, builds a node and registers an Obstruction. The sphere and terrain builders read
 * d_meshes, so only MESH records processed before a GEOM affect it.
 */
package eltabex.io.fds.v7.parsers;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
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

public class GeomParser extends AFDSObjParser {

  /**
   * Node and optimized surfaces per GEOM ID. A later record with the same ID replaces the earlier
   * value but keeps its original insertion position. Records without an ID all use the key "Geom",
   * so they replace each other.
   */
  private final Map<String, Pair<IGeomNode, Surface[]>> d_components = new LinkedHashMap<>();
  /**
   * Supplies the transform for each MOVE_ID reference.
   */
  private final MoveParser d_move;
  /**
   * Grid counts and XB corners of every MESH record seen so far, in reading order; the sphere and
   * terrain builders read them for cell size, domain extent and base depth.
   */
  private List<MeshData> d_meshes = new ArrayList<>();

  public GeomParser(FDS7ParsingInfo parsingInfo, MoveParser move) {
    super(parsingInfo);

    d_move = move;
  }

  @Override
  public void getRecordTypes(Set<String> types) {
    // Both record types are claimed, but only GEOM records produce objects.
    types.add("GEOM");
    types.add("MESH");

  }

  /**
   * Reports no unsupported fields for either record type.
   */
  @Override
  public void getUnsupportedFields(String type,
      Map<String, String> unsupportedFields) {

  }

  /**
   * Returns true for every record it receives, both MESH and GEOM.
   */
  @Override
  protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

    // MESH records only add to d_meshes, which is what lets GEOM records processed later see the
    // domain.
    if (rec.getType().equals("MESH")) {
      UnitPoint3D[] meshXB = parseXB(rec, "MESH", "XB", true);
      FDSArray<Integer> meshIJK = rec.getArray("IJK", true);

      d_meshes.add(new MeshData(meshIJK, meshXB));

      return true;
    }

    IGeom geom = EmptyGeom.INSTANCE;
    Surface[] surfs = new Surface[0];

    // Records without an ID share the name "Geom".
    String id = rec.getString("ID");
    if (id == null) {
      id = "Geom";
    }

    // Builders write normals and creases into this set; it is finalized once, after the branch
    // below.
    IPropertySet elements = Elements.newElements();

    // The branch order decides the type when a record has several deciding fields. For example, a
    // record with both XB and ZVALS skips the block branch and becomes a ZVALS terrain, and a
    // record with SPHERE_ORIGIN and EXTRUDE builds a sphere. A record matching none of the tests
    // falls to the unstructured VERTS/FACES solid.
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
      // Spheres get the NO_CREASE value explicitly; the sphere builder itself sets only the
      // normals.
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

      Pair<IGeom, Surface[]> unstructuredSolid = parseUnstructuredSolid(rec, elements);
      geom = unstructuredSolid.v1;
      surfs = unstructuredSolid.v2;
    }

    ITransform xform = TransformUtil.IDENTITY;
    // MOVE_ID looks up a transform from the MOVE parser; an unknown ID adds a warning, and the
    // GEOM is still created.
    String idMove = rec.getString("MOVE_ID");
    if (idMove != null) {
      xform = d_move.getTransform(idMove);
      if (xform == null) {
        addWarning(new FDSParseWarning(rec, String.format(
            Intl.intl("The MOVE record, %s, does not exist."), idMove),
            String.format(Intl.intl("Ignoring unrecognized MOVE record for GEOM, %s."), id)));
      }
    }

    // Finalizing happens after the builder has run and before the node is created, because the
    // node is given the finished set.
    elements = Elements.finalizeElements(elements);

    IGeomNode geomNode = GeomNodeUtil.newNode(xform, geom, elements);

    // The stored pair and the obstruction both use this optimized surface array.
    surfs = GeomUtil.optimize(surfs);

    d_components.put(id, new Pair<>(geomNode, surfs));

    Obstruction obst = new Obstruction(id, geomNode, surfs);
    // Marks the obstruction to be written back as a GEOM.
    obst.setOptions(IObstruction.OPTION_WRITEGEOM, true);

    // Custom properties are parsed onto the obstruction before it is added.
    parseCustomFDSProps(obst, rec);

    addObject(obst);

    return true;
  }

  /**
   * Builds a unit sphere from latitude and longitude rings.
   *
   * @param nLat number of latitude points, including both poles
   * @param nLong number of longitude points
   * @param sphereVert list of x,y,z coordinates for the sphere vertices
   * @param sphereFaces list of vertex indices for the sphere's faces
   */
  private static void InitSphere2(int nLat, int nLong, List<Double> sphereVert, List<Integer> sphereFaces) {
    // The sines and cosines of each latitude and longitude are computed once and reused for every
    // vertex.
    List<Double> cosLat = new ArrayList<>();
    List<Double> sinLat = new ArrayList<>();
    List<Double> cosLong = new ArrayList<>();
    List<Double> sinLong = new ArrayList<>();

    //  Create spherical points
    for (int i = 1; i <= nLat; i++) {
      // Latitudes fall in equal steps from +π/2 at i=1 to -π/2 at i=nLat; for nLat=5 they are 90,
      // 45, 0, -45 and -90 degrees.
      double lat = (Math.PI / 2) - (Math.PI * (i - 1)) / (nLat - 1);
      cosLat.add(Math.cos(lat));
      sinLat.add(Math.sin(lat));
    }

    for (int i = 1; i <= nLong; i++) {
      // Longitudes start at -π and advance by 2π/nLong without repeating -π at the end; nLong=4
      // gives -180, -90, 0 and 90 degrees.
      double longitude = -Math.PI + (2 * Math.PI * (i - 1)) / nLong;
      cosLong.add(Math.cos(longitude));
      sinLong.add(Math.sin(longitude));
    }

    // Vertex 0 is the north pole. The poles are written directly, so the first and last latitude
    // entries never become ring vertices.
    sphereVert.add(0.0);
    sphereVert.add(0.0);
    sphereVert.add(1.0);

    // Interior rings i=1..nLat-2 each add nLong vertices. Ring iLat, counted from 0 among the
    // rings, therefore starts at vertex 1+nLong*iLat, and the vertex total is 2+nLong*(nLat-2).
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

    //  Connect using triangles
    //  %  Top triangle fan.
    for (int iLong = 0; iLong < nLong; iLong++) {
      // The top fan joins the pole (vertex 0) to consecutive first-ring vertices; the last
      // triangle wraps back to vertex 1 instead of stepping past the ring.
      int I11 = (iLong + 1);
      int I12 = (iLong + 2);
      int I22 = 0;

      sphereFaces.add(I22);
      sphereFaces.add(I11);
      sphereFaces.add(iLong == nLong - 1 ? 1 : I12);
    }

    //  %  Filled middle.
    for (int iLat = 1; iLat < nLat - 2; iLat++) {
      // Each band between ring iLat-1 (i12, i22) and ring iLat (i11, i21) is split into two
      // triangles per longitude. This loop runs only when nLat is at least 4.
      for (int iLong = 0; iLong < nLong; iLong++) {
        int i11 = 1 + iLong + nLong * iLat;
        int i21 = i11 + 1;
        int i12 = 1 + iLong + nLong * (iLat - 1);
        int i22 = i12 + 1;

        // At the last longitude, the right-hand neighbours wrap to the first vertex of their
        // rings.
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

    //  %  Bottom triangle fan.
    for (int iLong = 0; iLong < nLong; iLong++) {
      // The bottom fan links the last ring, which starts at 1+nLong*(nLat-3), to the south pole at
      // nLong*(nLat-2)+1. With nLat=3 and nLong=6, the ring is vertices 1..6 and the pole is 7.
      // The three loops then give 6+0+6 = 12 triangles, which matches 2*nLong*(nLat-2).
      int i11 = (iLong + 1) + nLong * (nLat - 3);
      int i12 = iLong == (nLong - 1) ? 1 + nLong * (nLat - 3) : (i11 + 1);
      int i22 = nLong * (nLat - 2) + 1;

      sphereFaces.add(i11);
      sphereFaces.add(i22);
      sphereFaces.add(i12);
    }
  }

  /**
   * Running vertex and face counts shared by all recursive refineFace calls. They start at the
   * icosahedron's 12 vertices and 20 faces, so each count is the index where the next new vertex
   * or face lands.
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
   * Builds a unit icosahedron and then subdivides each of its 20 faces nLevels times. The
   * icosahedron is a north pole, an upper ring of five points at 0-288 degrees, a lower ring
   * offset by 36 degrees, and a south pole. sphereVerts holds three doubles per vertex, and
   * sphereFaces holds vertex-index triples into it.
   */
  private static void InitSphere(int nLevels, int maxFaces, int maxVerts, List<Double> sphereVerts,
      List<Integer> sphereFaces) {

    vertsAndFaces vf = new vertsAndFaces();

    //Define initial vertices of icosahedron, coordinates are x,y,z
    sphereVerts.add(0.0);
    sphereVerts.add(0.0);
    // This evaluates to 1.0, so vertex 0 is (0,0,1).
    sphereVerts.add(1 - (1.0 * 0) / 1);
    // Scratch vector reused for each ring vertex before it is scaled.
    double[] VERT = {0, 0, 0};

    // Define the 20 faces of the icosahedron.  The face defs are the vertex indices
    int[] FACE_LIST =
        { 0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5, 0, 5, 1, 1, 6, 2, 2, 6, 7, 2, 7, 3, 3, 7, 8, 3, 8, 4, 4, 8, 9, 4, 9,
            5, 5, 9, 10, 5, 10, 1, 1, 10, 6, 11, 7, 6, 11, 8, 7, 11, 9, 8, 11, 10, 9, 11, 6, 10 };

    //convert degrees to rads
    for (int i = 2; i <= 6; i++) {

      double ARG = (i - 2) * 72; //angle is in degrees (0-72-144-216-288)
      ARG = 2 * Math.PI * ARG / 360.0; //converting to radians
      // Each upper-ring point starts as (cos, sin, 1/√5) and is divided by its length, which puts
      // it on the unit sphere.
      VERT[0] = Math.cos(ARG);
      VERT[1] = Math.sin(ARG);
      VERT[2] = 1.0 / Math.sqrt(5.0);
      //normalizing
      double NormVert = norm2(VERT);

      sphereVerts.add(VERT[0] / NormVert);
      sphereVerts.add(VERT[1] / NormVert);
      sphereVerts.add(VERT[2] / NormVert);

    }

    // Lower ring, vertex indices 6-10, offset by 36 degrees from the upper ring and mirrored below
    // the equator.
    for (int i = 7; i <= 11; i++) {
      double ARG = 36 + (i - 7) * 72; //angle is in degrees (36-108-180-252-324)
      ARG = 2 * Math.PI * ARG / 360.0; //converting to radians
      VERT[0] = Math.cos(ARG);
      VERT[1] = Math.sin(ARG);
      VERT[2] = -1.0 / Math.sqrt(5.0);
      //normalizing

      double NormVert2 = norm2(VERT);

      sphereVerts.add(VERT[0] / NormVert2);
      sphereVerts.add(VERT[1] / NormVert2);
      sphereVerts.add(VERT[2] / NormVert2);
    }

    // Vertex 11 is the south pole, so FACE_LIST refers only to indices 0-11.
    sphereVerts.add(0.0);
    sphereVerts.add(0.0);
    sphereVerts.add(-1.0);

    for (int face : FACE_LIST) {
      sphereFaces.add(face);
    }

    // Only the 20 base faces are passed here; faces appended by refineFace are refined through its
    // own recursion.
    for (int i = 0; i < 20; i++) {

      refineFace(nLevels, i, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);

    }
  }

  /**
   * Splits face IFace into four using its three edge midpoints, pushed out to the unit sphere, and
   * recurses into all four with one level less. Refinement stops at level 0, or when three more
   * faces or vertices would exceed maxFaces or maxVerts. Midpoints are not shared between
   * neighbouring faces, so each split adds exactly three vertices and three faces. One level over
   * the 20 base faces gives 80 faces and 72 vertices.
   */
  private static void refineFace(int nLevels, int IFace, int maxFaces, int maxVerts, vertsAndFaces vf,
      List<Double> sphereVerts, List<Integer> sphereFaces) {
    if (!(nLevels == 0 || (vf.getFaces() + 3 > maxFaces) || (vf.getVerts() + 3 > maxVerts))) {
      // corners of the face
      int[] face1 = {sphereFaces.get(3 * IFace), sphereFaces.get((3 * IFace) + 1),
          sphereFaces.get((3 * IFace) + 2)};

      double[] v1 = {sphereVerts.get(3 * face1[0]), sphereVerts.get(3 * face1[0] + 1),
          sphereVerts.get(3 * face1[0] + 2)};
      double[] v2 = {sphereVerts.get(3 * face1[1]), sphereVerts.get(3 * face1[1] + 1),
          sphereVerts.get(3 * face1[1] + 2)};
      double[] v3 = {sphereVerts.get(3 * face1[2]), sphereVerts.get(3 * face1[2] + 1),
          sphereVerts.get(3 * face1[2] + 2)};

      // Corner averages lie inside the sphere, so they are normalized below.
      double[] v12 = {(v1[0] + v2[0]) / 2.0, (v1[1] + v2[1]) / 2.0, (v1[2] + v2[2]) / 2.0};
      double[] v13 = {(v1[0] + v3[0]) / 2.0, (v1[1] + v3[1]) / 2.0, (v1[2] + v3[2]) / 2.0};
      double[] v23 = {(v2[0] + v3[0]) / 2.0, (v2[1] + v3[1]) / 2.0, (v2[2] + v3[2]) / 2.0};

      double norm2V12 = norm2(v12);
      double norm2V13 = norm2(v13);
      double norm2V23 = norm2(v23);

      for (int i = 0; i < 3; i++) {
        v12[i] = v12[i] / norm2V12;
        v13[i] = v13[i] / norm2V13;
        v23[i] = v23[i] / norm2V23;
      }

      // edge midpoints, projected onto the unit sphere
      sphereVerts.add(v12[0]);
      sphereVerts.add(v12[1]);
      sphereVerts.add(v12[2]);

      sphereVerts.add(v13[0]);
      sphereVerts.add(v13[1]);
      sphereVerts.add(v13[2]);

      sphereVerts.add(v23[0]);
      sphereVerts.add(v23[1]);
      sphereVerts.add(v23[2]);

      // The new vertices get indices vf.getVerts() (v12), +1 (v13) and +2 (v23), which are the
      // positions just appended. They must be read before the counters advance.
      int[] face2 = {vf.getVerts(), face1[1], vf.getVerts() + 2};
      int[] face3 = {vf.getVerts(), vf.getVerts() + 2, vf.getVerts() + 1};
      int[] face4 = {vf.getVerts() + 1, vf.getVerts() + 2, face1[2]};

      // the original face is replaced by its corner triangle, the other three are appended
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

      // The four sub-face indices are captured before the counters move: the rewritten face keeps
      // IFace, and the three appended faces take the next three face slots.
      int n1 = IFace;
      int n2 = vf.getFaces();
      int n3 = vf.getFaces() + 1;
      int n4 = vf.getFaces() + 2;

      // The counters advance only after the new indices are used; advancing them earlier would
      // point the faces at the wrong vertices.
      vf.setFaces(vf.getFaces() + 3);
      vf.setVerts(vf.getVerts() + 3);

      // The recursion is depth-first, so all descendants of one face are appended before the next
      // base face is refined.
      if (nLevels == 1) {
        return;
      } else {
        refineFace(nLevels - 1, n1, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
        refineFace(nLevels - 1, n2, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
        refineFace(nLevels - 1, n3, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
        refineFace(nLevels - 1, n4, maxFaces, maxVerts, vf, sphereVerts, sphereFaces);
      }
    }
  }

  /**
   * Builds a cylinder along the local x axis from -length/2 to +length/2, then rotates it so local
   * x follows CYLINDER_AXIS and shifts it to the origin point. Vertex 0 is the low cap centre,
   * followed by nsegAxis+1 rings of nsegTheta points, then the high cap centre. surfaceList
   * receives the 1-based first face (row 0) and last face (row 1) of the low cap, the side and the
   * high cap, in that order.
   */
  private static void defineCylinder(FDSArray<Double> cylinderAxis, double cylinderLength, Integer cylinderNsegAxis,
      Integer cylinderNsegTheta, List<Double> verts, List<Integer> faces,
      List<Vector3d> normalVerts, List<Integer> normalIndices, int[][] surfaceList, UnitDouble cylinderRadius,
      UnitPoint3D cylinderOrigin) {

    double[] ex = {1, 0, 0};
    double[] e1 = new double[3];
    double[] e2 = new double[3];
    double[] e3 = new double[3];
    Vector3d cylinderAxisVec = (Vector3d) GeomConstants.VEC3D_XPOS.clone();

    // Axis components below this threshold count as zero when a fixed basis is chosen.
    double twoEpsilonEB = 1.0e-323;

    // An axis along a coordinate direction gets a fixed right-handed basis whose first vector is
    // that axis. For example, an axis of (0,0,2) maps local x to z, local y to x and local z to y.
    if (Math.abs(cylinderAxis.get(1)) < twoEpsilonEB && Math.abs(cylinderAxis.get(2)) < twoEpsilonEB) {
      e1 = ex.clone();
      e2[0] = 0;
      e2[1] = 1;
      e2[2] = 0;
      e3[0] = 0;
      e3[1] = 0;
      e3[2] = 1;
    } else if (Math.abs(cylinderAxis.get(2)) < twoEpsilonEB && Math.abs(cylinderAxis.get(0)) < twoEpsilonEB) {
      e3 = ex.clone();
      e1[0] = 0;
      e1[1] = 1;
      e1[2] = 0;
      e2[0] = 0;
      e2[1] = 0;
      e2[2] = 1;
    } else if (Math.abs(cylinderAxis.get(0)) < twoEpsilonEB && Math.abs(cylinderAxis.get(1)) < twoEpsilonEB) {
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
      for (int i = 0; i < 3; i++)
        e2[i] = e2[i] / norm;
      e3 = crossProduct(e1, e2);
    }

    // tgl holds e1, e2 and e3 as columns, so multiplying a local point by it gives that point in
    // world directions.
    double[][] tgl = new double[3][3];

    for (int i = 0; i < 3; i++) {
      tgl[i][0] = e1[i];
      tgl[i][1] = e2[i];
      tgl[i][2] = e3[i];
    }
    // npL rings along the axis and npT points around each ring; the defaults of 1 and 8 segments
    // give 2 rings of 8 points.
    int npL = cylinderNsegAxis + 1;
    int npT = cylinderNsegTheta;
    double deltaL = cylinderLength / Double.valueOf(cylinderNsegAxis);
    double deltaT = 2 * Math.PI / Double.valueOf(cylinderNsegTheta);

    double pos1 = -cylinderLength / 2.0;
    double pos2 = 0;
    double pos3 = 0;
    verts.add(pos1);
    verts.add(pos2);
    verts.add(pos3);

    for (int i = 1; i <= npL; i++) {
      pos1 = -cylinderLength / 2.0 + (i - 1) * deltaL;

      for (int j = 1; j <= npT; j++) {
        double theta = (j - 1) * deltaT;
        // The radius is converted to the geometry length unit here; the length arrives already
        // converted.
        pos2 = cylinderRadius.getValue(Geometry.LU) * Math.cos(theta);
        pos3 = cylinderRadius.getValue(Geometry.LU) * Math.sin(theta);
        verts.add(pos1);
        verts.add(pos2);
        verts.add(pos3);
      }
    }

    pos1 = cylinderLength / 2.0;
    pos2 = 0;
    pos3 = 0;
    verts.add(pos1);
    verts.add(pos2);
    verts.add(pos3);

    // nVerts counts doubles, three per vertex. nVerts/3 below is therefore the vertex count, which
    // is also the 1-based number of the high cap centre.
    int nVerts = verts.size();
    int iVert = 1;

    int counter = 0;

    // Low cap: npT triangles fan from vertex 0 to the first ring and use normal slot 1, the -x
    // direction. Indices are built 1-based and reduced by one when stored. With npT=8, i=1 gives
    // face (2,1,0) and i=8 gives (1,8,0).
    surfaceList[0][0] = counter + 1;
    Vector3d lowAxisPlaneVector = (Vector3d) GeomConstants.VEC3D_XNEG.clone();
    Map<Vector3d, Integer> normalMap = new LinkedHashMap<>(); // linked to keep order
    // Normal slots 0 and 1 are reserved for the +x and -x cap normals; side normals are appended
    // after them, with each equal direction stored once.
    normalMap.put(cylinderAxisVec, 0);
    normalMap.put(lowAxisPlaneVector, 1);
    for (int i = 1; i <= npT; i++) {
      int I1;
      int I2;
      int I3;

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
      counter++;
    }

    // Side faces: for ring i (1-based, starting at 2), I1 and I2 are adjacent points on ring i,
    // and I3 and I4 are the matching points on ring i-1. These indices are already 0-based. At
    // j=npT the neighbour wraps to the ring's first point. With npT=8, i=2 and j=1 give I1=9,
    // I2=10, I3=1 and I4=2.
    surfaceList[1][0] = counter;
    surfaceList[0][1] = counter + 1;
    for (int i = 2; i <= npL; i++) {
      for (int j = 1; j <= npT; j++) {
        int I1;
        int I2;
        int I3;
        int I4;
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

        // Side normals point radially away from the unrotated axis. computeIfAbsent gives a new
        // direction the next free slot and reuses the slot of an equal one.
        int ni1 = normalMap.computeIfAbsent(
            cylinderSideVecHelper(ixToPointHelper(I1, verts)), (ti) -> normalMap.size());
        int ni2 = normalMap.computeIfAbsent(
            cylinderSideVecHelper(ixToPointHelper(I2, verts)), (ti) -> normalMap.size());
        int ni3 = normalMap.computeIfAbsent(
            cylinderSideVecHelper(ixToPointHelper(I3, verts)), (ti) -> normalMap.size());
        int ni4 = normalMap.computeIfAbsent(
            cylinderSideVecHelper(ixToPointHelper(I4, verts)), (ti) -> normalMap.size());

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

    // High cap: fans from the last ring to the final vertex and uses normal slot 0, the +x
    // direction.
    surfaceList[1][1] = counter;
    surfaceList[0][2] = counter + 1;
    iVert = nVerts / 3;
    for (int i = 1; i <= npT; i++) {
      int I1;
      int I2;
      int I3;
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

    // With 1 axial and 8 angular segments, the face ranges are 1-8, 9-24 and 25-32, and there are
    // 18 vertices.
    surfaceList[1][2] = counter;

    double[] v = new double[3];
    double[] r = new double[3];

    Point3d cylinderOriginConverted = cylinderOrigin.getValue(Geometry.LU);

    // Each vertex is rotated by tgl and then moved by the origin. This happens after face building
    // because the side-normal helper above needs the unrotated, axis-aligned positions.
    for (int i = 0; i < nVerts; i += 3) {
      v[0] = verts.get(i);
      v[1] = verts.get(i + 1);
      v[2] = verts.get(i + 2);
      r = matrixVectorTransform(tgl, v);
      verts.set(i, r[0] + cylinderOriginConverted.x);
      verts.set(i + 1, r[1] + cylinderOriginConverted.y);
      verts.set(i + 2, r[2] +cylinderOriginConverted.z);

    }

    // The same rotation, built as a row-major Matrix3d, transforms the local normals in place;
    // normals are not translated.
    Matrix3d transform = new Matrix3d(Stream.of(tgl).flatMapToDouble(DoubleStream::of).toArray());
    normalVerts.addAll(normalMap.keySet());
    for (int i = 0; i < normalVerts.size(); i++) {
      transform.transform(normalVerts.get(i));
    }
  }

  /**
   * Reads the vertex at the given index as three consecutive doubles from the flat list.
   */
  private static Point3d ixToPointHelper(int index, List<Double> verts) {
    return new Point3d(verts.get(3 * index), verts.get(3 * index + 1), verts.get(3 * index + 2));

  }

  /**
   * Returns the unit direction from the local x axis to the vertex. For a point on the axis
   * itself, such as a cap centre, it uses the direction from the origin instead, so a cap centre
   * at (L/2,0,0) gives (1,0,0).
   */
  private static Vector3d cylinderSideVecHelper(Point3d vertex) {
    Point3d nearest = Inter3D.nearestPointOnLine(
        GeomConstants.PNT3D_ORIGIN,
        GeomConstants.VEC3D_XPOS,
        vertex);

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
   * Euclidean length of a 3-vector.
   */
  private static double norm2(double[] verts) {
    return Math.sqrt((verts[0] * verts[0]) + (verts[1] * verts[1]) + (verts[2] * verts[2]));
  }

  /**
   * Euclidean length of the first three entries of the axis array.
   */
  private static double norm3(FDSArray<Double> axis) {
    return Math.sqrt(axis.get(0) * axis.get(0) + axis.get(1) * axis.get(1) + axis.get(2) * axis.get(2));

  }

  private static double norm3(double[] axis) {
    return Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
  }

  /**
   * Cross product v1 × v2, computed through Vector3d.
   */
  private static double[] crossProduct(double[] v1, double[] v2) {
    Vector3d t1 = new Vector3d(v1);
    Vector3d t2 = new Vector3d(v2);
    t1.cross(t1, t2);
    return new double[]{t1.x, t1.y, t1.z};
  }

  /**
   * Returns tgl · v: entry j is row j of tgl dotted with v.
   */
  private static double[] matrixVectorTransform(double[][] tgl, double[] v) {

    double[] result = new double[3];

    for (int j = 0; j < 3; j++) {
      for (int k = 0; k < 3; k++) {
        result[j] += tgl[j][k] * v[k];
      }

    }
    return result;
  }

  /**
   * Parses the binary file in which the geometry is defined. If the geometry type stored in the file is 2,
   * the geometry is treated as terrain.
   *
   * @param rec FDSRecord
   * @throws FDSRecordFormatException
   */
  private Pair<IGeom, Surface[]> parseBinaryFile(FDSParseRecord rec, IPropertySet elements)
      throws FDSRecordFormatException {
    // The binary file name is resolved against the directory of the file being parsed.
    String fdsFilename = super.getParsingInfo().getParsingFile();
    File dirPath = new File(fdsFilename).getParentFile();
    File bingeom = new File(dirPath, rec.getString("BINARY_FILE"));

    Point3d[] verts = null;
    int[] faceIndices = null;
    int[] surfIndices = null;
    boolean isTerrain = false;

    // Fields are read in a fixed order, and each skip passes over bytes this reader does not use.
    try (LEDataInputStream ds = new LEDataInputStream(new FileInputStream(bingeom))) {
      ds.skipBytes(4);

      int geomType = ds.readInt();
      // Type 2 marks terrain; any other value is read as a general triangle mesh.
      isTerrain = geomType == 2;

      ds.skipBytes(8);

      int nVerts = ds.readInt();
      int nFaces = ds.readInt();

      // Each vertex takes 24 bytes (three doubles) and each face 16 bytes (three indices plus a
      // surface number). Counts whose data could not fit in the file, or whose index array would
      // overflow an int, are rejected before any allocation. For example, 1000 vertices and 2000
      // faces need at least 56000 bytes.
      if (nVerts < 0 || nFaces < 0 || 3L * nFaces > Integer.MAX_VALUE
          || 24L * nVerts + 16L * nFaces > bingeom.length()) {
        throw new IOException("Invalid vertex or face count in " + bingeom.getName());
      }

      ds.skipBytes(8);
      ds.skipBytes(8);

      verts = new Point3d[nVerts];

      for (int i = 0; i < nVerts; i++) {
        double x = ds.readDouble();
        double y = ds.readDouble();
        double z = ds.readDouble();

        verts[i] = new Point3d(x, y, z);
      }

      ds.skipBytes(8);

      faceIndices = new int[3 * nFaces];

      int faceIndiceIter = 0;

      for (int i = 0; i < nFaces; i++) {
        // Indices in the file are 1-based; they are stored 0-based here.
        faceIndices[faceIndiceIter++] = ds.readInt() - 1;
        faceIndices[faceIndiceIter++] = ds.readInt() - 1;
        faceIndices[faceIndiceIter++] = ds.readInt() - 1;
      }

      ds.skipBytes(8);

      surfIndices = new int[nFaces];

      for (int i = 0; i < nFaces; i++) {

        surfIndices[i] = ds.readInt();

      }
    } catch (IOException e) {
      // Any read failure, including a missing or truncated file, becomes a record format error
      // after the stack trace is printed.
      e.printStackTrace();

      throw new FDSRecordFormatException(rec, String.format(
          Intl.intl("The %s record cannot be read."), "BINARY_FILE"));
    }

    // if is terrain
    if (isTerrain) {
      // Terrain data is handed on in the flat, 1-based list form that the text terrain path uses.
      // The non-empty surface list tells parseTerrainFaces that each face has three entries, not
      // four.
      List<Double> vertValsList = new ArrayList<>(3 * verts.length);

      for (Point3d vert : verts) {
        vertValsList.add(vert.x);
        vertValsList.add(vert.y);
        vertValsList.add(vert.z);
      }

      List<Integer> facesList = new ArrayList<>(faceIndices.length);

      for (int faceIx : faceIndices) {
        // Adds back the 1 subtracted during reading.
        facesList.add(faceIx + 1);
      }

      List<Integer> surfsList = new ArrayList<>(surfIndices.length);

      for (int surfIx : surfIndices) {
        surfsList.add(surfIx);
      }

      return parseTerrainFaces(rec, elements, () -> facesList, () -> vertValsList,
          () -> surfsList);

    }

    // Surface numbers from the file select SURF_ID entries by 1-based position; 0 selects the
    // default surface.
    Surface[] surfs = getSurfArray(getUniqueSurfs(rec), surfIndices);

    Mesh tempMesh = new Mesh(verts, faceIndices, (byte) 2);

    IElemSource<Elements.Orient> faceOrients = Elements.CCW;
    double degree = 60.0;
    // Normals are generated for counterclockwise faces with a 60 degree angle argument, and
    // creases are then derived from those normals and the surfaces' display properties.
    IElemSource<Vector3d> normalMesh = Elements.generateNormals(tempMesh, faceOrients, Math.toRadians(degree));

    IPropsSrc props = IObstruction.getDisplayProps(surfs, new Color[]{null},
        false, GeomUtil.isCullGeom(tempMesh));
    IElemSource<Boolean> creases = Elements.generateCreasesFromNormals(tempMesh, props, normalMesh,
        faceOrients);

    elements.setIfNotDefault(Elements.NORMAL, normalMesh);
    elements.setIfNotDefault(Elements.CREASE, creases);

    IGeom geom = tempMesh;

    return new Pair<>(geom, surfs);
  }

  /**
   * Resolves every SURF_ID name in order, so face surface number k maps to list index k-1; each
   * lookup applies the obstruction surface filter.
   */
  private List<Surface> getUniqueSurfs(FDSParseRecord rec) throws FDSRecordFormatException {
    List<String> names = rec.getList("SURF_ID", true);

    Predicate<Surface> filter = Obstruction.getSurfaceFilter();

    List<Surface> uniqueSurfs = new ArrayList<>(names.size());

    for (String name : names) {
      uniqueSurfs.add(getSurfaceSafe(rec, name, filter));
    }

    return uniqueSurfs;
  }

  /**
   * Returns one surface per face: 0 gives the default surface and k gives uniqueSurfs[k-1]. For
   * example, indices {0, 2} with SURF_ID 'A','B' give {default, B}.
   */
  private Surface[] getSurfArray(List<Surface> uniqueSurfs, int[] surfIxs) {
    Surface[] surfs = new Surface[surfIxs.length];

    for (int i = 0; i < surfIxs.length; i++) {

      // if there is no surface assigned
      surfs[i] = surfIxs[i] == 0 ? getDefaultMat() : uniqueSurfs.get(surfIxs[i] - 1);
    }
    return surfs;
  }

  /**
   * Parses MESH/GEOM record where the geometry is defined via the XB coordinates.
   *
   * @param rec FDSRecord
   * @throws FDSRecordFormatException
   */
  private Pair<IGeom, Surface[]> parseBlock(FDSParseRecord rec) throws FDSRecordFormatException {

    // The box comes from the XB corners; the surfaces are either one entry or six per-face
    // entries.
    IGeom geom = super.parseXBGeom(rec, "GEOM", "XB", true);
    Surface[] surfs = getSurfs(rec);

    return new Pair<>(geom, surfs);
  }

  /**
   * Returns one surface or an array of six. SURF_ID uses only its first name. SURF_IDS fills slots
   * 0-3 from its second name, slot 4 from its third and slot 5 from its first. SURF_ID6 fills the
   * six slots in order. With none of these fields, the default surface is used.
   */
  private Surface[] getSurfs(FDSParseRecord rec) throws FDSRecordFormatException {
    Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

    Surface[] surfs = null;
    if (rec.contains("SURF_ID")) {
      List<String> names = rec.getList("SURF_ID", true);

      Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);

      surfs = new Surface[] { surf };

    } else if (rec.contains("SURF_IDS")) {
      FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);

      surfs =
          new Surface[] { getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(2), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(0), surfFilter) };

    } else if (rec.contains("SURF_ID6")) {
      FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);

      surfs =
          new Surface[] { getSurfaceSafe(rec, surfIDs.get(0), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(2), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(3), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(4), surfFilter),
              getSurfaceSafe(rec, surfIDs.get(5), surfFilter) };

    } else {
      Surface defSurf = getDefaultMat();
      surfs =
          new Surface[] {

              defSurf };
    }

    // Six equal surfaces collapse to a single entry, so a uniform box returns an array of length
    // 1.
    if (surfs.length > 1 && GeomUtil.isUniform(surfs)) {
      surfs = new Surface[] { surfs[0] };
    }

    if (surfs.length == 1) {
      return surfs;
    }

    // A non-uniform result, which only SURF_IDS or SURF_ID6 can produce, is copied into a new
    // six-element array in the same order.
    Surface[] finalSurfs = new Surface[6];

    finalSurfs[0] = surfs[0];
    finalSurfs[1] = surfs[1];

    finalSurfs[2] = surfs[2];
    finalSurfs[3] = surfs[3];

    finalSurfs[4] = surfs[4];
    finalSurfs[5] = surfs[5];

    return finalSurfs;
  }

  /**
   * Parses MESH/GEOM record where the geometry is a spherical shell.
   *
   * @param rec FDSRecord
   * @throws FDSRecordFormatException
   */
  @SuppressWarnings("unused")
  private Pair<IGeom, Surface[]> parseSphere(FDSParseRecord rec, IPropertySet elements)
      throws FDSRecordFormatException {

    // SURF_IDS or SURF_ID6 raise a warning and fall back to the default surface; otherwise the
    // first SURF_ID name is used, or the default when SURF_ID is absent.
    Surface[] surfs = new Surface[] { getDefaultMat() };
    if (rec.contains("SURF_IDS") || rec.contains("SURF_ID6")) {
      String errorRec = rec.contains("SURF_IDS") ? "SURF_IDS" : "SURF_ID6";

      addWarning(rec,
          String.format(Intl.intl("Spherical GEOM records do not support %s."), errorRec),
          String.format(Intl.intl("%s dropped from record."), errorRec));

      surfs = new Surface[1];
      surfs[0] = getDefaultMat();

    } else if (rec.contains("SURF_ID")) {
      Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

      List<String> names = rec.getList("SURF_ID", true);
      Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
      surfs = new Surface[] { surf };

    }

    UnitPoint3D sphereOrigin = parseLoc(rec, "GEOM", "SPHERE_ORIGIN", true);

    UnitDouble sphereRadius = rec.getUnitDouble("SPHERE_RADIUS");

    if (sphereRadius == null) {
      throw new FDSRecordFormatException(rec, String.format(
          Intl.intl("%s is missing in a geom record."), "SPHERE_RADIUS"));
    }

    Integer nLevels = rec.getInteger("N_LEVELS");
    Integer nLat = rec.getInteger("N_LAT");
    Integer nLong = rec.getInteger("N_LONG");

    // N_LEVELS takes precedence when given. Otherwise both N_LAT and N_LONG are needed, and if
    // either is missing the level count falls back to 1.
    if (nLevels == null && (nLat == null || nLong == null)) {
      this.addWarning(
          rec,
          Intl.intl("Spherical GEOM records need either the N_LEVELS parameter or both the N_LAT and N_LONG parameter"),
          Intl.intl("Substituting default values for N_LEVEL"));
      nLevels = 1; // 1 is the default
    }

    // Uses the cell width of the first MESH record, so at least one MESH must have been processed
    // before a sphere GEOM.
    double meshDx = d_meshes.get(0).getMeshDx();
    int nFaces = 0;
    int sphereType;

    // sphereType 2 (latitude-longitude rings) is chosen only when N_LEVELS is absent and both
    // counts are positive; every other case refines an icosahedron.
    if (nLevels == null && nLat > 0 && nLong > 0) {
      sphereType = 2;
    } else {
      sphereType = 1;
    }

    if (sphereType == 1) {
      // N_LEVELS=-1 picks the level from the circumference measured in units of five cells. For
      // example, radius 1 and cell width 0.1 give log2(2π/0.5) ≈ 3.65, which truncates to 3. The
      // level is then clamped to 0-7.
      if (nLevels == -1) {
        nLevels =
            (int) (Math.log(2 * Math.PI * sphereRadius.getValue(Geometry.LU) / (5 * meshDx)) / Math.log(2));
      }
      nLevels = Math.min(7, Math.max(0, nLevels));
      // The face estimate is 20·(4^n+1), e.g. 100 for one level; it is used only to size the
      // limits below.
      nFaces = (int) (20 * (Math.pow(4, nLevels) + 1));
      //otherwise, we're going to construct a sphere in InitSphere2
    } else {
      //Construct the sphere manually, first by taking the product of N_LONG and N_LAT
      if (nLong < 6) {
        // Counts below the minimum are replaced by roughly one point per cell around the
        // circumference, or along a half-meridian for N_LAT. Radius 1 and cell width 0.1 give
        // N_LONG 63 and N_LAT 32.
        nLong = Math.max(6, (int) (2 * Math.PI * sphereRadius.getValue(Geometry.LU) / meshDx) + 1);
      }
      if (nLat < 3) {
        nLat = Math.max(3, (int) (Math.PI * sphereRadius.getValue(Geometry.LU) / meshDx) + 1);
      }

      //Then multiplying that by 2 to get the initial value for nFaces
      nFaces = 2 * nLat * nLong;

    }

    List<Double> sphereVerts = new ArrayList<>();
    List<Integer> sphereFaces = new ArrayList<>();

    int maxFaces = nFaces;
    // The face limit is at least 24000 and the vertex limit at least three times the face limit.
    // For levels 0-7, the estimate 20·(4^n+1) stays above the 20·4^n faces actually produced, so
    // neither limit stops refinement early.
    maxFaces = Math.max(maxFaces, 24000); // 4*6000
    int maxVerts = Math.max(24000, 3 * maxFaces);

    if (sphereType == 1) {
      InitSphere(nLevels, maxFaces, maxVerts, sphereVerts, sphereFaces);
    } else {
      InitSphere2(nLat, nLong, sphereVerts, sphereFaces);
    }

    double sphere_radius = sphereRadius.getValue(Geometry.LU);
    Point3d origin = sphereOrigin.getValue(Geometry.LU);

    // Unit-sphere coordinates, three doubles per vertex, are scaled by the radius and moved to the
    // origin point.
    Point3d[] verts = new Point3d[sphereVerts.size() / 3];
    //Shift Sphere to correct coordinate on domain
    int m = 0;
    while (m < sphereVerts.size()) {
      int vix = m / 3;
      verts[vix] =
          new Point3d(origin.x + sphere_radius * sphereVerts.get(m++),
          origin.y + sphere_radius * sphereVerts.get(m++),
          origin.z + sphere_radius * sphereVerts.get(m++));
    }

    int[] indicies = new int[sphereFaces.size()];

    Vector3d[] sphereNormals = new Vector3d[verts.length];

    for (int i = 0; i < sphereFaces.size(); i++) {
      indicies[i] = sphereFaces.get(i);
    }

    // Each per-vertex normal points from the centre through its vertex. The element mesh reuses
    // the face index array, so normal i belongs to vertex i.
    for (int i = 0; i < sphereNormals.length; i++) {
      sphereNormals[i] = Util3D.vector(sphereOrigin.getValue(Geometry.LU), verts[i]);
      sphereNormals[i].normalize();
    }

    ElementMesh<Vector3d> normalMesh =
        new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, sphereNormals,
        indicies, 3);

    elements.setIfNotDefault(Elements.NORMAL, normalMesh);

    // The sphere is wrapped as a solid, unlike the terrain, binary and unstructured meshes, which
    // stay plain meshes.
    IGeom geom = new SolidGeom(new Mesh(verts, indicies, (byte) 2));

    return new Pair<>(geom, surfs);

  }

  /**
   * Parses MESH/GEOM record where the geometry is a cylinder
   *
   * @param rec FDSRecord
   * @throws FDSRecordFormatException
   */
  private Pair<IGeom, Surface[]> parseCylinder(FDSParseRecord rec, IPropertySet elements)
      throws FDSRecordFormatException {

    // The default surface applies when no surface field is given.
    Surface[] surfs = new Surface[] { getDefaultMat() };
    Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

    List<Surface> surfList = new ArrayList<>();

    // Filled by defineCylinder with the 1-based first and last face numbers of the low cap, the
    // side and the high cap.
    int[][] surfaceList = new int[2][3];

    UnitDouble cylinderLength = rec.getUnitDouble("CYLINDER_LENGTH");
    UnitDouble cylinderRadius = rec.getUnitDouble("CYLINDER_RADIUS");
    UnitPoint3D cylinderOrigin = parseLoc(rec, "GEOM", "CYLINDER_ORIGIN", true);
    FDSArray<Double> cylinderAxis = rec.getArray("CYLINDER_AXIS", true);
    Integer cylinderNsegTheta = rec.getInteger("CYLINDER_NSEG_THETA");
    Integer cylinderNsegAxis = rec.getInteger("CYLINDER_NSEG_AXIS");
    // Defaults are one segment along the axis and eight around it.
    if (cylinderNsegAxis == null) {
      cylinderNsegAxis = 1;
    }
    if (cylinderNsegTheta == null) {
      cylinderNsegTheta = 8;
    }
    List<Double> verts = new ArrayList<>();
    List<Integer> faces = new ArrayList<>();

    List<Vector3d> normalVerts = new ArrayList<>();
    List<Integer> normalIndices = new ArrayList<>();

    // The length is passed as a plain number in the geometry length unit; the radius and origin
    // are converted inside defineCylinder.
    defineCylinder(cylinderAxis, cylinderLength.getValue(Geometry.LU), cylinderNsegAxis,
        cylinderNsegTheta, verts, faces, normalVerts, normalIndices, surfaceList, cylinderRadius,
        cylinderOrigin);
    
    if (rec.contains("SURF_ID6")) {

      addWarning(rec,
          String.format(Intl.intl("Cylindrical GEOM records do not support %s."), "SURF_ID6"),
          String.format(Intl.intl("%s dropped from record."), "SURF_ID6"));

      surfs = new Surface[1];
      surfs[0] = getDefaultMat();

    } else if (rec.contains("SURF_ID")) {
      List<String> names = rec.getList("SURF_ID", true);
      Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
      surfs = new Surface[] { surf };

    } else if (rec.contains("SURF_IDS")) {
      // SURF_IDS yields one surface per face, in face order: the third name for the low cap, the
      // second for the side and the first for the high cap. With 8 angular and 1 axial segments,
      // that is 8, 16 and 8 entries.
      FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);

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

    }

    int[] indicies = new int[faces.size()];

    for (int i = 0; i < faces.size(); i++) {
      indicies[i] = faces.get(i);
    }

    Point3d[] verts3d = new Point3d[verts.size() / 3];
    int m = 0;
    while (m < verts.size()) {
      int vix = m / 3;
      verts3d[vix] = new Point3d(verts.get(m++), verts.get(m++), verts.get(m++));
    }

    // Normals are indexed per face corner through normalIndices rather than per vertex, so rim
    // vertices shared by a cap and the side get separate normals in each.
    Vector3d[] cylinderNorms = theUtil.toArray(normalVerts);

    ElementMesh<Vector3d> normalMesh =
        new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, cylinderNorms, theUtil.toIntArray(normalIndices), 3);

    elements.setIfNotDefault(Elements.NORMAL, normalMesh);

    IGeom geom = new SolidGeom(new Mesh(verts3d, indicies, (byte) 2));


    // Creases come from the per-corner normals and the surfaces' display properties, for
    // counterclockwise faces.
    IPropsSrc dispProps = IObstruction.getDisplayProps(surfs, new Color[]{null},
        false, GeomUtil.isCullGeom(geom));

    elements.setIfNotDefault(Elements.CREASE,
        Elements.generateCreasesFromNormals(geom, dispProps, normalMesh, Elements.CCW));


    return new Pair<>(geom, surfs);
  }

  /**
   * Parses MESH/GEOM record where the geometry consists of vertices and interconnecting faces.
   *
   * @param rec FDSRecord
   * @throws FDSRecordFormatException
   */
  private Pair<IGeom, Surface[]> parseTerrainFaces(FDSParseRecord rec, IPropertySet elements)
      throws FDSRecordFormatException {

    // Text terrain: FACES holds four entries per face (three 1-based vertex numbers and a surface
    // number), and VERTS holds three coordinates per vertex. The empty surface supplier marks the
    // input as non-binary.
    return parseTerrainFaces(rec, elements, () -> rec.getList("FACES", true), () -> rec.getList("VERTS", true),
        () -> Collections.emptyList());
  }

  /**
   * Builds a terrain mesh and closes it down to a flat base. It finds the boundary loop of the top
   * surface, optionally extends that loop outward to the edge of the mesh domain, adds a base ring
   * at the lowest z plus a centre point, and connects everything with triangles. Vertex and face
   * numbers in the supplied lists are 1-based; surfaces are resolved once all faces exist.
   */
  private  Pair<IGeom, Surface[]> parseTerrainFaces(FDSParseRecord rec, IPropertySet elements,
      Supplier<List<Integer>> faceSupplier, Supplier<List<Double>> vertSupplier, Supplier<List<Integer>> surfIDSupplier)
      throws FDSRecordFormatException {

    boolean shouldExtend = rec.getBoolean("EXTEND_TERRAIN", true);

    // A non-empty surface list means binary input: faces then have three entries each, and their
    // surfaces come from that list rather than from the face entries.
    boolean isBinaryFile = !surfIDSupplier.get().isEmpty();


    int facesExtendedIter = isBinaryFile ? 3 : 4;

    Surface[] surfs = {};

    List<Surface> uniqueSurfs = new ArrayList<>();

    // uniqueSurfs maps face surface number k to index k-1. It holds all SURF_ID names, the first
    // three SURF_IDS names, or the six SURF_ID6 names.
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

    List<Integer> faces = faceSupplier.get();

    int numFaces;

    if (isBinaryFile) {
      numFaces = faces.size() / 3;
    } else {
      numFaces = faces.size() / 4;
    }

    List<Double> vertValues = vertSupplier.get();

    int numPoints = vertValues.size() / 3;


      /*
       * Approach for extending terrain - Obtain a list of boundary vertices
       * (on x-y plane) & order in counter clockwise direction -
       */

    Map<UnorderedPair<Integer, Integer>, Integer> edgeCounts = new LinkedHashMap<>();
    // Counts how many faces use each undirected edge; edges used by only one face lie on the open
    // boundary of the terrain.
    for (int i = 0; i < faces.size(); i += facesExtendedIter) {
      UnorderedPair<Integer, Integer> e1 = new UnorderedPair<>(faces.get(i), faces.get(i + 1));
      UnorderedPair<Integer, Integer> e2 = new UnorderedPair<>(faces.get(i + 1), faces.get(i + 2));
      UnorderedPair<Integer, Integer> e3 = new UnorderedPair<>(faces.get(i + 2), faces.get(i));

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

    List<UnorderedPair<Integer, Integer>> boundEdges =
        edgeCounts.entrySet().stream()
            .filter(kvPair -> kvPair.getValue() == 1)
            .map(kvPair -> kvPair.getKey())
            .collect(Collectors.toList());

    int n_bedges = boundEdges.size();
    boolean edgeDirIncreasing = true;
    UnorderedPair<Integer, Integer> startingEdge = null;

    // Picks a boundary edge from the faces as the start of the loop walk, and records whether its
    // vertex numbers increase in face order; that decides which end the walk starts from.
    for (int i = 0; i < faces.size(); i += facesExtendedIter) {
      int v0 = faces.get(i);
      int v1 = faces.get(i + 1);
      int v2 = faces.get(i + 2);

      UnorderedPair<Integer, Integer> e1 = new UnorderedPair<>(v0, v1);
      if (edgeCounts.get(e1) == 1) {
        startingEdge = e1;
        edgeDirIncreasing = v0 < v1;
        break;
      }

      UnorderedPair<Integer, Integer> e2 = new UnorderedPair<>(v1, v2);
      if (edgeCounts.get(e2) == 1) {
        startingEdge = e2;
        edgeDirIncreasing = v1 < v2;
      }

      UnorderedPair<Integer, Integer> e3 = new UnorderedPair<>(v2, v0);
      if (edgeCounts.get(e3) == 1) {
        startingEdge = e3;
        edgeDirIncreasing = v2 < v0;
      }
    }

    // Find the exposed edge
    int searchVert = -1;
    // The walk starts at the lower vertex number when the edge ran upward in its face, and at the
    // higher one otherwise.
    if (edgeDirIncreasing) {
      searchVert = Integer.min(startingEdge.v1, startingEdge.v2);
    } else {
      searchVert = Integer.max(startingEdge.v1, startingEdge.v2);
    }

    List<Integer> sortedEdges = new ArrayList<>(n_bedges);
    sortedEdges.add(searchVert);

    boolean[] counted = new boolean[n_bedges];

    for (int i = 0; i < n_bedges; i++) {
      counted[i] = false;
    }

    // Repeated scans chain boundary edges end to end: each unused edge touching the current vertex
    // appends its other end. n_bedges passes are enough even if a pass finds only one edge. For a
    // single closed loop of n edges, the list ends with n+1 entries, the start repeated.
    for (int i = 0; i < n_bedges; i++) {

      for (int j = 0; j < n_bedges; j++) {
        if (counted[j]) {
          continue; // already counted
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

    // The extended lists start as copies of the input, so the original vertex and face numbers
    // stay valid.
    List<Double> vertsExtended = new ArrayList<>();
    List<Integer> facesExtended = new ArrayList<>();

    for (double vert : vertValues) {
      vertsExtended.add(vert);
    }

    for (int faceIx : faces) {
      facesExtended.add(faceIx);
    }

    // we have a list of nodes on boundary that goes in a counter-clockwise
    // direction

    // Lowest z of the terrain base, from the meshes, the terrain and ZMIN

    Double zminSpecified = rec.getDouble("ZMIN", false);

    // For each mesh this takes six cells of its z spacing: deltaZ is the largest such depth, and
    // zmin2 is the lowest mesh bottom minus that depth. A mesh from z 0 to 10 with 20 cells gives
    // 3 and -3.
    double zmin2 = Double.MAX_VALUE;
    double deltaZ = 0;
    int nguard = 6;
    for (MeshData mesh : d_meshes) {

      deltaZ =
          Double.max(
              deltaZ,
              (double) nguard
                  / mesh.meshIJK.get(2)
                  * (mesh.meshXB[1].z() - mesh.meshXB[0].z()));

      zmin2 =
          Double.min(
              zmin2,
              mesh.meshXB[0].z()
                  - (double) nguard
                  / mesh.meshIJK.get(2)
                  * (mesh.meshXB[1].z() - mesh.meshXB[0].z()));
    }

    double zhi = -Double.MAX_VALUE;
    double zlow = Double.MAX_VALUE;

    for (int i = 0; i < numPoints; i++) {
      zhi = Math.max(zhi, vertValues.get(3 * i + 2));
      zlow = Math.min(zlow, vertValues.get(3 * i + 2));
    }

    // The base height is the lowest terrain z less deltaZ, capped by zmin2 and lowered further by
    // ZMIN when given. With no meshes, deltaZ is 0 and zmin2 stays at Double.MAX_VALUE.
    zlow = Math.min(zlow - deltaZ, zmin2);

    if (zminSpecified != null) {
      zlow = Math.min(zlow, zminSpecified);
    }

    // Without ZVAL_HORIZON, the default exceeds the 100e18 threshold, so zval_factor is 0 and new
    // edge vertices copy the z of their boundary vertex. An explicit value at or below the
    // threshold makes them all sit at ZVAL_HORIZON.
    Double zvalHorizon = rec.getDouble("ZVAL_HORIZON", true);

    if (zvalHorizon == null) {
      zvalHorizon = 1.0009999999999998E20;
    }

    double zval_factor = 1;

    if (zvalHorizon > 100e18) {
      zval_factor = 0;
    }

    if (shouldExtend) {
      // The outer box is the union of the x and y extents of all meshes.
      double xlow = Double.MAX_VALUE;
      double xhi = -Double.MAX_VALUE;
      double ylow = Double.MAX_VALUE;
      double yhi = -Double.MAX_VALUE;

      for (MeshData mesh : d_meshes) {
        xlow = Math.min(xlow, mesh.meshXB[0].x());
        xhi = Math.max(xhi, mesh.meshXB[1].x());
        ylow = Math.min(ylow, mesh.meshXB[0].y());
        yhi = Math.max(yhi, mesh.meshXB[1].y());
      }

      // B_IND holds the ordered boundary vertices twice plus the first again, so an index range
      // that wraps past the end can be read without modulo. E_IND and F_IND use the same positions
      // for the edge ring and the base ring.
      int[] B_IND = new int[2 * n_bedges + 1];
      int[] E_IND = new int[2 * n_bedges + 1];
      int[] F_IND = new int[2 * n_bedges + 1];

      for (int i = 0; i < n_bedges; i++) {
        B_IND[i] = sortedEdges.get(i);
        B_IND[i + n_bedges] = sortedEdges.get(i);
      }

      B_IND[2 * n_bedges] = sortedEdges.get(0);

      // Domain corners in counterclockwise order seen from above, starting at (xhi, ylow), with
      // the first corner repeated to close the loop.
      Point2d[] corners = new Point2d[5];
      corners[0] = new Point2d(xhi, ylow);
      corners[1] = new Point2d(xhi, yhi);
      corners[2] = new Point2d(xlow, yhi);
      corners[3] = new Point2d(xlow, ylow);

      corners[4] = new Point2d(xhi, ylow);

      int[] nearestBounds = new int[5];

      // For each corner, finds the boundary position whose vertex is nearest in x-y; vertex
      // numbers are 1-based, hence vertIx-1.
      for (int i = 0; i < 4; i++) {
        double minDistance = Double.MAX_VALUE;
        int nearestBoundIx = -1;

        for (int j = 0; j < n_bedges; j++) {
          int vertIx = sortedEdges.get(j);
          Point2d testPt =
              new Point2d(vertValues.get(3 * (vertIx - 1)), vertValues.get(3 * (vertIx - 1) + 1));
          double testDistance = testPt.distance(corners[i]);

          if (testDistance < minDistance) {
            nearestBoundIx = j;
            minDistance = testDistance;
          }
        }
        nearestBounds[i] = nearestBoundIx;
      }

      // Makes the corner positions increase along the loop by adding a full turn where they wrap.
      // With 14 edges, [10, 13, 1, 4] becomes [10, 13, 15, 18], and the closing entry is 10+14 =
      // 24.
      for (int i = 1; i < 4; i++) {
        if (nearestBounds[i] < nearestBounds[i - 1]) {
          nearestBounds[i] = nearestBounds[i] + n_bedges;
        }
      }

      nearestBounds[4] = nearestBounds[0] + n_bedges;
      int ij = numPoints;

      // Each domain side gets one new edge vertex per boundary vertex between its two corners,
      // spaced evenly from the first corner. verxy_i and verxy_j give the walk direction: +y, -x,
      // -y, then +x for the four sides. With 3 boundary vertices on a side of length 9, the new
      // vertices land at 0, 3 and 6 from the corner, and the next side places the next corner
      // itself.
      for (int icpt = 0; icpt < 4; icpt++) {
        int ije = nearestBounds[icpt + 1] - nearestBounds[icpt];
        double disti = corners[icpt].distance(corners[icpt + 1]) / ije;

        int j = 0;
        int[] verxy_i = {0, -1, 0, 1};
        int[] verxy_j = {1, 0, -1, 0};

        for (int i = nearestBounds[icpt]; i < nearestBounds[icpt + 1]; i++) {
          double x = corners[icpt].x + disti * (verxy_i[icpt] * j);
          double y = corners[icpt].y + disti * (verxy_j[icpt] * j);
          double z =
              ((1 - zval_factor) * vertValues.get(3 * (B_IND[i] - 1) + 2)
                  + zval_factor * zvalHorizon);

          vertsExtended.add(x);
          vertsExtended.add(y);
          vertsExtended.add(z);
          // E_IND stores each new vertex's 0-based number; ij continues from the original vertex
          // count.
          E_IND[i] = ij;

          ij++;
          j++;
        }
      }

      // The closing position reuses the first edge vertex, so the last strip joins back to the
      // start.
      E_IND[nearestBounds[4]] = E_IND[nearestBounds[0]];

      double x_center = 0;
      double y_center = 0;

      // Base ring: one vertex at zlow under each edge vertex, with their x-y coordinates summed
      // for the centre point.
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
          ij++;
        }
      }

      F_IND[nearestBounds[4]] = F_IND[nearestBounds[0]];

      // The base centre is averaged over the n_bedges base vertices; afterwards ij is the 1-based
      // number of this centre.
      vertsExtended.add(x_center / n_bedges);
      vertsExtended.add(y_center / n_bedges);
      vertsExtended.add(zlow);
      ij++;

      int ijf = numFaces;

      // Strips between the boundary ring and the edge ring, two triangles per boundary position. E
      // and F entries are 0-based and get +1 to match the 1-based face lists, and text input gets
      // surface number 0 after each triangle.
      for (int icpt = 0; icpt < 4; icpt++) {
        for (int i = nearestBounds[icpt]; i < nearestBounds[icpt + 1]; i++) {
          int i1 = E_IND[i] + 1;
          int i2 = E_IND[i + 1] + 1;
          int i3 = B_IND[i + 1];
          int i4 = B_IND[i];
          facesExtended.add(i1);
          facesExtended.add(i2);
          facesExtended.add(i3);

          if (!isBinaryFile) {
            facesExtended.add(0);
          }
          ijf = ijf + 1;

          facesExtended.add(i1);
          facesExtended.add(i3);
          facesExtended.add(i4);

          if (!isBinaryFile) {
            facesExtended.add(0);
          }
          ijf = ijf + 1;
        }
      }

      // Vertical walls from the edge ring down to the base ring.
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
          ijf = ijf + 1;

          facesExtended.add(i1);
          facesExtended.add(i3);
          facesExtended.add(i4);

          if (!isBinaryFile) {
            facesExtended.add(0);
          }
          ijf = ijf + 1;
        }
      }

      // Base fan from each pair of base-ring vertices to the centre.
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
          ijf = ijf + 1;
        }
      }

    } else { // no extend

      // Without extension, the base ring sits directly under the boundary vertices and the walls
      // go straight down from the terrain edge.
      int[] B_IND = new int[n_bedges + 1];
      int[] F_IND = new int[n_bedges + 1];

      for (int i = 0; i < n_bedges; i++) {
        B_IND[i] = sortedEdges.get(i);
      }

      B_IND[n_bedges] = B_IND[0];

      int ij = numPoints;

      double xCenter = 0;
      double yCenter = 0;

      for (int i = 0; i < n_bedges; i++) {
        double x = vertValues.get(3 * (B_IND[i] - 1));
        double y = vertValues.get(3 * (B_IND[i] - 1) + 1);
        double z = zlow; // Z-LOC set to planar based on min zval.

        vertsExtended.add(x);
        vertsExtended.add(y);
        vertsExtended.add(z);
        F_IND[i] = ij;

        xCenter += x;
        yCenter += y;
        ij++;
      }

      F_IND[n_bedges] = F_IND[0];

      vertsExtended.add(xCenter / n_bedges);
      vertsExtended.add(yCenter / n_bedges);
      vertsExtended.add(zlow);

      ij++;

      int ijf = numFaces;

      for (int i = 0; i < n_bedges; i++) {
        int i1 = F_IND[i] + 1;
        int i2 = F_IND[i + 1] + 1;
        int i3 = B_IND[i + 1];
        int i4 = B_IND[i];
        facesExtended.add(i1);
        facesExtended.add(i2);
        facesExtended.add(i3);

        if (!isBinaryFile) {
          facesExtended.add(0);
        }
        ijf = ijf + 1;

        facesExtended.add(i1);
        facesExtended.add(i3);
        facesExtended.add(i4);

        if (!isBinaryFile) {
          facesExtended.add(0);
        }
        ijf = ijf + 1;
      }

      for (int i = 0; i < n_bedges; i++) {
        int i1 = F_IND[i] + 1;
        int i2 = ij;
        int i3 = F_IND[i + 1] + 1;
        facesExtended.add(i1);
        facesExtended.add(i2);
        facesExtended.add(i3);

        if (!isBinaryFile) {
          facesExtended.add(0);
        }
        ijf = ijf + 1;
      }
    }

    // Flat coordinates become points; all new vertices follow the original ones.
    Point3d[] vertices = new Point3d[vertsExtended.size() / 3];

    for (int i = 0; i < vertsExtended.size() / 3; i++) {
      vertices[i] = new Point3d(vertsExtended.get(3 * i), vertsExtended.get(3 * i + 1), vertsExtended.get(3 * i + 2));
    }

    // Each group of three or four face entries becomes one triangle with 0-based indices.
    int numFacesExt = facesExtended.size() / facesExtendedIter;

    surfs = new Surface[numFacesExt];

    int[] indices = new int[numFacesExt * 3];

    int surfIx = 0;
    int indicesIx = 0;

    for (int i = 0; i < facesExtended.size(); i += facesExtendedIter) {
      indices[indicesIx++] = facesExtended.get(i) - 1;
      indices[indicesIx++] = facesExtended.get(i + 1) - 1;
      indices[indicesIx++] = facesExtended.get(i + 2) - 1;

      // no surface for binary case
      if (!isBinaryFile) {
        int surf = facesExtended.get(i + 3);

        // Surface number 0 takes the first listed surface, or the default when none is listed; k
        // takes uniqueSurfs[k-1].
        if (surf == 0) {
          if (uniqueSurfs.size() > 0) {
            surfs[surfIx] = uniqueSurfs.get(0);
          } else {
            surfs[surfIx] = getDefaultMat();
          }
        } else {
          surfs[surfIx] = uniqueSurfs.get(surf - 1); // off set
        }
        surfIx++;
      }
    }

    // Binary input takes surfaces from the file list for the original faces, then gives each added
    // face the first listed surface or the default.
    if (isBinaryFile) {
      int iter = 0;
      for (int id : surfIDSupplier.get()) {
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

      // faces beyond the given surface ids (such as the added base faces) get the default surface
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
    double degree = 60.0;
    IElemSource<Vector3d> normalMesh = Elements.generateNormals(tempMesh, faceOrients, Math.toRadians(degree));

    IPropsSrc props = IObstruction.getDisplayProps(surfs, new Color[]{null},
        false, GeomUtil.isCullGeom(tempMesh));
    // In FDS7_DEBUG mode every edge is marked as a crease instead of being derived.
    IElemSource<Boolean> creases = EltaBex.FDS7_DEBUG ? Elements.ALL_CREASE : Elements
        .generateCreasesFromNormals(tempMesh, props, normalMesh, faceOrients);

    elements.setIfNotDefault(Elements.NORMAL, normalMesh);
    elements.setIfNotDefault(Elements.CREASE, creases);

    IGeom geom = tempMesh;

    return new Pair<>(geom, surfs);
  }

  /**
   * Parses MESH/GEOM record where the geometry is defined as a sampled surface at equally
   * spaced values. The XYZ values are computed and connected with triangular faces to form the
   * surface.
   *
   * @param rec FDSRecord
   * @throws FDSRecordFormatException
   */
  private Pair<IGeom, Surface[]> parseXYZTerrain(FDSParseRecord rec, IPropertySet elements)
      throws FDSRecordFormatException {
    Surface[] surfs = null;
    Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

    // Only a single surface is used: SURF_ID6 gives a warning and the default, otherwise the first
    // SURF_ID name is used, or else the first SURF_IDS name.
    if (rec.contains("SURF_ID6")) {
      addWarning(rec, String.format(Intl.intl("Terrain GEOM records do not support %s."), "SURF_ID6"),
          String.format(Intl.intl("%s dropped from record."), "SURF_ID6"));
      surfs = new Surface[1];
      surfs[0] = getDefaultMat();
    } else if (rec.contains("SURF_ID")) {
      List<String> names = rec.getList("SURF_ID", true);
      Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
      surfs = new Surface[] { surf };
    } else {
      FDSArray<String> names = rec.getArray("SURF_IDS", true);
      Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
      surfs = new Surface[] { surf };
    }

    FDSArray<UnitDouble> xb = rec.getArray("XB", true);

    // XB is read in metres; only its x and y ranges shape the grid, and the heights come from
    // ZVALS.
    double xb_xMin = xb.get(0).get(SI.METER);
    double xb_xMax = xb.get(1).get(SI.METER);
    double xb_yMin = xb.get(2).get(SI.METER);
    double xb_yMax = xb.get(3).get(SI.METER);

    Double zMin_specified = rec.getDouble("ZMIN");

    FDSArray<Integer> terrainIJK = rec.getArray("IJK", true);
    int n_xVals = terrainIJK.get(0);
    int n_yVals = terrainIJK.get(1);

    // At least 2×2 points are needed because n-1 is a divisor in the grid spacing below.
    if (n_xVals < 2 || n_yVals < 2) {
      throw new FDSRecordFormatException(rec,
          Intl.intl("Error: IJK(1) and IJK(2) on %GEOM line needs to be at least 2"));
    }

    List<UnitDouble> zValsAsUD = rec.getList("ZVALS", true);

    List<Double> zvals = new ArrayList<>();

    for (UnitDouble item : zValsAsUD) {
      zvals.add(item.getValue(SI.METER));
    }

    int n_zvals = zValsAsUD.size();
    // ZVALS must hold exactly I·J heights, e.g. 33 for IJK 11,3.
    int numZ_expected = n_xVals * n_yVals;

    if (n_zvals != numZ_expected) {
      throw new FDSRecordFormatException(rec,
          String.format(Intl.intl("ERROR: Expected %d Z values, found %d"), numZ_expected, n_zvals));
    }

    boolean extendTerrain = rec.getBoolean("EXTEND_TERRAIN", true);

    Double zvalHorizon = rec.getDouble("ZVAL_HORIZON", true);

    double zvalFactor = 1;
    if (zvalHorizon == null) {
      zvalHorizon = 1.0009999999999998E20;
    }

    if (zvalHorizon > 100e18) {
      zvalFactor = 0;
    }

    double XLOW = Double.MAX_VALUE;
    double XHI = -Double.MAX_VALUE;
    double YLOW = Double.MAX_VALUE;
    double YHI = -Double.MAX_VALUE;

    // Extension needs the XB footprint to lie strictly inside the x-y box of all meshes; touching
    // or crossing that box throws.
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
        throw new FDSRecordFormatException(rec, Intl
            .intl("Cannot be extended. When setting EXTEND_TERRAIN= TRUE, make sure it lays entirely within "
                + "the computational domain"));
      }
    }

    // Lowest mesh bottom minus six of its z cells; the high starting value means it has no effect
    // when there are no meshes.
    double ZMIN2 = 10000000000d;

    for (MeshData mesh : d_meshes) {
      ZMIN2 = Math.min(
          ZMIN2,
          mesh.meshXB[0].z()
              - (6.0 / mesh.meshIJK.get(2)) * (mesh.meshXB[1].z() - mesh.meshXB[0].z()));
    }

    double ZHI = Collections.max(zvals);
    double ZLOW = Collections.min(zvals);

    // The base height is the floor of the lowest height less 10% of the height range, or lower if
    // a mesh or ZMIN requires it. Heights from 2 to 12 give floor(1.0) = 1.
    ZLOW = Math.min(Math.floor(ZLOW - 0.1 * (ZHI - ZLOW)), ZMIN2);

    if (zMin_specified != null) {
      ZLOW = Math.min(ZLOW, zMin_specified);
    }

    // Build a regular grid of terrain vertices; each grid cell is split into two
    // counter-clockwise triangles.

    List<Double> verts = new ArrayList<>(); // x,y,z value for each of the verts
    int z_index = 1;

    // x,y,z for each vertex that forms a triangle
    for (int j = 1; j <= n_yVals; j++) {
      // The grid is row-major with x varying fastest, matching the ZVALS order; x runs from the XB
      // minimum at i=1 to the maximum at i=n_xVals, and likewise for y.
      for (int i = 1; i <= n_xVals; i++) {
        verts.add((xb_xMin * (n_xVals - i) + xb_xMax * (i - 1)) / (n_xVals - 1));
        verts.add((xb_yMin * (n_yVals - j) + xb_yMax * (j - 1)) / (n_yVals - 1));
        verts.add(zvals.get(z_index - 1));
        z_index += 1;
      }
    }

    // Indices for side faces!
    int[] B_IND = new int[(2 * (n_xVals + n_yVals) - 3)]; // boundary index, with size of outer
    // vertices
    int[] E_IND = new int[(2 * (n_xVals + n_yVals) - 3)]; // edge index
    // The ring arrays hold 2(I+J)-4 positions plus one closing entry; a 3×3 grid has 8 boundary
    // points, so the size is 9.
    int[] F_IND = new int[(2 * (n_xVals + n_yVals) - 3)]; // edge indices

    // B_IND walks the grid edge counterclockwise with 1-based vertex numbers: bottom row left to
    // right, right column up, top row right to left, left column down. For 3×3 that is
    // 1,2,3,6,9,8,7,4 and then 1 again.
    int bIndIx = 0;

    // Bottom control points
    for (int i = 1; i <= n_xVals; i++) {
      B_IND[bIndIx] = i;
      bIndIx += 1;
    }
    // Right-side control points
    for (int j = 2; j <= n_yVals; j++) {
      B_IND[bIndIx] = (j - 1) * n_xVals + n_xVals;
      bIndIx += 1;
    }
    // Top control points
    for (int i = (n_xVals - 1); i >= 1; i--) { // indices from n-y-1 to 1
      B_IND[bIndIx] = (n_yVals - 1) * n_xVals + i;
      bIndIx += 1;
    }
    // Left-side control points
    for (int j = n_yVals - 1; j >= 2; j--) {
      B_IND[bIndIx] = (j - 1) * n_xVals + 1;
      bIndIx += 1;
    }
    B_IND[bIndIx] = B_IND[0];
    // IJB-1 equals the number of boundary positions.
    int IJB = bIndIx + 1;

    // Faces for top -- indices, not coordinates
    List<Integer> faces = new ArrayList<>();


    for (int j = 1; j <= n_yVals - 1; j++) {
      for (int i = 1; i <= n_xVals - 1; i++) {
        // i1 is a cell's lower-left vertex, i2 its lower-right, i3 its upper-right and i4 its
        // upper-left.
        int i1 = ((j - 1) * n_xVals + i);
        int i2 = i1 + 1;
        int i3 = i2 + n_xVals;
        int i4 = i3 - 1;

        // Two triangles per grid cell
        faces.add(i1 - 1);
        faces.add(i2 - 1);
        faces.add(i3 - 1);
        faces.add(i1 - 1);
        faces.add(i3 - 1);
        faces.add(i4 - 1);
      }
    }

    // Extended Terrain boundary definition from here
    if (extendTerrain) {
      // The edge ring on the domain box has the same number of points per side as the grid, so
      // DELX and DELY divide the box rather than XB. Its z is the matching grid height or
      // ZVAL_HORIZON, chosen the same way as in parseTerrainFaces.
      double DELX = (XHI - XLOW) / (n_xVals - 1);
      double DELY = (YHI - YLOW) / (n_yVals - 1);

      int IJE = 1;
      // IJ starts at I·J+1, the 1-based number of the next vertex, so E_IND and F_IND hold 1-based
      // numbers in this builder.
      int IJ = z_index;

      for (int i = 1; i <= n_xVals; i++) {
        verts.add(XLOW + DELX * (i - 1));
        verts.add(YLOW);

        verts.add(
            ((1 - zvalFactor) * zvals.get(i - 1) + zvalFactor * zvalHorizon));

        E_IND[IJE - 1] = IJ;
        IJE += 1;
        IJ += 1;
      }

      for (int j = 2; j <= n_yVals; j++) {
        verts.add(XLOW + DELX * (n_xVals - 1));
        verts.add(YLOW + DELY * (j - 1));

        verts.add(((1 - zvalFactor) * zvals.get((j - 1) * n_xVals + n_xVals - 1)
            + zvalFactor * zvalHorizon));

        E_IND[IJE - 1] = IJ;
        IJE += 1;
        IJ += 1;
      }

      for (int i = n_xVals - 1; i >= 1; i--) {
        verts.add(XLOW + DELX * (i - 1));
        verts.add(YLOW + DELY * (terrainIJK.get(1) - 1));

        verts.add(((1 - zvalFactor) * zvals.get((n_yVals - 1) * n_xVals + i - 1)
            + zvalFactor * zvalHorizon));

        E_IND[IJE - 1] = IJ;
        IJE += 1;
        IJ += 1;
      }

      for (int j = n_yVals - 1; j >= 2; j--) {
        verts.add(XLOW);
        verts.add(YLOW + DELY * (j - 1));

        verts.add(((1 - zvalFactor) * zvals.get((j - 1) * n_xVals + 1 - 1)
            + zvalFactor * zvalHorizon));

        E_IND[IJE - 1] = IJ;
        IJE += 1;
        IJ += 1;
      }

      // The last position repeats the first edge vertex to close the ring. For 1-based vertex n,
      // entries 3n-3 and 3n-2 are its x and y.
      E_IND[IJE - 1] = E_IND[0];
      for (int i = 1; i <= IJE - 1; i++) {
        verts.add(verts.get(3 * E_IND[i - 1] - 2 - 1));
        verts.add(verts.get(3 * E_IND[i - 1] - 1 - 1));
        verts.add(ZLOW);
        F_IND[i - 1] = IJ;
        IJ += 1;
      }

      F_IND[IJE - 1] = F_IND[0];

      // Two strips of 2(I+J)-4 quads each: terrain edge to domain edge, then domain edge down to
      // the base ring.
      for (int i = 1; i <= ((2 * (n_xVals + n_yVals) - 4)); i++) {
        int i1 = E_IND[i - 1];
        int i2 = E_IND[i + 1 - 1];
        int i3 = B_IND[i + 1 - 1];
        int i4 = B_IND[i - 1];

        faces.add(i1 - 1);
        faces.add(i2 - 1);
        faces.add(i3 - 1);
        faces.add(i1 - 1);
        faces.add(i3 - 1);
        faces.add(i4 - 1);
      }

      for (int i = 1; i <= (2 * (n_xVals + n_yVals) - 4); i++) {
        int i1 = F_IND[i - 1];
        int i2 = F_IND[i + 1 - 1];
        int i3 = E_IND[i + 1 - 1];
        int i4 = E_IND[i - 1];

        faces.add(i1 - 1);
        faces.add(i2 - 1);
        faces.add(i3 - 1);
        faces.add(i1 - 1);
        faces.add(i3 - 1);
        faces.add(i4 - 1);
      }

    } else {

      // Without extension, the base ring sits under the grid boundary and a single strip of walls
      // is built.
      int IJ = z_index;
      // For bottom boundary. Associated with the width of the QUAD surface.
      for (int i = 1; i <= IJB - 1; i++) {
        verts.add(verts.get(3 * B_IND[i - 1] - 2 - 1)); // x-location of the outer boundary node
        verts.add(verts.get(3 * B_IND[i - 1] - 1 - 1)); // y-location of the outer boundary node
        verts.add(ZLOW);
        F_IND[i - 1] = IJ;
        IJ += 1;
      }
      F_IND[bIndIx] = F_IND[0];

      for (int i = 1; i <= (2 * (n_xVals + n_yVals) - 4); i++) {
        int i1 = F_IND[i - 1];
        int i2 = F_IND[i + 1 - 1];
        int i3 = B_IND[i + 1 - 1];
        int i4 = B_IND[i - 1];

        faces.add(i1 - 1);
        faces.add(i2 - 1);
        faces.add(i3 - 1);
        faces.add(i1 - 1);
        faces.add(i3 - 1);
        faces.add(i4 - 1);
      }
    }

    // Faces for bottom (trapezoids)
    int i1 = F_IND[0]; // bottom vertex points
    // The base polygon is triangulated by pairing ring positions from both ends toward the middle.
    // For a 3×3 grid with ring F0..F7, this gives triangle F1,F0,F7, quads F1,F2,F6,F7 and
    // F2,F3,F5,F6, and then triangle F3,F4,F5.
    int i2 = F_IND[1];
    int i3 = F_IND[2 * (n_xVals + n_yVals) - 3 - 1 - 1];


    faces.add(i2 - 1);
    faces.add(i1 - 1);
    faces.add(i3 - 1);

    //Faces for bottom (odd trapezoids)
    for (int i = 2; i <= (2 * (n_xVals + n_yVals) - 6) / 2; i++) {
      i1 = F_IND[i - 1];
      i2 = F_IND[i + 1 - 1];
      i3 = F_IND[2 * (n_xVals + n_yVals) - 3 - i - 1];
      int i4 = F_IND[2 * (n_xVals + n_yVals) - 2 - i - 1];


      faces.add(i2 - 1);
      faces.add(i1 - 1);
      faces.add(i4 - 1);
      faces.add(i2 - 1);
      faces.add(i4 - 1);
      faces.add(i3 - 1);
    }

    //for extra faces if there are an even number of trapezoids
    int i = (2 * (n_xVals + n_yVals) - 4) / 2;
    i1 = F_IND[i - 1];
    i2 = F_IND[i + 1 - 1];
    i3 = F_IND[i + 2 - 1];

    faces.add(i2 - 1);
    faces.add(i1 - 1);
    faces.add(i3 - 1);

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

    // A plain mesh; normals use a 60 degree angle and creases are derived from them, as in the
    // other triangle builders.
    Mesh tempMesh = new Mesh(verts3d, indicies, (byte) 2);

    IElemSource<Elements.Orient> faceOrients = Elements.CCW;
    double degree = 60.0;
    IElemSource<Vector3d> normalMesh = Elements.generateNormals(tempMesh, faceOrients, Math.toRadians(degree));

    IPropsSrc props = IObstruction.getDisplayProps(surfs, new Color[]{null},
        false, GeomUtil.isCullGeom(tempMesh));
    IElemSource<Boolean> creases = Elements.generateCreasesFromNormals(tempMesh, props, normalMesh,
        faceOrients);

    elements.setIfNotDefault(Elements.NORMAL, normalMesh);
    elements.setIfNotDefault(Elements.CREASE, creases);

    IGeom geom = tempMesh;

    return new Pair<>(geom, surfs);

  }

  /**
   * Parses a GEOM record where a polygon, given by POLY indices into VERTS, is extruded along its
   * normal by the EXTRUDE distance.
   *
   * @param rec FDSRecord
   * @throws FDSRecordFormatException
   */
  private Pair<IGeom, Surface[]> parseExtrudedPolygon(FDSParseRecord rec) throws FDSRecordFormatException {

    // Distance tolerance for the checks below; the coplanarity test and plane fitting use 1e-3
    // instead.
    double geomEPS = 1.0e-12; //Geometrical precision

    UnitDouble extrude = rec.getUnitDouble("EXTRUDE");
    List<Integer> poly = rec.getList("POLY", true);
    List<Double> verts = rec.getList("VERTS", true);

    Surface[] surfs = new Surface[]{getDefaultMat()};
    Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();

    if (rec.contains("SURF_ID6")) {
      addWarning(rec, String.format(Intl.intl("Extruded polygon GEOM records do not support %s."), "SURF_ID6"),
          String.format(Intl.intl("%s dropped from record."), "SURF_ID6"));
      surfs = new Surface[1];
      surfs[0] = getDefaultMat();

    } else if (rec.contains("SURF_ID")) {
      List<String> names = rec.getList("SURF_ID", true);
      Surface surf = getSurfaceSafe(rec, names.get(0), surfFilter);
      surfs = new Surface[]{surf};

    } else if (rec.contains("SURF_IDS")) {
      FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);

      // SURF_IDS needs exactly three names: the first goes to slot 0, the third to slot 1, and the
      // second to each of the POLY-count slots after them.
      if (surfIDs.getTotalLength() != 3) {
        addWarning(rec,
            String.format(Intl.intl("%s only supports 3 elements."), "SURF_IDS"),
            String.format(Intl.intl("%s dropped from record."), "SURF_IDS"));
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

    List<Point3d> vertPoints = new ArrayList<>();
    for (int i = 0; i < verts.size(); i += 3) {
      vertPoints.add(new Point3d(verts.get(i), verts.get(i + 1), verts.get(i + 2)));
    }

    // Rejects a zero extrusion, more POLY entries than vertices, a repeated POLY index, or two
    // referenced vertices within 1e-12 of each other. POLY entries are 1-based vertex numbers.
    if (Math.abs(extrude.get(Geometry.LU)) < geomEPS) {
      throw new FDSRecordFormatException("Extruded polygon GEOM: "
              + "Extrusion distance in EXTRUDE field not defined or zero. "
              + "Define EXTRUDE value in &GEOM.");
    } else if (poly.size() > vertPoints.size()) {
      throw new FDSRecordFormatException("Extruded polygon GEOM: "
              + "Number of POLY indexes (" + poly.size() + ") is greater "
              + "than the number of VERTS (" + verts.size() + ")."
      );
    } else {
      //check for repeated vertex and that no vertices position overlap
      for (int j = 0; j < poly.size(); j++) {
        for (int i = j + 1; i < poly.size(); i++) {
          if (poly.get(i).equals(poly.get(j))) {
            throw new FDSRecordFormatException("Extruded polygon GEOM: "
                    + "Repeated vertex " + poly.get(i) + " in Polyline");
          } else if (!poly.get(i).equals(poly.get(j))) {  //two vertices referenced different positions
            Vector3d v1 = Util3D.vector(vertPoints.get(poly.get(i) - 1),
                    vertPoints.get(poly.get(j) - 1));
            if (v1.length() < geomEPS) {
              throw new FDSRecordFormatException("Extruded polygon GEOM: "
                      + "Vertices " + poly.get(i) + " and " + poly.get(j)
                      + " have the same position");
            }
          }
        }
      }
    }

    //check if all vertices are on the same plane
    Point3d[] vertPointsArray = new Point3d[poly.size()];
    for (int i = 0; i < poly.size(); i++) {
      vertPointsArray[i] = vertPoints.get(poly.get(i) - 1);
    }
    if (!Util3D.areCoplanar(1.0e-3, vertPointsArray)) {
      throw new FDSRecordFormatException("Extruded polygon GEOM: "
              + "not all verticies are on the same plane");
    }

    // The plane is fitted to all VERTS, not only the POLY subset. Its normal scaled by EXTRUDE
    // gives the extrusion vector, so a negative EXTRUDE extrudes the opposite way.
    Plane3d polyPlane = Util3D.simplePolygonPlane(vertPoints, false, 1.0e-3);
    if (polyPlane != null) {
      IPolygon polyObj = PolyUtil.newPoly(vertPointsArray);

      Vector3d extrudeVec = polyPlane.getNormal();
      extrudeVec.scale(extrude.get(Geometry.LU));

      ExtrudedPoly extPoly = new ExtrudedPoly(polyObj,
              extrudeVec);

      return new Pair<>(extPoly, surfs);
    } else {
      throw new FDSRecordFormatException("Extruded polygon GEOM: "
              + "Issue with verts, check their definition");
    }
  }

  private Pair<IGeom, Surface[]> parseUnstructuredSolid(FDSParseRecord rec, IPropertySet elements)
      throws FDSRecordFormatException {
    List<Integer> faces = rec.getList("FACES", true);
    List<Double> vertComps = rec.getList("VERTS", true);

    IGeom geom = EmptyGeom.INSTANCE;
    Surface[] surfs = {};

    List<Surface> uniqueSurfs = new ArrayList<>();

    // Missing or empty FACES or VERTS yield an empty geometry with no surfaces rather than an
    // error.
    if (faces.isEmpty() || vertComps.isEmpty()) {
      return new Pair<>(geom, surfs);
    }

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

    // Four entries per face: three 1-based vertex numbers and a surface number, where 0 selects
    // the default and k selects uniqueSurfs[k-1].
    int nfaces = faces.size() / 4;
    surfs = new Surface[nfaces];

    int soffset = 0;
    int[] indices = new int[nfaces * 3];

    int ioffset = 0;
    int m1 = 0;
    while (m1 < faces.size()) {
      indices[ioffset++] = faces.get(m1++) - 1;
      indices[ioffset++] = faces.get(m1++) - 1;
      indices[ioffset++] = faces.get(m1++) - 1;

      int isurf = faces.get(m1++);

      surfs[soffset++] = isurf == 0 ? getDefaultMat() : uniqueSurfs.get(isurf - 1);
    }

    Mesh tempMesh = new Mesh(verts, indices, (byte) 2);

    IElemSource<Elements.Orient> faceOrients = Elements.CCW;
    double degree = 60.0;
    IElemSource<Vector3d> normalMesh = Elements.generateNormals(tempMesh, faceOrients, Math.toRadians(degree));

    IPropsSrc props = IObstruction.getDisplayProps(surfs, new Color[]{null},
        false, GeomUtil.isCullGeom(tempMesh));
    // In FDS7_DEBUG mode every edge is a crease; otherwise creases are derived from the 60 degree
    // normals.
    IElemSource<Boolean> creases = EltaBex.FDS7_DEBUG ? Elements.ALL_CREASE : Elements
        .generateCreasesFromNormals(tempMesh, props, normalMesh, faceOrients);

    elements.setIfNotDefault(Elements.NORMAL, normalMesh);
    elements.setIfNotDefault(Elements.CREASE, creases);

    geom = tempMesh;

    return new Pair<>(geom, surfs);
  }

  // checks for specific inputs

  private static boolean isBinGeom(FDSParseRecord rec) {
    return rec.contains("BINARY_FILE");
  }

  /**
   * XB on its own means a box; XB together with ZVALS or IS_TERRAIN belongs to a terrain.
   */
  private static boolean isBlock(FDSParseRecord rec) {
    return rec.contains("XB") && !rec.contains("ZVALS") && !rec.contains("IS_TERRAIN");
  }

  private static boolean isSphere(FDSParseRecord rec) {
    return rec.contains("SPHERE_ORIGIN");
  }

  private static boolean isCylinder(FDSParseRecord rec) {
    return rec.contains("CYLINDER_LENGTH");
  }

  /**
   * GEOM record with zvals, for example:
   * &GEOM ID='Gaussian Ground',
   * IS_TERRAIN=T,
   * EXTEND_TERRAIN=F,
   * SURF_ID='GRND2',
   * SURF_IDS='GRND','GRND2','SKIN',
   * XB=0.5,27.5,0.5,27.5,-0.001,0.001,
   * ZVALS=
   * 5.33E-09 5.05E-07 1.14E-09 1.42E-13 1.78E-18 1.89E-24 1.65E-31 1.25E-40 7.80E-51 4.06E-63 0
   */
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
   * Grid counts and XB corners of one MESH record; meshXB[0] is used as the low corner and
   * meshXB[1] as the high corner.
   */
  private static class MeshData {
    private final FDSArray<Integer> meshIJK;
    private final UnitPoint3D[] meshXB;

    public MeshData(FDSArray<Integer> meshIJK, UnitPoint3D[] meshXB) {
      this.meshIJK = meshIJK;
      this.meshXB = meshXB;
    }

    /**
     * Cell width in x is the x extent divided by I; XB from 0 to 10 with I=50 gives 0.2.
     */
    public double getMeshDx() {
      return (meshXB[1].x() - meshXB[0].x()) / meshIJK.get(0);
    }
  }

}
