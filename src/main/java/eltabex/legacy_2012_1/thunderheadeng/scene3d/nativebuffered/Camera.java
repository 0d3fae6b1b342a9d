/*
 * Represents a 3D camera whose state is split between Java and a native renderer. Position,
 * reference point, up vector and an optional custom transform live in Java fields. The orbit,
 * rotate, translate and setter methods edit those fields and call markDirty, which flags the
 * native copy for rewriting and notifies observers; writeNativeData then serializes the fields in
 * a fixed order. Zoom, clipping, coordinate conversions and matrices are not held in Java; they
 * are reached through Native.manager.execMethod with an integer operation code. Calls that return
 * data lock the write buffer, execute, flush, read doubles in order and unlock, so that sequence
 * must stay together.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.util.Observer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;
import eltabex.legacy_2012_1.thunderheadeng.util.ObservableMediator;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public abstract class Camera extends ANativelyMirrored {
	private static final long serialVersionUID = 800908134791145585L;

	/**
	 * Selectors for vecToPointAlongLocalAxis: forward is the view vector, right is getRightVector,
	 * and up is the stored up vector.
	 */
	public static final int LOCALAXIS_FORWARD = 0;
	public static final int LOCALAXIS_RIGHT = 1;
	public static final int LOCALAXIS_UP = 2;

	/**
	 * Observers registered here hear from markDirty after each change to position, reference or up
	 * vector made through this class.
	 */
	private final ObservableMediator d_observable = new ObservableMediator();
	/**
	 * The eye point and the point it looks at; ref minus pos is the view vector, and its length is
	 * the camera distance. The up vector is kept as given, neither normalized nor made
	 * perpendicular to the view.
	 */
	private Point3d d_pos, d_ref;
	private Vector3d d_up;
	/**
	 * Optional extra world transform, where null means none. It is held by reference, so edits to
	 * the caller's matrix after setCustomTransform are not marked dirty.
	 */
	private Matrix4d d_customXform;

	/**
	 * Leaves position, reference and up null and makes no nativeConstructed call, so any method
	 * that reads those fields needs them assigned first.
	 */
	protected Camera() {
	}

	public Camera(Point3d pos, Point3d ref, Vector3d up, double near, double far) {
		// Copies are taken so that later changes to the caller's objects do not move the camera.
		d_pos = new Point3d(pos);
		d_ref = new Point3d(ref);
		d_up = new Vector3d(up);
		
		// Runs after the three fields are set and before setClip, which sends a call addressed to
		// this camera through Native.manager.
		nativeConstructed(Camera.class);
		
		setClip(near, far);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class resolveNativeClass() {
		return Camera.class;
	}

	public void setCustomTransform(Matrix4d xform) {
		d_customXform = xform;
		// Only flags the native copy; unlike markDirty, it sends observers no notice.
		markNativeDirty();
	}

	public Matrix4d getCustomTransform() {
		return d_customXform;
	}

	public Matrix4d getInverseCustomTransform() {
		if (d_customXform == null)
			return null;

		// Inverts a copy, so the stored matrix is left unchanged.
		Matrix4d inv = new Matrix4d(d_customXform);
		inv.invert();
		return inv;
	}

	protected AABox toView(AABox bb) {
		if (d_customXform == null)
			return bb;

		// Copies first so that transformEq does not alter the caller's box; with no transform, the
		// same instance is returned.
		bb = new AABox(bb);
		bb.transformEq(d_customXform);
		return bb;
	}

	protected Vector3d toView(Vector3d v) {
		Matrix4d xform = getCustomTransform();
		// With no custom transform, the argument itself is returned, not a copy.
		return (xform != null) ? Util3D.xform(xform, v) : v;
	}
	
	protected Point3d toView(Point3d p) {
		Matrix4d xform = getCustomTransform();
		return (xform != null) ? Util3D.xform(xform, p) : p;
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		// Layout: position, reference and up as nine doubles, then a presence flag, then, only
		// when the flag is true, the transform and its inverse as 16 doubles each.
		writer.writeDoubles(d_pos.x, d_pos.y, d_pos.z);
		writer.writeDoubles(d_ref.x, d_ref.y, d_ref.z);
		writer.writeDoubles(d_up.x, d_up.y, d_up.z);

		writer.writeBoolean(d_customXform != null);
		if (d_customXform != null) {
			// The inverse is recomputed on every write and sent after the matrix itself.
			Matrix4d inverse = new Matrix4d(d_customXform);
			inverse.invert();
			write(writer, d_customXform);
			write(writer, inverse);
		}
	}

	private static void write(INativeStream writer, Matrix4d xform) {
		// Row-major order: the first four values are m00 to m03.
		writer.writeDoubles(xform.m00, xform.m01, xform.m02, xform.m03, xform.m10, xform.m11, xform.m12,
				xform.m13, xform.m20, xform.m21, xform.m22, xform.m23, xform.m30, xform.m31, xform.m32,
				xform.m33);
	}

	public void setCopyCam(Camera cam) {
		// Sends operation code 10 with the other camera as its argument; no result is read.
		Native.manager.execMethod(Camera.class, this, method_setCopyCam, cam);
	}

	public abstract Camera createCopyCam();

	public void addObserver(Observer ob) {
		d_observable.addObserver(ob);
	}

	public void removeObserver(Observer ob) {
		d_observable.deleteObserver(ob);
	}

	public void resetRotation() {
		// Saves the eye point before d_pos is zeroed. The result keeps the position, sets up to +Z
		// and aims one unit along +Y; for example, pos (5,2,1) gives ref (5,3,1).
		Vector3d pos = new Vector3d(d_pos);
		d_up.set(0, 0, 1);
		d_ref.set(0, 1, 0);
		d_pos.set(0, 0, 0);
		d_ref.add(pos);
		d_pos.add(pos);
		markDirty();
	}

	public AABox ensureValidForReset(AABox bb, double maxVal) {
		// maxVal is passed as both limits.
		return bb.ensureValidSize(maxVal, maxVal);
	}

	public void reset(AABox bb, int screenWidth, int screenHeight) {
		// By default the camera looks along -Z with +Y up.
		final Vector3d viewDir = new Vector3d(0, 0, -1);
		final Vector3d upDir = new Vector3d(0, 1, 0);
		reset(viewDir, upDir, bb, screenWidth, screenHeight);
	}

	public void reset(Vector3d viewDir, Vector3d upDir, AABox bb, int screenWidth, int screenHeight) {
		// In this class, resetting only sets the zoom amount to 1 about camera location (0,0).
		setZoom(new Point2d(0, 0), 1);
	}

	/**
	 * Orbits the eye about the fixed reference point. The axis is given in camera terms (right,
	 * up, backward) and converted to world coordinates first.
	 */
	public void orbit(double deg, double ax, double ay, double az) {
		Vector3d localX = new Vector3d();
		Vector3d localY = new Vector3d();
		Vector3d localZ = new Vector3d();

		// localZ = backward
		localZ.sub(d_pos, d_ref);

		// localY = up in local coord sys
		localY.set(d_up);

		// localX = right
		localX.cross(localY, localZ);

		// If up is parallel to the view direction, the cross product is zero and normalizing it
		// yields NaN components.
		localX.normalize();
		localY.normalize();
		localZ.normalize();

		// Weights each local axis by its component. For example, (0,1,0) turns the camera about
		// its own up direction.
		localX.scale(ax);
		localY.scale(ay);
		localZ.scale(az);
		Vector3d newAxis = new Vector3d(localX);
		newAxis.add(localY);
		newAxis.add(localZ);

		// Degrees become radians, so 90 gives π/2. The summed axis need not be unit length because
		// Matrix3d.set(AxisAngle4d) normalizes it.
		double angle = deg * Math.PI / 180.0;
		AxisAngle4d axisAngle = new AxisAngle4d(newAxis, angle);
		Matrix3d rot = new Matrix3d();
		rot.set(axisAngle);

		Vector3d pos = new Vector3d();
		// Rotates the offset from ref to the eye, then re-adds ref, so the reference point stays
		// put while the eye swings around it.
		pos.sub(d_pos, d_ref);
		rot.transform(pos);
		d_pos.add(d_ref, pos);
		// Up receives the same rotation, keeping it aligned with the new view.
		rot.transform(d_up);
		markDirty();
	}

	public void orbit(double deg, Vector3d axis) {
		orbit(deg, axis.x, axis.y, axis.z);
	}

	/**
	 * Pivots about the eye, which stays fixed, and moves the reference point. Here rotVec is a
	 * world axis used as given, not a camera-local one.
	 */
	public void rotate(double deg, Vector3d rotVec) {
		double angle = deg * Math.PI / 180.0;
		AxisAngle4d axisAngle = new AxisAngle4d(rotVec, angle);
		Matrix3d rot = new Matrix3d();
		rot.set(axisAngle);

		Vector3d view = new Vector3d();
		view.sub(d_ref, d_pos);
		rot.transform(view);

		// Sets ref to pos plus the rotated view, so the view length is preserved.
		d_ref.add(d_pos, view);
		rot.transform(d_up);
		markDirty();
	}

	public void rotate(double deg, double ax, double ay, double az) {
		rotate(deg, new Vector3d(ax, ay, az));
	}

	public void translateWorld(Vector3d offset, boolean offsetRef) {
		// With offsetRef false, only the eye moves, so the view direction changes to keep aiming
		// at the old reference.
		d_pos.add(offset);
		if (offsetRef)
			d_ref.add(offset);

		markDirty();
	}

	public void translateWorld(double ox, double oy, double oz, boolean offsetRef) {
		translateWorld(new Vector3d(ox, oy, oz), offsetRef);
	}
	
	/**
	 * Translates the given point in world coordinates along the camera's local axes.
	 * If you would like to obtain world coordinates translation, call this with the origin.
	 * 
	 * @param loc point to offset
	 * @param offset distance to displace in local coordinates (+Z is out of the screen, up is towards the top)
	 */
	public void translateEye (Point3d loc, Vector3d offset)
	{
		Vector3d  localX = new Vector3d();
		Vector3d  localY = new Vector3d();
		Vector3d  localZ = new Vector3d();
		
		// localZ = backward
		localZ.sub (d_pos, d_ref);
		
		// localY = up in local coord sys
		localY.set (d_up);
		
		// localX = right
		localX.cross (localY, localZ);

		localX.normalize ();
		localY.normalize ();
		localZ.normalize ();
		
		localX.scale (offset.x);
		localY.scale (offset.y);
		localZ.scale (offset.z);
		Vector3d newOffset = new Vector3d (0, 0, 0);
		newOffset.add (localX);
		newOffset.add (localY);
		newOffset.add (localZ);
		
		// Only loc is changed; the camera is neither moved nor marked dirty.
		loc.add (newOffset);
	}	

	/**
	 * Uses the same right, up, backward frame as orbit. For example, offset (0,0,1) moves the eye
	 * one unit away from ref; with offsetRef false, the distance grows by 1.
	 */
	public void translateEye (Vector3d offset, boolean offsetRef)
	{
		Vector3d  localX = new Vector3d();
		Vector3d  localY = new Vector3d();
		Vector3d  localZ = new Vector3d();
		
		// localZ = backward
		localZ.sub (d_pos, d_ref);
		
		// localY = up in local coord sys
		localY.set (d_up);
		
		// localX = right
		localX.cross (localY, localZ);

		localX.normalize ();
		localY.normalize ();
		localZ.normalize ();
		
		localX.scale (offset.x);
		localY.scale (offset.y);
		localZ.scale (offset.z);
		Vector3d newOffset = new Vector3d (0, 0, 0);
		newOffset.add (localX);
		newOffset.add (localY);
		newOffset.add (localZ);
		
		d_pos.add (newOffset);
		if (offsetRef)
			d_ref.add (newOffset);
		
		markDirty();
	}	
	
	public void translateEye (double x, double y, double z, boolean offsetRef)
	{
		Vector3d tmp = new Vector3d (x, y, z);
		
		translateEye (tmp, offsetRef);
	}
	
	/**
	 * Scales the camera about the given point, thus zooming.
	 */
	public void zoomAboutPoint (double factor, Point2d locCamera)
	{
		// Sends factor, then the location's x and y; no result is read.
		Native.manager.execMethod(Camera.class, this, method_zoomAboutPoint, factor, locCamera.x, locCamera.y);
	}

	public void zoom(double factor, Point2d zoomCenterCam)
	{
		Native.manager.execMethod(Camera.class, this, method_zoom, factor, zoomCenterCam.x, zoomCenterCam.y);
	}

	public void setZoom(Point2d locCamera, double amount) {
		// Sends amount first, then x and y, which differs from the Java parameter order.
		Native.manager.execMethod(Camera.class, this, method_setZoom, amount, locCamera.x, locCamera.y);
	}
	
	protected Pair<Double, Point2d> getFullZoom() {
		// Holding the buffer lock from execution through reading keeps other calls from
		// interleaving between the request and its three result doubles.
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_getZoom);
		Native.manager.flush();
		final double z = Native.manager.readDouble();
		// Java evaluates constructor arguments left to right, so the x value is read before y,
		// following the zoom value.
		final Point2d loc = new Point2d(Native.manager.readDouble(), Native.manager.readDouble());
		Native.manager.unlockWriteBuffer();
		return new Pair<Double, Point2d>(z, loc);
	}
	
	public double getZoom() {
		// getZoom and getZoomLoc each make a full native round trip.
		return getFullZoom().v1;
	}
	
	public Point2d getZoomLoc() {
		return getFullZoom().v2;
	}

	public void setPosition(Point3d pos) {
		// set copies the values, so the caller's point is not retained.
		d_pos.set(pos);
		markDirty();
	}

	public void setPosition(double x, double y, double z) {
		d_pos.set(x, y, z);
		markDirty();
	}

	public Point3d getPosition() {
		// Returns a copy, so callers cannot move the camera without markDirty.
		return new Point3d(d_pos);
	}

	public void setReference(Point3d ref) {
		d_ref.set(ref);
		markDirty();
	}

	public void setReference(double x, double y, double z) {
		d_ref.set(x, y, z);
		markDirty();
	}

	public Point3d getReference() {
		return new Point3d(d_ref);
	}

	public void setUpVector(Vector3d up) {
		d_up.set(up);
		markDirty();
	}

	public void setUpVector(double x, double y, double z) {
		d_up.set(x, y, z);
		markDirty();
	}

	public Vector3d getUpVector() {
		return new Vector3d(d_up);
	}

	/**
	 * Note: changing this does not necessarily change clipping planes.
	 */
	public void setClip(double near, double far) {
		// Sends near, then far.
		Native.manager.execMethod(Camera.class, this, method_setClip, near, far);
	}

	/**
	 * Returns the near clipping plane and far clipping plane, in camera coordinates.
	 * 
	 * @return [0] is near, [1] is far.
	 */
	public double[] getClip() {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_getClip);
		Native.manager.flush();
		// The first double read is near and the second is far, as array initializers evaluate in
		// order.
		final double[] result = { Native.manager.readDouble(), Native.manager.readDouble() };
		Native.manager.unlockWriteBuffer();
		return result;
	}

	public double getNearClip() {
		// getNearClip and getFarClip each query the native side separately.
		return getClip()[0];
	}

	public double getFarClip() {
		return getClip()[1];
	}

	public void fitClipping(AABox box) {
		// Default tolerance is 0.005.
		fitClipping(box, 0.005);
	}
	
	/**
	 * @param tol fitting tolerance.
	 */
	public void fitClipping( AABox box,double tol )
	{
		// Sends the minimum corner, then the maximum corner, then tol, seven doubles in total.
		Native.manager.execMethod(Camera.class, this, method_fitClipping, box.getMinX(), box
				.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ(), tol);
	}

	public Vector3d getViewVector() {
		Vector3d view = new Vector3d();
		// Not normalized, so getDistance can use its length.
		view.sub(d_ref, d_pos);
		return view;
	}

	public Vector3d getRightVector() {
		Vector3d up = getUpVector();
		Vector3d forward = getViewVector();

		Vector3d right = new Vector3d();

		// forward × up equals up × backward, the right axis orbit and translateEye build. Its
		// length is not normalized.
		right.cross(forward, up);
		return right;
	}

	public abstract double getSubjectSize();

	public abstract Vector3d getViewVector(Point3d point);

	public double getDistance() {
		return getViewVector().length();
	}

	public Plane3d getViewPlane() {
		// Returns a plane parallel to the image plane,
		// passing through the camera position

		Vector3d view = getViewVector();
		view.normalize();
		Point3d position = getPosition();
		// d is chosen so that n·pos + d = 0. For example, an eye at (0,0,10) facing the origin
		// gives n (0,0,-1) and d 10.
		double d = -position.x * view.x - position.y * view.y - position.z * view.z;
		return new Plane3d(view.x, view.y, view.z, d);
	}

	public Plane3d getRefPlane() {
		// Returns a plane parallel to the image plane, passing through the reference point

		Vector3d view = getViewVector();
		view.normalize();
		Point3d ref = getReference();

		return new Plane3d(view, ref);
	}

	public Vector3d vecToPointAlongLocalAxis(Point3d point, int localAxis) {
		Vector3d axis = new Vector3d();
		switch (localAxis) {
			case LOCALAXIS_FORWARD:
				axis.normalize(getViewVector());
				break;
			case LOCALAXIS_RIGHT:
				axis.normalize(getRightVector());
				break;
			case LOCALAXIS_UP:
				axis.normalize(getUpVector());
				break;
			default:
				// With assertions disabled, an unknown axis leaves the zero vector, so the result
				// is zero.
				assert false;
		}

		Vector3d pointToCam = new Vector3d();
		pointToCam.sub(point, getPosition());
		final double length = pointToCam.dot(axis);
		// Projects point minus eye onto the unit axis and scales it by that signed length. For
		// example, an eye at the origin looking along +Y with point (3,4,0) gives (0,4,0) for
		// forward.
		axis.scale(length);

		return axis;
	}

	/**
	 * Rows form an orthonormal basis only when up is perpendicular to the view.
	 */
	public Matrix3d getLocalTransformLHR() {
		Vector3d up = getUpVector();
		up.normalize();

		Vector3d right = getRightVector();
		right.normalize();

		Vector3d forward = getViewVector();
		forward.normalize();

		// Rows are right, up and forward
		return new Matrix3d(right.x, right.y, right.z, up.x, up.y, up.z, forward.x, forward.y,
				forward.z);
	}

	public Matrix3d getLocalTransformRHR() {
		// Make right-handed
		Matrix3d mat = getLocalTransformLHR();
		// Negating the forward row makes it backward, so +Z points toward the viewer.
		mat.m20 = -mat.m20;
		mat.m21 = -mat.m21;
		mat.m22 = -mat.m22;
		return mat;
	}

	protected void markDirty() {
		// Every Java-side edit to pos, ref or up goes through here, so both the native copy and
		// observers learn of it.
		markNativeDirty();
		d_observable.setChanged();
		d_observable.notifyObservers();
	}

	/**
	 * Each execMethod call below passes one of these as its operation code.
	 */
	private final static int method_worldToView = 0;
	private final static int method_viewToWorld = 1;
	private final static int method_worldToScreen = 2;
	private final static int method_screenToWorld = 3;
	private final static int method_viewToScreen = 4;
	private final static int method_screenToView = 5;
	private final static int method_worldToCamera = 6;
	private final static int method_screenToCamera = 7;
	private final static int method_reset = 8;
	private final static int method_getMatrix = 9;
	private final static int method_setCopyCam = 10;
	private final static int method_setClip = 11;
	private final static int method_getClip = 12;
	private final static int method_zoom = 13;
	private final static int method_zoomAboutPoint = 14;
	private final static int method_setZoom = 15;
	private final static int method_getZoom = 16;
	private final static int method_fitClipping = 17;

	private static Point3d readP3d() {
		// Flushes so the queued call goes out before its results are read; callers already hold
		// the buffer lock.
		Native.manager.flush();
		double[] result = new double[3];
		Native.manager.readDoubles(result);
		return new Point3d(result);
	}

	private static Point4d readP4d() {
		Native.manager.flush();
		double[] result = new double[4];
		Native.manager.readDoubles(result);
		return new Point4d(result);
	}

	private static Matrix4d readMatrix4d() {
		Native.manager.flush();
		double[] result = new double[16];
		Native.manager.readDoubles(result);
		// Matrix4d(double[]) fills row by row, matching the order used in write.
		return new Matrix4d(result);
	}

	protected abstract Point3d constrainPointToView( Point3d screenPt,Point3d screenPtc );

	/**
	 * Screen depth of a view distance: 0 at the near clipping plane, 1 at the far one.
	 */
	protected abstract double calcScreenZValue(double distFromCamera);

	protected Point3d worldToLocal(Point3d world) {
		// Rotation only, with no translation by the eye. For example, a view along +Y with up +Z
		// maps world (0,5,0) to (0,0,-5).
		final Matrix3d mat = getLocalTransformRHR();
		final Point3d local = new Point3d(world);
		mat.transform(local);
		return local;
	}

	protected Point3d worldToView(Point3d world) {
		// w = 1 marks a homogeneous point rather than a direction.
		final Point4d result = worldToView(new Point4d(world.x, world.y, world.z, 1));
		return theUtil.p4dTo3d(result);
	}

	protected Point4d worldToView(Point4d world) {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_worldToView, world.x, world.y, world.z, world.w);
		final Point4d p = readP4d();
		Native.manager.unlockWriteBuffer();
		return p;
	}

	protected Point3d viewToWorld(Point3d view) {
		final Point4d result = viewToWorld(new Point4d(view.x, view.y, view.z, 1));
		return theUtil.p4dTo3d(result);
	}

	protected Point4d viewToWorld(Point4d view) {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_viewToWorld, view.x, view.y, view.z,
				view.w);
		final Point4d result = readP4d();
		Native.manager.unlockWriteBuffer();
		return result;
	}

	protected Point3d worldToScreen(Point3d world) {
		return worldToScreen(new Point4d(world.x, world.y, world.z, 1));
	}

	protected Point3d worldToScreen(Point4d world) {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_worldToScreen, world.x, world.y,
				world.z, world.w);
		final Point3d p = readP3d();
		Native.manager.unlockWriteBuffer();
		return p;
	}

	protected Point3d screenToWorld(Point3d screen) {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_screenToWorld, screen.x, screen.y,
				screen.z);
		final Point3d result = readP3d();
		Native.manager.unlockWriteBuffer();
		return result;
	}

	/**
	 * @param refWorld The point the returned size should be calculated about.
	 * @return The size of the given screen-coordinates length vector, as a world-coordinates
	 *         length.
	 */
	protected double screenToWorld(double lengthScreen, Point3d refWorld) {
		// Measures at the screen depth of refWorld, passing its screen z to the overload below.
		Point3d displayPos = worldToScreen(refWorld);
		return screenToWorld(lengthScreen, displayPos.z);
	}

	protected double screenToWorld(double lengthDisplay, double distFromCamera) {
		// Maps screen points (length,0,z) and (0,0,z) back to world and returns their distance, a
		// horizontal length at that depth.
		Point3d refWorld = screenToWorld(new Point3d(lengthDisplay, 0, distFromCamera));
		Point3d originWorld = screenToWorld(new Point3d(0, 0, distFromCamera));
		return refWorld.distance(originWorld);
	}

	protected Point3d viewToScreen(Point4d view) {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_viewToScreen, view.x, view.y, view.z,
				view.w);
		final Point3d result = readP3d();
		Native.manager.unlockWriteBuffer();
		return result;
	}

	protected Point3d viewToScreen(Point3d view) {
		return viewToScreen(new Point4d(view.x, view.y, view.z, 1));
	}

	protected Point3d screenToView(Point3d screen) {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_screenToView, screen.x, screen.y,
				screen.z);
		final Point3d result = readP3d();
		Native.manager.unlockWriteBuffer();
		return result;
	}

	protected double screenToView(double lengthScreen) {
		// Same measurement as above, taken at screen depth 0.
		Point3d refView = screenToView(new Point3d(lengthScreen, 0, 0));
		Point3d originView = screenToView(new Point3d(0, 0, 0));
		return refView.distance(originView);
	}

	/**
	 * Returns the camera-space location of some world point.
	 */
	protected Point3d worldToCamera(Point3d world) {
		final Point4d result = worldToCamera(new Point4d(world.x, world.y, world.z, 1));
		return theUtil.p4dTo3d(result);
	}

	protected Point4d worldToCamera(Point4d world) {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_worldToCamera, world.x, world.y,
				world.z, world.w);
		final Point4d result = readP4d();
		Native.manager.unlockWriteBuffer();
		return result;
	}

	protected Point3d screenToCamera(Point3d screen) {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_screenToCamera, screen.x, screen.y,
				screen.z);
		final Point3d result = readP3d();
		Native.manager.unlockWriteBuffer();
		return result;
	}

	public final static int MAT_TRANSFORM = 0;
	public final static int MAT_INV_TRANSFORM = 1;
	public final static int MAT_VIEW = 2;
	public final static int MAT_INV_VIEW = 3;
	public final static int MAT_PROJECTION = 4;
	public final static int MAT_INV_PROJECTION = 5;
	public final static int MAT_WORLD_TO_SCREEN = 6;
	public final static int MAT_SCREEN_TO_WORLD = 7;

	public Matrix4d getMatrix(int type) {
		Native.manager.lockWriteBuffer();
		// type is one of the MAT_ constants; 16 doubles come back row-major.
		Native.manager.execMethod(Camera.class, this, method_getMatrix, type);
		Matrix4d mat = readMatrix4d();
		Native.manager.unlockWriteBuffer();
		return mat;
	}

	/*
	 * Returns an object containing the camera's settings in immediate values
	 */
	public abstract CameraRecord capture();

	/*
	 * Applies a saved CameraRecord
	 */
	public void apply( CameraRecord cc )
	{
		// Sets placement first, then zoom and clipping. The setters copy the record's values, so
		// it is not retained.
		this.pauseUpdates();
		setPosition( cc.loc );
		setReference( cc.ref );
		setUpVector (cc.up);
		setZoom(cc.zoomLoc, cc.zoom);
		setClip( cc.near,cc.far );
		this.resumeUpdates();
	}

}
