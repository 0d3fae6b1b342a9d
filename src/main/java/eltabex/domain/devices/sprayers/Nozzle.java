/*
 * A sprayer that also receives a signal through one logic input pin. Cloning and equality extend
 * the ASprayer versions to cover that pin.
 */
package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;

public class Nozzle extends ASprayer implements ISinkDevice {
	public Nozzle(String name, SprayModel desc) {
		this(name, desc, new FreePointLoc());
	}

	public Nozzle(String name, SprayModel desc, FreePointLoc loc) {
		super(name, desc, loc);
	}
	public Nozzle clone() {
		Nozzle clone = (Nozzle)super.clone();
		// The input pin is recloned with the copy as owner, so the two nozzles do not share it.
		clone.d_inPin = (IInPin)d_inPin.clone(clone);
		return clone;
	}
	public IInPin getInputPin() {
		return d_inPin;
	}
	public boolean equals(Object obj) {
		if(!(obj instanceof Nozzle nozzle)) return false;
		
		return super.equals(obj) && d_inPin.equals(nozzle.d_inPin);
	}
	
	/**
	 * Each new instance creates its own pin with itself as owner.
	 */
	private IInPin d_inPin = new OneLogicInPin(this);
	
	static final long serialVersionUID = 1L;
}
