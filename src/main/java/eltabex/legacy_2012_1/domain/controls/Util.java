package eltabex.legacy_2012_1.domain.controls;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;

/**
 * Helpers for the control network.
 */
public class Util
{
    /**
     * Removes the no-op controls ({@link IControl#isNoop()}), other than control bridges, that feed
     * the given pin, directly or further upstream: each is bypassed by connecting the pin to the
     * first compatible signal that fed the no-op control.
     * 
     * @return <tt>true</tt> if any connection was changed.
     */
    public static boolean deleteNoops(IInPin inPin)
    {
        if (inPin == null)
            return false;

        boolean modified = false;

        // Copied first because disconnect and connect below change the connections while this
        // loop runs.
        List<IOutPin> currOutPins = new ArrayList<IOutPin>(inPin.getConnections());
        for (IOutPin currOut : currOutPins)
        {
            // No-ops further upstream go first, so the bypass below uses the cleaned inputs.
            if (currOut.getAttachedSource() instanceof ISignalSink)
                modified |= deleteNoops(((ISignalSink) currOut.getAttachedSource()).getInputPin());

            if (currOut.getAttachedSource() instanceof IControl)
            {
                IControl ctrl = (IControl) currOut.getAttachedSource();
                // Bridges stay: sinks are meant to read their control signals through them.
                if (ctrl.isNoop() && !(ctrl instanceof ControlBridge))
                {
                    modified = true;
                    inPin.disconnect(currOut);
                    for (IOutPin outPin : ctrl.getInputPin().getConnections())
                        if (inPin.isCompatible(outPin))
                        {
                            inPin.connect(outPin);
                            break;
                        }
                }
            }
        }
        return modified;
    }

    /**
     * @return <tt>true</tt> if the first logic signal feeding the given pin latches.
     */
    public static boolean inputLatches(IInPin inPin)
    {
        for (IOutPin outPin : inPin.getConnections())
            if (outPin instanceof ILogicOutPin)
                return ((ILogicOutPin) outPin).latches();
        return false;
    }
}
