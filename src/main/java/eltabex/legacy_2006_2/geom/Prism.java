/*
 * Models a six-faced solid by eight corner points, with an optional material per face and a color,
 * and turns each face into a Quad on request. Only prisms built from min/max extents count as
 * axis-aligned and give their faces fixed axis normals; the others give null normals.
 * getFaceForBox builds the same faces directly from two corners, without a Prism.
 */
package eltabex.legacy_2006_2.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered.BoundingBox3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class Prism implements Serializable, Cloneable {

	static final long serialVersionUID = 1;

	boolean d_axisAligned;
	private Point3d[] d_points = new Point3d[8];
	private Material[] d_materials;
	private Color d_color;

	private Prism() {}

	/**
	 * Corners go counter-clockwise as seen from +z: 0=(minX,minY), 1=(maxX,minY), 2=(maxX,maxY),
	 * 3=(minX,maxY) at minZ, and 4-7 repeat them at maxZ. getFace depends on this numbering.
	 */
	public Prism(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
		d_points[0] = new Point3d(minX, minY, minZ);
		d_points[1] = new Point3d(maxX, minY, minZ);
		d_points[2] = new Point3d(maxX, maxY, minZ);
		d_points[3] = new Point3d(minX, maxY, minZ);

		d_points[4] = new Point3d(minX, minY, maxZ);
		d_points[5] = new Point3d(maxX, minY, maxZ);
		d_points[6] = new Point3d(maxX, maxY, maxZ);
		d_points[7] = new Point3d(minX, maxY, maxZ);

		d_axisAligned = true;
	}

	/**
	 * The caller's array is kept, not copied, and must follow the same corner numbering as the
	 * extents constructor for getFace to pick sensible faces. Prisms built this way get null face
	 * normals.
	 */
	public Prism(Point3d[] points) {
		if (points.length != 8)
			throw new IllegalArgumentException("Array must have 8 points.");
		d_points = points;
		d_axisAligned = false;
	}

	public Prism(Point3D min, Point3D max) {
		this(min.x, max.x, min.y, max.y, min.z, max.z);
	}

	/**
	 * Any legacy shape is reduced to the box spanning its eight corners as collected in
	 * BoundingBox3D. The result is axis-aligned and has no materials or color.
	 */
	public static Prism fromLegacy(eltabex.legacy_2006_2.legacy.v17.Prism p) {
		BoundingBox3D bb = new BoundingBox3D();
		for (int m=0; m<8; m++) {
			Point3D oldPoint = p.getPoint(m);
			bb.add(new Point3d(oldPoint.x, oldPoint.y, oldPoint.z));
		}
		return new Prism(bb.getMin().x, bb.getMax().x, bb.getMin().y,
							   bb.getMax().y, bb.getMin().z, bb.getMax().z);
	}

	/**
	 * Corners become new Point3d objects, so translating the clone leaves this prism alone. The
	 * material array is new but holds the same Material references.
	 */
	public Object clone() {
		Prism clone = new Prism();
		for (int i=0; i<8; i++) {
			clone.d_points[i] = new Point3d(d_points[i].x, d_points[i].y, d_points[i].z);
		}
		if (d_materials != null) {
			clone.d_materials = new Material[d_materials.length];
			System.arraycopy(d_materials, 0, clone.d_materials, 0, d_materials.length);
		}
		return clone;
	}

	/**
	 * Compares corners by value and materials element by element; color and alignment play no
	 * part.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Prism))
			return false;
		return Arrays.equals(d_points, ((Prism)o).d_points)
			&& Arrays.equals(d_materials, ((Prism)o).d_materials);
	}

	/**
	 * Moves the corner objects in place, so anyone holding a Point3d from getPoint sees the move.
	 */
	public void translate(double dx, double dy, double dz) {
		for (int i=0; i<d_points.length; ++i) {
			d_points[i].x += dx;
			d_points[i].y += dy;
			d_points[i].z += dz;
		}
	}

	public void mirror(int plane, UnitDouble value) {
	}

	public Point3d getPoint(int index) {
		return d_points[index];
	}

	/**
	 * d_materials stays null until setMaterial or setMaterials is called, and until then this
	 * throws NullPointerException. Valid indices are 0-5.
	 */
	public Material getMaterial(int faceIndex) {
		return d_materials[faceIndex];
	}

	public void setMaterial(Material mat) {
		setMaterials(new Material[] {mat, mat, mat, mat, mat, mat});
	}

	public void setMaterials(Material[] mats) {
		if (mats.length != 6) throw new IllegalArgumentException();
		d_materials = mats;
	}

	public void setColor(Color c) {
		d_color = c;
	}

	public Color getColor() { return d_color; }

	/**
	 * Builds a new PrimProps on each call. For an extents box the faces are 0 minX, 1 maxX, 2
	 * minY, 3 maxY, 4 minZ and 5 maxZ, with corners ordered so that calcNormal on the first three
	 * gives the outward normal. For example, face 0 uses corners 3, 0, 4: (0,dy,0) x (0,dy,-dz) =
	 * (-dy*dz,0,0), pointing toward -x.
	 */
	public Quad getFace(int faceIndex) {
		Quad q;
		PrimProps props = new PrimProps();
		// With materials set, an index outside 0-5 throws ArrayIndexOutOfBoundsException here,
		// before the switch can return null.
		if (d_materials != null)
			props.setMaterial(d_materials[faceIndex]);
		props.setColor(getColor());
		Vector3d normal = getNormal(d_axisAligned, faceIndex);
		switch (faceIndex) {
			case 0:
				q = new Quad(getPoint(3), getPoint(0), getPoint(4), getPoint(7),
						normal, props);
				break;
			case 1:
				q = new Quad(getPoint(1), getPoint(2), getPoint(6), getPoint(5),
						normal, props);
				break;
			case 2:
				q = new Quad(getPoint(0), getPoint(1), getPoint(5), getPoint(4),
						normal, props);
				break;
			case 3:
				q = new Quad(getPoint(2), getPoint(3), getPoint(7), getPoint(6),
						normal, props);
				break;
			case 4:
				q = new Quad(getPoint(3), getPoint(2), getPoint(1), getPoint(0),
						normal, props);
				break;
			case 5:
				q = new Quad(getPoint(4), getPoint(5), getPoint(6), getPoint(7),
					normal, props);
				break;
			default:
				return null;
		}
		return q;
	}

	private static Vector3d getNormal(boolean aligned, int faceIndex) {
		if (!aligned)
			return null;
		switch (faceIndex) {
			case 0:
				return Geometry.VEC3D_XNEG;
			case 1:
				return Geometry.VEC3D_XPOS;
			case 2:
				return Geometry.VEC3D_YNEG;
			case 3:
				return Geometry.VEC3D_YPOS;
			case 4:
				return Geometry.VEC3D_ZNEG;
			case 5:
				return Geometry.VEC3D_ZPOS;
			default:
				return null;
		}
	}

	/**
	 * Uses the same face numbering and corner order as getFace on a prism built from min and max,
	 * but each call creates new Point3d objects, always uses axis normals and takes the caller's
	 * props as given.
	 */
	public static Quad getFaceForBox(Point3D min, Point3D max, int faceIndex,
			PrimProps props) {
		Quad q;
		Vector3d normal = getNormal(true, faceIndex);
		switch (faceIndex) {
			case 0:
				q = new Quad(
						new Point3d(min.x, max.y, min.z),
						new Point3d(min.x, min.y, min.z),
						new Point3d(min.x, min.y, max.z),
						new Point3d(min.x, max.y, max.z),
						normal, props);
				break;
			case 1:
				q = new Quad(
						new Point3d(max.x, min.y, min.z),
						new Point3d(max.x, max.y, min.z),
						new Point3d(max.x, max.y, max.z),
						new Point3d(max.x, min.y, max.z),
						normal, props);
				break;
			case 2:
				q = new Quad(
						new Point3d(min.x, min.y, min.z),
						new Point3d(max.x, min.y, min.z),
						new Point3d(max.x, min.y, max.z),
						new Point3d(min.x, min.y, max.z),
						normal, props);
				break;
			case 3:
				q = new Quad(
						new Point3d(max.x, max.y, min.z),
						new Point3d(min.x, max.y, min.z),
						new Point3d(min.x, max.y, max.z),
						new Point3d(max.x, max.y, max.z),
						normal, props);
				break;
			case 4:
				q = new Quad(
						new Point3d(min.x, max.y, min.z),
						new Point3d(max.x, max.y, min.z),
						new Point3d(max.x, min.y, min.z),
						new Point3d(min.x, min.y, min.z),
						normal, props);
				break;
			case 5:
				q = new Quad(
						new Point3d(min.x, min.y, max.z),
						new Point3d(max.x, min.y, max.z),
						new Point3d(max.x, max.y, max.z),
						new Point3d(min.x, max.y, max.z),
						normal, props);
				break;
			default:
				return null;
		}
		return q;
	}

}
