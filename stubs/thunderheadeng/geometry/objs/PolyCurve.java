// Stand-in for the maker's thunderheadeng geometry library (not available): a curve made of several curves joined end to end.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * The curves in order; parameter t runs through them in equal parts.
 */
public class PolyCurve extends APrimitive implements ICurve
{
	private static final long serialVersionUID = 1L;

	public final ICurve[] curves;

	public PolyCurve(ICurve... curves)
	{
		this.curves = curves;
	}

	@Override
	public int getPrimType()
	{
		return 2;
	}

	@Override
	public PolyCurve optimize(IPointOptimizer pool)
	{
		ICurve[] nc = new ICurve[curves.length];
		boolean changed = false;
		for (int i = 0; i < curves.length; i++) {
			nc[i] = (ICurve) curves[i].optimize(pool);
			changed |= nc[i] != curves[i];
		}
		return changed ? new PolyCurve(nc) : this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (ICurve c : curves)
			c.getBoundingBox(aabb);
		return aabb;
	}

	@Override
	public PolyCurve transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		ICurve[] nc = new ICurve[curves.length];
		for (int i = 0; i < curves.length; i++)
			nc[i] = (ICurve) curves[i].transform(ti, options);
		return new PolyCurve(nc);
	}

	@Override
	public boolean isClosed()
	{
		return curves.length > 0 && curves[0].evaluate(0).epsilonEquals(curves[curves.length - 1].evaluate(1), 1e-9);
	}

	private int part(double t)
	{
		return Math.max(0, Math.min(curves.length - 1, (int) Math.floor(t * curves.length)));
	}

	@Override
	public Point3d evaluate(double t)
	{
		int i = part(t);
		return curves[i].evaluate(t * curves.length - i);
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalize)
	{
		int i = part(t);
		return curves[i].getTangent(t * curves.length - i, orient, normalize);
	}

	@Override
	public Mesh getSegments(double error)
	{
		List<Point3d> verts = new ArrayList<Point3d>();
		List<Integer> ixes = new ArrayList<Integer>();
		for (ICurve c : curves) {
			Mesh m = c.getSegments(error);
			int base = verts.size();
			verts.addAll(Arrays.asList(m.vertices));
			for (int ix : m.indices)
				ixes.add(base + ix);
		}
		int[] ix = new int[ixes.size()];
		for (int i = 0; i < ix.length; i++)
			ix[i] = ixes.get(i);
		return new Mesh(verts.toArray(new Point3d[verts.size()]), ix, Mesh.PT_LINESEGS);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		for (ICurve c : curves)
			c.pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects) throws thunderheadeng.scene3d.picking.CancelObjectPicking
	{
		for (ICurve c : curves)
			c.pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof PolyCurve && Arrays.equals(((PolyCurve) obj).curves, curves));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(curves);
	}
}
