package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.IControl;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.signals.ILogicInPin;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.IFDSRecordParser;

/**
 * Finishes connecting pins after parsing is finished.
 */
public class PinConnFinisher implements IFDSRecordParser
{
    private final FDSParsingInfo d_pi;
    private final PinConnParser d_pinConns;
    private final ControlParser d_ctrlParser;
    
    /**
     * Constructor.
     * @param pi The FDS parsing info struct.
     * @param pinConns The pin connection parser.
     * @param ctrl The control parser.
     */
    public PinConnFinisher(
        FDSParsingInfo pi, 
        PinConnParser pinConns, 
        ControlParser ctrl)
    {
        d_pi = pi;
        d_pinConns = pinConns;
        d_ctrlParser = ctrl;
    }
    
    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("CTRL");   
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields)
    {
        // Nothing.
    }

    @Override
    public void process(Collection<FDSParseRecord> recs,
            Collection<FDSParseRecord> unprocessed)
            throws FDSRecordFormatException
    {
        // Controls must be finished before pins are bridged, because the bridges below connect to
        // their pins.
        d_ctrlParser.finish();
        
        // Process all of the input pins marked by calls to
        // markSingleInputForRetrieval().
        Map<ILogicOutPin, ControlBridge> cbs = 
            new IdentityHashMap<ILogicOutPin, ControlBridge>();
        for(PinConnParser.InputRetrieval ret : d_pinConns.getRetrievals())
        {
            // If the input pin is attached to a control (or isn't a logic
            // pin), no bridge is needed; just record its logic output pins.
            Set<? extends IOutPin> opins = ret.inPin.getConnections();
            if(ret.inPin.getAttachedSink() instanceof IControl ||
                !(ret.inPin instanceof ILogicInPin))
            {
                for(IOutPin outPin : opins)
                {
                    // A null value marks an output pin as already handled without a bridge, which
                    // stops the final pass from adding one.
                    if(!(outPin instanceof ILogicOutPin) ||
                        cbs.containsKey(outPin))
                        continue;
                    
                    cbs.put((ILogicOutPin)outPin, null);
                }
                continue;
            }
            
            // Otherwise, we need to create a control bridge to connect the
            // unlinked output pins to the input pin.
            List<IOutPin> outPins = new ArrayList<IOutPin>(opins);
            for(IOutPin outPin : outPins)
            {
                // A bridge is shared by every input fed from the same output pin, so each output
                // gets at most one bridge.
                ControlBridge cb = cbs.get(outPin);
                if(cb == null)
                {
                    cb = addBridge(
                        (ILogicOutPin)outPin,
                        d_pinConns.getPinFDSNameMap().get(outPin));
                    assert outPin instanceof ILogicOutPin;
                    cbs.put((ILogicOutPin)outPin, cb);
                }
                
                // The input pin is rewired to read from the bridge's first output instead of
                // reading the source directly.
                ret.inPin.disconnect(outPin);
                ret.inPin.connect(cb.getOutputPins().get(0));
            }
        }
            
        // Look through all of the output pins we collected and make sure that
        // any have a control bridge. We need a control bridge if the output
        // pin's source isn't a device or if that source is a timer.
        for(Map.Entry<IOutPin, String> entry : 
            d_pinConns.getPinFDSNameMap().entrySet())
        {
            IOutPin outPin = entry.getKey();
            String ctrlName = entry.getValue();
            if(!(outPin instanceof ILogicOutPin))
                continue;
            
            if(cbs.containsKey(outPin))
                continue;
            
            // Devices other than timers can drive pins directly; any other source needs a bridge.
            if(outPin.getAttachedSource() instanceof IDevice &&
                !(outPin.getAttachedSource() instanceof Timer))
                continue;
            
            ControlBridge cb = addBridge((ILogicOutPin)outPin, ctrlName);
            cbs.put((ILogicOutPin)outPin, cb);
        }
    }
    
    private ControlBridge addBridge(ILogicOutPin outPin, String ctrlName)
    {
        ControlBridge cb = new ControlBridge(getBridgeName(outPin, ctrlName));
        assert cb.getInputPin().isCompatible(outPin);
        cb.getInputPin().connect(outPin);
        d_pi.getContainer().getControls().add(cb);
        // Record the bridge as an extracted object explicitly.
        d_pi.getParseResult().extractedObjs.add(cb);
        return cb;
    }

    /**
     * Construct a name for a control bridge. If the source attached to the
     * output pin has a single logic output pin, we can merely use the name of
     * the external control. If there are more, we need to include the actual
     * pin name, too. 
     * @param outPin The output pin.
     * @param ctrlName The name of the external control.
     * @return The new bridge name.
     */
    private String getBridgeName(ILogicOutPin outPin, String ctrlName)
    {
        int lcount = 0;
        for(IOutPin opin : outPin.getAttachedSource().getOutputPins())
        {
            if(opin instanceof ILogicOutPin)
                lcount++;
        }
        
        // For example, a source with two logic outputs named a and b, under control C, gives the
        // bridge names "C->a" and "C->b".
        if(lcount == 1)
            return ctrlName;
        else
            return ctrlName + "->" + outPin.getName();
    }

    @Override
    public void postProcess() throws FDSRecordFormatException {
        // Nothing.
    }
}
