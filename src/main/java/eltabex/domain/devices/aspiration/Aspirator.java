/*
 * A point-located measuring device that holds a bypass flow rate and a set of sampler lines. Each
 * line pairs a sampler with its own flow rate and delay, and lines are keyed by sampler identity
 * in insertion order. It exposes one measurement, of the aspiration quantity, through a
 * MeasureOutInfo wrapping a double output pin, plus a freeze input pin. Each setter fires a change
 * event. As a dependent, it records weak links to its samplers and supplies an undoable task that
 * moves a replaced sampler's flow rate and delay onto the replacement.
 */
package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;

public class Aspirator extends APointSrcDevc implements IMeasurer, IDirectDependent
    {
    static final long serialVersionUID = 1L;

    /**
     * All three fields are final. Equality compares them by value, and hashCode sums the three
     * hashes, so equal lines hash alike.
     */
    public static class SamplerLine implements Serializable
        {
        static final long serialVersionUID = 1L;
        public final AspiratorSampler d_sampler;
        public final UnitDouble d_flowrate;
        public final UnitDouble d_delay;

        public SamplerLine(AspiratorSampler sampler)
            {
            // Defaults to a zero mass flow rate and a zero-second delay.
            this(sampler,
                SIUS.newud(0, UnitSystem.MASS_FLOW_RATE),
                new UnitDouble(0, SI.SECOND));
            }

        public SamplerLine(
        AspiratorSampler sampler, UnitDouble flowrate, UnitDouble delay)
            {
            d_sampler = sampler;
            d_flowrate = flowrate;
            d_delay = delay;
            }

        @Override
        public boolean equals(Object obj)
            {
            if (obj == this)
                return true;
            if (!(obj instanceof SamplerLine line))
                return false;
            return
                d_sampler.equals(line.d_sampler) &&
                d_flowrate.equals(line.d_flowrate) &&
                d_delay.equals(line.d_delay);
            }

        @Override
        public int hashCode()
            { return d_sampler.hashCode() + d_flowrate.hashCode() + d_delay.hashCode(); }
        }

    private UnitDouble d_bypassFlowrate;
    /**
     * At most one line per sampler, keyed by identity; putting a line for a sampler that is
     * already present replaces its line.
     */
    private Map<AspiratorSampler, SamplerLine> d_samplerLines;
    /**
     * Declared as Object because streams older than version 29 stored a bare output pin here.
     * After construction or readObject it holds a MeasureOutInfo, which the casts in getMsrInfo
     * and getOutputPins rely on.
     */
    private Object d_outPin;
    private OneLogicInPin d_freezePin;

    public Aspirator(String name, FreePointLoc loc)
        { this(name, SIUS.newud(0, UnitSystem.MASS_FLOW_RATE), loc); }

    public Aspirator(
        String name,
        UnitDouble bypassFlowrate,
        FreePointLoc loc)
        {
        super(name, loc);

        d_bypassFlowrate = bypassFlowrate;

        d_outPin = createOutInfo(new DoubleOutPin(this, Quantity.ASPIRATION.unitType));

        d_samplerLines = new LinkedIdentityHashMap<AspiratorSampler, SamplerLine>();
        d_freezePin = new OneLogicInPin(this);
        }

    private MeasureOutInfo createOutInfo(IDoubleOutPin outPin)
        {
        return
            new MeasureOutInfo(
                this, true,
                outPin, Intl.intl("ALARM"));
        }

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
        {
        stream.defaultReadObject();

        // Older data held the pin itself, so it is wrapped in a MeasureOutInfo here.
        if (EltaBexObjectInputStream.getVersion(stream) < 29)
            {
            assert d_outPin instanceof IDoubleOutPin;
            d_outPin = createOutInfo((IDoubleOutPin) d_outPin);
            }
        // A map restored as another type is copied into a LinkedIdentityHashMap, keeping identity
        // keys and insertion order.
        if (!(d_samplerLines instanceof LinkedIdentityHashMap))
            d_samplerLines = new LinkedIdentityHashMap<>(d_samplerLines);
        // Data written without a freeze pin gets a fresh one.
        if (d_freezePin == null)
            d_freezePin = new OneLogicInPin(this);
        }


    // IPyroObject

    @Override
    public Object clone()
        {
        // super.clone would leave the clone sharing the map and pins with the original. The clone
        // therefore gets its own map holding the same line objects, and its out info and freeze
        // pin are cloned and bound to it.
        Aspirator clone = (Aspirator)super.clone();
        clone.d_samplerLines = new LinkedIdentityHashMap<>();
        clone.d_samplerLines.putAll(d_samplerLines);
        clone.d_outPin = ((MeasureOutInfo)d_outPin).clone(clone);
        clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
        return clone;
        }

    @Override
    public boolean equals(Object obj)
        {
        if (!(obj instanceof Aspirator asp))
            return false;
        return
            super.equals(obj) &&
            d_bypassFlowrate.equals(asp.d_bypassFlowrate) &&
            d_outPin.equals(asp.d_outPin) &&
            Util.identityMapsEqual(d_samplerLines, asp.d_samplerLines) &&
            d_freezePin.equals(asp.d_freezePin);
        }


    // IMeasurer

    @Override
    public boolean latches(ILogicOutPin pin)
        { return getMsrInfo().latches(); }

    /**
     * Checks one direction only: every line of lines1 must equal some line of lines2. For example,
     * {A} against {A, B} gives true, {A, B} against {A} gives false, and an empty lines1 always
     * gives true.
     */
    private static boolean sampLinesEqual(
        Collection<SamplerLine> lines1,
        Collection<SamplerLine> lines2)
        {
        for (SamplerLine line1 : lines1)
            {
            boolean found = false;
            for (SamplerLine line2 : lines2)
                {
                if (line1.equals(line2))
                    {
                    found = true;
                    break;
                    }
                }
            if (!found)
                return false;
            }
        return true;
        }

    @Override
    public OneLogicInPin getFreezePin()
        { return d_freezePin; }

    @Override
    public List<? extends IOutPin> getOutputPins()
        {
        // Capacity 2 is only a size hint; MeasureOutInfo.getPins adds however many pins it has.
        List<IOutPin> pins = new ArrayList<>(2);
        MeasureOutInfo out = (MeasureOutInfo) d_outPin;
        out.getPins(pins);
        return pins;
        }

    @Override
    public int getNumMeasurements()
        {
        // With a single measurement, getQuantity(ix) and getMsrInfo(ix) ignore the index and
        // return the same values for any ix.
        return 1;
        }

    /**
     * Creates a new quantity object on each call.
     */
    public IQuantity getQuantity()
        { return Quantity.ASPIRATION.create(); }

    @Override
    public IQuantity getQuantity(int ix)
        {
        return getQuantity();
        }

    public MeasureOutInfo getMsrInfo()
        {
        return (MeasureOutInfo)d_outPin;
        }

    @Override
    public MeasureOutInfo getMsrInfo(int ix)
        {
        return getMsrInfo();
        }

    public UnitDouble getBypassFlowrate()
        { return d_bypassFlowrate; }

    public void setBypassFlowrate(UnitDouble rate)
        {
        d_bypassFlowrate = rate;
        changedEvt();
        }

    public void setSamplerLines(Collection<SamplerLine> lines)
        {
        // Updates are paused while the map is cleared and refilled, so the per-line events fire
        // only while paused. A later line for the same sampler overwrites an earlier one, and an
        // empty collection leaves no lines.
        pauseUpdates();
        d_samplerLines.clear();
        for (SamplerLine line : lines)
            setSamplerLine(line);
        changedEvt();
        resumeUpdates();
        }

    public Collection<SamplerLine> getSamplerLines()
        { return Collections.unmodifiableCollection(d_samplerLines.values()); }

    public void setSamplerLine(SamplerLine line)
        {
        d_samplerLines.put(line.d_sampler, line);
        changedEvt();
        }

    public boolean removeSamplerLine(AspiratorSampler sampler)
        {
        // A change event fires only when a line was actually removed.
        if (d_samplerLines.remove(sampler) != null)
            {
            changedEvt();
            return true;
            }
        return false;
        }

    public SamplerLine getSamplerLine(AspiratorSampler sampler)
        { return d_samplerLines.get(sampler); }

    public boolean isConnectedTo(AspiratorSampler sampler)
        { return d_samplerLines.containsKey(sampler); }


    // IDirectDependent

    @Override
    public void takeDepSnapshot(DepList deps)
        { deps.add(DLink.WEAK, d_samplerLines.keySet()); }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
        T old, Set<T> objs)
        {
        // Narrows candidate replacements using AspiratorSampler as the kept type, which matches
        // the cast in taskReplaceDep.
        Util.keepIfNullOr(objs, AspiratorSampler.class);
        }

    @Override
    public Task taskReplaceDep(
        IPyroObject old, IPyroObject replacement)
        {
        // Only sampler dependencies are handled here; for any other object no task is offered.
        if (!(old instanceof AspiratorSampler))
            return null;
        return new AUndoableTask()
            {
            // Set by run and read by undo, so undo must follow a run of the same task.
            private SamplerLine d_oldLine;
            private AspiratorSampler d_addedSamp;

            @Override
            public void undo()
                {
                // Removes a replacement line added by run, then restores the old line.
                if (d_addedSamp != null)
                    d_samplerLines.remove(d_addedSamp);
                // Puts the old line back under its original sampler key, with its original flow
                // rate and delay.
                d_samplerLines.put(d_oldLine.d_sampler, d_oldLine);
                changedEvt();
                }

            @Override
            public void run()
                {
                d_oldLine = d_samplerLines.remove(old);
                d_addedSamp = null;
                // If the replacement is null or already has its own line, the old sampler is
                // simply dropped and nothing is added. For example, replacing S1 (flow 2, delay 5
                // s) with an unconnected S2 adds an S2 line with flow 2 and delay 5 s.
                if (replacement != null &&
                    !d_samplerLines.containsKey(replacement))
                    {
                    AspiratorSampler replSamp = (AspiratorSampler) replacement;
                    SamplerLine replLine = new SamplerLine(replSamp, d_oldLine.d_flowrate, d_oldLine.d_delay);
                    d_samplerLines.put(replSamp, replLine);
                    d_addedSamp = replSamp;
                    }
                changedEvt();
                }
            };
        }

    @Override
    public Task taskUpdateDep(
        IPyroObject dep, Collection<Object> changes)
        { return EmptyTask.INSTANCE; }


    private static final IPrimProps s_primProps;

    /**
     * One dark-gray vertex style of size 10 is shared by all aspirators.
     */
    static
        { s_primProps = new IPrimProps.Vertex(Color.DARK_GRAY, 10); }

    @Override
    protected IPrimProps getPrimProps()
        { return s_primProps; }
    }
