// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a camera with parallel projection; the visible world height is kept.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/** A camera with parallel projection: the world height seen (before zoom) is fixed. */
public class OrthoCamera extends Camera
{
	/** The projection settings of an orthographic camera. */
	public static class FrustumRecord implements CameraRecord.Frustum
	{
		private static final long serialVersionUID = 1L;

		/** The world height seen at zoom 1. */
		public final double height;

		public FrustumRecord(double height)
		{
			this.height = height;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof FrustumRecord && ((FrustumRecord) obj).height == height;
		}

		@Override
		public int hashCode()
		{
			return Double.hashCode(height);
		}
	}

	private double d_height;

	public OrthoCamera(Point3d pos, Point3d ref, Vector3d up, double near, double far, double worldHeight)
	{
		super(pos, ref, up, near, far);
		d_height = worldHeight;
	}

	@Override
	public Camera createCopyCam()
	{
		OrthoCamera cam = new OrthoCamera(getPosition(), getReference(), getUpVector(), getNearClip(), getFarClip(),
			d_height);
		cam.apply(capture());
		cam.setViewportSize(getViewportWidth(), getViewportHeight());
		return cam;
	}

	public void setWorldHeight(double worldHeight)
	{
		d_height = worldHeight;
		markDirty();
	}

	public double getWorldHeight()
	{
		return d_height;
	}

	@Override
	public double getSubjectSize()
	{
		return d_height;
	}

	/** The view direction is the same for every point. */
	@Override
	public Vector3d getViewVector(Point3d point)
	{
		return getViewVector();
	}

	/**
	 * Looks at the box along viewDir from far enough back, with the world height fitted to the
	 * box as seen on a screen of the given size (10% margin).
	 */
	@Override
	public void reset(Vector3d viewDir, Vector3d upDir, AABox bb, int screenWidth, int screenHeight)
	{
		super.reset(viewDir, upDir, bb, screenWidth, screenHeight);
		Point3d center = bb.getCenter();
		Vector3d dir = new Vector3d(viewDir);
		dir.normalize();
		Point3d eye = new Point3d(center);
		eye.sub(dir);
		setPosition(eye);
		setReference(center);
		setUpVector(upDir);

		// box extent in the camera axes
		Matrix3d xform = getLocalTransformLHR();
		Point3d tmin = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Point3d tmax = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (Point3d p : bb.getVerts()) {
			xform.transform(p);
			tmin.x = Math.min(tmin.x, p.x);
			tmin.y = Math.min(tmin.y, p.y);
			tmin.z = Math.min(tmin.z, p.z);
			tmax.x = Math.max(tmax.x, p.x);
			tmax.y = Math.max(tmax.y, p.y);
			tmax.z = Math.max(tmax.z, p.z);
		}
		Vector3d diag = new Vector3d();
		diag.sub(tmax, tmin);
		double screenAspect = (double) Math.max(1, screenHeight) / Math.max(1, screenWidth);
		double height = (diag.x == 0 || diag.y / diag.x >= screenAspect) ? diag.y : diag.x * screenAspect;
		setWorldHeight(1.1 * height);

		// step back so the whole box is in front of the eye
		double back = Math.max(0.5 * diag.z + 10.0, Math.sqrt(diag.x * diag.x + diag.y * diag.y));
		eye.scaleAdd(-back, dir, center);
		setPosition(eye);
		fitClipping(bb);
	}

	@Override
	public CameraRecord capture()
	{
		return new CameraRecord(getPosition(), getReference(), getUpVector(), getZoom(), getZoomLoc(), getNearClip(),
			getFarClip(), new FrustumRecord(d_height));
	}

	@Override
	protected void applyFrustum(CameraRecord.Frustum frustum)
	{
		if (frustum instanceof FrustumRecord)
			d_height = ((FrustumRecord) frustum).height;
	}

	/** The box of half height worldHeight / 2 / zoom, centred on the zoom location. */
	@Override
	protected Matrix4d getProjection(double aspect)
	{
		double n = getNearClip(), f = getFarClip();
		double hh = 0.5 * d_height / getZoom();
		double hw = hh * aspect;
		Point2d c = getZoomLoc();
		double l = c.x - hw, r = c.x + hw, b = c.y - hh, t = c.y + hh;
		Matrix4d m = new Matrix4d();
		m.m00 = 2 / (r - l);
		m.m03 = -(r + l) / (r - l);
		m.m11 = 2 / (t - b);
		m.m13 = -(t + b) / (t - b);
		m.m22 = -2 / (f - n);
		m.m23 = -(f + n) / (f - n);
		m.m33 = 1;
		return m;
	}
}
