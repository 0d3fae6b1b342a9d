/*
 * Undoable rename. Each call swaps the stored name with the object's current name, so undo just
 * calls run again to swap back.
 */
package eltabex.domain.tasks;

import eltabex.domain.INamed;

import thunderheadeng.util.AUndoableTask;

public class SetNameTask extends AUndoableTask {
    private final INamed d_obj;
    private String d_name;

    public SetNameTask(INamed obj, String newName) {
        d_obj = obj;
        d_name = newName;
    }

    @Override
    public void undo() {
        run();
    }

    @Override
    public void run() {
        String name = d_name;
        d_name = d_obj.getName();
        d_obj.setName(name);
    }
}
