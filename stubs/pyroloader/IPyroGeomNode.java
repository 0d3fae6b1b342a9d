// Stand-in for the outside viewer's loader API (not available): a node of a geometry tree: a local
// transform, a geometry, per-primitive elements (texture coordinates, orientation, normals,
// creases) and child nodes.
package pyroloader;

import java.util.List;
import java.util.Map;

public interface IPyroGeomNode
{
	/** Kind of per-vertex element, with the type of its values. */
	public static final class Elem<T>
	{
		public final Class<T> type;

		private Elem(Class<T> type)
		{
			this.type = type;
		}
	}

	Elem<PyroPoint2d> UV = new Elem<>(PyroPoint2d.class);
	Elem<Boolean> CCW = new Elem<>(Boolean.class);
	Elem<PyroPoint3d> NORMAL = new Elem<>(PyroPoint3d.class);
	Elem<Boolean> CREASE = new Elem<>(Boolean.class);

	/** Row-major 4x4 local transform. */
	double[] getTransform();

	IPyroGeom getGeom();

	/**
	 * One array of elements per primitive (null for a primitive without them), for the node placed
	 * by parentXform and the primitives' props.
	 */
	<T> T[][] getElements(double[] parentXform, Elem<T> elem, List<IPyroPrimProps> props);

	/** Texture coordinates per primitive, by UV set name. */
	Map<String, PyroPoint2d[][]> getUVElements(double[] parentXform, List<IPyroPrimProps> props);

	IPyroGeomNode[] getChildren();
}
