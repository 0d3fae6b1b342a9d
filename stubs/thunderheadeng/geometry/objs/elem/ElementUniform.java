// Stand-in for the maker's thunderheadeng geometry library (not available): element data that gives every primitive the same source.
package thunderheadeng.geometry.objs.elem;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.geom.IPrimProps;

/** Applies one primitive source to any number of primitives. */
public class ElementUniform<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final IElemSource<T> d_prim;

	/** @param prim the source used as primitive 0 for each primitive */
	public ElementUniform(IElemSource<T> prim)
	{
		d_prim = prim;
	}

	@Override
	public IElemSource<T> getPrimSource(int ix)
	{
		return d_prim;
	}

	@Override
	public T getPrimElement(int ix)
	{
		return d_prim.getPrimElement(0);
	}

	@Override
	public void generatePrim(int ix, Point3d[] corners, Vector3d normal, Elements.Orient orient, IPrimProps props,
		List<? super T> result)
	{
		d_prim.generatePrim(0, corners, normal, orient, props, result);
	}

	@Override
	public IElemSource<T> mapElements(UnaryOperator<T> op)
	{
		IElemSource<T> prim = d_prim.mapElements(op);
		return prim == d_prim ? this : new ElementUniform<>(prim);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof ElementUniform && d_prim.equals(((ElementUniform<?>) obj).d_prim));
	}

	@Override
	public int hashCode()
	{
		return d_prim.hashCode() + 17;
	}
}
