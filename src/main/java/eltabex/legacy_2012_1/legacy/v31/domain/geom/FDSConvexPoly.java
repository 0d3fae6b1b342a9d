/*
 * Convex polyhedron given by unit-bearing points, converted into an Obstruction whose geometry
 * PolyUtil.newPoly builds from the points in Geometry.LU units.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyUtil;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class FDSConvexPoly extends AbstractFDSObject
	implements Serializable
{
	static final long serialVersionUID = 1L;

	public static class ConvexPolyFace extends AbstractFace
	{
		static final long serialVersionUID = 1L;
		
		protected FDSConvexPoly d_obj;
	}
	
	private UnitPoint3D[] d_points;
	private boolean d_thicken;
	private boolean d_permitHole;
	private boolean d_sawtooth;
	
	public FDSConvexPoly()
	{
		d_thicken = false;
		d_permitHole = true;
		// Unlike AlignedBlock, sawtooth is off here, so convertOptions yields 4 | 2 = 6.
		d_sawtooth = false;
	}
	
	private void readObject(ObjectInputStream in) throws IOException,
	ClassNotFoundException
	{
		// Deserialization does not run this class's constructor, so the defaults are set first,
		// and defaultReadObject then overwrites only the fields present in the stream.
		d_sawtooth = false;
		d_permitHole = true;
		d_thicken = false;
		
		in.defaultReadObject();
	}
	
	public IPyroObject convert()
	{
		// d_points is converted into Geometry.LU before the polygon is built.
		Point3d[] points = Util.convertArray(Geometry.LU, d_points);
		IGeom geom = PolyUtil.newPoly(points);
		Surface[] surfs = convertSurfs();
		Obstruction obst = new Obstruction(d_name, geom, surfs);
		convertProps(obst, convertOptions(d_permitHole, d_thicken, d_sawtooth));
		return obst;
	}
}
