// Stand-in for the maker's thunderheadeng geometry library (not available): marks a closed surface geometry as a solid (with an inside).
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.Iterator;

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

/**
 * The base geometry (expected to be closed), treated as a solid. All else forwards to it.
 */
public class SolidGeom implements IProxyGeom
{
	private static final long serialVersionUID = 1L;

	public final IGeom geom;

	public SolidGeom(IGeom geom)
	{
		this.geom = geom;
	}

	@Override
	public IGeom getBase()
	{
		return geom;
	}

	@Override
	public SolidGeom optimize(IPointOptimizer pool)
	{
		IGeom ngeom = geom.optimize(pool);
		return ngeom == geom ? this : new SolidGeom(ngeom);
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
	public IDOF getRetainingDOF()
	{
		return geom.getRetainingDOF();
	}

	@Override
	public SolidGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new SolidGeom(geom.transform(ti, options));
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return geom.isAxisAlignedBlock(parentXform);
	}

	@Override
	public boolean isShell()
	{
		return false;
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
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		return geom.iteratePrimTypes(offset);
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		return geom.explode(prims);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		geom.pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
	{
		geom.pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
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
		return obj == this || (obj instanceof SolidGeom && ((SolidGeom) obj).geom.equals(geom));
	}

	@Override
	public int hashCode()
	{
		return geom.hashCode() + 11;
	}
}
