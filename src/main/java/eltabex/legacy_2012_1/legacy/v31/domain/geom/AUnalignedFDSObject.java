/*
 * Base for wall-like objects defined by a 2D segment from a to b, a bottom and top elevation, and
 * a signed thickness, all with units. convertGeom turns these into a WallGeom in Geometry.LU
 * units. Two face numberings share the values 0 to 5: one by axis and one by wall side.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.WallGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint2D;

public abstract class AUnalignedFDSObject extends AbstractFDSObject
	implements Serializable, Cloneable
{
	public static class BlockFace extends AbstractFace implements Serializable
	{
		static final long serialVersionUID = 1L;
		
		protected AUnalignedFDSObject d_block;
		protected byte d_index;
	}
	
	static final long serialVersionUID = 1L;
	
	public static final int NUM_FACES = 6;

	private static final String[] FDS_FACE_NAMES =
	{
		Intl.intl("Min X"),
		Intl.intl("Max X"),
		Intl.intl("Min Y"),
		Intl.intl("Max Y"),
		Intl.intl("Min Z"),
		Intl.intl("Max Z")
	};

	public static final byte FACE_XMIN = 0;
	public static final byte FACE_XMAX = 1;
	public static final byte FACE_YMIN = 2;
	public static final byte FACE_YMAX = 3;
	public static final byte FACE_ZMIN = 4;
	public static final byte FACE_ZMAX = 5;

	/**
	 * Wall-side numbering, reusing the same 0 to 5 values as the axis numbering above.
	 */
	public static final byte FACE_AB       = 0;
	public static final byte FACE_ABP      = 1;
	public static final byte FACE_A        = 2;
	public static final byte FACE_B        = 3;
	public static final byte FACE_BOTTOM   = 4;
	public static final byte FACE_TOP      = 5;
	
	protected UnitPoint2D d_a;
	protected UnitPoint2D d_b;
	protected UnitDouble d_top;
	protected UnitDouble d_bottom;
	protected UnitDouble d_thickness;

	protected WallGeom convertGeom()
	{
		Point2d startPt = d_a.getP2dValue(Geometry.LU);
		Point2d endPt = d_b.getP2dValue(Geometry.LU);
		
		double bottom = d_bottom.getValue(Geometry.LU);
		double top = d_top.getValue(Geometry.LU);
		double thickness = d_thickness.getValue(Geometry.LU);
		
		// The base segment runs from a to b at the bottom elevation, with x and y taken from the
		// 2D points.
		LineSeg ls = new LineSeg(new Point3d(startPt.x, startPt.y, bottom),
				new Point3d(endPt.x, endPt.y, bottom));
		
		// The sign of the thickness picks the side; for example, thickness -0.2, bottom 0 and top
		// 3 give RIGHT alignment, width 0.2 and height 3, with the height passed as top minus
		// bottom.
		WallGeom.Alignment alignment = 
			(thickness < 0.0) ? WallGeom.Alignment.RIGHT :
				WallGeom.Alignment.LEFT;
		return new WallGeom(ls, alignment, Math.abs(thickness), top - bottom);
	}
}
