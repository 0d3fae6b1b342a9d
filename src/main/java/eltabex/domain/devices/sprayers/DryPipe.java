/*
 * A signal-only device with no geometry that sits between logic sources and sinks. It accepts an
 * unlimited number of logic inputs (the cap is Integer.MAX_VALUE) and offers one logic output. Its
 * depressurize delay defaults to 30 seconds. Clone gives the copy its own input and output pins,
 * and equality compares the delay and input pin but not the output pin.
 */
package eltabex.domain.devices.sprayers;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.MultiLogicInPin;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;

public class DryPipe extends ADevice implements ISourceDevice, ISinkDevice {
	public DryPipe(String name) {
		this(name, new UnitDouble(30, SI.SECOND));
	}
	
	public DryPipe(String name, UnitDouble depressurizeDelay) {
		super(name);
		
		d_depressDelay = depressurizeDelay;
		// Integer.MAX_VALUE means there is no practical limit on the number of connected inputs.
		d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
		d_outPin = new LogicOutPin(this);
	}
	
	@Override
	public Object clone() {
		// super.clone shares the pins, so both are recloned with the copy as owner.
		DryPipe clone = (DryPipe)super.clone();
		clone.d_inPin = (MultiLogicInPin)d_inPin.clone(clone);
		clone.d_outPin = (LogicOutPin)d_outPin.clone(clone);
		
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof DryPipe pipe)) return false;
		
		// The output pin is left out of the comparison, so two pipes that differ only in that pin
		// are equal.
		return super.equals(obj) && d_depressDelay.equals(pipe.d_depressDelay) && d_inPin.equals(pipe.d_inPin);
	}
	
	public UnitDouble getDelay()	{	return d_depressDelay;	}
	public void setDelay(UnitDouble delay)	{
		d_depressDelay = delay;
		changedEvt();
	}
	private UnitDouble d_depressDelay;
	
	@Override
	public MultiLogicInPin getInputPin() {
		return d_inPin;
	}
	public LogicOutPin getOutputPin() {
		return d_outPin;
	}
	@Override
	public List<? extends IOutPin> getOutputPins() {
		// A fixed-size list containing the single output pin.
		return Arrays.asList(d_outPin);
	}
	
	@Override
	public IGeomNode getGeom() {
		// Having no geometry, the device returns the empty node, draws nothing, and its setGeom
		// ignores its argument.
		return GeomNodeUtil.EMPTY_NODE;
	}
	@Override
	public void setGeom(IGeomNode geom)	{}
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		return DisplayGeom.EMPTY;
	}
	
	private MultiLogicInPin d_inPin;
	private LogicOutPin d_outPin;
	
	static final long serialVersionUID = 1L;
}
