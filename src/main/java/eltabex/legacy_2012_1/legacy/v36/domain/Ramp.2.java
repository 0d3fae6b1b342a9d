package eltabex.legacy_2012_1.legacy.v36.domain;

import java.io.Serializable;
import java.util.List;

import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;

public class Ramp implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    private List<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry> d_rampRecords;

    private int d_tUnitType;
    private int d_fUnitType;

    /**
     * Equality covers records and both unit codes, consistent with hashCode.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Ramp))
            return false;
        Ramp r = (Ramp) obj;
        return d_rampRecords.equals(r.d_rampRecords) &&
               d_tUnitType==r.d_tUnitType &&
               d_fUnitType==r.d_fUnitType;
    }

    public int hashCode()
    {
        return d_rampRecords.hashCode() +
               d_tUnitType + d_fUnitType;
    }

    public eltabex.legacy_2012_1.domain.ramp.Ramp fromLegacy()
    {
        IRampInput indepInput;
        // map the legacy independent unit type code to a ramp input
        switch (d_tUnitType)
        {
            case 1:
                indepInput = RampInputs.HEAT;
                break;
            case 2:
                indepInput = RampInputs.TIME;
                break;
            case 28:
                indepInput = SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
                break;
            default:
                assert false;
                indepInput = RampInputs.TIME;
        }
        // The dependent unit code is passed on unchanged.
        int depType = d_fUnitType;

        return new eltabex.legacy_2012_1.domain.ramp.Ramp(d_rampRecords, indepInput, depType);
    }
}

// kate: indent-width 4; replace-tabs on;
