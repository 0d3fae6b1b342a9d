// Stand-in for the maker's thunderheadeng geometry library (not available): stored element values for the corners (or the whole) of many primitives, e.g. the triangles of a mesh.
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Element values of several primitives. Slot s of the primitives' corners (PER_PRIM_VERTEX) or of
 * the primitives themselves (PER_PRIM) holds elements[indices[s]], or elements[s] when indices is
 * {@link #DIRECT}. Primitives have stride corners each, or, with stride 0, corners from
 * primStarts[m] up to primStarts[m+1].
 */
public class ElementMesh<T> implements IElemSource<T>, Iterable<T>
{
	private static final long serialVersionUID = 1L;

	/** What one slot belongs to. */
	public enum Mapping
	{
		/** one element per primitive, shared by its corners */
		PER_PRIM,
		/** one element per corner of each primitive */
		PER_PRIM_VERTEX
	}

	/** Marks slots that index the elements directly. */
	public static final int[] DIRECT = new int[0];

	public final Mapping mapping;
	public final T[] elements;
	public final int[] indices;
	/** corners per primitive, 0 if given by primStarts */
	public final int stride;
	private final int[] d_primStarts;

	public ElementMesh(Mapping mapping, T[] elements, int stride)
	{
		this(mapping, elements, DIRECT, stride);
	}

	public ElementMesh(Mapping mapping, T[] elements, int[] indices, int stride)
	{
		this.mapping = mapping;
		this.elements = elements;
		this.indices = indices;
		this.stride = stride;
		d_primStarts = null;
	}

	/** Corner elements of primitives with varying corner counts (PER_PRIM_VERTEX, DIRECT). */
	public ElementMesh(T[] elements, int[] primStarts)
	{
		mapping = Mapping.PER_PRIM_VERTEX;
		this.elements = elements;
		indices = DIRECT;
		stride = 0;
		d_primStarts = primStarts;
	}

	/** DIRECT is told apart by identity, which a deserialized copy has lost. */
	private Object readResolve()
	{
		if (indices == DIRECT || indices.length != 0)
			return this;
		return d_primStarts != null ? new ElementMesh<>(elements, d_primStarts)
			: new ElementMesh<>(mapping, elements, stride);
	}

	private int getNumSlots()
	{
		return indices == DIRECT ? elements.length : indices.length;
	}

	private T getSlot(int s)
	{
		return elements[indices == DIRECT ? s : indices[s]];
	}

	@Override
	public boolean isUnbounded()
	{
		return false;
	}

	@Override
	public int getNumPrims()
	{
		if (mapping == Mapping.PER_PRIM)
			return getNumSlots();
		if (stride == 0)
			return d_primStarts.length - 1;
		return getNumSlots() / stride;
	}

	/** @return the number of corners of primitive m (PER_PRIM_VERTEX). */
	public int getNumPrimVerts(int m)
	{
		return stride == 0 ? d_primStarts[m + 1] - d_primStarts[m] : stride;
	}

	private int getFirstSlot(int m)
	{
		return stride == 0 ? d_primStarts[m] : m * stride;
	}

	/** @return the element of corner n of primitive m. */
	public T getPrimVertElement(int m, int n)
	{
		if (mapping == Mapping.PER_PRIM)
			return getSlot(m);
		if (m < 0 || m >= getNumPrims() || n < 0 || n >= getNumPrimVerts(m))
			throw new IndexOutOfBoundsException("corner " + n + " of primitive " + m);
		return getSlot(getFirstSlot(m) + n);
	}

	/** @return the element of the primitive (its first corner's for PER_PRIM_VERTEX). */
	@Override
	public T getPrimElement(int m)
	{
		return getPrimVertElement(m, 0);
	}

	@Override
	public void generatePrim(int ix, Point3d[] corners, Vector3d normal, Elements.Orient orient, IPrimProps props,
		List<? super T> result)
	{
		if (mapping == Mapping.PER_PRIM) {
			T elem = getSlot(ix);
			for (int n = 0; n < corners.length; n++)
				result.add(elem);
			return;
		}
		// corners beyond the stored ones (a triangulated face) repeat the last stored corner
		int nverts = getNumPrimVerts(ix);
		int first = getFirstSlot(ix);
		for (int n = 0; n < corners.length; n++)
			result.add(getSlot(first + Math.min(n, nverts - 1)));
	}

	@Override
	public IElemSource<T> getPrimSource(int ix)
	{
		return subset(ix, 1);
	}

	@Override
	public IElemSource<T> subset(int start, int count)
	{
		int nprims = getNumPrims();
		if (start == 0 && count == nprims)
			return this;
		if (start < 0 || count < 0 || start + count > nprims)
			throw new IndexOutOfBoundsException("primitives " + start + "+" + count + " of " + nprims);
		if (mapping == Mapping.PER_PRIM)
			return slots(start, start + count, mapping, 0, null);
		if (stride != 0)
			return slots(start * stride, (start + count) * stride, mapping, stride, null);
		int[] starts = new int[count + 1];
		for (int m = 0; m <= count; m++)
			starts[m] = d_primStarts[start + m] - d_primStarts[start];
		return slots(d_primStarts[start], d_primStarts[start + count], mapping, 0, starts);
	}

	private ElementMesh<T> slots(int from, int to, Mapping mapping, int stride, int[] starts)
	{
		if (indices == DIRECT) {
			T[] elems = Arrays.copyOfRange(elements, from, to);
			return starts != null ? new ElementMesh<>(elems, starts) : new ElementMesh<>(mapping, elems, stride);
		}
		return new ElementMesh<>(mapping, elements, Arrays.copyOfRange(indices, from, to), stride);
	}

	@Override
	public IElemSource<T> mapElements(UnaryOperator<T> op)
	{
		T[] elems = elements.clone();
		boolean changed = false;
		for (int m = 0; m < elems.length; m++) {
			elems[m] = op.apply(elements[m]);
			changed |= elems[m] != elements[m];
		}
		if (!changed)
			return this;
		if (d_primStarts != null)
			return new ElementMesh<>(elems, d_primStarts);
		return new ElementMesh<>(mapping, elems, indices, stride);
	}

	/** Iterates the slots in order: corner by corner, or primitive by primitive for PER_PRIM. */
	@Override
	public Iterator<T> iterator()
	{
		return new Iterator<T>() {
			private int d_slot = 0;

			@Override
			public boolean hasNext()
			{
				return d_slot < getNumSlots();
			}

			@Override
			public T next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return getSlot(d_slot++);
			}
		};
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof ElementMesh))
			return false;
		ElementMesh<?> em = (ElementMesh<?>) obj;
		return mapping == em.mapping && stride == em.stride && Arrays.equals(elements, em.elements)
			&& Arrays.equals(indices, em.indices) && Arrays.equals(d_primStarts, em.d_primStarts)
			&& (indices == DIRECT) == (em.indices == DIRECT);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(elements) * 31 + Arrays.hashCode(indices);
	}
}
