/*
 * Holds a sprinkler link's properties: response time index, C factor, activation temperature, an
 * optional initial temperature, a free-text note and custom FDS properties. The constructors chain
 * down to the five-argument form, which sets every field. Each setter stores its value and fires
 * changedEvt, and equality combines the inherited comparison with propEquals, which together with
 * propHash covers only the fields declared here.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * This object holds information about a sprinkler link:
 * RTI, C factor, activation temperature and an optional initial temperature.
 */
public class SprinklerLinkModel extends NamedPyroObject implements IDeviceModel
{
	static final long serialVersionUID = 1L;

	private String d_fyi;
	private UnitDouble d_rti;
	private UnitDouble d_activationTemp;
	private UnitDouble d_initTemp;
	private UnitDouble d_cFactor;
	private CustomFDSProps d_customProps;
		
	public SprinklerLinkModel(String name)
	{
		// Defaults: RTI of 100 in the unit system's RTI unit and activation at 74 °C; the next
		// constructor then adds no initial temperature and a C factor of 0.
		this(name, new UnitDouble(100.0, SIUS.getInstance().getRtiUnit()),
			new UnitDouble(74.0, SI.CELSIUS));
	}

	public SprinklerLinkModel(String name, UnitDouble rti,
		UnitDouble activationTemp)
	{
		// When no C factor is given, 0 in the C_FACTOR unit is supplied, so d_cFactor is never
		// null from this path.
		this(name, rti, null, activationTemp, SIUS.newud(0.0, UnitSystem.C_FACTOR));
	}

	public SprinklerLinkModel(String name, UnitDouble rti,
		UnitDouble initTemp, UnitDouble activationTemp, UnitDouble cFactor)
	{
		super(name);
		d_rti = rti;
		d_activationTemp = activationTemp;
		d_initTemp = initTemp;
		d_cFactor = cFactor;
		// Custom props start as EMPTY rather than null, because propEquals and propHash call
		// methods on them.
		d_customProps = CustomFDSProps.EMPTY;
	}
	
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// A stream with no value for d_customProps leaves it null; resetting it to EMPTY keeps the
		// comparisons from failing.
		if (d_customProps == null) d_customProps = CustomFDSProps.EMPTY;
	}
	
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		// The record type is ignored: one set of custom props serves every record type.
		return d_customProps;
	}
	
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		d_customProps = props;
		changedEvt();
	}
	
	public String getFYI()
	{
		return d_fyi == null ? "" : d_fyi;
	}
	
	public void setFYI(String fyi)
	{
		d_fyi = fyi;
		changedEvt();
	}

	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		return super.equals(obj) && propEquals(obj);
	}
	
	public boolean propEquals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof SprinklerLinkModel)) return false;
		SprinklerLinkModel desc = (SprinklerLinkModel)obj;
		// C factor, RTI and activation temperature must be non-null; only the initial temperature,
		// which may be null, is compared through theUtil.equal.
		return d_cFactor.equals(desc.d_cFactor)
			&& d_rti.equals(desc.d_rti)
			&& d_activationTemp.equals(desc.d_activationTemp)
			&& theUtil.equal(d_initTemp, desc.d_initTemp)
			&& d_customProps.equals(desc.d_customProps);
	}

	public int propHash()
	{
		// Sums the same five fields that propEquals compares, so property-equal models hash alike.
		return d_cFactor.hashCode()
			+ d_rti.hashCode()
			+ d_activationTemp.hashCode()
			+ theUtil.hashCode(d_initTemp)
			+ d_customProps.hashCode();
	}

	public UnitDouble getRti()
	{
		return d_rti;
	}

	public void setRti(UnitDouble rti)
	{
		d_rti = rti;
		changedEvt();
	}
	
	/**
	 * May be null.
	 */
	public UnitDouble getInitialTemp()
	{
		return d_initTemp;
	}

	/**
	 * May be null.
	 */
	public void setInitialTemp(UnitDouble initTemp)
	{
		d_initTemp = initTemp;
		changedEvt();
	}

	public UnitDouble getActivationTemp()
	{
		return d_activationTemp;
	}

	public void setActivationTemp(UnitDouble actTemp)
	{
		d_activationTemp = actTemp;
		changedEvt();
	}

	public UnitDouble getCFactor()
	{
		return d_cFactor;
	}

	public void setCFactor(UnitDouble cFactor)
	{
		d_cFactor = cFactor;
		changedEvt();
	}
}
