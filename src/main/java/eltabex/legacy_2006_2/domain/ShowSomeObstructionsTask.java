/*
 * Sets the given objects' visibility to one fixed value, true or false, and records each object's
 * prior visibility for undo.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class ShowSomeObstructionsTask implements Task {
	private final PyroMod d_mediator;
	private boolean[] d_oldVisible;
	private final boolean d_newVisible;
	private final Collection<FDSObject> d_selectedObjs;

	public ShowSomeObstructionsTask(PyroMod med, FDSObject[] selected, boolean newVisible) {
		d_mediator = med;
		d_newVisible = newVisible;
		d_selectedObjs = FDSComposite.toCollection(selected);
	}

	public boolean canUndo() {
		return true;
	}

	public void undo() {
		d_mediator.pauseUpdates();
		int index = 0;
		for (FDSObject obj: d_selectedObjs)
			obj.setVisible(d_oldVisible[index++]);
		d_oldVisible = null;	
		d_mediator.resumeUpdates();
	}

	public int getEst() {
		return Task.SHORT;
	}

	public void run() {
		d_mediator.pauseUpdates();
		// Allocated on each run, so a repeated run records the visibility current at that time.
		d_oldVisible = new boolean[d_selectedObjs.size()];
		
		int index = 0;
		for (FDSObject obj: d_selectedObjs) {
			// Old values are stored by iteration position, so undo depends on d_selectedObjs
			// iterating in the same order both times.
			d_oldVisible[index++] = obj.isVisible();
			obj.setVisible(d_newVisible);
		}

		d_mediator.resumeUpdates();
	}

}
