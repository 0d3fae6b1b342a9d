/*
 * Describes a spray as a named object holding a drop-formation offset, a droplet particle, a
 * flow-rate specification, a drops-per-second count, a list of jets, a free-text note and custom
 * FDS properties. Every setter stores its value and then calls changedEvt, so listeners see each
 * edit. The particle is the only dependency it records, and the replacement task swaps it through
 * setParticle, so both run and undo fire change events. Flow rates come in three immutable forms
 * that share a time function, and jets are immutable values compared field by field.
 */
package eltabex.domain.devices.sprayers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class SprayModel extends NamedPyroObject implements IDirectDependent, IDeviceModel
{
    static final long serialVersionUID = 1;
    
    /** Distance between tip of the nozzle and the point where the drops
     * have formed (i.e. the point where they are injected into the composition) */
    private UnitDouble d_sprayOffset;
    /**
     * Must not be a tracer when set through setParticle, and it is registered as a strong
     * dependency in takeDepSnapshot.
     */
    private Particle d_particle; /** The water droplet particle */
    private FlowRate d_flowRate;
    /**
     * Stored by reference with no copy, and the constructor asserts it is non-empty; getJets hands
     * out only a read-only view of it.
     */
    private List<Jet> d_jets;
    /**
     * Not part of propEquals or propHash, so two models that differ only in this count compare
     * equal on properties.
     */
    private int d_dropsPerSecond;
    
    /**
     * May be null; getFYI maps null to an empty string.
     */
    private String d_fyi;
    /**
     * Default deserialization does not run this initializer, so readObject restores the value when
     * the stream leaves the field null.
     */
    private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;
 
    /**
     * The default flow rate is an explicit 60 SI volume-flow units with a TanH ramp at 0 s.
     */
    public SprayModel(String name, Particle particle) {this(name, particle, new ExplicitFlowRate());}
    
    /**
     * Defaults are a 0.05 m offset, 5000 drops per second and a single default Jet.
     */
    public SprayModel(String name, Particle particle, FlowRate flowRate) {this(name, particle, new UnitDouble(0.05, SI.METER), flowRate, 5000, new Jet());}
    
    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array, so later writes to that
     * array show through the model's jets.
     */
    public SprayModel(String name, Particle particle, UnitDouble sprayOffset, FlowRate flowRate, int dropsPerSecond, Jet... jets) {this(name, particle, sprayOffset, flowRate, dropsPerSecond, Arrays.asList(jets));}
    
    public SprayModel(String name, Particle particle, UnitDouble sprayOffset, FlowRate flowRate, int dropsPerSecond, List<Jet> jets)
    {
        super(name);
        d_sprayOffset = sprayOffset;
        d_particle = particle;
        d_flowRate = flowRate;
        d_dropsPerSecond = dropsPerSecond;
        // The assert runs only when assertions are enabled; otherwise an empty list is accepted.
        // The particle is not checked here, unlike in setParticle.
        assert(!jets.isEmpty());
        d_jets = jets;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        
        // Resetting a null here keeps propEquals and propHash from dereferencing null.
        if(d_customProps == null)
            d_customProps = CustomFDSProps.EMPTY;
    }
    
    /**
     * recType is ignored, so one property set serves every record type.
     */
    @Override public CustomFDSProps getCustomFDSProps(String recType) {return d_customProps;}
    @Override public void setCustomFDSProps(String recType, CustomFDSProps props) {d_customProps = props; changedEvt();}

    public String getFYI() {return d_fyi == null ? "" : d_fyi;}
    public void setFYI(String fyi) {d_fyi = fyi; changedEvt();}
    public int getDropsPerSecond() {return d_dropsPerSecond;}
    /**
     * No range check is made; zero or negative counts are stored as given.
     */
    public void setDropsPerSecond(int dropsPerSecond) {d_dropsPerSecond = dropsPerSecond; changedEvt();}
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        
        // Combines the inherited equality of NamedPyroObject with the property comparison below.
        return super.equals(obj) && propEquals(obj);
    }
    
    /**
     * Compares offset, flow rate, jets, particle and custom properties; the drop count and the
     * note are left out. Each field on this side is dereferenced, so a null one throws.
     */
    public boolean propEquals(Object obj)
    {
        if(obj == this)
            return true;
        
        if(!(obj instanceof SprayModel))
            return false;
        
        SprayModel desc = (SprayModel) obj;
        
        return  d_sprayOffset.equals(desc.d_sprayOffset) &&
                d_flowRate.equals(desc.d_flowRate) &&
                d_jets.equals(desc.d_jets) &&
                d_particle.equals(desc.d_particle) &&
                d_customProps.equals(desc.d_customProps);
    }

    /**
     * Sums the hashes of the same five fields that propEquals compares, so property-equal models
     * give equal values.
     */
    public int propHash()
    {
        return  d_sprayOffset.hashCode() +
                d_flowRate.hashCode() +
                d_jets.hashCode() +
                d_particle.hashCode() +
                d_customProps.hashCode();
    }
    
    /**
     * Both null and tracer particles are rejected.
     */
    public static boolean isParticleValid(Particle part) {return part != null && !part.isType(Particle.Type.TRACER);}
    /**
     * Unlike isParticleValid this does not test for null, so it must only be given non-null
     * particles.
     */
    public static Predicate<Particle> getParticleFilter() {return new Predicate<Particle>()
                                                                  {
                                                                      @Override public boolean test(Particle o)
                                                                      {
                                                                          return !o.isType(Particle.Type.TRACER);
                                                                      }
                                                                  };}
    
    public UnitDouble getSprayOffset() {return d_sprayOffset;}
    public void setSprayOffset(UnitDouble sprayOffset) {d_sprayOffset = sprayOffset; changedEvt();}
    
    public Particle getParticle() {return d_particle;}
    /**
     * The check holds only with assertions enabled.
     */
    public void setParticle(Particle particle) {assert(isParticleValid(particle));
                                                d_particle = particle;
                                                changedEvt();}
    
    public void setFlowRate(FlowRate rate) {d_flowRate = rate; changedEvt();}
    public FlowRate getFlowRate() {return d_flowRate;}
    /**
     * Because this is a view, a later setJets does not alter a view already handed out, but edits
     * to the underlying list do show through it.
     */
    public List<Jet> getJets() {return Collections.unmodifiableList(d_jets);}
    
    /** You should use a defensive copy when you call this method
     * @param jets */
    public void setJets(List<Jet> jets) {d_jets = jets; changedEvt();}
    
    @Override
    public void takeDepSnapshot(DepList deps)
    {
        // The particle is the only dependency recorded.
        deps.add(DLink.STRONG, d_particle);
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        // First drops every candidate that is neither a Particle nor null, so the loop below sees
        // only those two.
        Util.keepIfNullOr(objs, Particle.class); /* only particles (or null) can replace the particle */
        
        Iterator<T> objit = objs.iterator();
        while(objit.hasNext())
        {
            // The cast relies on the filtering above; null entries pass through and are kept.
            Particle part = (Particle) objit.next();
        
            if(part != null && !isParticleValid(part)) /* don't replace the particle with a tracer (it cant be here in 1st place so can't be valid replacement)*/
                objit.remove();
        }
    }
    
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        // Returning null signals that the object being replaced is not this model's particle.
        if(old != getParticle())
            return null;
        
        // The replacement must be a valid particle, because setParticle asserts isParticleValid.
        assert(replacement != null);
        
        // The task captures both objects, so run sets the replacement and undo sets the old
        // particle back, each through setParticle.
        return new AUndoableTask()
                   {
                       @Override
                       public void undo()
                       {
                           setParticle((Particle) old);
                       }
                       
                       @Override
                       public void run()
                       {
                           setParticle((Particle) replacement);
                       }
                   };
    }

    /**
     * Changes inside the particle need no work here, so the empty task is returned.
     */
    @Override public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {return EmptyTask.INSTANCE;}
    
//--------------------------------------------------------------------------------------  
    
    public abstract static class FlowRate implements Serializable
    {
        static final long serialVersionUID = 1;
        
        /**
         * Read by equals and hashCode without a null check, so it must not be null.
         */
        public final TimeFunction d_ramp;
        
        public FlowRate(TimeFunction ramp)
        {
            d_ramp = ramp;
        }

        @Override
        public boolean equals(Object obj)
        {
            return  obj instanceof FlowRate && d_ramp.equals(((FlowRate) obj).d_ramp);
        }
        
        @Override public int hashCode() {return d_ramp.hashCode();}
    }
    
    public static class ExplicitFlowRate extends FlowRate
    {
        static final long serialVersionUID = 1;
        
        public final UnitDouble d_rate;
        
        public ExplicitFlowRate()
        {
            // Default: 60 volume-flow units in SI, with a TanH ramp at 0 s.
            this(new TimeBasedValue<UnitDouble>(SIUS.newud(60.0, UnitSystem.VOLUME_FLOW_RATE), new TimeFunction.TanH(new UnitDouble(0.0, SI.SECOND))));
        }
        
        public ExplicitFlowRate(TimeBasedValue<UnitDouble> rate)
        {
            // Unpacks the value and its time function into the two-argument constructor.
            this(rate.val, rate.func);
        }
        
        public ExplicitFlowRate(UnitDouble rate, TimeFunction func)
        {
            super(func);
            d_rate = rate;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof ExplicitFlowRate))
                return false;
            
            ExplicitFlowRate rate = (ExplicitFlowRate) obj;
            // super.equals compares the ramps, then the rates are compared.
            return super.equals(obj) && d_rate.equals(rate.d_rate);
        }
        
        /**
         * Adds the rate's hash to the ramp's, matching the fields compared in equals.
         */
        @Override public int hashCode() {return super.hashCode() + d_rate.hashCode();}
    }
    
    public static class PressurizedFlowRate extends FlowRate
    {
        static final long serialVersionUID = 1;
        
        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;

        public PressurizedFlowRate()
        {
            // Defaults: operating pressure 0.5 in SI pipe-pressure units and K-factor 85, with a
            // TanH ramp at 0 s.
            this(SIUS.newud(0.5, UnitSystem.PIPE_PRESSURE), SIUS.newud(85.0, UnitSystem.K_FACTOR), new TimeFunction.TanH(new UnitDouble(0.0, SI.SECOND)));
        }

        public PressurizedFlowRate(UnitDouble opPressure, UnitDouble kFactor, TimeFunction ramp)
        {
            super(ramp);
            d_opPressure = opPressure;
            d_kFactor = kFactor;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof PressurizedFlowRate))
                return false;

            PressurizedFlowRate rate = (PressurizedFlowRate) obj;
            // Equal only when the ramp, operating pressure and K-factor all match.
            return super.equals(obj) && d_opPressure.equals(rate.d_opPressure) && d_kFactor.equals(rate.d_kFactor);
        }

        @Override public int hashCode() {return super.hashCode() + d_opPressure.hashCode() + d_kFactor.hashCode();}
    }

    public static class VaryingFlowRate extends FlowRate
    {
        static final long serialVersionUID = 1;

        /**
         * Single shared ramp input; readResolve below returns this instance, so deserialized
         * copies collapse onto it.
         */
        public static final ActiveSprkRamp DEF_RAMP_INPUT = new ActiveSprkRamp();
        private static class ActiveSprkRamp implements IRampInput
        {
            static final long serialVersionUID = 1;
            @Override public String getName() {return Intl.intl("Num Active Sprinklers/Nozzles");}
            @Override public int getUnitType() {return UnitSystem.UNITLESS;}

            /* keep a single shared instance after deserialization */
            private Object readResolve() throws ObjectStreamException {return DEF_RAMP_INPUT;}

            @Override public String getTVar() {return "T";}
        }

        public final Ramp d_pressureRamp;
        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;
        /**
         * Any one of the three values below may be null; isValid requires at least two.
         */
        public final UnitDouble d_rate;

        /* at least TWO of opPressure, kFactor and rate must not be null (a missing 3rd can thus be calculated) */
        public VaryingFlowRate(Ramp pressureRamp, UnitDouble opPressure, UnitDouble kFactor, UnitDouble rate, TimeFunction ramp)
        {
            super(ramp);
            d_opPressure = opPressure;
            d_kFactor = kFactor;
            d_rate = rate;
            d_pressureRamp = pressureRamp;

            // Only checked with assertions enabled; with them off, a flow rate with fewer than two
            // values can be built.
            assert(isValid());
        }

        /**
         * Counts non-null values: pressure and K-factor given with a null rate gives 2 and is
         * valid; a rate alone gives 1 and is invalid.
         */
        public boolean isValid()
        {
            int numSpec = 0;
            if(d_opPressure != null) numSpec++;
            if(d_kFactor != null) numSpec++;
            if(d_rate != null) numSpec++;

            return numSpec >= 2;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof VaryingFlowRate))
                return false;

            VaryingFlowRate rate = (VaryingFlowRate) obj;
            // Uses theUtil.equal for the nullable values and the pressure ramp instead of calling
            // equals on them directly.
            return super.equals(obj) && theUtil.equal(d_opPressure, rate.d_opPressure) && theUtil.equal(d_kFactor, rate.d_kFactor) && theUtil.equal(d_rate, rate.d_rate) && theUtil.equal(d_pressureRamp, rate.d_pressureRamp);
        }

        /**
         * Sums the same five parts that equals compares, so equal flow rates hash equally.
         */
        @Override public int hashCode() {return super.hashCode() + theUtil.hashCode(d_opPressure) + theUtil.hashCode(d_kFactor) + theUtil.hashCode(d_rate) + theUtil.hashCode(d_pressureRamp);}
    }
    
    public static class Jet implements Serializable
    {
        static final long serialVersionUID = 1;
        
        public final UnitDouble d_velocity;
        public final UnitDouble d_orificeDiam;
        /**
         * Compared with == in equals, so only exactly equal fractions match.
         */
        public final double d_flowFrac; /* [0 .. 1] */
        
        /* Longitudinal and latitudinal angles of the spray.
         * For the jet to be modeled as conical, there shall be NO longitude (d_long1 and d_long2 must be null),
         * otherwise it is assumed to be solid
         */
        
        public final UnitDouble d_long1;
        public final UnitDouble d_long2;
        
        /**
         * Latitude bounds; the default jet spans 60 to 75 degrees.
         */
        public final UnitDouble d_lat1;
        public final UnitDouble d_lat2;

        public Jet()
        {
            // Default jet: 5 SI velocity units, no orifice diameter, the whole flow fraction 1.0,
            // latitudes 60 to 75 degrees and no longitudes, so it is conical.
            this(SIUS.newud(5.0, UnitSystem.VELOCITY), null, 1.0, new UnitDouble(60.0, NonSI.DEGREE_ANGLE), new UnitDouble(75.0, NonSI.DEGREE_ANGLE));
        }
        
        public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble lat1, UnitDouble lat2)
        {
            // Leaves both longitudes null, so jets built this way are conical.
            this(velocity, orificeDiam, flowFrac, null, null, lat1, lat2);
        }
        
        public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble long1, UnitDouble long2, UnitDouble lat1, UnitDouble lat2)
        {
            d_velocity = velocity;
            d_orificeDiam = orificeDiam;
            d_flowFrac = flowFrac;
            d_long1 = long1;
            d_long2 = long2;
            d_lat1 = lat1;
            d_lat2 = lat2;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof Jet))
                return false;
            
            Jet jet = (Jet) obj;
            
            // Nullable fields go through theUtil.equal; the double is compared exactly.
            return  d_flowFrac == jet.d_flowFrac &&
                    theUtil.equal(d_velocity, jet.d_velocity) &&
                    theUtil.equal(d_orificeDiam, jet.d_orificeDiam) &&
                    theUtil.equal(d_long1, jet.d_long1) &&
                    theUtil.equal(d_long2, jet.d_long2) &&
                    theUtil.equal(d_lat1, jet.d_lat1) &&
                    theUtil.equal(d_lat2, jet.d_lat2);
        }

        @Override
        public int hashCode()
        {
            // Sums the hashes of the seven fields compared in equals, so equal jets hash equally.
            return  theUtil.hashCode(d_flowFrac) +
                    theUtil.hashCode(d_velocity) +
                    theUtil.hashCode(d_orificeDiam) +
                    theUtil.hashCode(d_long1) +
                    theUtil.hashCode(d_long2) +
                    theUtil.hashCode(d_lat1) +
                    theUtil.hashCode(d_lat2);
        }
        
        /**
         * True only when both longitudes are null; if either one is set, the jet counts as solid.
         */
        public boolean isConicalSpray() {return d_long1 == null && d_long2 == null;}
    }

}
