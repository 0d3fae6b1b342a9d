// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the settings of a camera as plain values (saved with views in model files).
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The settings of a camera: placement, zoom, clip distances and projection. */
public class CameraRecord implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The projection settings of a kind of camera. */
	public interface Frustum extends Serializable
	{
	}

	public final Point3d loc;
	public final Point3d ref;
	public final Vector3d up;
	public final double zoom;
	public final Point2d zoomLoc;
	public final double near;
	public final double far;
	public final Frustum frustum;

	/** The points and vectors are copied. */
	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far,
		Frustum frustum)
	{
		this.loc = new Point3d(loc);
		this.ref = new Point3d(ref);
		this.up = new Vector3d(up);
		this.zoom = zoom;
		this.zoomLoc = new Point2d(zoomLoc);
		this.near = near;
		this.far = far;
		this.frustum = frustum;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof CameraRecord))
			return false;
		CameraRecord cr = (CameraRecord) obj;
		return zoom == cr.zoom && near == cr.near && far == cr.far && loc.equals(cr.loc) && ref.equals(cr.ref)
			&& up.equals(cr.up) && zoomLoc.equals(cr.zoomLoc) && Objects.equals(frustum, cr.frustum);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(loc, ref, up, zoom, zoomLoc, near, far, frustum);
	}
}
