package eltabex.legacy_2012_1.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * Point detector that carries cable properties (mass per length, failure temperature, diameter,
 * jacket thickness) and draws as a blue vertex.
 */
@SuppressWarnings("serial")
public class CableFailDetector extends APointDetector {
    static final long serialVersionUID = 1L;

    public CableFailDetector(String name, FreePointLoc loc, CableInfo ci) {
        super(name, loc);
        d_cableInfo = ci;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if ( !(obj instanceof CableFailDetector))
            return false;
        CableFailDetector cm = (CableFailDetector) obj;
        // The cable info is compared by value, so a null cable info here throws instead of
        // comparing unequal.
        return super.equals(obj) && d_cableInfo.equals(cm.d_cableInfo);
    }

    public CableInfo getCableInfo() {
        return d_cableInfo;
    }

    public void setCableInfo(CableInfo ci) {
        // Setting an equal value fires no change event; passing null throws before anything is
        // assigned.
        if (ci.equals(d_cableInfo)) return;
        d_cableInfo = ci;
        changedEvt();
    }

    private CableInfo d_cableInfo;

    private static final IPrimProps s_primProps = new IPrimProps.Vertex(
            Color.BLUE, 10.0);

    @Override
    protected IPrimProps getPrimProps() {
        return s_primProps;
    }

    /**
     * Immutable value holder: all fields are final and compared by value. It overrides equals but
     * not hashCode, so equal instances can hash differently.
     */
    public static class CableInfo implements Serializable {
        static final long serialVersionUID = 1L;

        public CableInfo() {
            // Defaults: 0.5 kg/m, failure at 400 C, 2 cm diameter, 2 mm jacket.
            this(new UnitDouble(0.5,
                            SI.KILOGRAM.divide(SI.METER)),
                    new UnitDouble(400, SI.CELSIUS),
                    new UnitDouble(0.02, SI.METER), // 2cm
                    new UnitDouble(0.002, SI.METER) // 2mm
                    );
        }

        public CableInfo(UnitDouble massPerLength, UnitDouble failureTemp,
                UnitDouble diameter, UnitDouble jacketThickness) {
            this.massPerLength = massPerLength;
            this.failureTemp = failureTemp;
            this.diameter = diameter;
            this.jacketThickness = jacketThickness;
        }

        @Override
        public boolean equals(Object obj) {
            if ( obj == this )
                return true;
            if ( !(obj instanceof CableInfo) )
                return false;
            CableInfo ci = (CableInfo) obj;
            return massPerLength.equals(ci.massPerLength)
                    && failureTemp.equals(ci.failureTemp)
                    && diameter.equals(ci.diameter)
                    && jacketThickness.equals(ci.jacketThickness);
        }

        public final UnitDouble massPerLength, failureTemp, diameter,
                jacketThickness;
    }

}
