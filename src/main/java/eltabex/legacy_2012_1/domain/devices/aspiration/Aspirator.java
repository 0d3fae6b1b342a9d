/*
 * Models an aspirator as a movable point device that measures the aspiration quantity through its
 * single output info and is connected to samplers by per-sampler lines holding a flowrate and
 * delay. The lines live in an identity map keyed by each line's own sampler; every mutator
 * replaces entries and then fires changedEvt so listeners see the new state. The dependency
 * methods report the connected samplers as weak links and build undoable tasks that move a line's
 * settings from one sampler to a replacement. Custom deserialization upgrades older streams, and
 * clone gives the copy its own line map and output info.
 */
package eltabex.legacy_2012_1.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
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
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

/**
 * An aspirator is a measuring device that connects to a number of
 * samplers.
 */
public class Aspirator
    extends APointSrcDevc
    implements IMeasurer, IDirectDependent {

    static final long serialVersionUID = 1L;
    
    /** Bypass flowrate */
    private UnitDouble d_bypassFlowrate;
    
    /**
     * Keys are compared by reference, so two distinct sampler objects that are equals() to each
     * other still get separate lines; each value's d_sampler is the same object as its key.
     */
    private Map<AspiratorSampler, SamplerLine> d_samplerLines;
    
    /** Holds a MeasureOutInfo; older files stored an IDoubleOutPin here */
    private Object d_outPin;

    public Aspirator(String name, FreePointLoc loc) {
        // The default bypass flowrate is zero in mass-flow-rate units.
        this(name, SIUS.newud(0.0, UnitSystem.MASS_FLOW_RATE), loc);
    }

    public Aspirator(String name, UnitDouble bypassFlowrate, FreePointLoc loc) {
        super(name, loc);
        
        d_bypassFlowrate = bypassFlowrate;
        // The output pin carries the unit type of the aspiration quantity, matching what
        // getQuantity reports.
        d_outPin = createOutInfo(new DoubleOutPin(this, Quantity.ASPIRATION.unitType));
        d_samplerLines = new IdentityHashMap<AspiratorSampler, SamplerLine>();
    }
    
    //*******************************************************************************
    //* ILogicOutPort
    //*******************************************************************************
    @Override
    public boolean latches(ILogicOutPin pin) {
        // One measurement info backs every pin this device exposes, so the answer is the same
        // whichever pin is asked about.
        return getMsrInfo().latches();
    }
    
    //*******************************************************************************
    //* Construction Helpers
    //*******************************************************************************
    
    private MeasureOutInfo createOutInfo(IDoubleOutPin outPin) {
        // Each output pin is wrapped with this device as owner and the localized "ALARM" text,
        // both at construction and when older streams are upgraded.
        return new MeasureOutInfo(this, true, outPin, Intl.intl("ALARM"));
    }
    
    //*******************************************************************************
    //* Object Stream In/Out - for d_outPin change
    //*******************************************************************************
    
    @SuppressWarnings("unused") // stream - IDE can't detect calls in unserialization
    private void readObject(ObjectInputStream stream) 
    throws IOException, ClassNotFoundException {
        // Default reading must come first so that d_outPin holds whatever object the stream stored
        // before it is inspected.
        stream.defaultReadObject();
        
        if (stream instanceof EltaBexObjectInputStream) {
            // Streams older than version 29 stored a bare IDoubleOutPin in d_outPin, which is
            // wrapped here; streams of any other class skip this step and keep the stored object
            // as is.
            if (((EltaBexObjectInputStream) stream).getVersion() < 29) {
                assert d_outPin instanceof IDoubleOutPin;
                d_outPin = createOutInfo((IDoubleOutPin) d_outPin);
            }
        }
    }

    //*******************************************************************************
    //* General Implementations
    //*******************************************************************************
    
    @Override
    public Object clone() {
        Aspirator clone = (Aspirator) super.clone();
        // The clone gets its own map so adding or removing lines on either device leaves the other
        // alone; the SamplerLine values are shared, which is harmless because all their fields are
        // final.
        clone.d_samplerLines = new IdentityHashMap<AspiratorSampler, SamplerLine>();
        clone.d_samplerLines.putAll(d_samplerLines);
        // The measurement info is cloned with the new device as its owner rather than shared with
        // the original.
        clone.d_outPin = ((MeasureOutInfo) d_outPin).clone(clone);
        return clone;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Aspirator)) {
            return false;
        }
        Aspirator asp = (Aspirator) obj;
        return super.equals(obj)
            && d_bypassFlowrate.equals(asp.d_bypassFlowrate)
            && d_outPin.equals(asp.d_outPin)
            && Util.identityMapsEqual(d_samplerLines, asp.d_samplerLines);
    }

    @Override
    public boolean isMixFracOnly() {
        return Quantity.ASPIRATION.mixFracOnly;
    }

    private static boolean sampLinesEqual(
            Collection<SamplerLine> lines1,
            Collection<SamplerLine> lines2) {

        for (SamplerLine line1 : lines1) {
            boolean found = false;
            for (SamplerLine line2 : lines2) {
                if (line1.equals(line2)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<? extends IOutPin> getOutputPins() {
        // getPins appends the info's pins to the supplied list, which is then returned as this
        // device's output pins.
        List<IOutPin> pins = new ArrayList<IOutPin>(2);
        ((MeasureOutInfo)d_outPin).getPins(pins);
        return pins;
    }
    
    //*******************************************************************************
    //* IMeasurer
    //*******************************************************************************
    
    @Override
    public int getNumMeasurements() {
        // Exactly one measurement exists, so the index passed to getQuantity(int) and
        // getMsrInfo(int) is ignored.
        return 1;
    }
    
    public IQuantity getQuantity() {
        // A new quantity object is created on each call.
        return Quantity.ASPIRATION.create();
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
    
    //*******************************************************************************
    //* Property Get/Set Methods
    //*******************************************************************************

    public UnitDouble getBypassFlowrate() {
        return d_bypassFlowrate;
    }

    public void setBypassFlowrate(UnitDouble flowrate) {
        d_bypassFlowrate = flowrate;
        changedEvt();
    }

    /**
     * Replaces the current set of sampler lines with the given set.
     */
    public void setSamplerLines(Collection<SamplerLine> lines) {
        // Every setSamplerLine call fires its own change event, so updates are paused around the
        // whole replacement; if two lines name the same sampler, the later one wins, and an empty
        // collection leaves no lines but still fires an event.
        pauseUpdates();
        d_samplerLines.clear();
        for (SamplerLine line : lines) {
            setSamplerLine(line);
        }
        changedEvt();
        resumeUpdates();
    }

    /**
     * Returns an unmodifiable collection of all current sampler lines.
     */
    public Collection<SamplerLine> getSamplerLines() {
        // The view is live: later additions or removals through this device show up in it, but it
        // cannot be used to modify the map.
        return Collections.unmodifiableCollection(d_samplerLines.values());
    }

    /**
     * Sets the line for the given sampler.  Overwrites an existing record
     * for the sampler if one exists.
     */
    public void setSamplerLine(SamplerLine line) {
        // An existing line for the same sampler object is overwritten, so there is never more than
        // one line per sampler.
        d_samplerLines.put(line.d_sampler, line);
        changedEvt();
    }
    
    /**
     * Removes the line for the given sampler.  Returns true if successful;
     * false if there was no entry corresponding to the given sampler.
     */
    public boolean removeSamplerLine(AspiratorSampler sampler) {
        // Map.remove returns the previous line or null, so an event fires only when a line was
        // actually removed.
        if (d_samplerLines.remove(sampler) != null) {
            changedEvt();
            return true;
        }
        return false;
    }
    
    /**
     * Returns the SamplerLine info for the given sampler.  Returns null if
     * there is no record for the given sampler.
     */
    public SamplerLine getSamplerLine(AspiratorSampler sampler) {
        return d_samplerLines.get(sampler);
    }
    
    /**
     * Returns whether an open line to the given sampler exists.
     */
    public boolean isConnectedTo(AspiratorSampler sampler) {
        return d_samplerLines.containsKey(sampler);
    }
    
    //*******************************************************************************
    //* IDirectDependent
    //*******************************************************************************
    
    @Override
    public void takeDepSnapshot(DepList deps) {
        // Every connected sampler is reported as a weak dependency; the lines' flowrates and
        // delays are not part of the snapshot.
        deps.add(DLink.WEAK, d_samplerLines.keySet());
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
        T old,
        Set<T> objs) {
        // Only AspiratorSampler objects are valid replacements, so all other candidates are
        // dropped from the set in place.
        Util.removeAllNotOfType(objs, AspiratorSampler.class);
    }

    /**
     * Performs a dependency replacement.  To perform a replacement, we have to
     * remove the old link's properties and assign them to a new link to the
     * replacement object.
     */
    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        // A null result means no replacement task is needed, since only sampler dependencies are
        // held in the line map.
        if (!(old instanceof AspiratorSampler)) {
            return null;
        }
        return new AUndoableTask() {
            private SamplerLine d_oldLine;
            private SamplerLine d_addedLine;

            @Override
            public void undo() {
                // This removes any line that run added for the replacement and restores the old
                // line.
                if (d_addedLine != null) {
                    // The added line is removed before the old one is restored, so undoing leaves
                    // the map exactly as it was before run.
                    d_samplerLines.remove(d_addedLine.d_sampler);
                }
                d_samplerLines.put(d_oldLine.d_sampler, d_oldLine);
                changedEvt();
            }
            @Override
            public void run() {
                // The old line is removed and kept for undo; when the replacement is null or
                // already has a line, nothing is added, so the old connection is simply dropped.
                d_oldLine = d_samplerLines.remove(old);
                // Clearing this before each run keeps a repeated run from leaving a stale
                // reference that undo would then remove.
                d_addedLine = null;
                //-- If the replacement is already connected, just delete
                //-- the existing connection.
                if (replacement != null && !d_samplerLines.containsKey(replacement)) {
                    AspiratorSampler replSamp = (AspiratorSampler) replacement;
                    // The new line copies the old line's settings; for example, an old sampler
                    // line at 2 kg/s with a 5 s delay becomes a line to the replacement at 2 kg/s
                    // with a 5 s delay, and undo removes it and puts the old line back.
                    SamplerLine replLine = new SamplerLine(
                        replSamp, d_oldLine.d_flowrate, d_oldLine.d_delay);
                    d_samplerLines.put(replSamp, replLine);
                    d_addedLine = replLine;
                }
                changedEvt();
            }
        };
    }

    //*******************************************************************************
    //* Inner Classes
    //*******************************************************************************

    /**
     * Describes the line connecting the aspirator to one sampler.
     */
    public static class SamplerLine
        implements Serializable {
        
        static final long serialVersionUID = 1L;
        
        /** The sampler device. */
        public final AspiratorSampler d_sampler;
        
        /** Flowrate through this line. */
        public final UnitDouble d_flowrate;
        
        /** Delay for this line. */
        public final UnitDouble d_delay;

        /**
         * A line made with only a sampler has zero mass flowrate and a zero-second delay.
         */
        public SamplerLine(AspiratorSampler sampler) {
            this(sampler,
                 SIUS.newud(0, UnitSystem.MASS_FLOW_RATE),
                 new UnitDouble(0, SI.SECOND));
        }
        
        public SamplerLine(AspiratorSampler sampler, UnitDouble flowrate, UnitDouble delay) {
            d_sampler = sampler;
            d_flowrate = flowrate;
            d_delay = delay;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof SamplerLine)) {
                return false;
            }
            SamplerLine line = (SamplerLine) obj;
            return d_sampler.equals(line.d_sampler)
                && d_flowrate.equals(line.d_flowrate)
                && d_delay.equals(line.d_delay);
        }
        
        @Override
        public int hashCode() {
            // The hash sums the same three fields that equals compares, so equal lines hash
            // equally.
            return d_sampler.hashCode() + d_flowrate.hashCode() + d_delay.hashCode();
        }
        
    }

    
/***** R E N D E R *****/

    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.DARK_GRAY, 10);

    @Override
    protected IPrimProps getPrimProps() {
        // Every aspirator returns the same shared static props, so they all render with one look.
        return s_primProps;
    }

}
