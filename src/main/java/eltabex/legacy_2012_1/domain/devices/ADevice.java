package eltabex.legacy_2012_1.domain.devices;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.gui.PyroGuiUtil;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Base class of the devices. It keeps the device name and visibility; subclasses supply the
 * geometry and the signals, and picking goes through that geometry.
 */
public abstract class ADevice extends NamedPyroObject implements IDevice {
	static final long serialVersionUID = 1L;

	/**
	 * Stored as hidden rather than visible, so streams without the field read as visible.
	 */
	private boolean d_hidden;

	/**
	 * Starts visible, because the hidden flag defaults to false.
	 */
	public ADevice(String name) {
		super(name);
	}


	// IGeomSource

	public boolean isVisible() {
		return !d_hidden;
	}

	public void setVisible(boolean visible) {
		// Setting the current visibility returns without firing an event.
		if (visible == !d_hidden)
			return;
		// Stored inverted; see the field comment.
		d_hidden = !visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	public AABox getBounds() {
		// Bounds always come from the current geometry, so a new geometry needs no cached bounds
		// updated.
		return getGeom().getBoundingBox(new AABox());
	}


	// IPickable

	/**
	 * Adds this device to the result if the filter accepts it.
	 */
	public void getAll(IBoxCollector result, IIsectFilter filter) {
		// Only the filter decides here; the geometry is not tested.
		if (filter.acceptPickObject(this))
			result.add(this);
	}

	/**
	 * Adds this device to the result if the filter accepts it and its geometry intersects the box.
	 */
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
		// The filter is checked first, so a rejected device skips the geometry test.
		if (filter.acceptPickObject(this) && getGeom().intersectsBox(this, filter, box))
			result.add(this);
	}

	/**
	 * Sends the points of this device's geometry hit by the ray to the collector, with this device
	 * as their owner.
	 */
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
			Point3d rayEnd, Vector3d rayDirN, ITest<AABox> boxTester) {
		// The device, not its geometry, is passed as the owner of each hit.
		if (filter.acceptPickObject(this))
			getGeom().pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, boxTester);
	}


	// IDevice

	/**
	 * The tree view icon of this device; subclasses may give their own.
	 */
	public Icon getIcon() {
		// Shared by every device that does not override getIcon.
		return Icons.DEVICE;
	}

	/** Loaded on first use, so devices can be made without the GUI resources. */
	private static class Icons {
		/**
		 * In a holder class, so the icon loads when getIcon first runs, not when ADevice loads.
		 */
		static final Icon DEVICE = PyroGuiUtil.loadEltaBexIcon("sprk3.gif");
	}
}
