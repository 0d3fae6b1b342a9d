/*
 * Undoable task that sets the visibility of a fixed list of geometry objects to one value. Run
 * saves each object's previous visibility in an array that matches the list by index. Undo
 * restores those values in the same order. Updates are paused around both passes.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.util.Task;

public class ShowSomeGeomTask implements Task {

    private final PyroMod d_mediator;
    private boolean[] d_oldVisible;
    private final boolean d_newVisible;
    private final List<? extends IPyroGeomSrc> d_selectedObjs;

    public ShowSomeGeomTask(PyroMod med, Collection<? extends IPyroGeomSrc> selected,
            boolean newVisible) {
        d_mediator = med;
        d_newVisible = newVisible;
        // Copied so that iteration order is the same in run and undo, because saved values are
        // matched by position.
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
        for (IPyroGeomSrc obj : d_selectedObjs)
            obj.setVisible(d_oldVisible[index++]);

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

        // Sized to the list on each run, so every redo records the visibility that holds at that
        // moment.
        d_oldVisible = new boolean[d_selectedObjs.size()];
        int index = 0;
        for (IPyroGeomSrc obj : d_selectedObjs) {
            d_oldVisible[index++] = obj.isVisible();
            obj.setVisible(d_newVisible);
        }

        d_mediator.resumeUpdates();
    }
}
