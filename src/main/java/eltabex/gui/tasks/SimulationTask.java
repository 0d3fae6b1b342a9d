/*
 * A task that cannot be undone; running it makes the simulation-properties dialog save its data
 * through `saveData`, and the mediator it keeps is not used.
 */
package eltabex.gui.tasks;

import eltabex.PyroMod;
import eltabex.gui.SimulationPropertiesDlg;

import thunderheadeng.util.Task;

public class SimulationTask implements Task
{
	public SimulationTask(PyroMod med, SimulationPropertiesDlg dlg) {
		d_mediator = med;
		d_dlg = dlg;
	}

	@Override
	public boolean canUndo() { return false; }

	@Override
	public void undo() { }

	@Override
	public int getEst() { return 0;	}

	@Override
	public void run() {
		d_dlg.saveData();
	}
	
	private final PyroMod d_mediator;
	private final SimulationPropertiesDlg d_dlg;
}
