// Stand-in for the maker's thunderheadeng geometry library (not available): per-primitive element data of a geometry (orientation, crease flags, normals, texture coordinates), stored or generated.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

/**
 * Element values of type T for the primitives of a geometry, indexed like the geometry's
 * primitives (getNumPrims(7), in explode order). An element belongs to a corner of a primitive
 * (crease flags: the edge from the corner to the next one; normals; texture coordinates), or
 * stands for the whole primitive (orientation). Bounded sources hold data for getNumPrims()
 * primitives; unbounded ones apply one rule to any number of primitives.
 * <p>
 * A generating source (a texture mapper, say) needs only implement
 * {@link #generatePrim}; the other members then treat it as one rule for all primitives.
 */
public interface IElemSource<T> extends Serializable
{
	/**
	 * Adds to result the elements of the corners of primitive ix of this source.
	 *
	 * @param ix      the primitive's index in this source
	 * @param corners the primitive's corner points in order: a polygon's loops one after another,
	 *                or a triangle's three points
	 * @param normal  unit normal of the corners' plane, counter-clockwise sense of their order
	 *                (zero for degenerate primitives)
	 * @param orient  the primitive's orientation
	 * @param props   the primitive's display properties
	 * @param result  gets exactly one element per corner
	 */
	public void generatePrim(int ix, Point3d[] corners, Vector3d normal, Elements.Orient orient,
		IPrimProps props, List<? super T> result);

	/** @return true if this source applies to any number of primitives. */
	public default boolean isUnbounded()
	{
		return true;
	}

	/** @return the number of primitives held (Integer.MAX_VALUE when unbounded). */
	public default int getNumPrims()
	{
		return Integer.MAX_VALUE;
	}

	/** @return the source of primitive ix alone. */
	public default IElemSource<T> getPrimSource(int ix)
	{
		return this;
	}

	/** @return the element that stands for the whole primitive ix (e.g. its orientation). */
	public default T getPrimElement(int ix)
	{
		throw new UnsupportedOperationException("No per-primitive element in " + getClass().getName());
	}

	/** @return the source of primitives start to start+count-1. */
	public default IElemSource<T> subset(int start, int count)
	{
		if (isUnbounded() || (start == 0 && count == getNumPrims()))
			return this;
		@SuppressWarnings("unchecked")
		IElemSource<T>[] prims = new IElemSource[count];
		for (int m = 0; m < count; m++)
			prims[m] = getPrimSource(start + m);
		return new ElementFlattened<>(prims);
	}

	/** @return this source with op applied to each stored element (this if none changes). */
	public default IElemSource<T> mapElements(UnaryOperator<T> op)
	{
		return this;
	}

	/** @return the sources of the primitives in order (endless when unbounded). */
	public default Iterator<IElemSource<T>> getPrimIterator()
	{
		return new Iterator<IElemSource<T>>() {
			private int d_ix = 0;

			@Override
			public boolean hasNext()
			{
				return isUnbounded() || d_ix < getNumPrims();
			}

			@Override
			public IElemSource<T> next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return getPrimSource(d_ix++);
			}
		};
	}

	/** @return the per-primitive elements in order (endless when unbounded). */
	public default Iterator<T> getPerPrimIterator()
	{
		return new Iterator<T>() {
			private int d_ix = 0;

			@Override
			public boolean hasNext()
			{
				return isUnbounded() || d_ix < getNumPrims();
			}

			@Override
			public T next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				return getPrimElement(d_ix++);
			}
		};
	}

	/**
	 * @param prims polygons, primitive i of this source belonging to prims[i]
	 * @return the elements of all polygon corners, polygon by polygon, loop by loop
	 */
	public default List<T> generate(Class<T> type, List<?> prims, IElemSource<Elements.Orient> orients,
		IPropsSrc props)
	{
		List<T> result = new ArrayList<>();
		int ix = 0;
		for (Object prim : prims) {
			Point3d[] corners = Elements.getCorners((IPolygon) prim);
			generatePrim(ix, corners, Elements.polyNormal((IPolygon) prim), orients.getPrimElement(ix), props.get(ix), result);
			++ix;
		}
		return result;
	}

	/**
	 * Like {@link #generate(Class, List, IElemSource, IPropsSrc)}, as a mesh with one primitive per
	 * polygon.
	 *
	 * @param numVerts     the total number of polygon corners (a size hint)
	 * @param allowPerPrim true if a source with one element per primitive may answer with a
	 *                     {@link ElementMesh.Mapping#PER_PRIM} mesh
	 */
	public default ElementMesh<T> generate(Class<T> type, List<?> prims, IElemSource<Elements.Orient> orients,
		IPropsSrc props, int numVerts, boolean allowPerPrim)
	{
		List<T> result = new ArrayList<>(numVerts);
		int[] starts = new int[prims.size() + 1];
		int ix = 0;
		for (Object prim : prims) {
			Point3d[] corners = Elements.getCorners((IPolygon) prim);
			generatePrim(ix, corners, Elements.polyNormal((IPolygon) prim), orients.getPrimElement(ix), props.get(ix), result);
			starts[++ix] = result.size();
		}
		return new ElementMesh<>(Elements.toArray(type, result), starts);
	}

	/** @return the elements of the corners of the mesh's triangles, primitive i being triangle i. */
	public default ElementMesh<T> generate(Class<T> type, Mesh mesh, IElemSource<Elements.Orient> orients,
		IPropsSrc props)
	{
		int ntris = mesh.getNumPrims(1);
		List<T> result = new ArrayList<>(ntris * 3);
		Point3d[] corners = new Point3d[3];
		for (int m = 0; m < ntris; m++) {
			for (int n = 0; n < 3; n++)
				corners[n] = mesh.vertices[mesh.indices[m * 3 + n]];
			generatePrim(m, corners, Elements.normal(corners), orients.getPrimElement(m), props.get(m), result);
		}
		return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, Elements.toArray(type, result), 3);
	}

	/**
	 * @param face        a face that is not a polygon, primitive 0 of this source
	 * @param triangulated the face's triangulation
	 * @return the elements of the corners of the triangulation's triangles
	 */
	public default ElementMesh<T> generate(Class<T> type, IFace face, Elements.Orient orient, Mesh triangulated,
		IPrimProps props)
	{
		int ntris = triangulated.indices.length / 3;
		List<T> result = new ArrayList<>(ntris * 3);
		for (int m = 0; m < ntris; m++) {
			Point3d[] corners = new Point3d[3];
			for (int n = 0; n < 3; n++)
				corners[n] = triangulated.vertices[triangulated.indices[m * 3 + n]];
			generatePrim(0, corners, Elements.normal(corners), orient, props, result);
		}
		return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, Elements.toArray(type, result), 3);
	}
}
