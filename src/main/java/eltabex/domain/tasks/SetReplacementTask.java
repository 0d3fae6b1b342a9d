/*
 * Undoable swap of one member of a set for another. The owning object's changedEvt is raised after
 * each run or undo.
 */
package eltabex.domain.tasks;

import java.util.Set;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;

public class SetReplacementTask<T> extends AUndoableTask {
    private boolean d_added = false;
    private final IPyroObject d_obj;
    private final Set<T> d_objs;
    private final Object d_old;
    private final Object d_repl;

    public SetReplacementTask(IPyroObject obj, Set<T> objs, Object oldObj, Object replObj) {
        d_obj = obj;
        d_objs = objs;
        d_old = oldObj;
        d_repl = replObj;
    }

    @Override
    public void undo() {
        // Only a replacement this task actually added is removed. A replacement that was already
        // in the set before run stays there after undo.
        if (d_added)
            d_objs.remove(d_repl);

        d_objs.add((T) d_old);

        d_obj.changedEvt();
    }

    @Override
    public void run() {
        d_added = false;
        d_objs.remove(d_old);

        if (d_repl != null)
            d_added = d_objs.add((T) d_repl);

        d_obj.changedEvt();
    }
}
