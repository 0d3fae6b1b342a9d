/*
 * Undoable task that makes every geometry object of the mediator visible. Run takes a snapshot of
 * the current geometry list and each object's visibility, in matching order. Undo restores the
 * visibility flags through that same snapshot, then drops it.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.util.Task;

public class ShowAllGeomTask implements Task {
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
            ++count;
        }

        // Cleared so that a redo takes a fresh snapshot instead of reusing stale state.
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
        // The list is snapshotted on each run, so undo restores exactly the objects changed here,
        // even if geometry is added later.
        d_allObjs = new ArrayList<>(d_mediator.getAllGeom());
        d_oldVisible = new boolean[d_allObjs.size()];

        d_mediator.pauseUpdates();
        int count = 0;

        for (IPyroGeomSrc o : d_allObjs) {
            d_oldVisible[count] = o.isVisible();
            o.setVisible(true);
            ++count;
        }

        d_mediator.resumeUpdates();
    }
}
