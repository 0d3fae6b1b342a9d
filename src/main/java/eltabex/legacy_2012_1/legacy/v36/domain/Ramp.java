/*
 * Holds a ramp table of domain ramp entries plus two integer unit codes. fromLegacy maps the time
 * unit code to a ramp input and builds the domain Ramp from the same entry list and the function
 * unit code. equals and hashCode use all three fields.
 */
package eltabex.legacy_2012_1.legacy.v36.domain;

import java.io.Serializable;
import java.util.List;

import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;

public class Ramp implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    /**
     * fromLegacy passes this list reference straight to the domain Ramp.
     */
    private List<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry> d_rampRecords;
    /**
     * d_tUnitType chooses the ramp input; d_fUnitType is passed through unchanged.
     */
    private int d_tUnitType, d_fUnitType;
    
    public Ramp()
    {
    }
    
//begin Object methods
    
    public boolean equals (Object o) 
    { 
        if (!(o instanceof Ramp))
            return false;
        Ramp r = (Ramp) o;
        return
            d_rampRecords.equals(r.d_rampRecords) &&
            d_tUnitType == r.d_tUnitType &&
            d_fUnitType == r.d_fUnitType;
    }
    
    public int hashCode() 
    { 
        // The hash is the sum of the list hash and both codes, so equal ramps give equal sums, as
        // equals requires.
        return d_rampRecords.hashCode() + d_tUnitType + d_fUnitType; 
    }

//end Object methods

    public eltabex.legacy_2012_1.domain.ramp.Ramp fromLegacy()
    {
        IRampInput input;
        // Codes 2, 1 and 28 select the time input, the heat input and the sprayer varying flow
        // rate default input.
        switch (d_tUnitType)
        {
            case 2:
                input = RampInputs.TIME;
                break;
            case 1:
                input = RampInputs.HEAT;
                break;
            case 28:
                input = SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
                break;
            default:
                // An unknown code trips the assertion when assertions are enabled. Otherwise the
                // ramp falls back to the time input; for example, code 5 becomes RampInputs.TIME.
                assert false;  //fall back
                input = RampInputs.TIME;
                break;
        }
        return new eltabex.legacy_2012_1.domain.ramp.Ramp(d_rampRecords, input, d_fUnitType);
    }    
    
}
