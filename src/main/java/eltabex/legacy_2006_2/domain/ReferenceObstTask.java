/*
 * Selects the obstructions that use any of the given materials. Each material is removed from the
 * selection and its obstructions are gathered, the gathered obstructions are marked selected, and
 * those selected beforehand are then marked unselected. All of this runs between pauseUpdates and
 * resumeUpdates, and the task cannot be undone.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class ReferenceObstTask implements Task {
	private final PyroMod d_mediator;
	private final Collection<Material> d_selMats;

	public ReferenceObstTask(PyroMod med, Collection<Material> mats) {
		d_mediator = med;
		d_selMats = mats;
	}

	public boolean canUndo() {
		return false;
	}

	public void undo() {
	}

	public int getEst() {
		return Task.SHORT;
	}

	public void run() {
		// Gather up all obst that use any of these materials and select them

		Vector total = new Vector();

		d_mediator.pauseUpdates();
		// First deselect materials and gather up their obstructions
		for (Material mat : d_selMats) {
			d_mediator.getSelectionModel().deselect(mat);
			total.addAll(d_mediator.getObstructionsUsing(mat));
		}
		
		// Captured after the materials are deselected but before any obstruction is marked, so it
		// holds only the obstructions that were selected before this task ran.
		VectorFromArray prevSel = new VectorFromArray(d_mediator.getSelectedObstructionsArray());
		for (int i=0; i<total.size(); i++)
			((FDSObject) total.get(i)).setSelected(true);

		for (int i=0; i<prevSel.size(); i++)
			((FDSObject) prevSel.get(i)).setSelected(false);
		
		total.addAll(prevSel);
		d_mediator.resumeUpdates();		
	}

}
