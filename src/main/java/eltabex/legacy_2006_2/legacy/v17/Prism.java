package eltabex.legacy_2006_2.legacy.v17;

import java.awt.Color;
import java.io.Serializable;

import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

/**
 * A box with eight corners as saved before version 17: 0 to 3 form the min-z face and 4 to 7 the
 * max-z face. It is only read, and turned into a geom.Prism as it is read.
 */
public class Prism implements Serializable {
	static final long serialVersionUID = 1L;

	boolean d_axisAligned;
	private Point3D[] d_points = new Point3D[8];
	private Material[] d_materials;
	private Color d_color;

	public Prism(Point3D[] points) {
		if (points.length != 8)
			throw new IllegalArgumentException("Array must have 8 points.");
		// The caller's array is kept, replacing the default eight-slot array.
		d_points = points;
	}

	/**
	 * Only 0 to 7 are valid; anything else throws.
	 */
	public Point3D getPoint(int index) {
		return d_points[index];
	}
}
