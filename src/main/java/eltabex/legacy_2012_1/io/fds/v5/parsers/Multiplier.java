package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Class that can take an object containing geometry, and can apply the multiplier
 * information to it, producing a set of objects that are built by copying and or
 * transforming the original object.
 */
public class Multiplier
{
	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------

	private final String d_id;
	private final UnitPoint3D d_offset;
	
	/**
	 * Each scale array holds a start and end size; the difference between them is spread over the
	 * copies by index.
	 */
	private final UnitDouble[] d_sx, d_sy, d_sz;
	private final int[] d_i, d_j, d_k, d_n;

	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	
	public Multiplier(String id, UnitPoint3D offset,
			UnitDouble[] sx, UnitDouble[] sy, UnitDouble[] sz,
			UnitDouble sx1, UnitDouble sy1, UnitDouble sz1,
			int[] i, int[] j, int[] k, int[] n)
	{
		d_id = id;
		d_offset = offset;
		d_sx = sx;
		d_sy = sy;
		d_sz = sz;
		
		// A nonzero single scale value overrides both entries of the scale range.
		applySingleScalar(sx1, d_sx);
		applySingleScalar(sy1, d_sy);
		applySingleScalar(sz1, d_sz);
		
		// I, J, K, and N are mutually exclusive; a nonzero N range overrides
		// I, J, and K.
		if ((n[0] != 0) || (n[1] != 0))
		{
			d_n = n;
			d_i = d_j = d_k = null;
		} else
		{
			d_n = null;
			d_i = i;
			d_j = j;
			d_k = k;
		}
	}
	
	private static void applySingleScalar(UnitDouble scalar, UnitDouble[] s)
	{
		 // A nonzero scalar sets both ends of the scale range.
		if (!(scalar.getValueNoUnit() == 0))
			s[1] = s[0] = scalar;
	}
	
	//--------------------------------------------------------------------------
	// Properties
	//--------------------------------------------------------------------------
	
	public String getID()
	{
		return d_id;
	}
	public boolean isSequential()
	{
		return d_n != null;
	}
	
	/**
	 * The number of copies that this multiplier will create.
	 * @return The number of copies to be created.
	 */
	public int getNumCopies()
	{
		if (isSequential())
			return count(d_n);
		// For example I [0,1], J [0,2], K [0,0] gives 2 * 3 * 1 = 6 copies.
		return count(d_i) * count(d_j) * count(d_k);
	}
	
	private static int count(int[] v)
	{
		// An inverted range counts as zero copies rather than a negative number; for example [2,4]
		// gives 3 and [3,1] gives 0.
		return Math.max(0, v[1] - v[0] + 1);
	}
	
	private double[] getScale(UnitDouble[] scale, Unit unit)
	{
		return new double[] { scale[0].getValue(unit), scale[1].getValue(unit) };
	}

	
	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	
	public <T extends IPyroGeomSrc> Pair<String,List<T>> applyTo(T obj)
	{
		IGeom geom = obj.getGeom();
		String name = (obj instanceof INamed ? ((INamed)obj).getName() : "");
		int numCopies = getNumCopies();
		// A zero count returns an empty name and list without reading the geometry.
		if (numCopies == 0)
			return new Pair<String,List<T>>("", Collections.<T>emptyList());
		
		Unit unit = Geometry.LU;
		AABox bounds = geom.getBoundingBox(new AABox());
		Point3d offset = d_offset.getPoint3dValue(unit);
		double[] sx = getScale(d_sx, unit);
		double[] sy = getScale(d_sy, unit);
		double[] sz = getScale(d_sz, unit);
		
		ArrayList<T> objs = new ArrayList<T>(numCopies);
		
		// Create all of the transformation matrices to produce the geometries,
		// and apply them.
		if (isSequential())
		{
			// Sequential mode uses the same index for all three axes, moving copies diagonally.
			for (int n = d_n[0]; n <= d_n[1]; n++)
			{
				double dn = (double)n;
				Matrix4d xform = createXform(bounds, offset, sx, sy, sz, dn, dn, dn);
				append(objs, numCopies, obj, xform, String.format("[%d]", n));
			}
		} else
		{
			for (int k = d_k[0]; k <= d_k[1]; k++)
			{
				for (int j = d_j[0]; j <= d_j[1]; j++)
				{
					for (int i = d_i[0]; i <= d_i[1]; i++)
					{
						Matrix4d xform = createXform(bounds, offset, sx, sy, sz, i, j, k);
						append(objs, numCopies, obj, xform, String.format("[%d,%d,%d]", i, j, k));
					}
				}
			}
		}
		
		return new Pair<String,List<T>>(name, objs);
	}
	
	private static Matrix4d createXform(AABox bounds, Point3d offset,
			double[] sx, double[] sy, double[] sz, double i, double j, double k)
	{
		Point3d bmin = bounds.getMin();
		// Built right to left: move the box minimum to the origin, scale there, then move to the
		// minimum plus offset plus index times the start spacing.
		Matrix4d xform = Util.translateMat(offset.x + bmin.x + (sx[0] * i),
				  		                   offset.y + bmin.y + (sy[0] * j),
								  		   offset.z + bmin.z + (sz[0] * k));
		
		// The scale grows the box by index times the spacing difference; for example width 2, sx
		// [1,1.5] and i = 2 gives 1 + 2 * 0.5 / 2 = 1.5. A zero width, depth or height keeps a
		// factor of 1.
		xform.mul(Util.scaleMat(scaleFactor(i, sx[1] - sx[0], bounds.getWidth()),
				  				scaleFactor(j, sy[1] - sy[0], bounds.getDepth()),
				  				scaleFactor(k, sz[1] - sz[0], bounds.getHeight())));

		xform.mul(Util.translateMat(-bmin.x, -bmin.y, -bmin.z));
		return xform;		
	}
	
	private static double scaleFactor(double index, double diff, double size)
	{
		return (size == 0) ? 1.0 : 1.0 + ((index * diff) / size);
	}
	
	/**
	 * Rethrows any checked exception from clone() without declaring it.
	 */
	@SneakyThrows
	private static <T extends IPyroGeomSrc> void append(List<T> objs, int totalNumCopies,
			T baseObj, Matrix4d xform, String postFix)
	{
		// Create the transformed geometry and create a new object.
		@SuppressWarnings("unchecked")
		T clone = (T)baseObj.clone();
		clone.setGeom(clone.getGeom().transform(xform, IGeom.XformOp.RETAINED), true);
		
		// If there are multiple copies, then add to the name to distinguish them.
		if ((totalNumCopies > 1) && (clone instanceof INamed))
		{
			INamed namedObj = (INamed)clone;
			namedObj.setName(namedObj.getName() + postFix);
		}
		objs.add(clone);
	}
}
