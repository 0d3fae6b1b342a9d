/*
 * Sets one visibility value on a fixed group of geometry sources as an undoable step. Run saves
 * each object's prior visibility by position, and undo writes those values back. Mediator updates
 * are paused around both loops.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public class ShowSomeGeomTask implements Task {
	private final PyroMod d_mediator;
	private boolean[] d_oldVisible;
	private final boolean d_newVisible;
	private final List<? extends IPyroGeomSrc> d_selectedObjs;

	public ShowSomeGeomTask(PyroMod med, Collection<? extends IPyroGeomSrc> selected, boolean newVisible) {
		d_mediator = med;
		d_newVisible = newVisible;
		// Copied at construction, so later changes to the caller's collection don't change which
		// objects run and undo touch.
		d_selectedObjs = new ArrayList<>(selected);
	}

	@Override
   public boolean canUndo() {
		return true;
	}

	@Override
   public void undo() {
		d_mediator.pauseUpdates();
		int index = 0;
		for (IPyroGeomSrc obj : d_selectedObjs) {
			// Entry i of d_oldVisible belongs to the i-th object, because run and undo walk the
			// same list in the same order.
			obj.setVisible(d_oldVisible[index++]);
		}
		d_oldVisible = null;
		d_mediator.resumeUpdates();
	}

	@Override
   public int getEst() {
		return 0;
	}

	@Override
   public void run() {
		d_mediator.pauseUpdates();
		d_oldVisible = new boolean[d_selectedObjs.size()];
		int index = 0;
		for (IPyroGeomSrc obj : d_selectedObjs) {
			d_oldVisible[index++] = obj.isVisible();
			obj.setVisible(d_newVisible);
		}
		d_mediator.resumeUpdates();
	}

}
