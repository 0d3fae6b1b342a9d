// Stand-in for the maker's thunderheadeng geometry library (not available): the geometry interface every shape implements (bounds, transforms, explosion into primitives, picking).
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.IntUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

/**
 * An immutable piece of geometry. It is made of primitives of three types, given as bits in
 * type masks: 1 = faces, 2 = curves (edges), 4 = points.
 */
public interface IGeom extends Serializable
{
	/** @return this geometry with its points taken from the pool (this if nothing changed). */
	public IGeom optimize(IPointOptimizer pool);

	/** Grows aabb by this geometry's bounds and returns it. */
	public AABox getBoundingBox(AABox aabb);

	/** The transforms this geometry takes without changing its kind. */
	public IDOF getDOF();

	/** The transforms this geometry takes when it must keep its exact kind. */
	public IDOF getRetainingDOF();

	/** @return true if a transform above this geometry should be baked into it. */
	public default boolean getBakeTransform()
	{
		return false;
	}

	/** @return this geometry transformed; options are reserved (0). */
	public IGeom transform(TransformInfo ti, int options);

	/** @return true if this geometry, placed by the transform, is an axis-aligned block. */
	public boolean isAxisAlignedBlock(TransformInfo parentXform);

	/** @return true if this geometry has no inside (not a closed solid). */
	public boolean isShell();

	public boolean canExplode();

	/** The number of primitives of the given types (bit mask 1 faces, 2 curves, 4 points). */
	public int getNumPrims(int types);

	/** The type bits of the primitives, one per primitive, from the given offset on. */
	public Iterator<Byte> iteratePrimTypes(int offset);

	/** Adds the primitives (or simpler geometries) this geometry is made of. */
	public Collection<IGeom> explode(Collection<IGeom> prims);

	/** Adds the ray's hits on this geometry to isects. */
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester);

	/** Adds the primitives that touch the region to isects. */
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects) throws CancelObjectPicking;

	/** Marks the primitives whose bounds pass the test. */
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

	/** Marks all primitives. */
	public void getAll(IResult<? super IPrimitive> result);

	/** @return true if makeManifold may succeed. */
	public default boolean canBeMadeManifold()
	{
		return !isShell();
	}

	/**
	 * @return the geometry as a closed solid (this if it already is one) with the map from its
	 * faces to the original faces, or null if it can not be made one
	 */
	public default Pair<IGeom, IntUnaryOperator> makeManifold()
	{
		return isShell() ? null : new Pair<IGeom, IntUnaryOperator>(this, i -> i);
	}

	/** A primitive found by a search, with its index in the searched geometry. */
	public static class FoundPrimitive implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final IPrimitive prim;
		public final int primIx;

		public FoundPrimitive(IPrimitive prim, int primIx)
		{
			this.prim = prim;
			this.primIx = primIx;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof FoundPrimitive
				&& ((FoundPrimitive) obj).primIx == primIx && ((FoundPrimitive) obj).prim.equals(prim));
		}

		@Override
		public int hashCode()
		{
			return prim.hashCode() * 31 + primIx;
		}
	}
}
