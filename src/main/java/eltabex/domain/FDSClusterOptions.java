package eltabex.domain;

import java.io.Serializable;
import java.util.Map;

import eltabex.PyroMod;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Options of the last cluster run of the model: the FDS file written for it and the hosts (host
 * name to number of processes). Observes the model so that a change of the model's file name marks
 * the FDS file location as out of date.
 */
public class FDSClusterOptions implements Serializable, IEventObserver {

	static final long serialVersionUID = 1L;

	public final String lastFDSLocation;

	/** Kept by reference, not copied. */
	public final Map<String, Integer> hosts;

	/** Whether the model file was renamed or moved since these options were made. */
	public boolean hasFileChanged;

	public FDSClusterOptions(String lastLoc, Map<String, Integer> hosts) {
		lastFDSLocation = lastLoc;
		// The map is shared with the caller, so changes made there show here.
		this.hosts = hosts;
		hasFileChanged = false;
	}

	@Override
	public void update(Events events) {
		// Any PyroMod channel carrying a file name change sets the flag. Nothing here ever clears
		// it.
		for (EventChannel<? extends PyroMod> channel : events.getAffectedChannels(PyroMod.class)) {
			if (channel.containsChange(PyroMod.EVT_FILENAME_CHANGED))
				hasFileChanged = true;
		}
	}
}
