/*
 * Describes how a sprayer emits: a representative particle, a spray offset, a flow rate, one or
 * more jets, a drop count per second and an insertion interval. Setters for most of these fire
 * changedEvt so dependants see edits. The nested FlowRate family covers three ways to state flow
 * (a fixed rate, an operating pressure with k-factor, or a pressure ramp driven by the number of
 * active sprinklers), each carrying a TimeFunction. Through IDirectDependent the model tracks its
 * particle as a strong dependency, drops massless particles and non-particles from replacement
 * candidates, and returns an undoable task that swaps the particle.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.devices.IDeviceModel;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

/**
 * A description of a sprayer: its particle, flow rate and jets.
 */

public class SprayModel
        extends NamedPyroObject
        implements IDirectDependent, IDeviceModel
{
    static final long serialVersionUID = 1L;


    public SprayModel( String name, Particle particle )
    {
        // Defaults: 0.05 m offset, a default explicit flow rate, 5000 drops per second, a 0.01 s
        // insertion interval and one default jet.
        this( name, particle, new UnitDouble( 0.05, SI.METER ),
                new ExplicitFlowRate(),
                5000, new UnitDouble( 0.01, SI.SECOND ),
                new Jet() );
    }


    public SprayModel( String name, Particle particle, UnitDouble sprayOffset, FlowRate flowRate,
            int dropsPerSecond, UnitDouble dtInsert, Jet... jets )
    {
        // Arrays.asList wraps the varargs array, so the list is fixed-size and writes through to
        // that array.
        this( name, particle, sprayOffset, flowRate, dropsPerSecond, dtInsert, Arrays.asList( jets ) );
    }


    public SprayModel( String name, Particle particle, UnitDouble sprayOffset, FlowRate flowRate,
            int dropsPerSecond, UnitDouble dtInsert, List<Jet> jets )
    {
        super( name );

        d_sprayOffset = sprayOffset;

        d_particle = particle;
        d_flowRate = flowRate;
        d_dropsPerSecond = dropsPerSecond;
        // At least one jet is required, checked only when assertions are enabled; the list is kept
        // as given, not copied.
        assert !jets.isEmpty();
        d_jets = jets;

        // A null interval falls back to the same 0.01 s default as the short constructor.
        d_dtInsert = dtInsert == null ? new UnitDouble( 0.01, SI.SECOND ) : dtInsert;
    }


    /**
     * Java serialization hook: after the default field read it fills in a missing insertion
     * interval, so a deserialized model carries the same default as one built with a null
     * interval.
     */
    private void readObject( ObjectInputStream in )
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        if( d_dtInsert == null )
        {
            // Restore the default insertion interval when none was stored.
            d_dtInsert = new UnitDouble( 0.01, SI.SECOND );
        }
    }


    public String getFYI()
    {
        // A null note is reported as an empty string.
        return d_fyi == null ? "" : d_fyi;
    }


    public void setFYI( String fyi )
    {
        d_fyi = fyi;
        changedEvt();
    }


    public UnitDouble getDtInsert()
    {
        return d_dtInsert;
    }


    public void setDtInsert( UnitDouble dtInsert )
    {
        d_dtInsert = dtInsert;
    }


    public int getDropsPerSecond()
    {
        return d_dropsPerSecond;
    }


    public void setDropsPerSecond( int dropsPerSecond )
    {
        d_dropsPerSecond = dropsPerSecond;
        changedEvt();
    }


    @Override
    public boolean equals( Object obj )
    {
        // Adds the name check of the base class to the property comparison; an identical reference
        // returns at once.
        if( obj == this )
            return true;
        else
            return super.equals( obj ) && propEquals( obj );
    }


    // Compares properties excluding the name.
    public boolean propEquals( Object obj )
    {
        if( obj == this )
            return true;
        else if( !( obj instanceof SprayModel ) )
            return false;

        final SprayModel desc = (SprayModel)obj;

        // Offset, flow rate, jet list and particle are compared; the jet lists must match element
        // by element in order.
        return d_sprayOffset.equals( desc.d_sprayOffset ) && d_flowRate.equals( desc.d_flowRate )
                && d_jets.equals( desc.d_jets ) && d_particle.equals( desc.d_particle );
    }


    public int propHash()
    {
        // Sums the hashes of the same four properties propEquals compares, so models that match
        // under propEquals get the same value.
        return d_sprayOffset.hashCode() + d_flowRate.hashCode()
                + d_jets.hashCode() + d_particle.hashCode();
    }


    public static boolean isParticleValid( Particle part )
    {
        // Valid means non-null and not massless.
        return ( part != null && !part.isMassless() );
    }


    public static IObjectFilter<Particle> getParticleFilter()
    {
        // The filter flags massless particles, so those are the ones filtered out.
        return new IObjectFilter<Particle>() {
            @Override
            public boolean shouldFilter( Particle o )
            {
                return o.isMassless();
            }
        };
    }


    public UnitDouble getSprayOffset()
    {
        return d_sprayOffset;
    }


    public void setSprayOffset( UnitDouble sprayOffset )
    {
        d_sprayOffset = sprayOffset;
        changedEvt();
    }


    public Particle getParticle()
    {
        return d_particle;
    }


    public void setParticle( Particle particle )
    {
        // Precondition: the particle must pass isParticleValid; checked only when assertions are
        // enabled.
        assert isParticleValid( particle );
        d_particle = particle;
        changedEvt();
    }


    public void setFlowRate( FlowRate rate )
    {
        d_flowRate = rate;
        changedEvt();
    }


    public FlowRate getFlowRate()
    {
        return d_flowRate;
    }


    public List<Jet> getJets()
    {
        // Callers get a read-only view; replacing the jets goes through setJets, which also fires
        // the change event.
        return Collections.unmodifiableList( d_jets );
    }


    public void setJets( List<Jet> jets )
    {
        d_jets = jets;
        changedEvt();
    }

    // /////////////////// Impl of IDirectDependant ///////////////////////


    @Override
    public void takeDepSnapshot( DepList deps )
    {
        // The particle is the only dependency reported.
        deps.add( DLink.STRONG, d_particle );
    }


    @Override
    public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs )
    {
        // First narrows candidates to Particle objects; the cast below relies on this step having
        // removed other types. Then any non-null particle that fails isParticleValid, meaning a
        // massless one, is removed.
        Util.removeAllNotOfType( objs, Particle.class );

        for( final Iterator<T> objit = objs.iterator(); objit.hasNext(); )
        {
            final Particle part = (Particle)objit.next();

            if( part != null && !isParticleValid( part ) )
                objit.remove();
        }
    }


    @Override
    public Task taskReplaceDep( final IPyroObject old, final IPyroObject replacement )
    {
        // Only a reference to the current particle is handled; anything else returns null.
        if( old != getParticle() )
            return null;

        assert replacement != null;

        // run installs the replacement and undo restores the old particle, both through
        // setParticle, so each step fires changedEvt and asserts the particle is valid.
        return new AUndoableTask() {
            @Override
            public void undo()
            {
                setParticle( (Particle)old );
            }


            @Override
            public void run()
            {
                setParticle( (Particle)replacement );
            }
        };
    }


    /**
     * Base of the flow-rate forms; d_ramp is the time function every form carries, and it is the
     * only field compared or hashed at this level.
     */
    public abstract static class FlowRate
            implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final TimeFunction d_ramp;


        public FlowRate( TimeFunction ramp )
        {
            d_ramp = ramp;
        }


        @Override
        public boolean equals( Object obj )
        {
            // Subclasses call this and then compare their own fields after checking their own
            // type.
            return ( obj instanceof FlowRate ) && d_ramp.equals( ( (FlowRate)obj ).d_ramp );
        }


        @Override
        public int hashCode()
        {
            return d_ramp.hashCode();
        }
    };


    /**
     * Flow given directly as a rate value together with its time function.
     */
    public static class ExplicitFlowRate
            extends FlowRate
    {
        static final long serialVersionUID = 1L;

        public final UnitDouble d_rate;


        public ExplicitFlowRate()
        {
            // Default: 1 in the SI volume-flow-rate unit, with a TanH time function given 0 s.
            this( new TimeBasedValue<UnitDouble>( SIUS.newud( 1, UnitSystem.VOLUME_FLOW_RATE ),
                    new TimeFunction.TanH( new UnitDouble( 0, SI.SECOND ) ) ) );
        }


        public ExplicitFlowRate( TimeBasedValue<UnitDouble> rate )
        {
            // Unpacks a TimeBasedValue into its value and its function.
            this( rate.val, rate.func );
        }


        public ExplicitFlowRate( UnitDouble rate, TimeFunction func )
        {
            super( func );

            d_rate = rate;
        }


        @Override
        public boolean equals( Object obj )
        {
            if( !( obj instanceof ExplicitFlowRate ) )
                return false;

            final ExplicitFlowRate rate = (ExplicitFlowRate)obj;

            return super.equals( obj ) && d_rate.equals( rate.d_rate );
        }


        @Override
        public int hashCode()
        {
            // Adds the rate's hash to the ramp's hash, covering the same fields equals compares.
            return super.hashCode() + d_rate.hashCode();
        }
    };


    /**
     * Flow stated by an operating pressure and a k-factor instead of a rate.
     */
    public static class PressurizedFlowRate
            extends FlowRate
    {
        static final long serialVersionUID = 1L;

        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;


        public PressurizedFlowRate()
        {
            // Default: 1 in the SI operating-pressure unit and 1 in the k-factor unit, with the
            // same TanH time function as the explicit default.
            this( SIUS.newud( 1, UnitSystem.OPERATING_PRESSURE ), SIUS.newud( 1, UnitSystem.K_FACTOR ),
                    new TimeFunction.TanH( new UnitDouble( 0, SI.SECOND ) ) );
        }


        public PressurizedFlowRate( UnitDouble opPressure, UnitDouble kFactor, TimeFunction ramp )
        {
            super( ramp );

            d_opPressure = opPressure;
            d_kFactor = kFactor;
        }


        @Override
        public boolean equals( Object obj )
        {
            if( !( obj instanceof PressurizedFlowRate ) )
                return false;

            final PressurizedFlowRate rate = (PressurizedFlowRate)obj;

            return super.equals( obj ) && d_opPressure.equals( rate.d_opPressure )
                    && d_kFactor.equals( rate.d_kFactor );
        }


        @Override
        public int hashCode()
        {
            return super.hashCode() + d_opPressure.hashCode() + d_kFactor.hashCode();
        }
    }


    /**
     * Flow whose pressure follows a Ramp; any of pressure, k-factor and rate may be null as long
     * as isValid holds.
     */
    public static class VaryingFlowRate
            extends FlowRate
    {
        static final long serialVersionUID = 1L;

        /**
         * One shared ramp input standing for the count of active sprinklers or nozzles: unitless,
         * with time variable T.
         */
        public static final ActiveSprkRamp DEF_RAMP_INPUT = new ActiveSprkRamp();

        private static class ActiveSprkRamp
                implements IRampInput
        {
            static final long serialVersionUID = 1L;


            @Override
            public String getName()
            {
                return Intl.intl( "Num Active Sprinklers/Nozzles" );
            }


            @Override
            public int getUnitType()
            {
                return UnitSystem.UNITLESS;
            }


            // Keeps the shared instance on deserialization.
            private Object readResolve() throws ObjectStreamException
            {
                return VaryingFlowRate.DEF_RAMP_INPUT;
            }


            @Override
            public String getTVar()
            {
                return "T";
            }
        }


        public final Ramp d_pressureRamp;

        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;
        public final UnitDouble d_rate;


        public VaryingFlowRate( Ramp pressureRamp, UnitDouble opPressure, UnitDouble kFactor, UnitDouble rate,
                TimeFunction ramp )
        {
            super( ramp );

            d_opPressure = opPressure;
            d_kFactor = kFactor;
            d_rate = rate;
            d_pressureRamp = pressureRamp;

            // Checked only when assertions are enabled; without them the values are stored as
            // given.
            assert isValid();
        }


        // At least two of pressure, k-factor and rate must be given.
        public boolean isValid()
        {
            // The ramp must map a unitless input to a pressure output; otherwise the flow rate is
            // invalid whatever the other fields hold.
            if( d_pressureRamp.getTUnitType() != UnitSystem.UNITLESS || d_pressureRamp.getFUnitType() != UnitSystem.PRESSURE )
                return false;

            int numSpec = 0;

            if( d_opPressure != null )
                numSpec++;

            if( d_kFactor != null )
                numSpec++;

            if( d_rate != null )
                numSpec++;

            // Example: pressure and k-factor set with rate null gives numSpec 2, which is valid;
            // only the rate set gives 1, which is invalid.
            return numSpec >= 2;
        }


        @Override
        public boolean equals( Object obj )
        {
            if( !( obj instanceof VaryingFlowRate ) )
                return false;

            final VaryingFlowRate rate = (VaryingFlowRate)obj;

            // theUtil.equal handles the three values that isValid allows to be null; the pressure
            // ramp is compared with equals directly.
            return super.equals( obj ) && theUtil.equal( d_opPressure, rate.d_opPressure )
                    && theUtil.equal( d_kFactor, rate.d_kFactor )
                    && theUtil.equal( d_rate, rate.d_rate ) && d_pressureRamp.equals( rate.d_pressureRamp );
        }


        @Override
        public int hashCode()
        {
            return super.hashCode() + theUtil.hashCode( d_opPressure ) + theUtil.hashCode( d_kFactor )
                    + theUtil.hashCode( d_rate ) + d_ramp.hashCode();
        }
    }



    /**
     * One spray jet: velocity, an optional orifice diameter, a flow fraction, and an angular band
     * bounded by two longitudes and two latitudes.
     */
    public static class Jet
            implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final UnitDouble d_velocity;
        public final UnitDouble d_orificeDiam;
        public final double d_flowFrac;

        public final UnitDouble d_long1;
        public final UnitDouble d_long2;
        public final UnitDouble d_lat1;
        public final UnitDouble d_lat2;


        public Jet()
        {
            // Default jet: velocity 5 in the SI velocity unit, no orifice diameter, flow fraction
            // 1 and latitudes 60 to 75 degrees; the next constructor adds the full longitude
            // range.
            this( SIUS.newud( 5, UnitSystem.VELOCITY ), null, 1,
                    new UnitDouble( 60, NonSI.DEGREE_ANGLE ), new UnitDouble( 75, NonSI.DEGREE_ANGLE ) );
        }


        public Jet( UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble lat1, UnitDouble lat2 )
        {
            // Longitude defaults to the full circle, 0 to 360 degrees.
            this( velocity, orificeDiam, flowFrac, new UnitDouble( 0, NonSI.DEGREE_ANGLE ), new UnitDouble( 360,
                    NonSI.DEGREE_ANGLE ), lat1, lat2 );
        }


        public Jet( UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble long1, UnitDouble long2,
                UnitDouble lat1, UnitDouble lat2 )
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
        public boolean equals( Object obj )
        {
            if( !( obj instanceof Jet ) )
                return false;

            final Jet jet = (Jet)obj;

            // The flow fraction is compared with ==, velocity and orifice diameter go through
            // theUtil.equal, and the four angles through equals.
            return d_flowFrac == jet.d_flowFrac && theUtil.equal( d_velocity, jet.d_velocity )
                    && theUtil.equal( d_orificeDiam, jet.d_orificeDiam ) && d_long1.equals( jet.d_long1 )
                    && d_long2.equals( jet.d_long2 ) && d_lat1.equals( jet.d_lat1 )
                    && d_lat2.equals( jet.d_lat2 );
        }


        @Override
        public int hashCode()
        {
            // Hashes the same seven fields that equals compares.
            return theUtil.hashCode( d_flowFrac ) + theUtil.hashCode( d_velocity )
                    + theUtil.hashCode( d_orificeDiam ) + d_long1.hashCode() + d_long2.hashCode()
                    + d_lat1.hashCode() + d_lat2.hashCode();
        }
    }


    private UnitDouble d_sprayOffset;

    private Particle d_particle; // representative particle
    private FlowRate d_flowRate;
    private List<Jet> d_jets;
    /**
     * Free-text note; may be null, which getFYI reports as an empty string.
     */
    private String d_fyi;
    private int d_dropsPerSecond;
    /**
     * Insertion interval, set to a default by the constructors and readObject whenever none is
     * given.
     */
    private UnitDouble d_dtInsert;
}
