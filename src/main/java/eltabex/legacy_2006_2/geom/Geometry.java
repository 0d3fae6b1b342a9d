/*
 * Collects primitives into four lists (quads, triangles, lines, points) that callers fill through
 * the add methods and read back through the getters. Prisms are not stored: each is split into its
 * six Quad faces when it is added. Bounds and the min and max corners are worked out again on
 * every call, by walking each point of each stored primitive into a new BoundingBox3D. A static
 * helper derives a unit normal from three points.
 */
package eltabex.legacy_2006_2.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered.BoundingBox3D;

public class Geometry implements Serializable {

	static final long serialVersionUID = 1;
	//
	// Data Members:
	//
	private Collection<Quad> d_quads = new ArrayList<Quad>();
	private Collection<Triangle> d_tris = new ArrayList<Triangle>();
	private Collection<Line> d_lines = new ArrayList<Line>();
	private Collection<Point> d_points = new ArrayList<Point>();

	public static final Unit GEOM_LENGTH_UNIT = SI.METER;
	public static final Unit GEOM_ANGLE_UNIT = NonSI.DEGREE_ANGLE;

	//
	// Constants:
	//

	public static final Tuple3d TUP3D_ZERO = new Point3d(0.0, 0.0, 0.0);

	/**
	 * These are shared instances that Prism hands out as face normals, so they must not be changed
	 * in place; a change would reach every user of the constant.
	 */
	public static final Vector3d VEC3D_XPOS = new Vector3d(1.0, 0.0, 0.0);
	public static final Vector3d VEC3D_XNEG = new Vector3d(-1.0, 0.0, 0.0);
	public static final Vector3d VEC3D_YPOS = new Vector3d(0.0, 1.0, 0.0);
	public static final Vector3d VEC3D_YNEG = new Vector3d(0.0, -1.0, 0.0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0.0, 0.0, 1.0);
	public static final Vector3d VEC3D_ZNEG = new Vector3d(0.0, 0.0, -1.0);

	public static final Point3d PNT3D_XPOS = new Point3d(1.0, 0.0, 0.0);
	public static final Point3d PNT3D_XNEG = new Point3d(-1.0, 0.0, 0.0);
	public static final Point3d PNT3D_YPOS = new Point3d(0.0, 1.0, 0.0);
	public static final Point3d PNT3D_YNEG = new Point3d(0.0, -1.0, 0.0);
	public static final Point3d PNT3D_ZPOS = new Point3d(0.0, 0.0, 1.0);
	public static final Point3d PNT3D_ZNEG = new Point3d(0.0, 0.0, -1.0);

	public Geometry() {}

	//
	// Public Methods:
	//

	public void addPrism(Prism p) {
		// Materials and color are read from the prism at this moment, so later setMaterial,
		// setMaterials or setColor calls on the prism do not reach quads already added.
		addQuadsFromPrism(p);
	}

	public void addPrisms(Collection<Prism> prisms) {
		for (Prism p : prisms) addPrism(p);
	}

	private void addQuadsFromPrism(Prism p) {
		for (int faceIndex=0; faceIndex<6; faceIndex++) {
			Quad q = p.getFace(faceIndex);
			addQuad(q);
		}
	}

	public void addQuad(Quad q) {
		d_quads.add(q);
	}

	public void addQuads(Collection<Quad> quads) {
		for (Quad q:quads) addQuad(q);
	}

	public void addTriangle(Triangle t) {
		d_tris.add(t);
	}

	public void addTriangles(Collection<Triangle> tris) {
		for (Triangle t : tris) addTriangle(t);
	}

	public void addLine(Line l) {
		d_lines.add(l);
	}

	public void addLines(Collection<Line> lines) {
		for (Line l : lines) addLine(l);
	}

	public void addPoint(Point p) {
		d_points.add(p);
	}

	public void addPoints(Collection<Point> points) {
		d_points.addAll(points);
	}

	/**
	 * The other geometry's primitives are added by reference, so the same primitive objects then
	 * sit in both geometries.
	 */
	public void addGeometry(Geometry g) {
		d_quads.addAll(g.getQuads());
		d_tris.addAll(g.getTriangles());
		d_lines.addAll(g.getLines());
		d_points.addAll(g.getPoints());
	}

	public void clear() {
		d_quads.clear();
		d_lines.clear();
		d_tris.clear();
		d_points.clear();
	}

	/**
	 * Returns the live list, not a copy: adding to it changes this geometry, and a later clear()
	 * empties a collection the caller may still hold.
	 */
	public Collection<Quad> getQuads() {
		return d_quads;
	}

	public Collection<Triangle> getTriangles() {
		return d_tris;
	}

	public Collection<Line> getLines() {
		return d_lines;
	}

	public Collection<Point> getPoints() {
		return d_points;
	}

	public BoundingBox3D getBounds() {
		BoundingBox3D bb = new BoundingBox3D();
		addPoints(bb, d_quads);
		addPoints(bb, d_tris);
		addPoints(bb, d_lines);
		addPoints(bb, d_points);
		return bb;
	}

	private void addPoints(BoundingBox3D bb, Collection<? extends Primitive> objs) {
		for (Primitive s : objs) {
			for (Point3d p : s.getPoints()) {
				bb.add(p);
			}
		}
	}

	/**
	 * Feeds every point through addForMin instead of add, then returns the box's minimum as a new
	 * Point3D; getMaxPoint does the same with addForMax and getMax.
	 */
	public Point3D getMinPoint() {
		BoundingBox3D bb = new BoundingBox3D();
		addPointsForMin(bb, d_quads);
		addPointsForMin(bb, d_tris);
		addPointsForMin(bb, d_lines);
		addPointsForMin(bb, d_points);
		return new Point3D(bb.getMin());
	}

	public Point3D getMaxPoint() {
		BoundingBox3D bb = new BoundingBox3D();
		addPointsForMax(bb, d_quads);
		addPointsForMax(bb, d_tris);
		addPointsForMax(bb, d_lines);
		addPointsForMax(bb, d_points);
		return new Point3D(bb.getMax());
	}

	private void addPointsForMin(BoundingBox3D bb, Collection<? extends Primitive> objs) {
		for (Primitive s : objs) {
			for (Point3d p : s.getPoints()) {
				bb.addForMin(p);
			}
		}
	}

	private void addPointsForMax(BoundingBox3D bb, Collection<? extends Primitive> objs) {
		for (Primitive s : objs) {
			for (Point3d p : s.getPoints()) {
				bb.addForMax(p);
			}
		}
	}

	/**
	 * The normal is (p1 - p2) x (p1 - p3), normalized. Example: p1=(0,0,0), p2=(1,0,0), p3=(0,1,0)
	 * gives (-1,0,0) x (0,-1,0) = (0,0,1), so points that run counter-clockwise as seen from the
	 * normal's side produce it. Collinear or repeated points give a zero cross product, and
	 * normalizing that yields NaN components.
	 */
	public static Vector3d calcNormal(Point3d p1, Point3d p2, Point3d p3) {
		// Calculate the normal:
		Vector3d ref1 = new Vector3d();
		ref1.sub(p1, p2);
		Vector3d ref2 = new Vector3d();
		ref2.sub(p1, p3);
		Vector3d normal = new Vector3d();
		normal.cross(ref1, ref2);
		normal.normalize();
		return normal;
	}

}
