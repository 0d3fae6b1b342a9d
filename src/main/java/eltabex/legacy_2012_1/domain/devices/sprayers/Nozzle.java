/*
 * Sprayer that is also a signal sink: it adds one logic input pin to the location and spray model
 * kept by ASprayer.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.devices.ISinkDevice;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;

public class Nozzle
   extends ASprayer
   implements ISinkDevice
{
    static final long serialVersionUID = 1L;


    public Nozzle( String name, SprayModel desc )
    {
        this( name, desc, new FreePointLoc() );
    }


    public Nozzle( String name, SprayModel desc, FreePointLoc loc )
    {
        super( name, desc, loc );
    }


    @Override
    public Object clone()
    {
        // The pin is cloned with the copy as its owner, so the copy gets its own pin.
        final Nozzle clone = ( (Nozzle)super.clone() );
        clone.d_inPin = (IInPin)d_inPin.clone( clone );
        return clone;
    }


    @Override
    public IInPin getInputPin()
    {
        return d_inPin;
    }


    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof Nozzle ) )
            return false;

        final Nozzle nozzle = (Nozzle)obj;

        // Equal only when the base sprayer state and the input pins both match.
        return super.equals( obj ) && d_inPin.equals( nozzle.d_inPin );
    }



    /**
     * One-input pin owned by this nozzle, created during construction.
     */
    private IInPin d_inPin = new OneLogicInPin( this );
}
