package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Base of the proxies: everything is asked of the wrapped geometry, and a changed wrapped
 * geometry is wrapped again through {@link #replace(IGeom)}.
 */
public abstract class AProxyGeom implements IProxyGeom
{
	static final long serialVersionUID = 1L;

	/** The wrapped geometry. */
	public final IGeom geom;

	/**
	 * The wrapped geometry is fixed; every change goes through replace and makes a new proxy.
	 */
	protected AProxyGeom(IGeom geom)
	{
		this.geom = geom;
	}

	/** @return a proxy of this kind around the new base geometry. */
	protected abstract AProxyGeom replace(IGeom newBaseGeom);

	@Override
	public IGeom getBase()
	{
		return geom;
	}

	@Override
	public IGeom optimize(IPointOptimizer pool)
	{
		IGeom ngeom = geom.optimize(pool);
		// An unchanged base keeps this same proxy instance, so identity holds when nothing was
		// optimized.
		return ngeom == geom ? this : replace(ngeom);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		return geom.getBoundingBox(aabb);
	}

	@Override
	public IDOF getDOF()
	{
		return geom.getDOF();
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		// Always wraps again, even when the base returns itself.
		return replace(geom.transform(xform, op));
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform)
	{
		return geom.isAxisAlignedBlock(parentXform);
	}

	@Override
	public boolean isShell()
	{
		return geom.isShell();
	}

	@Override
	public boolean canExplode()
	{
		return geom.canExplode();
	}

	@Override
	public int getNumPrims(int types)
	{
		return geom.getNumPrims(types);
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		return geom.explode(prims);
	}

	@Override
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
	{
		return geom.intersectsBox(source, filter, region);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
	{
		geom.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		geom.find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		geom.getAll(result);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only the same concrete proxy class counts, so two proxy kinds around equal geometry are
		// not equal.
		return obj == this || (obj != null && obj.getClass() == getClass()
			&& ((AProxyGeom) obj).geom.equals(geom));
	}

	@Override
	public int hashCode()
	{
		// Uses the class as well as the wrapped geometry, to match equals.
		return getClass().hashCode() * 31 + geom.hashCode();
	}
}
