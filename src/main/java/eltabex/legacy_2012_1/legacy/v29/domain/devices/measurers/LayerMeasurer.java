/*
 * Holds a layer measuring device's three output pins, its beam segment, and flags for which of
 * height, upper temperature and lower temperature are measured. convert builds the domain
 * LayerMeasurer from the flags and beam, then hands each stored pin to the matching info object.
 * The geometry, display, output pin and beam accessors return null or do nothing, so the stored
 * data is reached through convert.
 */
package eltabex.legacy_2012_1.legacy.v29.domain.devices.measurers;

import java.util.List;

import eltabex.legacy_2012_1.domain.devices.ASourceDevice;
import eltabex.legacy_2012_1.domain.devices.IBeamDevice;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer.LayerPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;

public class LayerMeasurer extends ASourceDevice implements IBeamDevice
{
    static final long serialVersionUID = 1L;
    
    private LayerPin d_heightPin;
    private LayerPin d_utPin;
    private LayerPin d_ltPin;
    private UnitLineSeg3D d_beam;
    /**
     * The flags are passed to the domain constructor in the order height, upper, lower.
     */
    private boolean d_height, d_upperTemp, d_lowerTemp;
    
    public LayerMeasurer (String name)
    {
        super(name);
    }
    
    public eltabex.legacy_2012_1.domain.devices.IBeamDevice convert()
    {
        eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer msr =
            new eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer(getName(), d_height, d_upperTemp, d_lowerTemp, d_beam);
        // Pins are attached after construction and matched by role: d_ltPin goes to the lower info
        // and d_utPin to the upper info.
        msr.getHeightInfo().legacySetPin(d_heightPin);
        msr.getLowerTempInfo().legacySetPin(d_ltPin);
        msr.getUpperTempInfo().legacySetPin(d_utPin);
        return msr;
    }

    public Object clone()
    {
        // Each pin is cloned with the new device passed in, so the copies belong to the clone and
        // are not shared with this instance. All three pins must be non-null, and d_beam is not
        // replaced here.
        LayerMeasurer clone = (LayerMeasurer) super.clone();
        clone.d_heightPin =
            (LayerPin) d_heightPin.clone(clone);
        clone.d_utPin =
            (LayerPin) d_utPin.clone(clone);
        clone.d_ltPin =
            (LayerPin) d_ltPin.clone(clone);
        return clone;
    }
    
    public boolean equals (Object obj)
    {
        if (!(obj instanceof LayerMeasurer))
            return false;
        LayerMeasurer layer = (LayerMeasurer) obj;
        // Pins are not compared. Two measurers with the same flags, equal beams and equal
        // inherited state are equal, and d_beam must be non-null.
        return
            super.equals(obj) &&
            d_height == layer.d_height &&
            d_upperTemp == layer.d_upperTemp &&
            d_lowerTemp == layer.d_lowerTemp &&
            d_beam.equals(layer.d_beam);
    }

    public IGeom getGeom() { return null; }
    public void setGeom (IGeom geom, boolean optimizeGeom) { }
    public DisplayGeom getDisplayGeom (IDisplayProps props) { return null; }
    
    public List<? extends IOutPin> getOutputPins()  { return null; } 

    /**
     * The stored beam reaches the domain object only through convert; this accessor gives null.
     */
    public UnitLineSeg3D getBeam() { return null; }

}
