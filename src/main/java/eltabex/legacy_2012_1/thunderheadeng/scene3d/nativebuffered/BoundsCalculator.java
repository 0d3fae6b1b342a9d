package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativeObject;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

/**
 * Object for calculating bounding boxes for 3D objects natively, including
 * Object3D's.
 * 
 */
public class BoundsCalculator extends ANativeObject {

	private static final long serialVersionUID = -3893572945253600549L;

	public BoundsCalculator() {
		nativeConstructed(BoundsCalculator.class);
	}

	@Override
	public Class resolveNativeClass() {
		return BoundsCalculator.class;
	}

	private static final int method_getMin = 0;

	public Point3d getMin() {
		// The write buffer stays locked from the call to the read, so no other call can slip in
		// between the request and its three returned doubles.
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(BoundsCalculator.class, this, method_getMin);
		// The flush sends the queued call so the native result is available to read.
		Native.manager.flush();
		double vals[] = Native.manager.readDoubles(3);
		Native.manager.unlockWriteBuffer();
		return new Point3d(vals[0], vals[1], vals[2]);
	}

	private static final int method_getMax = 1;

	public Point3d getMax() {
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(BoundsCalculator.class, this, method_getMax);
		Native.manager.flush();
		double vals[] = Native.manager.readDoubles(3);
		Native.manager.unlockWriteBuffer();
		return new Point3d(vals[0], vals[1], vals[2]);
	}

	public AABox getBounds() {
		// Makes two separate native round trips, one for each corner.
		return new AABox(getMin(), getMax());
	}

	@Override
	public String toString() {
		return getBounds().toString();
	}

	/**
	 * Index 2 is reserved for reset, which has no Java method in this class.
	 */
	private static final int method_reset = 2;

	private static final int method_addPoint3d = 3;

	/**
	 * Add a point to this calculator
	 * 
	 * @param p
	 */
	public void add(Point3d p) {
		Native.manager.execMethod(BoundsCalculator.class, this,
				method_addPoint3d, p.x, p.y, p.z);
	}

	private static final int method_addBoundingAABox = 4;

	/**
	 * Add an axis-aligned bounding-box to this calculator
	 * 
	 * @param bb
	 */
	public void add(AABox bb) {
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();

		Native.manager.execMethod(BoundsCalculator.class, this,
				method_addBoundingAABox, min.x, min.y, min.z, max.x, max.y,
				max.z);
	}

	private static final int method_addObject3D = 5;

	/**
	 * Add an array of objects to this bounds calculator natively.
	 * 
	 * @param objs Objects to add to the bounds
	 */
	public void add(Object3D... objs) {
		// The count is sent ahead of the array so the native side knows how many objects to read;
		// an empty call sends a count of 0.
		Native.manager.execMethod(BoundsCalculator.class, this,
				method_addObject3D, objs.length, objs);
	}
}
