package eltabex.domain.devices.simctrl;

import java.util.Collection;

import eltabex.domain.devices.ADevice;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * Base of the simulation control devices: one logic input and no geometry.
 */
public abstract class ASimCtrlDevice extends ADevice implements ISimCtrlDevice {
	static final long serialVersionUID = 1L;

	private OneLogicInPin d_inPin;

	public ASimCtrlDevice(String name) {
		super(name);
		// The pin is owned by this device, so clone rebuilds it against the copy.
		d_inPin = new OneLogicInPin(this);
	}

	@Override
	public Object clone() {
		// The pin is cloned against the clone so each copy owns its own pin.
		ASimCtrlDevice clone = (ASimCtrlDevice) super.clone();
		clone.d_inPin = (OneLogicInPin) d_inPin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// The input pins are compared too, so devices with the same name but different inputs
		// differ.
		return obj instanceof ASimCtrlDevice && super.equals(obj)
				&& d_inPin.equals(((ASimCtrlDevice) obj).d_inPin);
	}

	@Override
	public OneLogicInPin getInputPin() {
		return d_inPin;
	}

	/**
	 * Simulation control devices are written as CTRL records.
	 */
	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("CTRL");
	}

	@Override
	public IGeomNode getGeom() {
		// No geometry to draw or edit, so setGeom does nothing and the display is empty.
		return GeomNodeUtil.EMPTY_NODE;
	}

	@Override
	public void setGeom(IGeomNode geom) {}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		return DisplayGeom.EMPTY;
	}
}
