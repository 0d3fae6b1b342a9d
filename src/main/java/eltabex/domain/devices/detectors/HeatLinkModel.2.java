package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Heat link parameters: RTI, activation temperature and an optional initial temperature.
 * d_initTemp may be null.
 */
public class HeatLinkModel extends NamedPyroObject implements IDeviceModel
{
    static final long serialVersionUID = 1L;

    private String d_fyi;
    private UnitDouble d_rti;
    private UnitDouble d_activationTemp;
    private UnitDouble d_initTemp;
    private CustomFDSProps d_customProps;

    public HeatLinkModel(String name)
    {
        // The default is RTI 100 in the unit system's RTI unit, activation at 74 °C, and no
        // initial temperature.
        this(name, new UnitDouble(100.0, SIUS.getInstance().getRtiUnit()),
             null, new UnitDouble(74.0, SI.CELSIUS));
    }

    public HeatLinkModel(String name, UnitDouble rti, UnitDouble activationTemp)
    {
        this(name, rti, null, activationTemp);
    }

    public HeatLinkModel(String name, UnitDouble rti, UnitDouble initTemp, UnitDouble activationTemp)
    {
        super(name);
        d_rti = rti;
        d_activationTemp = activationTemp;
        d_initTemp = initTemp;
        d_customProps = CustomFDSProps.EMPTY;
    }

    /**
     * Older files may lack custom properties. Using EMPTY keeps equals and propHash free of null
     * checks.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (d_customProps == null) d_customProps = CustomFDSProps.EMPTY;
    }

    /**
     * recType is ignored, so one set of custom properties serves every record type.
     */
    @Override public CustomFDSProps getCustomFDSProps(String recType)
    {
        return d_customProps;
    }

    @Override public void setCustomFDSProps(String recType, CustomFDSProps props)
    {
        d_customProps = props;
        changedEvt();
    }

    /**
     * A null FYI reads as the empty string.
     */
    public String getFYI() { return d_fyi == null ? "" : d_fyi; }

    public void setFYI(String fyi) { d_fyi = fyi; changedEvt(); }

    @Override public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        else
            return super.equals(obj) && propEquals(obj);
    }

    /**
     * Compares the model parameters only. FYI is excluded, and theUtil handles the nullable
     * initial temperature.
     */
    public boolean propEquals(Object obj)
    {
        if (!(obj instanceof HeatLinkModel))
            return false;

        HeatLinkModel mod = (HeatLinkModel)obj;
        return d_rti.equals(mod.d_rti) &&
               d_activationTemp.equals(mod.d_activationTemp) &&
               theUtil.equal(d_initTemp, mod.d_initTemp) &&
               d_customProps.equals(mod.d_customProps);
    }

    /**
     * Must stay consistent with propEquals by using the same fields and null-tolerant hashing for
     * d_initTemp.
     */
    public int propHash()
    {
        return d_rti.hashCode() +
               d_activationTemp.hashCode() +
               theUtil.hashCode(d_initTemp) +
               d_customProps.hashCode();
    }

    public UnitDouble getRti() { return d_rti; }

    public void setRti(UnitDouble rti)
    {
        d_rti = rti;
        changedEvt();
    }

    public UnitDouble getInitialTemp() { return d_initTemp; }

    public void setInitialTemp(UnitDouble initTemp)
    {
        d_initTemp = initTemp;
        changedEvt();
    }

    public UnitDouble getActivationTemp() { return d_activationTemp; }

    public void setActivationTemp(UnitDouble actTemp)
    {
        d_activationTemp = actTemp;
        changedEvt();
    }
}
