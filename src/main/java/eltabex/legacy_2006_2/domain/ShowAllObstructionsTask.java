/*
 * Makes every object from the FDS object manager visible and remembers each one's previous
 * visibility so that undo can put it back.
 */
package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class ShowAllObstructionsTask implements Task {
	private final PyroMod d_mediator;
	private boolean[] d_oldVisible;
	private FDSObject[] d_allObjs;

	public ShowAllObstructionsTask(PyroMod med) {
		d_mediator = med;
	}

	public boolean canUndo() {
		return true;
	}

	public void undo() {
		d_mediator.pauseUpdates();
		
		int count = 0;
		for (FDSObject o : d_allObjs) {
			o.setVisible(d_oldVisible[count]);
			count++;
		}
		// Cleared so that the next run takes a fresh snapshot.
		d_oldVisible = null;
		d_allObjs = null;
		
		d_mediator.resumeUpdates();
	}

	public int getEst() {
		return Task.SHORT;
	}

	public void run() {
		d_allObjs = d_mediator.getFDSObjectManager().toArray();
		d_oldVisible = new boolean[d_allObjs.length];

		d_mediator.pauseUpdates();	
		
		int count = 0;
		for (FDSObject o : d_allObjs) {
			// d_oldVisible[count] pairs with d_allObjs[count]; undo walks the same array in the
			// same order to restore each value.
			d_oldVisible[count] = o.isVisible();
			o.setVisible(true);
			count++;
		}

		d_mediator.resumeUpdates();	
	}

}
