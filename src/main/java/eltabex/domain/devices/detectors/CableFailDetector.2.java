package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;

/**
 * Stores cable properties with a temperature quantity. Equality also requires equal cable info.
 */
@Deprecated
public class CableFailDetector extends APointDetector
{
    static final long serialVersionUID = 1;

    private CableInfo d_cableInfo;

    public CableFailDetector(String name, FreePointLoc loc, CableInfo ci)
    {
        super(name, loc);
        d_cableInfo = ci;
    }

    @Override protected IQuantity getQuantity()
    {
        return Quantity.TEMPERATURE.create();
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof CableFailDetector))
            return false;

        CableFailDetector cm = (CableFailDetector)obj;
        // Throws NullPointerException when d_cableInfo is null, because the constructor accepts a
        // null value.
        return super.equals(obj) && d_cableInfo.equals(cm.d_cableInfo);
    }

    public CableInfo getCableInfo() { return d_cableInfo; }

    public void setCableInfo(CableInfo ci)
    {
        // Skips the change event when the value is unchanged. A null argument throws here.
        if (ci.equals(d_cableInfo))
            return;

        d_cableInfo = ci;
        changedEvt();
    }

    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.blue, 10.0);
    protected IPrimProps getPrimProps() { return s_primProps; }

    /**
     * Immutable cable parameters with units. All four fields must be non-null for equals to work.
     */
    public static class CableInfo implements Serializable
    {
        static final long serialVersionUID = 1;

        public final UnitDouble massPerLength;
        public final UnitDouble failureTemp;
        public final UnitDouble diameter;
        public final UnitDouble jacketThickness;

        public CableInfo()
        {
            // The default is 0.5 kg/m of mass, failure at 400 °C, a 0.02 m diameter and a 0.002 m
            // jacket.
            this(new UnitDouble(0.5, SI.KILOGRAM.divide(SI.METER)),
                 new UnitDouble(400.0, SI.CELSIUS),
                 new UnitDouble(0.02, SI.METER),
                 new UnitDouble(0.002, SI.METER));
        }
    
        public CableInfo(UnitDouble massPerLength, UnitDouble failureTemp, 
                UnitDouble diameter, UnitDouble jacketThickness)
        {
            this.massPerLength = massPerLength;
            this.failureTemp = failureTemp;
            this.diameter = diameter;
            this.jacketThickness = jacketThickness;
        }

        /**
         * No hashCode override is shown, so equal instances may hash differently.
         */
        @Override public boolean equals(Object obj) {
            if (obj == this)
                return true;

            if (!(obj instanceof CableInfo))
                return false;

            CableInfo ci = (CableInfo)obj;
            return massPerLength.equals(ci.massPerLength) &&
                   failureTemp.equals(ci.failureTemp) &&
                   diameter.equals(ci.diameter) &&
                   jacketThickness.equals(ci.jacketThickness);
        }
    }
}
