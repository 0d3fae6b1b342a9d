/*
 * A detector with no geometry that trips after a set time. It owns three pins bound to itself: a
 * logic alarm output, a double output reporting time, and a logic freeze input. The trip time and
 * trip flags live in an AlarmInfo fixed at construction. Cloning rebinds each pin to the new
 * timer, and deserialization rebuilds any pin the stream did not hold.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.Intl;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;

/**
 * Triggers after a certain amount of time has elapsed.
 */
public class Timer extends ADevice implements IDetector, ILatchable, Cloneable
{
	static final long serialVersionUID = 1L;

	private LogicOutPin d_alarmPin;
	private IDoubleOutPin d_quantPin;
	private final AlarmInfo d_alarmInfo;
	private OneLogicInPin d_freezePin;
	
	/**
	 * Convenience constructor that gives the timer a default name.
	 */
	public Timer(UnitDouble tripTime, boolean initiallyOn)
	{
		this(Intl.intl("TIMER"), tripTime, initiallyOn);
	}
	
	public Timer(String name, UnitDouble tripTime, boolean initiallyOn)
	{
		super(name);
		d_alarmPin = new LogicOutPin(this);
		// The trip flags are built by TripFlags.toFlags with the first and third arguments fixed
		// and only initiallyOn taken from the caller.
		d_alarmInfo = new AlarmInfo(tripTime,
			TripFlags.toFlags(true, initiallyOn, false));
		d_quantPin = createQuantPin();
		d_freezePin = createFreezePin();
	}

	/**
	 * These protected factories run from the constructor and from readObject; when a subclass
	 * overrides one, the constructor calls it before that subclass's own fields are initialized.
	 */
	protected IDoubleOutPin createQuantPin()
	{
		return new DoubleOutPin(this, Intl.intl("TIME"), UnitSystem.TIME);
	}
	
	protected OneLogicInPin createFreezePin()
	{
		return new OneLogicInPin(this);
	}
	
	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		// A stream lacking these pins leaves them null; rebuilding them keeps the getters non-null
		// and keeps hashCode, which uses the freeze pin, from failing.
		if (d_quantPin == null) d_quantPin = createQuantPin();
		if (d_freezePin == null) d_freezePin = createFreezePin();
	}

	public int hashCode()
	{
		// Uses the name, the alarm info and the freeze pin; the alarm and quantity pins are left
		// out of the hash.
		return 50330243
			+ getName().hashCode()
			+ d_alarmInfo.hashCode()
			+ d_freezePin.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof Timer)) return false;
		Timer timer = (Timer)obj;
		return super.equals(obj) && d_alarmInfo.equals(timer.d_alarmInfo)
			&& d_freezePin.equals(timer.d_freezePin);
	}
	
	public Object clone()
	{
		Timer clone = (Timer)super.clone();
		// Each pin is cloned against the new timer so that it belongs to the clone rather than to
		// the original.
		clone.d_alarmPin = (LogicOutPin)d_alarmPin.clone(clone);
		clone.d_quantPin = (IDoubleOutPin)d_quantPin.clone(clone);
		clone.d_freezePin = (OneLogicInPin)d_freezePin.clone(clone);
		return clone;
	}
	
	public AlarmInfo getAlarmInfo()
	{
		return d_alarmInfo;
	}

	public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
	{
		// Both the display and the geometry are empty, so the timer draws nothing in the scene.
		return DisplayGeom.EMPTY;
	}

	public IGeomNode getGeom()
	{
		return GeomNodeUtil.EMPTY_NODE;
	}

	public void setGeom(IGeomNode geom)
	{
		
	}

	public OneLogicInPin getFreezePin()
	{
		return d_freezePin;
	}

	public ILogicOutPin getAlarmPin()
	{
		return d_alarmPin;
	}
	
	public IDoubleOutPin getQuantityPin()
	{
		return d_quantPin;
	}

	public int getTripFlags()
	{
		return d_alarmInfo.tripFlags;
	}
	
	public void setTripFlags(int tf)
	{
		
	}

	public boolean latches(ILogicOutPin pin)
	{
		// Latching depends only on the trip flags and is the same for any pin passed in.
		return TripFlags.latch(d_alarmInfo.tripFlags);
	}

}
