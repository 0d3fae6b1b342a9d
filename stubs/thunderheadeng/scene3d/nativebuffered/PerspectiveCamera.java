// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a camera with perspective projection (vertical field of view).
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/** A camera with perspective projection; the field of view is vertical. */
public class PerspectiveCamera extends Camera
{
	/** Clip distances are kept at least this far (far) and at most this near (near). */
	private static final double s_minFarClip = 10000.0;
	private static final double s_maxNearClip = 0.1;

	/** The projection settings of a perspective camera. */
	public static class FrustumRecord implements CameraRecord.Frustum
	{
		private static final long serialVersionUID = 1L;

		/** Vertical field of view, radians. */
		public final double fov;

		public FrustumRecord(double fov)
		{
			this.fov = fov;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof FrustumRecord && ((FrustumRecord) obj).fov == fov;
		}

		@Override
		public int hashCode()
		{
			return Double.hashCode(fov);
		}
	}

	private double d_fovRad;

	/** @param fovDeg vertical field of view, degrees */
	public PerspectiveCamera(Point3d pos, Point3d ref, Vector3d up, double near, double far, double fovDeg)
	{
		super(pos, ref, up, near, far);
		d_fovRad = Math.toRadians(fovDeg);
	}

	@Override
	public Camera createCopyCam()
	{
		PerspectiveCamera cam = new PerspectiveCamera(getPosition(), getReference(), getUpVector(), getNearClip(),
			getFarClip(), Math.toDegrees(d_fovRad));
		cam.apply(capture());
		cam.setViewportSize(getViewportWidth(), getViewportHeight());
		return cam;
	}

	/** @param fov vertical field of view, radians */
	public void setFOV(double fov)
	{
		d_fovRad = fov;
		markDirty();
	}

	/** @return the vertical field of view, radians */
	public double getFOV()
	{
		return d_fovRad;
	}

	/** @return the size seen at the distance of the reference point. */
	@Override
	public double getSubjectSize()
	{
		return d_fovRad * getDistance();
	}

	@Override
	public Vector3d getViewVector(Point3d point)
	{
		Vector3d view = new Vector3d();
		view.sub(point, getPosition());
		return view;
	}

	@Override
	public AABox ensureValidForReset(AABox bb, double maxVal)
	{
		return bb.ensureValidSize(maxVal, 1.0e-6);
	}

	/** Places the eye on viewDir so that the box's bounding sphere fills the field of view. */
	@Override
	public void reset(Vector3d viewDir, Vector3d upDir, AABox bb, int screenWidth, int screenHeight)
	{
		super.reset(viewDir, upDir, bb, screenWidth, screenHeight);
		Point3d center = bb.getCenter();
		double halfSize = 0.5 * bb.getMin().distance(bb.getMax());
		double dist = halfSize / Math.sin(d_fovRad * 0.5);
		Vector3d eyeOffset = new Vector3d(viewDir);
		eyeOffset.normalize();
		eyeOffset.scale(dist);
		Point3d eye = new Point3d();
		eye.sub(center, eyeOffset);
		setPosition(eye);
		setReference(center);
		setUpVector(upDir);
		fitClipping(bb);
	}

	@Override
	protected double[] fitClip(double dmin, double dmax)
	{
		double far = Math.max(dmax, s_minFarClip);
		double near = Math.min(Math.max(dmin, far * 1e-6), s_maxNearClip);
		return new double[] { near, far };
	}

	@Override
	public CameraRecord capture()
	{
		return new CameraRecord(getPosition(), getReference(), getUpVector(), getZoom(), getZoomLoc(), getNearClip(),
			getFarClip(), new FrustumRecord(d_fovRad));
	}

	@Override
	protected void applyFrustum(CameraRecord.Frustum frustum)
	{
		if (frustum instanceof FrustumRecord)
			d_fovRad = ((FrustumRecord) frustum).fov;
	}

	/** The frustum on the near plane: half height near * tan(fov/2) / zoom, centred on the zoom location. */
	@Override
	protected Matrix4d getProjection(double aspect)
	{
		double n = getNearClip(), f = getFarClip();
		double hh = n * Math.tan(0.5 * d_fovRad) / getZoom();
		double hw = hh * aspect;
		Point2d c = getZoomLoc();
		double l = c.x - hw, r = c.x + hw, b = c.y - hh, t = c.y + hh;
		Matrix4d m = new Matrix4d();
		m.m00 = 2 * n / (r - l);
		m.m02 = (r + l) / (r - l);
		m.m11 = 2 * n / (t - b);
		m.m12 = (t + b) / (t - b);
		m.m22 = -(f + n) / (f - n);
		m.m23 = -2 * f * n / (f - n);
		m.m32 = -1;
		return m;
	}
}
