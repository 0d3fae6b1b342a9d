/*
 * A gas point measurer whose value comes from a ControlBridge. An input pin created for this
 * device is wired to the bridge's logic output. The bridge is reported as a strong dependency, and
 * replacing it rewires the pin through setLinkedControl.
 */
package eltabex.domain.devices;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class ControlValueDevice extends GasPointMeasurer implements IDirectDependent, Serializable {
	static final long serialVersionUID = 1L;
        
     private ControlBridge d_bridge;
        private IInPin d_bridgePin;
        
        /**
         * Uses a default FreePointLoc. The pin is always created, but it is connected only when a
         * bridge is given.
         */
        public ControlValueDevice(String name, ControlBridge bridge) {
            super(name, Quantity.CONTROL_VALUE.create(), new FreePointLoc() );
            d_bridge = bridge;
            d_bridgePin = new OneLogicInPin(this);
            if (d_bridge != null)
                d_bridgePin.connect(d_bridge.getLogicOutPin() );
        }
        
        public boolean equals(Object obj) {
            // A device with no bridge equals only another device with no bridge that passes the
            // type and super checks.
            return obj instanceof ControlValueDevice && super.equals(obj) && 
                    (d_bridge == null ? ( (ControlValueDevice) obj).d_bridge == null
                            : d_bridge.equals( ( (ControlValueDevice) obj).d_bridge));
        }
                   
        public IInPin getBridgeAdapterPin() {
            return d_bridgePin;
        }
        
        public ControlBridge getLinkedControl() {
            return d_bridge;
        }
        
        /**
         * Requires a bridge to be set already. All pin connections are dropped before connecting,
         * so the pin ends up linked only to the new bridge's output; a change event follows.
         */
        public void setLinkedControl(ControlBridge bridge) {
            assert d_bridge != null;
            d_bridge = bridge;
            d_bridgePin.disconnectAll();
            d_bridgePin.connect(bridge.getLogicOutPin());
            changedEvt();
        }
        
    /**
     * Reports the bridge with a STRONG link. When DepSnapshot adds a non-weak link, it first
     * removes any earlier entry from this same device, so the STRONG link is the one kept.
     */
    @Override
    public void takeDepSnapshot(DepList deps) {
        assert d_bridge != null : "A CustomCtrlDevice must have a control source";
        deps.add(DLink.STRONG, d_bridge);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        Util.keepIfNullOr(objs, ControlBridge.class);
    }
    
    
    /**
     * Only the current bridge can be replaced. The returned task applies the new bridge through
     * setLinkedControl, which also rewires the pin. For any other object it returns null.
     */
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old == d_bridge) {
            assert replacement != null;
            return new AReplaceRefTask<ControlBridge>(old, replacement) {
                @Override
                public void set(ControlBridge obj) {
                    setLinkedControl(obj);
                }
            };
        }
        return null;
    }
    /**
     * Changes to a dependency need no action here, so an empty task is returned.
     */
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return EmptyTask.INSTANCE;
    }
        
}
