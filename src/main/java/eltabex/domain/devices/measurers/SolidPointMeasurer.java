/*
 * A measuring device pinned to a point on a solid surface. It keeps an AttachedPointLoc and
 * returns it either as stored or converted to a free point, and draws it as a yellowish vertex of
 * size 10. Geometry edits come back through setGeom, which reaches setLocation and so fires
 * changedEvt. Static helpers report the solid quantity type, output type 1, a filter built from
 * those two values, and the FDS record types the measured quantity needs.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Predicate;

import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.geom.AttachedPointLoc;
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

public class SolidPointMeasurer extends AMeasuringDevc implements IAttachedPointDevice {
	public SolidPointMeasurer(String name, IQuantity measurement, AttachedPointLoc loc) {
		super(name, measurement);
		d_loc = loc;
	}
	public boolean equals(Object obj) {
		// Both objects must be SolidPointMeasurer instances, pass the superclass comparison, and
		// have equal attached locations.
		return obj instanceof SolidPointMeasurer && super.equals(obj) && d_loc.equals(((SolidPointMeasurer)obj).d_loc);
	}
	
	/**
	 * DEVC is always added. Pressure coefficient and gauge heat flux also add PROP. Whether a
	 * repeated type collapses depends on the collection passed in: a Set keeps one DEVC across
	 * calls, a List keeps each one.
	 */
	public static void getCustomFDSTypes(IQuantity quantity, Collection<String> recTypes) {
		recTypes.add("DEVC");
		
		switch(quantity.get()) {
		case PRESSURE_COEFFICIENT	: recTypes.add("PROP"); break;
		case GAUGE_HEAT_FLUX		: recTypes.add("PROP"); break;
		default						: break;
		}
	}
	
	public void getCustomFDSTypes(Collection<String> recTypes) {
		getCustomFDSTypes(getQuantity(), recTypes);
	}
	
	/* Location-related code */
	@Override
	public FreePointLoc getLocation() {
		// A free-point view built from the attachment; callers that need the surface attachment
		// itself use getAttachedLocation.
		return d_loc.toFreePoint();
	}
	@Override
	public AttachedPointLoc getAttachedLocation() {
		return d_loc;
	}
	@Override
	public void setLocation(AttachedPointLoc loc) {
		d_loc = loc;
		// Every location change goes through here, including both setGeom branches, so listeners
		// are notified.
		changedEvt();
	}
	private AttachedPointLoc d_loc;
	
	public static QuantityType getQuantityType() {
		return QuantityType.SOLID;
	}
	
	public static long getOutputType() {
		return 1L;
	}
	
	public static Predicate<Quantity> getQuantityFilter() {
		// Accepts only quantities matching both output type 1 and the SOLID quantity type.
		return new QuantityUtil.TypeFilter(getOutputType(), getQuantityType());
	}
	
	/* drawing-related code */
	private static final IPrimProps s_primProps = new IPrimProps.Vertex(new Color(0.7f, 0.7f, 0), 10); // yellow-ish
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		return new DisplayGeom(getGeom(), s_primProps);
	}
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getPointGeom());
	}
	public IGeom getPointGeom() {
		return new AttachedPointGeom(d_loc);
	}
	@Override
	public void setGeom(IGeomNode geom) {
		// The node tree is flattened to one local geometry, which the IGeom overload then handles.
		setGeom(geom.flatten().getLocalGeom());
	}
	public void setGeom(IGeom geom) {
		if(geom instanceof AttachedPointGeom p) {
			setLocation(p.loc);
		}
		else if(geom instanceof Point) {
			// A bare Point keeps the existing attachment and only takes the new coordinates
			// through d_loc.setLoc; any other geometry type leaves the location unchanged.
			setLocation(d_loc.setLoc(((Point)geom).loc));
		}
	}
	
	static final long serialVersionUID = 1L;
}
