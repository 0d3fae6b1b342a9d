/*
 * Makes every geometry source the mediator reports visible, saving each one's prior visibility so
 * undo can put it back. Mediator updates are paused around each batch.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public class ShowAllGeomTask implements Task{
	private final PyroMod d_mediator;
	private boolean[] d_oldVisible;
	private List<IPyroGeomSrc> d_allObjs;

	public ShowAllGeomTask(PyroMod med) {
		d_mediator = med;
	}

	@Override
   public boolean canUndo() {
		return true;
	}

	@Override
   public void undo() {
		d_mediator.pauseUpdates();
		int count = 0;
		for (IPyroGeomSrc o : d_allObjs) {
			o.setVisible(d_oldVisible[count]);
			count++;
		}
		// Both fields are cleared here, so another undo only works after a new run.
		d_oldVisible = null;
		d_allObjs = null;
		d_mediator.resumeUpdates();
	}

	@Override
   public int getEst() {
		return 0;
	}

	@Override
   public void run() {
		// Taking a copy keeps undo on the same objects, in the same order as d_oldVisible, even if
		// the mediator's list changes later.
		d_allObjs = new ArrayList<>(d_mediator.getAllGeom());
		d_oldVisible = new boolean[d_allObjs.size()];
		d_mediator.pauseUpdates();
		int count = 0;
		for (IPyroGeomSrc o : d_allObjs) {
			d_oldVisible[count] = o.isVisible();
			o.setVisible(true);
			count++;
		}
		d_mediator.resumeUpdates();
	}

}
