// Stand-in for the maker's thunderheadeng geometry library (not available): shared behaviour of geometries built from a list of primitives (counting, picking and searching per primitive).
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Base of geometries defined by their primitives; primitive indices run over getPrims().
 */
abstract class ACompositeGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	/** The primitives, in index order. */
	abstract List<IPrimitive> getPrims();

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return false;
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (IPrimitive prim : getPrims())
			prim.getBoundingBox(aabb);
		return aabb;
	}

	@Override
	public int getNumPrims(int types)
	{
		int n = 0;
		for (IPrimitive prim : getPrims())
			if ((prim.getPrimType() & types) != 0)
				n++;
		return n;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		List<Byte> types = new ArrayList<Byte>();
		List<IPrimitive> prims = getPrims();
		for (int i = offset; i < prims.size(); i++)
			types.add((byte) prims.get(i).getPrimType());
		return types.iterator();
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.addAll(getPrims());
		return prims;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		List<IPrimitive> prims = getPrims();
		for (int i = 0; i < prims.size(); i++)
			Mesh.pickPrim(prims.get(i), i, isects, filter, source, rayBegin, rayDirN, maxDist);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects)
	{
		List<IPrimitive> prims = getPrims();
		for (int i = 0; i < prims.size(); i++) {
			IPrimitive prim = prims.get(i);
			GeomType type = null;
			if (prim instanceof IPolygon)
				type = APolygon.boxHit((IPolygon) prim, filter, source, region);
			else if (prim instanceof ILinearCurve) {
				ILinearCurve c = (ILinearCurve) prim;
				for (int k = 0; k + 1 < c.getNumVerts() && type == null; k++)
					if (filter.acceptGeomType(source, GeomType.EDGE)
						&& region.intersectsLineSeg(c.getVert(k), c.getVert(k + 1), 1e-6))
						type = GeomType.EDGE;
			} else if (prim instanceof Point) {
				if (filter.acceptGeomType(source, GeomType.VERTEX) && region.contains(((Point) prim).loc, 1e-6))
					type = GeomType.VERTEX;
			}
			if (type != null)
				isects.add(source, type, i);
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		List<IPrimitive> prims = getPrims();
		for (int i = 0; i < prims.size(); i++) {
			Containment c = test.test(prims.get(i).getBoundingBox(new AABox()));
			if (c.positive)
				result.mark(new FoundPrimitive(prims.get(i), i), c);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for (IPrimitive prim : getPrims())
			result.mark(prim, Containment.INSIDE);
	}
}
