/*
 * Base for box-shaped objects whose faces line up with the axes, held as min and max corner points
 * with units. Faces are numbered 0 to 5 in the order min X, max X, min Y, max Y, min Z, max Z, and
 * the name, rotation and direction tables all use that numbering. Subclasses turn the corners into
 * an AABoxGeom in Geometry.LU units through convertGeom.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;

public abstract class AAlignedFDSObject extends AbstractFDSObject
	implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;
	
	public static class AAlignedFDSObjectFace extends AbstractFace
		implements Serializable
	{
		static final long serialVersionUID = 1L;
		
		/**
		 * Owning box and the face number, 0 to 5, that this face stands for.
		 */
		protected AAlignedFDSObject d_block;
		protected byte d_index;
	}
	
	/**
	 * Corners of the box; toString tolerates either one being null, but convertGeom needs both.
	 */
	protected UnitPoint3D d_minPoint;
	protected UnitPoint3D d_maxPoint;
	
	// index conventions
	public static final byte MIN_X = 0;
	public static final byte MAX_X = 1;
	public static final byte MIN_Y = 2;
	public static final byte MAX_Y = 3;
	public static final byte MIN_Z = 4;
	public static final byte MAX_Z = 5;
	public static final int NUM_FACES = 6;
	
	private static final String[] FACE_NAMES =
	{
		Intl.intl("Min X"),
		Intl.intl("Max X"),
		Intl.intl("Min Y"),
		Intl.intl("Max Y"),
		Intl.intl("Min Z"),
		Intl.intl("Max Z")
	};
	
	private static final byte X = 0;
	private static final byte Y = 1;
	private static final byte Z = 2;
	private static final int NUM_ROT_AXES = 3;
	/**
	 * The row is the rotation axis and the column a face, and the entry is the face it lands on
	 * after a quarter turn; for example, about Z, MAX_X goes to MAX_Y and MAX_Y goes to MIN_X,
	 * while the two faces on the axis stay put.
	 */
	private static final byte[][] FACE_INDEX_ROT_LU =
		new byte[NUM_ROT_AXES][NUM_FACES];

	static
	{
		// x
		FACE_INDEX_ROT_LU[X][MIN_X] = MIN_X;
		FACE_INDEX_ROT_LU[X][MAX_X] = MAX_X;
		FACE_INDEX_ROT_LU[X][MIN_Y] = MIN_Z;
		FACE_INDEX_ROT_LU[X][MAX_Y] = MAX_Z;
		FACE_INDEX_ROT_LU[X][MIN_Z] = MAX_Y;
		FACE_INDEX_ROT_LU[X][MAX_Z] = MIN_Y;
		
		// y
		FACE_INDEX_ROT_LU[Y][MIN_X] = MAX_Z;
		FACE_INDEX_ROT_LU[Y][MAX_X] = MIN_Z;
		FACE_INDEX_ROT_LU[Y][MIN_Y] = MIN_Y;
		FACE_INDEX_ROT_LU[Y][MAX_Y] = MAX_Y;
		FACE_INDEX_ROT_LU[Y][MIN_Z] = MIN_X;
		FACE_INDEX_ROT_LU[Y][MAX_Z] = MAX_X;

		// z
		FACE_INDEX_ROT_LU[Z][MIN_X] = MIN_Y;
		FACE_INDEX_ROT_LU[Z][MAX_X] = MAX_Y;
		FACE_INDEX_ROT_LU[Z][MIN_Y] = MAX_X;
		FACE_INDEX_ROT_LU[Z][MAX_Y] = MIN_X;
		FACE_INDEX_ROT_LU[Z][MIN_Z] = MIN_Z;
		FACE_INDEX_ROT_LU[Z][MAX_Z] = MAX_Z;
	}
	
	/**
	 * Outward unit direction of each face, indexed by face number.
	 */
	private static final Vector3d[] s_faceDirs = new Vector3d[6];

	static
	{
		s_faceDirs[MIN_X] = GeomConstants.VEC3D_XNEG;
		s_faceDirs[MAX_X] = GeomConstants.VEC3D_XPOS;
		s_faceDirs[MIN_Y] = GeomConstants.VEC3D_YNEG;
		s_faceDirs[MAX_Y] = GeomConstants.VEC3D_YPOS;
		s_faceDirs[MIN_Z] = GeomConstants.VEC3D_ZNEG;
		s_faceDirs[MAX_Z] = GeomConstants.VEC3D_ZPOS;

	}
	
	protected static int getIndexForFaceDir(Vector3d dir)
	{
		// epsilonEquals compares each component within this tolerance, so (0, 0, 1.0000001) still
		// gives MAX_Z, while a tilted or zero vector gives -1.
		double tolerance = 1e-6;
		if (dir.epsilonEquals(GeomConstants.VEC3D_XNEG, tolerance))
			return MIN_X;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_XPOS, tolerance))
			return MAX_X;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_YNEG, tolerance))
			return MIN_Y;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_YPOS, tolerance))
			return MAX_Y;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_ZNEG, tolerance))
			return MIN_Z;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_ZPOS, tolerance))
			return MAX_Z;
		else
			return -1;
	}
	
	@Override
	public String toString()
	{
		String result = null;
		// Without both corners, only the class name is shown.
		if (d_maxPoint == null || d_minPoint == null)
		{
			result = getClass().getName();
		}
		else
		{
			// Coordinates are always printed in meters, whatever unit the points hold.
			Unit unit = SI.METER;
			result = this.getClass().getName() + ": (" +
					Global.format(d_minPoint.x(unit)) + ", " +
					Global.format(d_minPoint.y(unit)) + ", " + 
					Global.format(d_minPoint.z(unit)) + ") to (" +
					Global.format(d_maxPoint.x(unit)) + ", " +
					Global.format(d_maxPoint.y(unit)) + ", " + 
					Global.format(d_maxPoint.z(unit)) + ")";
		}
		String name = d_name;
		// A name is appended in brackets only when it is non-empty.
		if (name != null && !name.equals(""))
			result += " [" + name + "]";
		return result;
	}
	
	protected AABoxGeom convertGeom()
	{
		return new AABoxGeom(
				d_minPoint.getPoint3dValue(Geometry.LU),
				d_maxPoint.getPoint3dValue(Geometry.LU), 0);
	}
}
