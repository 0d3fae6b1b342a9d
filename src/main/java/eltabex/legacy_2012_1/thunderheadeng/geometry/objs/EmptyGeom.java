package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * No geometry: empty bounds, no primitives. Use the shared INSTANCE (callers compare by
 * identity).
 */
public final class EmptyGeom implements IGeom
{
	static final long serialVersionUID = 1L;

	/**
	 * The only instance; callers compare against it by identity.
	 */
	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom()
	{
	}

	private Object readResolve()
	{
		// Deserialization would make a second object, so it is swapped for INSTANCE to keep
		// identity comparisons true.
		return INSTANCE;
	}

	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		// Maps to the shared instance of the current model's EmptyGeom.
		return thunderheadeng.geometry.objs.EmptyGeom.INSTANCE;
	}

	@Override
	public EmptyGeom optimize(IPointOptimizer pool)
	{
		return this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		// The box comes back unchanged, so adding empty geometry never grows the bounds.
		return aabb;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public EmptyGeom transform(Matrix4d xform, XformOp op)
	{
		// Nothing to move, so every transform returns the same instance.
		return this;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public int getNumPrims(int types)
	{
		return 0;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		// The collection comes back unchanged, because there are no primitives to add.
		return prims;
	}

	@Override
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
	{
		return false;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
	{
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
	}
}
