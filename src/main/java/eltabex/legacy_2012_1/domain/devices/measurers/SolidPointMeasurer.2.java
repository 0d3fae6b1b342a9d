package eltabex.legacy_2012_1.domain.devices.measurers;

import java.awt.Color;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.devices.AttachedPointGeom;
import eltabex.legacy_2012_1.domain.devices.IAttachedPointDevice;
import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

/**
 * A {@link SolidPointMeasurer} represents a {@link AMeasuringDevc} that is "glued" to a solid item (see
 * {@link AttachedPointGeom}, {@link AttachedPointLoc}, and {@link IAttachedPointDevice}).
 */
public class SolidPointMeasurer extends AMeasuringDevc implements IAttachedPointDevice {

    static final long serialVersionUID = 1L;

    /**
     * Base for measurers attached to a solid point; the location is kept in attached form and
     * converted to a free point on request.
     */
    public SolidPointMeasurer(String name, IQuantity measurment, AttachedPointLoc loc) {
        super(name, measurment);
        d_loc = loc;
    }

    public boolean equals(Object obj) {
        return obj instanceof SolidPointMeasurer && super.equals(obj) &&
                d_loc.equals(((SolidPointMeasurer) obj).d_loc);
    }
    
    //----- IAttachedPointDevice
    public FreePointLoc getLocation() {
        // A new free point is derived on each call, so changes to it do not move the device.
        return d_loc.toFreePoint();
    }

    public AttachedPointLoc getAttachedLocation() {
        return d_loc;
    }

    public void setLocation(AttachedPointLoc loc) {
        d_loc = loc;
        changedEvt();
    }

    //----- SolidPointMeasurer
    public static QuantityType getQuantityType() {
        return QuantityType.SOLID;
    }
    
    public static int getOutputType() {
        // Output type code passed with the SOLID quantity type to build the quantity filter.
        return 1;
    }
    
    public static IObjectFilter<Quantity> getQuantityFilter() {
        return new QuantityUtil.TypeFilter(getOutputType(), getQuantityType());
    }
    
    //----- ISceneable    
    //FIXME update this when sceneable devices are implemented
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(new Color(0.7f,0.7f,0),10);
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    //----- ISceneableExt
    private static final IGeom s_baseGeom = new Point(new Point3d(0,0,0));
    public IGeom getGeom() {
        return new AttachedPointGeom(d_loc, s_baseGeom);
    }

    public void setGeom(IGeom geom, boolean optimizeGeom) {
        // An attached point geometry replaces the location outright, while a bare point only moves
        // the current location and keeps its attachment.
        geom = Geometry.finalize(geom, optimizeGeom);
        if (geom instanceof AttachedPointGeom) {
            AttachedPointGeom p = (AttachedPointGeom) geom;
            setLocation(p.loc);
        } else if (geom instanceof Point) {
            setLocation(d_loc.setLoc(((Point) geom).loc));
        }
    }

    //Part
    private AttachedPointLoc d_loc;
}
