/*
 * Undoable task that sets the enabled flag of a fixed list of objects to one value. Run records
 * each object's previous flag in an array that matches the list by index. Undo walks the same list
 * in the same order to restore the flags. Both passes pause the mediator's updates while they
 * work.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.Task;

public class SetEnabledSomeObjsTask implements Task {

    private final PyroMod d_mediator;
    private boolean[] d_oldEnabled;
    private final boolean d_newEnabled;
    private final List<? extends IPyroObject> d_selectedObjs;

    public SetEnabledSomeObjsTask(PyroMod med, Collection<? extends IPyroObject> selected,
            boolean enable) {
        d_mediator = med;
        d_newEnabled = enable;
        // Copied so that list order stays fixed between run and undo, because the saved flags are
        // matched to objects by position.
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
        for (IPyroObject obj : d_selectedObjs) {
            // The undo index matches the one used in run. For example, with objects [a, b] and
            // saved flags [true, false], a gets true and b gets false.
            obj.setEnabled(d_oldEnabled[index++]);
        }
        d_oldEnabled = null;
        d_mediator.resumeUpdates();
    }

    @Override
    public int getEst() {
        return 0;
    }

    @Override
    public void run() {
        d_mediator.pauseUpdates();
        // A new array is made on each run, so a redo records the flags as they stand at that
        // moment.
        d_oldEnabled = new boolean[d_selectedObjs.size()];
        int index = 0;
        for (IPyroObject obj : d_selectedObjs) {
            d_oldEnabled[index++] = obj.isEnabled();
            obj.setEnabled(d_newEnabled);
        }
        d_mediator.resumeUpdates();
    }
}
