package eltabex.legacy_2012_1.domain.devices.measurers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.devices.ASourceDevice;
import eltabex.legacy_2012_1.domain.devices.IBeamDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.signals.DoubleOutPin;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;

/**
 * Measures the layer height and the upper and lower layer temperatures along a beam.
 */
public class LayerMeasurer extends ASourceDevice implements IBeamDevice, IMeasurer {
    static final long serialVersionUID = 1L;
    
    public static final String HEIGHT_ID = Intl.intl("HEIGHT");
    public static final String LOWERTEMP_ID = Intl.intl("LTEMP");
    public static final String UPPERTEMP_ID = Intl.intl("UTEMP");

    /**
     * Measurement pin that also remembers which layer quantity it carries, so pins for height and
     * the two temperatures stay distinguishable.
     */
    public static class LayerPin extends DoubleOutPin {
        static final long serialVersionUID = 5796923347439345807L;

        public LayerPin(ISignalSource src, String name, IQuantity msr) {
            super(src, name, msr.get().unitType);
            d_measurement = msr;
        }
        
        public boolean equals(Object obj) {
            return obj instanceof LayerPin && super.equals(obj) &&
                d_measurement.equals(((LayerPin) obj).d_measurement);
        }
        
        public int hashCode() {
            // The constant offset keeps a LayerPin's hash apart from a plain DoubleOutPin with the
            // same base fields.
            return super.hashCode() - 1719520006 + d_measurement.hashCode();
        }
        
        public final IQuantity d_measurement;
    }
     
    public LayerMeasurer(String name) {
        // Default beam is vertical, from the origin up 3 metres, and only the height is measured.
        this(name, true, false, false, new UnitLineSeg3D(0, 0, 0, 0, 0, 3, SI.METER));
    }

    public LayerMeasurer(String name, boolean measureHeight, boolean measureUpperTemp, boolean measureLowerTemp,
        UnitLineSeg3D beam) {
        super(name);
        d_beam = beam;
        d_height = new MeasureOutInfo(LayerMeasurer.this, measureHeight,
            new LayerPin(LayerMeasurer.this, HEIGHT_ID, Quantity.LAYER_HEIGHT.create()), Intl.intl("HT_ALARM"));
        d_upperTemp = new MeasureOutInfo(LayerMeasurer.this, measureUpperTemp,
            new LayerPin(LayerMeasurer.this, UPPERTEMP_ID, Quantity.UPPER_TEMPERATURE.create()), Intl.intl("UT_ALARM"));
        d_lowerTemp = new MeasureOutInfo(LayerMeasurer.this, measureLowerTemp,
            new LayerPin(LayerMeasurer.this, LOWERTEMP_ID, Quantity.LOWER_TEMPERATURE.create()), Intl.intl("LT_ALARM"));
    }
    
    //----- Sim
    public boolean latches(ILogicOutPin pin) {
        // Alarm pins are matched by identity, so only the pins owned by this measurer's three
        // infos are recognised.
        if (pin == d_height.getAlarmPin()) {
            return d_height.latches();
        } else if (pin == d_upperTemp.getAlarmPin()) {
            return d_upperTemp.latches();
        } else if (pin == d_lowerTemp.getAlarmPin()) {
            return d_lowerTemp.latches();
        } else {
            return false;
        }
    }
    
    public Object clone() {
        LayerMeasurer clone = (LayerMeasurer) super.clone();
        // Each info is cloned against the new measurer, so its pins and source point at the clone
        // rather than the original.
        clone.d_height = (MeasureOutInfo) d_height.clone(clone);
        clone.d_upperTemp = (MeasureOutInfo) d_upperTemp.clone(clone);
        clone.d_lowerTemp = (MeasureOutInfo) d_lowerTemp.clone(clone);
        return clone;
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof LayerMeasurer)) {
            return false;
        }
        
        LayerMeasurer layer = (LayerMeasurer) obj;
        return super.equals(obj) && d_height.equals(layer.d_height) && d_lowerTemp.equals(layer.d_lowerTemp) &&
            d_upperTemp.equals(layer.d_upperTemp) && d_beam.equals(layer.d_beam);
    }
    
    //----- IMeasurer
    public int getNumMeasurements() {
        // Always three, in the order height, lower temperature, upper temperature, whether or not
        // each one is enabled.
        return 3;
    }
    
    public IQuantity getQuantity(int ix) {
        // Index order must match getMsrInfo; index 1 is the lower temperature even though the
        // constructor builds the upper one first.
        switch(ix) {
        case 0: return Quantity.LAYER_HEIGHT.create();
        case 1: return Quantity.LOWER_TEMPERATURE.create();
        case 2: return Quantity.UPPER_TEMPERATURE.create();
        default: return null;
        }
    }
    
    public MeasureOutInfo getMsrInfo(int ix) {
        switch(ix) {
        case 0: return d_height;
        case 1: return d_lowerTemp;
        case 2: return d_upperTemp;
        default: return null;
        }
    }
   
    //----- LayerMeasurer
    public MeasureOutInfo getHeightInfo() {
        return d_height;
    }
    
    public MeasureOutInfo getLowerTempInfo() {
        return d_lowerTemp;
    }
    
    public MeasureOutInfo getUpperTempInfo() {
        return d_upperTemp;
    }
    
    //----- ASourceDevice
    public List<? extends IOutPin> getOutputPins() {
        // Only enabled measurements add pins, so this list can hold from zero up to six entries
        // (one value pin and one alarm pin each).
        List<IOutPin> pins = new ArrayList<IOutPin>(3);
        d_height.getPins(pins);
        d_lowerTemp.getPins(pins);
        d_upperTemp.getPins(pins);
        return pins;
    }
    
    public void setMeasures(boolean height, boolean lowerTemp, boolean upperTemp) {
        // Updates are paused so the three enable changes reach listeners as one change.
        pauseUpdates();
        d_height.setEnabled(height);
        d_lowerTemp.setEnabled(lowerTemp);
        d_upperTemp.setEnabled(upperTemp);
        resumeUpdates();
    }
    
    public boolean measureHeight() {
        return d_height.isEnabled();
    }
    
    public boolean measureLowerTemp() {
        return d_lowerTemp.isEnabled();
    }
    
    public boolean measureUpperTemp() {
        return d_upperTemp.isEnabled();
    }
    
    //----- IBeamDevice
    public void setBeam(UnitLineSeg3D beam) {
        d_beam = beam;
        changedEvt();
    }
    
    public UnitLineSeg3D getBeam() {
        return d_beam;
    }

    //----- ISceneable
    //FIXME update this when sceneable devices are implemented
    private static final IPrimProps s_primProps = new IPrimProps.Edge(new Color(0.7f,0.7f,0),1);
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    //----- ISceneableExt
    public IGeom getGeom() {
        return new LineSeg(d_beam.getP1(Geometry.LU), d_beam.getP2(Geometry.LU));
    }

    public void setGeom(IGeom geom, boolean optimizeGeom) {
        // Only a line segment is applied; any other finalized geometry leaves the beam unchanged.
        geom = Geometry.finalize(geom, optimizeGeom);
        if (geom instanceof LineSeg) {
            LineSeg ls = (LineSeg) geom;
            setBeam(new UnitLineSeg3D(ls.p1, ls.p2, Geometry.LU));
        }
    }

    //Part
    private UnitLineSeg3D d_beam;
    //Part
    private MeasureOutInfo d_height, d_upperTemp, d_lowerTemp;
}
