// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): generates texture coordinates by projecting each primitive on its own plane, scaled by the material's texture size.
package thunderheadeng.scene3d.geom;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;

/**
 * Texture coordinates from the primitive's plane: u runs along the horizontal direction of the
 * plane (the x axis for horizontal planes), v across it; both are measured from the origin and
 * divided by the texture size of the primitive's material.
 */
public class PlanarCoordMapper implements IElemSource<Point2d>
{
	private static final long serialVersionUID = 1L;

	private final Function<IMaterial, Point2d> d_matSize;
	private final Point3d d_origin;

	/**
	 * @param matSize the texture width and height of a material (null material: 1 by 1)
	 * @param origin  where the coordinates are (0,0)
	 */
	public PlanarCoordMapper(Function<IMaterial, Point2d> matSize, Point3d origin)
	{
		d_matSize = matSize;
		d_origin = new Point3d(origin);
	}

	@Override
	public void generatePrim(int ix, Point3d[] corners, Vector3d normal, Elements.Orient orient, IPrimProps props,
		List<? super Point2d> result)
	{
		IMaterial mat = props != null ? props.getMaterial() : null;
		Point2d size = mat != null ? d_matSize.apply(mat) : null;
		double iwidth = (size != null && size.x != 0) ? 1.0 / size.x : 1.0;
		double iheight = (size != null && size.y != 0) ? 1.0 / size.y : 1.0;

		Vector3d n = (normal != null && normal.lengthSquared() > 0) ? normal : new Vector3d(0, 0, 1);
		Vector3d tangent = (n.x == 0 && n.y == 0) ? new Vector3d(1, 0, 0) : new Vector3d(-n.y, n.x, 0);
		tangent.normalize();
		Vector3d bitangent = new Vector3d();
		bitangent.cross(n, tangent);
		bitangent.normalize();

		for (Point3d p : corners) {
			double dx = p.x - d_origin.x, dy = p.y - d_origin.y, dz = p.z - d_origin.z;
			double u = tangent.x * dx + tangent.y * dy + tangent.z * dz;
			double v = bitangent.x * dx + bitangent.y * dy + bitangent.z * dz;
			result.add(new Point2d(u * iwidth, v * iheight));
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof PlanarCoordMapper))
			return false;
		PlanarCoordMapper m = (PlanarCoordMapper) obj;
		return Objects.equals(d_matSize, m.d_matSize) && d_origin.equals(m.d_origin);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_matSize, d_origin);
	}
}
