/*
 * Describes a measuring device placed at a free point in space that reads one gas-phase quantity.
 * Geometry goes out as a FreePointGeom wrapping the location. setGeom accepts either that wrapper,
 * whose location is taken as is, or a bare Point, which the current location converts into a new
 * location. Static helpers give the quantity filter for this device kind and the extra record
 * types a custom quantity needs.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Predicate;

import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/** POJO?
 * 
 *
 */
public class GasPointMeasurer extends AMeasuringDevc implements IFreePointDevice {
	static final long serialVersionUID = 1L;
	
	/**
	 * Compared in equals, and replaced only through setLocation, which fires a change event.
	 */
	private FreePointLoc d_location;

	public GasPointMeasurer(String _name, IQuantity _msr, FreePointLoc _loc) {
		super(_name, _msr);
		this.d_location = _loc;
	}
	
	/**
	 * Checks the type first, then the superclass state, then the location. Because of the
	 * instanceof test, a subclass instance can compare equal from this side.
	 */
	public boolean equals(Object _obj) {
		return (_obj instanceof GasPointMeasurer) && super.equals(_obj) &&
				this.d_location.equals(((GasPointMeasurer)_obj).d_location);
	}

	@Override public FreePointLoc getLocation() {return this.d_location;}

	@Override
	public void setLocation(FreePointLoc _loc) {
		this.d_location = _loc;
		changedEvt();
	}

	//---------------------------------------------------------------------------------------------------------------------
	public static QuantityType getQuantityType() {return QuantityType.GAS;}
	public static long getOutputType() {return 1L;}
	/**
	 * Filters quantities by output type 1 and the gas quantity type. Subclasses such as FED reuse
	 * this.
	 */
	public static Predicate<Quantity> getQuantityFilter() {return new QuantityUtil.TypeFilter(GasPointMeasurer.getOutputType(), GasPointMeasurer.getQuantityType());}

	//---------------------------------------------------------------------------------------------------------------------
	/** Update a list of types specified for custom quantities
	 *  This is a public static method 
	 */
	public static void getCustomFDSTypes(IQuantity _quantity, Collection<String> _recTypes) {
		// DEVC is always added. PROP is added in addition only when the quantity is a thermocouple
		// or an adiabatic gas surface temperature. The collection is appended to, not cleared.
		_recTypes.add("DEVC");
		if(_quantity.get() == Quantity.THERMOCOUPLE)
			_recTypes.add("PROP");
		else if(_quantity.get() == Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS)
			_recTypes.add("PROP");
	}	
	/** Update a list of types specified for custom quantities */
	@Override
	public void getCustomFDSTypes(Collection<String> _recTypes) {
		// Delegates to the static form with this device's own quantity.
		getCustomFDSTypes(getQuantity(), _recTypes);
	}

	//---------------------------------------------------------------------------------------------------------------------
	private static final IPrimProps s_primProps =
		new IPrimProps.Vertex(new Color(0.7f, 0.7f, 0f), 10);

	@Override public DisplayGeom getDisplayGeom(IDisplayProps _drawProps) {
		return new DisplayGeom(getGeom(), GasPointMeasurer.s_primProps);
	}

	//---------------------------------------------------------------------------------------------------------------------
	@Override public IGeomNode getGeom() {return GeomNodeUtil.newNode(getPointGeom());}
	/**
	 * Builds a new wrapper from the current location on each call.
	 */
	public IGeom getPointGeom() {return new FreePointGeom(this.d_location);}
	@Override public void setGeom(IGeomNode _geom) { setGeom(_geom.flatten().getLocalGeom());}
	public void setGeom(IGeom _geom) {
		if(_geom instanceof FreePointGeom) {
			FreePointGeom p = (FreePointGeom) _geom;
			setLocation(p.loc);
		} else if(_geom instanceof Point) {
			// A bare Point has no location data of its own, so the existing location derives the
			// new one from it. Any other geometry type is ignored.
			setLocation(this.d_location.setGeom(_geom));
		}
	}

}
