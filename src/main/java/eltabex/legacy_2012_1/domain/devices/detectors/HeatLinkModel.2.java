package eltabex.legacy_2012_1.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDeviceModel;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;

/**
 * Thermal link parameters shared by heat detectors. The initial temperature may be null; the other
 * properties are expected non-null.
 */
@SuppressWarnings("serial")
public class HeatLinkModel extends NamedPyroObject implements IDeviceModel {
    static final long serialVersionUID = 1L;

    public HeatLinkModel(String name) {
        this(name,
                new UnitDouble(100, SIUS.getInstance().getRtiUnit()),
                null,
                new UnitDouble(74, SI.CELSIUS));
    }

    public HeatLinkModel(String name, UnitDouble rti, UnitDouble activationTemp) {
        this(name, rti, null, activationTemp);
    }

    public HeatLinkModel(String name, UnitDouble rti, UnitDouble initTemp,
            UnitDouble activationTemp) {
        super(name);
        d_rti = rti;
        d_activationTemp = activationTemp;
        d_initTemp = initTemp;
    }

    public String getFYI() {
        return d_fyi == null ? "" : d_fyi;
    }

    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity short-circuits the name comparison in super and the property comparison.
        return obj == this ? true : super.equals(obj) && propEquals(obj);
    }

    /**
     * Compares properties only, not the name or the FYI text. A null RTI or activation temperature
     * throws.
     */
    public boolean propEquals(Object obj) {
        if ( !(obj instanceof HeatLinkModel))
            return false;
        HeatLinkModel mod = (HeatLinkModel) obj;
        return d_rti.equals(mod.d_rti)
                && d_activationTemp.equals(mod.d_activationTemp)
                && theUtil.equal(d_initTemp, mod.d_initTemp);
    }

    /**
     * Sum of the same fields propEquals compares, so models that are equal by properties hash the
     * same.
     */
    public int propHash() {
        return d_rti.hashCode() + d_activationTemp.hashCode()
                + theUtil.hashCode(d_initTemp);
    }

    public UnitDouble getRti() {
        return d_rti;
    }

    public void setRti(UnitDouble rti) {
        d_rti = rti;
        changedEvt();
    }

    public UnitDouble getInitialTemp() {
        return d_initTemp;
    }

    public void setInitialTemp(UnitDouble initTemp) {
        d_initTemp = initTemp;
        changedEvt();
    }

    public UnitDouble getActivationTemp() {
        return d_activationTemp;
    }

    public void setActivationTemp(UnitDouble actTemp) {
        d_activationTemp = actTemp;
        changedEvt();
    }

    private String d_fyi;
    private UnitDouble d_rti;
    private UnitDouble d_activationTemp;
    private UnitDouble d_initTemp;
}
