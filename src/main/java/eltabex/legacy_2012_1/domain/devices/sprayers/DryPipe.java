/*
 * Signal-linking device with no geometry that joins logic inputs to a single logic output and
 * stores a depressurize delay. getGeom, setGeom and getDisplayGeom return empty results or do
 * nothing, so the device draws nothing in the scene. The delay defaults to 30 seconds, and
 * changing it fires changedEvt. Cloning gives the copy pins of its own, bound to the copy.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.devices.ADevice;
import eltabex.legacy_2012_1.domain.devices.ISinkDevice;
import eltabex.legacy_2012_1.domain.devices.ISourceDevice;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.signals.MultiLogicInPin;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * A dry pipe instantaineous zone -- a linking device that connects a dry pipe
 * pilot and its decendents such as sprinklers that shouldn't be under pressure
 * unless there is pressure.
 */

public class DryPipe
        extends ADevice
        implements ISourceDevice, ISinkDevice
{
    static final long serialVersionUID = 1L;


    public DryPipe( String name )
    {
        // Default depressurize delay is 30 seconds.
        this( name, new UnitDouble( 30, SI.SECOND ) );
    }


    public DryPipe( String name, UnitDouble depressurizeDelay )
    {
        super( name );

        d_depressDelay = depressurizeDelay;

        d_inPin =
                new MultiLogicInPin( this, Integer.MAX_VALUE );
        d_outPin = new LogicOutPin( this );
    }


    @Override
    public Object clone()
    {
        // Each pin is cloned with the copy passed as its owner, so the copy gets pins of its own
        // rather than the original's.
        final DryPipe clone = (DryPipe)super.clone();
        clone.d_inPin = (MultiLogicInPin)d_inPin.clone( clone );
        clone.d_outPin = (LogicOutPin)d_outPin.clone( clone );
        return clone;
    }


    @Override
    public boolean equals( Object obj )
    {
        // An identical reference returns at once; otherwise the base fields, the delay and the
        // input pin must all match.
        if( obj == this )
            return true;
        else if( !( obj instanceof DryPipe ) )
            return false;

        final DryPipe pipe = (DryPipe)obj;

        return super.equals( obj ) && d_depressDelay.equals( pipe.d_depressDelay )
                && d_inPin.equals( pipe.d_inPin );
    }


    public UnitDouble getDelay()
    {
        return d_depressDelay;
    }


    public void setDelay( UnitDouble delay )
    {
        d_depressDelay = delay;
        changedEvt();
    }


    @Override
    public MultiLogicInPin getInputPin()
    {
        return d_inPin;
    }


    public LogicOutPin getOutputPin()
    {
        return d_outPin;
    }


    @Override
    public List<? extends IOutPin> getOutputPins()
    {
        // A single-element list built on each call around the one output pin.
        return Arrays.asList( d_outPin );
    }


    @Override
    public IGeom getGeom()
    {
        return EmptyGeom.INSTANCE;
    }


    /**
     * Any geometry passed in is discarded; the device keeps returning EmptyGeom.
     */
    @Override
    public void setGeom( IGeom geom, boolean optimizeGeom )
    {
    }


    @Override
    public DisplayGeom getDisplayGeom( IDisplayProps drawProps )
    {
        return DisplayGeom.EMPTY;
    }



    private MultiLogicInPin d_inPin;
    private LogicOutPin d_outPin;
    private UnitDouble d_depressDelay;
}
