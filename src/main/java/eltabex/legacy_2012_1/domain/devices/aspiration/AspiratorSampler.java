package eltabex.legacy_2012_1.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.devices.APointSrcDevc;
import eltabex.legacy_2012_1.domain.devices.measurers.IMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.MeasureOutInfo;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.signals.DoubleOutPin;
import eltabex.legacy_2012_1.domain.signals.IDoubleOutPin;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Sampling point of an aspiration system: it measures the soot density at its location. Aspirators
 * connect to samplers through their sampler lines, which carry the flow rate and delay.
 */
public class AspiratorSampler
    extends APointSrcDevc
    implements IMeasurer {

    static final long serialVersionUID = 1L;

    /** Holds a MeasureOutInfo; older files stored an IDoubleOutPin here */
    private Object d_outPin;

    public AspiratorSampler(String name, FreePointLoc loc) {
        super(name, loc);
        // The pin uses the unit type of specific density, matching getQuantity.
        d_outPin = createOutInfo(new DoubleOutPin(this, Quantity.SPEC_DENSITY.unitType));
    }

    private MeasureOutInfo createOutInfo(IDoubleOutPin outPin) {
        return new MeasureOutInfo(this, true, outPin, Intl.intl("ALARM"));
    }

    @SuppressWarnings("unused") // stream - IDE can't detect calls in unserialization
    private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
        // Fields are read first, so d_outPin holds whatever type the file stored before it is
        // converted below.
        stream.defaultReadObject();

        // Files written before stream version 29 stored a bare IDoubleOutPin in d_outPin.
        if (stream instanceof EltaBexObjectInputStream
                && ((EltaBexObjectInputStream) stream).getVersion() < 29) {
            // Only an EltaBexObjectInputStream carries a version; from any other stream the field
            // is taken to be in the current form.
            assert d_outPin instanceof IDoubleOutPin;
            // Wraps the old pin with the same settings a new sampler gets, so later casts to
            // MeasureOutInfo succeed.
            d_outPin = createOutInfo((IDoubleOutPin) d_outPin);
        }
    }

    @Override
    public Object clone() {
        // The output info is rebuilt against the clone so its pins belong to the new device.
        AspiratorSampler clone = (AspiratorSampler) super.clone();
        // Relies on readObject having converted any old bare pin first.
        clone.d_outPin = ((MeasureOutInfo) d_outPin).clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        // The output info is compared too, so samplers at the same place but with different output
        // info are unequal.
        return obj instanceof AspiratorSampler
            && super.equals(obj)
            && d_outPin.equals(((AspiratorSampler) obj).d_outPin);
    }

    //*******************************************************************************
    //* IMeasurer
    //*******************************************************************************

    @Override
    public boolean latches(ILogicOutPin pin) {
        // The pin argument is ignored: with one measurement, every logic pin shares the same latch
        // setting.
        return getMsrInfo().latches();
    }

    @Override
    public List<? extends IOutPin> getOutputPins() {
        // Sized for the measurement pin plus its alarm pin.
        List<IOutPin> pins = new ArrayList<IOutPin>(2);
        // The info adds its own pins to the list.
        getMsrInfo().getPins(pins);
        return pins;
    }

    @Override
    public int getNumMeasurements() {
        // A single measurement, so the index-taking methods below ignore their index.
        return 1;
    }

    /**
     * Samplers always measure the density of soot.
     */
    public IQuantity getQuantity() {
        // The species is fixed to soot and cannot be chosen per sampler.
        return Quantity.SPEC_DENSITY.create(ExSpecList.MixFrac.SOOT.spec);
    }

    @Override
    public IQuantity getQuantity(int ix) {
        return getQuantity();
    }

    public MeasureOutInfo getMsrInfo() {
        return (MeasureOutInfo) d_outPin;
    }

    @Override
    public MeasureOutInfo getMsrInfo(int ix) {
        return getMsrInfo();
    }

    /**
     * One display style, a gray vertex, shared by all samplers.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.GRAY, 10);

    @Override
    protected IPrimProps getPrimProps() {
        return s_primProps;
    }
}
