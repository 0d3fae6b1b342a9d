package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * An immutable piece of geometry. It is made of primitives of three types, given as bits in
 * type masks: 1 = faces, 2 = curves (edges), 4 = points.
 */
public interface IGeom extends ILegacy_2012_1, Serializable
{
	/** How a transform that the geometry can not take as itself is carried out. */
	public static enum XformOp
	{
		/** The geometry is kept and wrapped in a transform. */
		RETAINED,
		/** The geometry is broken into transformed primitives. */
		EXPLODED
	}

	/** @return this geometry with its points taken from the pool (this if nothing changed). */
	public IGeom optimize(IPointOptimizer pool);

	/** Grows aabb by this geometry's bounds and returns it. */
	public AABox getBoundingBox(AABox aabb);

	/** The transforms this geometry takes without changing its kind. */
	public IDOF getDOF();

	/** @return this geometry transformed by the matrix. */
	public IGeom transform(Matrix4d xform, XformOp op);

	/** @return true if this geometry, placed by the parent transform (null: none), is an axis-aligned block. */
	public boolean isAxisAlignedBlock(Matrix4d parentXform);

	/** @return true if this geometry has no inside (not a closed solid). */
	public boolean isShell();

	/**
	 * The type masks below combine bits: 3 means faces and curves, 6 means curves and points, and
	 * 7 means all three.
	 */
	public boolean canExplode();

	/** The number of primitives of the given types (bit mask 1 faces, 2 curves, 4 points). */
	public int getNumPrims(int types);

	/** Adds the primitives (or simpler geometries) this geometry is made of. */
	public Collection<IGeom> explode(Collection<IGeom> prims);

	/** @return true if the geometry, as far as the filter accepts its parts, touches the region. */
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region);

	/** Adds the hits of the ray (rayBegin to rayEnd, unit direction rayDirN) on this geometry to isects. */
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester);

	/** Marks the primitives whose bounds pass the test. */
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result);

	/** Marks all primitives. */
	public void getAll(IResult<? super IPrimitive> result);
}
