/*
 * A gas point measurer for the thermocouple quantity that also carries bead properties: diameter,
 * emissivity, density and specific heat. The short constructor supplies defaults of a 1 mm bead,
 * emissivity 0.85, and fixed SIUS density and specific-heat values. Each setter stores its value
 * and then fires changedEvt. Deserialization fills in density and specific heat when the stream
 * predates them.
 */
package eltabex.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

public class Thermocouple extends GasPointMeasurer {
	public Thermocouple(String name, FreePointLoc loc) {
		// 0.001 m gives the 1 mm default bead diameter.
		this(name, new UnitDouble(0.001, SI.METER), 0.85, SIUS.newud(8908, UnitSystem.DENSITY), SIUS.newud(0.44, UnitSystem.SPEC_HEAT), loc);
	}
	
	public Thermocouple(String name, UnitDouble beadDiameter, double emissivity, UnitDouble beadDensity, UnitDouble beadSpecHeat, FreePointLoc loc) {
		super(name, Quantity.THERMOCOUPLE.create(), loc);
		d_beadDiameter = beadDiameter;
		d_emissivity = emissivity;
		
		d_beadDensity = beadDensity;
		d_beadSpecHeat = beadSpecHeat;
	}
	public boolean equals(Object obj) {
		if(!(obj instanceof Thermocouple thcp)) return false;
		// Two thermocouples are equal only if the superclass comparison holds and all four bead
		// properties match.
		return super.equals(obj) && d_emissivity == thcp.d_emissivity
				&& d_beadDiameter.equals(thcp.d_beadDiameter)
				&& d_beadDensity.equals(thcp.d_beadDensity)
				&& d_beadSpecHeat.equals(thcp.d_beadSpecHeat);
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();		//from r38 on, d_beadDensity and d_beadSpecHeat are serialized
		
		// Streams whose recorded version is below 38 leave both fields null after
		// defaultReadObject, so they get the same defaults as the short constructor.
		if(EltaBexObjectInputStream.getVersion(in) < 38) {
			d_beadDensity = SIUS.newud(8908, UnitSystem.DENSITY);
			d_beadSpecHeat = SIUS.newud(0.44, UnitSystem.SPEC_HEAT);
		}
	}
	
	public void setBeadDiameter(UnitDouble diameter) {
		d_beadDiameter = diameter;
		changedEvt();
	}
	public UnitDouble getBeadDiameter()	{	return d_beadDiameter;	}
	
	/** Sets the emissivity of the thermocouple bead surface
	 * @param emiss emissivity between 0 and 1
	 */
	public void setEmissivity(double emiss)	{
		// There is no range check, so a value outside 0 to 1 is stored as given.
		d_emissivity = emiss;
		changedEvt();
	}
	/** @return emissivity of the thermocouple bead surface */
	public double getEmissivity()	{	return d_emissivity;	}
	
	public void setBeadDensity(UnitDouble density) {
		d_beadDensity = density;
		changedEvt();
	}
	public UnitDouble getBeadDensity() {
		return d_beadDensity;
	}
	
	public void setBeadSpecHeat(UnitDouble specHeat) {
		d_beadSpecHeat = specHeat;
		changedEvt();
	}
	public UnitDouble getBeadSpecHeat() {
		return d_beadSpecHeat;
	}
	
	private UnitDouble d_beadDiameter;
	private double d_emissivity;
	private UnitDouble d_beadDensity;
	private UnitDouble d_beadSpecHeat;
	
	static final long serialVersionUID = 1L;
}
