/*
 * Describes a rectangle lying in a plane picked by an X, Y or Z axis code, with its plane value
 * and bounds stored in their own unit, and converts it to the geometry AARectangle in Geometry.LU
 * units.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class AARectangle implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	public static final byte X = 0;
	public static final byte Y = 1;
	public static final byte Z = 2;
	
	/**
	 * Axis code, one of X, Y or Z.
	 */
	private byte d_plane;
	private double d_planeVal;
	private double d_minx;
	private double d_miny;
	private double d_maxx;
	private double d_maxy;
	
	/**
	 * Unit of the plane value and of all four bounds.
	 */
	private Unit d_unit;
	
	public AARectangle()
	{
	}

	public eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle convert()
	{
		byte newPlane;
		// Inside this class the simple name AARectangle refers to this legacy type, so codes 0 to
		// 2 pass through unchanged and any other code becomes -1.
		switch(d_plane)
		{
		case X:
			newPlane = AARectangle.X;
			break;
		case Y:
			newPlane = AARectangle.Y;
			break;
		case Z:
			newPlane = AARectangle.Z;
			break;
		default:
			newPlane = -1;
		}
		
		// Each of the five values is converted from d_unit to Geometry.LU.
		return new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle(newPlane,
				UnitDouble.convert(d_planeVal, d_unit, Geometry.LU),
				UnitDouble.convert(d_minx, d_unit, Geometry.LU),
				UnitDouble.convert(d_miny, d_unit, Geometry.LU),
				UnitDouble.convert(d_maxx, d_unit, Geometry.LU),
				UnitDouble.convert(d_maxy, d_unit, Geometry.LU));
	}

}
