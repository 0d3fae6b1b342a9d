/*
 * Supplies default panel factories for device editors. Each factory calls create() for a temporary
 * device and inspects its type to pick a panel. An alarm panel is offered only for measurers with
 * exactly one measurement. A control-input panel is offered only for signal sinks whose input pin
 * is a OneLogicInPin.
 */
package eltabex.gui.devices;

import java.util.Arrays;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.controls.ControlSelPnl;

public abstract class ADevcEditor<T extends IDevice> implements IDevcEditor<T> {
    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The temporary device is only inspected; non-measurers, and measurers with any count
        // other than one, get no alarm panel (null).
        final T tempObj = create();
        
        if( tempObj instanceof IMeasurer ) {
            final IMeasurer msr = (IMeasurer) tempObj;
            if( msr.getNumMeasurements() == 1 ) {
                return new AlarmInfoPanel( msr.getQuantity(0) );
            }
        }
        return null;        
    }
    
    
    @Override
    public TripFlagsPanel createTripPanel() {
        return new TripFlagsPanel();
    }
    
    
    @Override
    public ControlSelPnl createCtrlInputPanel(PyroMod domain, NamePnl namePnl) {
        T tempDevc = create();
        
        if( tempDevc instanceof ISignalSink &&
            ((ISignalSink) tempDevc).getInputPin() instanceof OneLogicInPin ) {
            
            // set up inputs
            String lbl = (tempDevc instanceof IFreezable) ? Intl.intl("Freeze Output:") : null;
            String tt = (tempDevc instanceof IFreezable) ? 
                Intl.intl("Freezes the output of the device when a control activates.") : null;
            final ControlSelPnl eventPanel = new ControlSelPnl(domain.getControls(), lbl, tt);
            
            if( namePnl != null ) {
                // synchronize names for event panel
                tempDevc.setName(namePnl.save());
                eventPanel.setNameSrc(namePnl.getNameField(), Arrays.asList(new IDevice[]{tempDevc}));
            }
            return eventPanel;
        } else {
            return null;
        }
    }
}
