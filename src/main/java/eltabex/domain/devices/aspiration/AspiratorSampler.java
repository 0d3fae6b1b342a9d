package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.ExSpecList;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Sampling point of an aspiration system: it measures the soot density at its location. Aspirators
 * connect to samplers through their sampler lines, which carry the flow rate and delay.
 */
public class AspiratorSampler extends APointSrcDevc implements IMeasurer
    {
    static final long serialVersionUID = 1L;

    private MeasureOutInfo d_outInfo;
    private OneLogicInPin d_freezePin;

    public AspiratorSampler(String name, FreePointLoc loc)
        {
        super(name, loc);
        // The output pin carries spec-density units, matching the soot density that getQuantity
        // reports.
        d_outInfo = new MeasureOutInfo(
            this, true,
            new DoubleOutPin(this, Quantity.SPEC_DENSITY.unitType), Intl.intl("ALARM"));
        // The freeze pin is owned by this sampler, and readObject rebuilds it the same way.
        d_freezePin = new OneLogicInPin(this);
        }

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
        {
        stream.defaultReadObject();
        // Older streams may lack a freeze pin.
        if (d_freezePin == null)
            d_freezePin = new OneLogicInPin(this);
        }


    // IPyroObject

    @Override
    public Object clone()
        {
        // Pins are cloned with the clone as their owner, so they do not point back at the
        // original.
        AspiratorSampler clone = (AspiratorSampler)super.clone();
        clone.d_outInfo = (MeasureOutInfo) d_outInfo.clone(clone);
        clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
        return clone;
        }

    @Override
    public boolean equals(Object obj)
        {
        // Adds the output info and the freeze pin to the fields compared by the base device.
        if (!(obj instanceof AspiratorSampler samp))
            return false;
        return
            super.equals(obj) &&
            d_outInfo.equals(samp.d_outInfo) &&
            d_freezePin.equals(samp.d_freezePin);
        }


    // IMeasurer

    @Override
    public boolean latches(ILogicOutPin pin)
        { return d_outInfo.latches(); }

    @Override
    public OneLogicInPin getFreezePin()
        { return d_freezePin; }

    @Override
    public List<? extends IOutPin> getOutputPins()
        {
        // A new list on every call, filled in by MeasureOutInfo, so callers may change it freely.
        List<IOutPin> pins = new ArrayList<>(2);
        d_outInfo.getPins(pins);
        return pins;
        }

    /**
     * One measurement, so every index maps to the same quantity and output info.
     */
    @Override
    public int getNumMeasurements()
        { return 1; }

    /**
     * Samplers always measure the density of soot.
     */
    public IQuantity getQuantity()
        { return Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT")); }

    @Override
    public IQuantity getQuantity(int ix)
        { return getQuantity(); }

    public MeasureOutInfo getMsrInfo()
        { return d_outInfo; }

    @Override
    public MeasureOutInfo getMsrInfo(int ix)
        { return getMsrInfo(); }


    /**
     * One drawing style, shared by all samplers.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.GRAY, 10);

    @Override
    protected IPrimProps getPrimProps()
        { return s_primProps; }
    }
