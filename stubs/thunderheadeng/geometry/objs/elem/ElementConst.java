// Stand-in for the maker's thunderheadeng geometry library (not available): element data with one value for every corner of every primitive.
package thunderheadeng.geometry.objs.elem;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

/**
 * One value for all corners of all primitives. The shared constants of {@link Elements} carry a
 * name and stay unique through serialization, as callers compare them by identity.
 */
final class ElementConst<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final String d_name;
	private final T d_value;

	ElementConst(String name, T value)
	{
		d_name = name;
		d_value = value;
	}

	private Object readResolve() throws ObjectStreamException
	{
		return d_name == null ? this : Elements.getNamedConst(d_name);
	}

	@Override
	public T getPrimElement(int ix)
	{
		return d_value;
	}

	@Override
	public void generatePrim(int ix, Point3d[] corners, Vector3d normal, Elements.Orient orient, IPrimProps props,
		List<? super T> result)
	{
		for (int n = 0; n < corners.length; n++)
			result.add(d_value);
	}

	@Override
	public ElementMesh<T> generate(Class<T> type, List<?> prims, IElemSource<Elements.Orient> orients,
		IPropsSrc props, int numVerts, boolean allowPerPrim)
	{
		if (!allowPerPrim)
			return IElemSource.super.generate(type, prims, orients, props, numVerts, allowPerPrim);
		T[] elems = Elements.toArray(type, Collections.nCopies(prims.size(), d_value));
		return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, elems, 1);
	}

	@Override
	public IElemSource<T> mapElements(UnaryOperator<T> op)
	{
		T value = op.apply(d_value);
		return Objects.equals(value, d_value) ? this : Elements.constant(value);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof ElementConst))
			return false;
		ElementConst<?> c = (ElementConst<?>) obj;
		return d_name == null && c.d_name == null && Objects.equals(d_value, c.d_value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_name) * 31 + Objects.hashCode(d_value);
	}

	@Override
	public String toString()
	{
		return d_name != null ? d_name : "Const(" + d_value + ")";
	}
}
