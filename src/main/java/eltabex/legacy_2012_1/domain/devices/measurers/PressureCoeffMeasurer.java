/*
 * Point measurer on a solid that reports the pressure coefficient and holds a characteristic
 * velocity, used in equality and announced through changedEvt whenever it is set.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class PressureCoeffMeasurer extends SolidPointMeasurer {

    static final long serialVersionUID = 1L;

    public PressureCoeffMeasurer(String name, AttachedPointLoc loc) {
        // Without a velocity, it defaults to 1.0 in the velocity unit of the SIUS unit system.
        this(name, SIUS.newud(1.0, UnitSystem.VELOCITY), loc);
    }

    public PressureCoeffMeasurer(String name, UnitDouble characteristicVelocity, AttachedPointLoc loc) {
        super(name, Quantity.PRESSURE_COEFFICIENT.create(), loc);
        d_charVel = characteristicVelocity;
    }

    public boolean equals(Object obj) {
        return obj instanceof PressureCoeffMeasurer && super.equals(obj) &&
             d_charVel.equals(((PressureCoeffMeasurer) obj).d_charVel);
    }

    public void setCharacteristicVel(UnitDouble vel) {
        d_charVel = vel;
        changedEvt();
    }

    public UnitDouble getCharacteristicVel() {
        return d_charVel;
    }

    private UnitDouble d_charVel;
}
