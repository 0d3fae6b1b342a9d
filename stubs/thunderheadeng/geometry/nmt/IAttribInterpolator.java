// Stand-in for the maker's thunderheadeng geometry library (not available): supplies and interpolates the per-vertex face attributes a Model carries (e.g. normals and texture coordinates).
package thunderheadeng.geometry.nmt;

import thunderheadeng.geometry.ITriInterpolator3d;

/**
 * Per-vertex attributes of a Model's faces. Where faces are split, the attribute of a new vertex
 * is interpolated from three vertices of the face it lies in.
 */
public interface IAttribInterpolator<T>
{
	/**
	 * @return the attribute of vertices that have none
	 */
	T getDefault();

	/**
	 * @param interpolator interpolates tuples with the weights
	 * @param params the point's parameters {t, u} in the triangle, as ITriInterpolator3d takes them
	 */
	T interpolate( ITriInterpolator3d interpolator, double[] params, T a1, T a2, T a3 );
}
