// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a camera: eye, reference point, up vector, clip distances and zoom, with its view and projection matrices computed with javax.vecmath.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Observable;
import java.util.Observer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;

/**
 * A camera looking from its position at its reference point. Camera coordinates: x right, y up,
 * looking along -z. Screen coordinates: x and y in pixels from the bottom left corner of the
 * viewport, z the depth from 0 (near clip plane) to 1 (far clip plane). The zoom divides the
 * visible extent; the zoom location moves the centre of the view, in camera units on the near
 * plane (perspective) or in world units (orthographic).
 */
public abstract class Camera
{
	/** Kinds of matrix for getMatrix. */
	public static final int MAT_TRANSFORM = 0;
	public static final int MAT_INV_TRANSFORM = 1;
	public static final int MAT_VIEW = 2;
	public static final int MAT_INV_VIEW = 3;
	public static final int MAT_PROJECTION = 4;
	public static final int MAT_INV_PROJECTION = 5;
	public static final int MAT_WORLD_TO_SCREEN = 6;
	public static final int MAT_SCREEN_TO_WORLD = 7;

	private final Notifier d_observable = new Notifier();
	private final Point3d d_pos;
	private final Point3d d_ref;
	private final Vector3d d_up;
	private double d_near;
	private double d_far;
	private double d_zoom = 1.0;
	private final Point2d d_zoomLoc = new Point2d();
	private int d_width = 1;
	private int d_height = 1;

	private static class Notifier extends Observable
	{
		void changed()
		{
			setChanged();
			notifyObservers();
		}
	}

	protected Camera(Point3d pos, Point3d ref, Vector3d up, double near, double far)
	{
		d_pos = new Point3d(pos);
		d_ref = new Point3d(ref);
		d_up = new Vector3d(up);
		d_near = near;
		d_far = far;
	}

	/** @return a camera of the same kind with the same settings. */
	public abstract Camera createCopyCam();

	/** @return the settings of the camera. */
	public abstract CameraRecord capture();

	/** @return the size of what the camera sees, in world units. */
	public abstract double getSubjectSize();

	/** @return the direction from the eye to the point as the camera projects it. */
	public abstract Vector3d getViewVector(Point3d point);

	/** @return the projection matrix for the viewport aspect ratio (width / height). */
	protected abstract Matrix4d getProjection(double aspect);

	/** Observers are told (with no argument) whenever the camera changes. */
	public void addObserver(Observer ob)
	{
		d_observable.addObserver(ob);
	}

	public void removeObserver(Observer ob)
	{
		d_observable.deleteObserver(ob);
	}

	protected void markDirty()
	{
		d_observable.changed();
	}

	/** Sets the viewport the camera projects onto (pixels). */
	public void setViewportSize(int width, int height)
	{
		d_width = Math.max(1, width);
		d_height = Math.max(1, height);
	}

	public int getViewportWidth()
	{
		return d_width;
	}

	public int getViewportHeight()
	{
		return d_height;
	}

	public Point3d getPosition()
	{
		return new Point3d(d_pos);
	}

	public void setPosition(Point3d pos)
	{
		d_pos.set(pos);
		markDirty();
	}

	public void setPosition(double x, double y, double z)
	{
		setPosition(new Point3d(x, y, z));
	}

	public Point3d getReference()
	{
		return new Point3d(d_ref);
	}

	public void setReference(Point3d ref)
	{
		d_ref.set(ref);
		markDirty();
	}

	public void setReference(double x, double y, double z)
	{
		setReference(new Point3d(x, y, z));
	}

	public Vector3d getUpVector()
	{
		return new Vector3d(d_up);
	}

	public void setUpVector(Vector3d up)
	{
		d_up.set(up);
		markDirty();
	}

	public void setUpVector(double x, double y, double z)
	{
		setUpVector(new Vector3d(x, y, z));
	}

	/** Sets the near and far clip distances from the eye. */
	public void setClip(double near, double far)
	{
		d_near = near;
		d_far = far;
		markDirty();
	}

	/** @return near and far clip distances */
	public double[] getClip()
	{
		return new double[] { d_near, d_far };
	}

	public double getNearClip()
	{
		return d_near;
	}

	public double getFarClip()
	{
		return d_far;
	}

	public double getZoom()
	{
		return d_zoom;
	}

	public Point2d getZoomLoc()
	{
		return new Point2d(d_zoomLoc);
	}

	/** Sets the zoom factor and the centre of the view (camera coordinates). */
	public void setZoom(Point2d locCamera, double amount)
	{
		d_zoomLoc.set(locCamera);
		d_zoom = amount;
		markDirty();
	}

	/** Zooms by factor keeping the point (camera coordinates of the near plane) in place on screen. */
	public void zoom(double factor, Point2d centerCamera)
	{
		Point2d loc = new Point2d(d_zoomLoc);
		loc.sub(centerCamera);
		loc.scale(1.0 / factor);
		loc.add(centerCamera);
		setZoom(loc, d_zoom * factor);
	}

	/** As zoom(factor, locCamera). */
	public void zoomAboutPoint(double factor, Point2d locCamera)
	{
		zoom(factor, locCamera);
	}

	/** @return the vector from the eye to the reference point. */
	public Vector3d getViewVector()
	{
		Vector3d view = new Vector3d();
		view.sub(d_ref, d_pos);
		return view;
	}

	/** @return view vector cross up vector (not normalized). */
	public Vector3d getRightVector()
	{
		Vector3d right = new Vector3d();
		right.cross(getViewVector(), d_up);
		return right;
	}

	/** @return the distance from the eye to the reference point. */
	public double getDistance()
	{
		return getViewVector().length();
	}

	/** @return the plane through the eye, facing along the view. */
	public Plane3d getViewPlane()
	{
		Vector3d view = getViewVector();
		view.normalize();
		return new Plane3d(view, getPosition());
	}

	/** @return the plane through the reference point, facing along the view. */
	public Plane3d getRefPlane()
	{
		Vector3d view = getViewVector();
		view.normalize();
		return new Plane3d(view, getReference());
	}

	/** @return the camera axes as rows: right, up, forward (unit vectors). */
	public Matrix3d getLocalTransformLHR()
	{
		Vector3d forward = getViewVector();
		forward.normalize();
		Vector3d right = new Vector3d();
		right.cross(forward, d_up);
		right.normalize();
		Vector3d up = new Vector3d();
		up.cross(right, forward);
		return new Matrix3d(right.x, right.y, right.z, up.x, up.y, up.z, forward.x, forward.y, forward.z);
	}

	/** @return the camera axes as rows: right, up, backward (a right-handed basis). */
	public Matrix3d getLocalTransformRHR()
	{
		Matrix3d mat = getLocalTransformLHR();
		mat.m20 = -mat.m20;
		mat.m21 = -mat.m21;
		mat.m22 = -mat.m22;
		return mat;
	}

	/**
	 * Swings the eye about the reference point.
	 * @param ax, ay, az the axis in camera coordinates (right, up, backward)
	 */
	public void orbit(double deg, double ax, double ay, double az)
	{
		Vector3d axis = toWorldDir(ax, ay, az);
		if (axis.lengthSquared() == 0)
			return;
		Matrix3d rot = new Matrix3d();
		rot.set(new AxisAngle4d(axis, Math.toRadians(deg)));
		Vector3d offset = new Vector3d();
		offset.sub(d_pos, d_ref);
		rot.transform(offset);
		d_pos.add(d_ref, offset);
		rot.transform(d_up);
		markDirty();
	}

	public void orbit(double deg, Vector3d axis)
	{
		orbit(deg, axis.x, axis.y, axis.z);
	}

	/** Turns the view about the eye around a world axis. */
	public void rotate(double deg, Vector3d axis)
	{
		Matrix3d rot = new Matrix3d();
		rot.set(new AxisAngle4d(axis, Math.toRadians(deg)));
		Vector3d view = getViewVector();
		rot.transform(view);
		d_ref.add(d_pos, view);
		rot.transform(d_up);
		markDirty();
	}

	public void rotate(double deg, double ax, double ay, double az)
	{
		rotate(deg, new Vector3d(ax, ay, az));
	}

	/** Looks along +y with +z up, keeping the eye and the distance to the reference point. */
	public void resetRotation()
	{
		double dist = getDistance();
		d_up.set(0, 0, 1);
		d_ref.set(d_pos.x, d_pos.y + (dist > 0 ? dist : 1), d_pos.z);
		markDirty();
	}

	/** Moves the eye (and the reference point if offsetRef) by a world offset. */
	public void translateWorld(Vector3d offset, boolean offsetRef)
	{
		d_pos.add(offset);
		if (offsetRef)
			d_ref.add(offset);
		markDirty();
	}

	public void translateWorld(double ox, double oy, double oz, boolean offsetRef)
	{
		translateWorld(new Vector3d(ox, oy, oz), offsetRef);
	}

	/**
	 * Moves the given point by an offset in camera axes (x right, y up, z backward); the camera
	 * is not changed.
	 */
	public void translateEye(Point3d loc, Vector3d offset)
	{
		loc.add(toWorldDir(offset.x, offset.y, offset.z));
	}

	/** Moves the eye (and the reference point if offsetRef) by an offset in camera axes. */
	public void translateEye(Vector3d offset, boolean offsetRef)
	{
		translateWorld(toWorldDir(offset.x, offset.y, offset.z), offsetRef);
	}

	public void translateEye(double x, double y, double z, boolean offsetRef)
	{
		translateEye(new Vector3d(x, y, z), offsetRef);
	}

	/** @return a vector given in camera axes (right, up, backward; lengths kept) in world axes. */
	private Vector3d toWorldDir(double x, double y, double z)
	{
		Vector3d back = new Vector3d();
		back.sub(d_pos, d_ref);
		Vector3d up = new Vector3d(d_up);
		Vector3d right = new Vector3d();
		right.cross(up, back);
		right.normalize();
		up.normalize();
		back.normalize();
		Vector3d result = new Vector3d();
		result.scaleAdd(x, right, result);
		result.scaleAdd(y, up, result);
		result.scaleAdd(z, back, result);
		return result;
	}

	/** @return the box made valid for fitting the camera to it. */
	public AABox ensureValidForReset(AABox bb, double maxVal)
	{
		return bb.ensureValidSize(maxVal, maxVal);
	}

	/** Looks at the box along -z with y up. */
	public void reset(AABox bb, int screenWidth, int screenHeight)
	{
		reset(new Vector3d(0, 0, -1), new Vector3d(0, 1, 0), bb, screenWidth, screenHeight);
	}

	/** Looks at the box along viewDir; the base class resets the zoom. */
	public void reset(Vector3d viewDir, Vector3d upDir, AABox bb, int screenWidth, int screenHeight)
	{
		d_zoom = 1.0;
		d_zoomLoc.set(0, 0);
		markDirty();
	}

	public void fitClipping(AABox box)
	{
		fitClipping(box, 0.005);
	}

	/** Sets the clip distances so that the box lies between them (with the relative margin tol). */
	public void fitClipping(AABox box, double tol)
	{
		if (!box.isValid() || box.isInfinite())
			return;
		Vector3d view = getViewVector();
		view.normalize();
		double dmin = Double.POSITIVE_INFINITY, dmax = Double.NEGATIVE_INFINITY;
		for (Point3d p : box.getVerts()) {
			Vector3d d = new Vector3d();
			d.sub(p, d_pos);
			double dist = d.dot(view);
			dmin = Math.min(dmin, dist);
			dmax = Math.max(dmax, dist);
		}
		double margin = Math.max((dmax - dmin) * tol, 1e-6);
		double[] clip = fitClip(dmin - margin, dmax + margin);
		setClip(clip[0], clip[1]);
	}

	/** @return the clip distances to use for the depth range of a scene (orthographic: as given). */
	protected double[] fitClip(double dmin, double dmax)
	{
		return new double[] { dmin, dmax };
	}

	/** Applies the settings of the record (its frustum through applyFrustum). */
	public void apply(CameraRecord cr)
	{
		d_pos.set(cr.loc);
		d_ref.set(cr.ref);
		d_up.set(cr.up);
		d_zoom = cr.zoom;
		d_zoomLoc.set(cr.zoomLoc);
		d_near = cr.near;
		d_far = cr.far;
		if (cr.frustum != null)
			applyFrustum(cr.frustum);
		markDirty();
	}

	/** Takes the projection settings of the record if they are of this kind of camera. */
	protected abstract void applyFrustum(CameraRecord.Frustum frustum);

	/** @return the world to camera matrix. */
	private Matrix4d getViewMatrix()
	{
		Matrix3d axes = getLocalTransformRHR();
		Matrix4d view = new Matrix4d(axes, new Vector3d(), 1.0);
		Point3d t = new Point3d(d_pos);
		axes.transform(t);
		view.m03 = -t.x;
		view.m13 = -t.y;
		view.m23 = -t.z;
		return view;
	}

	/** @return the normalized device to screen (viewport) matrix. */
	private Matrix4d getViewportMatrix()
	{
		Matrix4d vp = new Matrix4d();
		vp.setIdentity();
		vp.m00 = 0.5 * d_width;
		vp.m03 = 0.5 * d_width;
		vp.m11 = 0.5 * d_height;
		vp.m13 = 0.5 * d_height;
		vp.m22 = 0.5;
		vp.m23 = 0.5;
		return vp;
	}

	/** @return one of the MAT_ matrices. */
	public Matrix4d getMatrix(int type)
	{
		Matrix4d result;
		switch (type) {
		case MAT_TRANSFORM:
		case MAT_INV_TRANSFORM:
			result = new Matrix4d();
			result.setIdentity();
			return result;
		case MAT_VIEW:
			return getViewMatrix();
		case MAT_PROJECTION:
			return getProjection((double) d_width / d_height);
		case MAT_WORLD_TO_SCREEN:
			result = getViewportMatrix();
			result.mul(getProjection((double) d_width / d_height));
			result.mul(getViewMatrix());
			return result;
		case MAT_INV_VIEW:
		case MAT_INV_PROJECTION:
		case MAT_SCREEN_TO_WORLD:
			result = getMatrix(type - 1);
			result.invert();
			return result;
		default:
			throw new IllegalArgumentException("Unknown matrix type " + type);
		}
	}

	private static Point3d apply(Matrix4d mat, Point3d p)
	{
		Point4d q = new Point4d(p.x, p.y, p.z, 1.0);
		mat.transform(q);
		return new Point3d(q.x / q.w, q.y / q.w, q.z / q.w);
	}

	/** @return the screen point (pixels, depth 0..1) of a world point. */
	public Point3d worldToScreen(Point3d world)
	{
		return apply(getMatrix(MAT_WORLD_TO_SCREEN), world);
	}

	/** @return the world point of a screen point (pixels, depth 0..1). */
	public Point3d screenToWorld(Point3d screen)
	{
		return apply(getMatrix(MAT_SCREEN_TO_WORLD), screen);
	}

	/** @return the camera coordinates of a world point. */
	public Point3d worldToCamera(Point3d world)
	{
		return apply(getViewMatrix(), world);
	}

	/** @return the camera coordinates of a screen point (pixels, depth 0..1). */
	public Point3d screenToCamera(Point3d screen)
	{
		Matrix4d mat = getViewportMatrix();
		mat.mul(getProjection((double) d_width / d_height));
		mat.invert();
		return apply(mat, screen);
	}
}
