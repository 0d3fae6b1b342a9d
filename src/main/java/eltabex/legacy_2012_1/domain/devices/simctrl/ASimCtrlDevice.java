package eltabex.legacy_2012_1.domain.devices.simctrl;

import eltabex.legacy_2012_1.domain.devices.ADevice;
import eltabex.legacy_2012_1.domain.devices.ISinkDevice;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * Base of the simulation control devices: one logic input and no geometry. The device acts on the
 * running simulation when its input turns on.
 */
public abstract class ASimCtrlDevice extends ADevice implements ISinkDevice {
	static final long serialVersionUID = 1L;

	/**
	 * Not final, so clone can give the copy its own pin.
	 */
	private IInPin d_inPin;

	public ASimCtrlDevice(String name) {
		super(name);
		// The pin is bound to this device as its owner.
		d_inPin = new OneLogicInPin(this);
	}

	@Override
	public Object clone() {
		// The pin is cloned against the clone so each copy owns its own pin.
		ASimCtrlDevice clone = (ASimCtrlDevice) super.clone();
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Pins are compared with equals, so two devices with equal pins can be equal.
		return obj instanceof ASimCtrlDevice && super.equals(obj)
				&& d_inPin.equals(((ASimCtrlDevice) obj).d_inPin);
	}

	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	/**
	 * No geometry to draw or edit, so setGeom does nothing and the display is empty.
	 */
	@Override
	public IGeom getGeom() {
		return EmptyGeom.INSTANCE;
	}

	@Override
	public void setGeom(IGeom geom, boolean optimizeGeom) {
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		return DisplayGeom.EMPTY;
	}
}
