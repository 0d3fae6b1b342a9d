package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

/**
 * Saves the location of a free point device when run, and puts it back on undo.
 */
public class FreeLocSaveTask extends AUndoableTask {
	private final IFreePointDevice d_devc;
	private FreePointLoc d_loc;

	public FreeLocSaveTask(IFreePointDevice devc) {
		d_devc = devc;
	}

	@Override
	public void run() {
		// Must run before the location changes; undo restores exactly what was saved here.
		d_loc = d_devc.getLocation();
	}

	@Override
	public void undo() {
		// Undo before run passes a null location.
		d_devc.setLocation(d_loc);
	}
}
