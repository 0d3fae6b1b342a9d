/*
 * Carries the last FDS location and a String-to-Integer hosts map for a cluster run. It also
 * observes model events so it can record when the model's file name changes.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Map;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.thunderheadeng.util.EventChannel;
import eltabex.legacy_2012_1.thunderheadeng.util.Events;
import eltabex.legacy_2012_1.thunderheadeng.util.IEventObserver;

/** Serializable cluster run options. */
public class FDSClusterOptions implements Serializable, IEventObserver {

    static final long serialVersionUID = 1L;

    /**
     * Stores the hosts reference as given and starts with hasFileChanged false.
     */
    public FDSClusterOptions(String lastLoc, Map<String, Integer> hosts) {
        lastFDSLocation = lastLoc;
        this.hosts = hosts;
        hasFileChanged = false;
        System.out.println(lastFDSLocation);
    }

    @Override
    public void update(Events events) {
        // Latches hasFileChanged to true on any PyroMod channel that carries EVT_FILENAME_CHANGED;
        // nothing in this class resets it to false.
        for (EventChannel channel : events.getAffectedChannels(PyroMod.class)) {
            if (channel.containsChange(PyroMod.EVT_FILENAME_CHANGED))
                 hasFileChanged = true;

        }
    }

    public final String lastFDSLocation;

    public final Map<String, Integer> hosts;

    public boolean hasFileChanged;
}
