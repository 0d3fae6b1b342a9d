/*
 * Undoable task that sets the force-write flag of the given objects to one value. It saves each
 * object's previous flag in an array that matches the objects by index.
 */
package eltabex.domain.tasks;

import eltabex.domain.NamedPyroObject;

import thunderheadeng.util.AUndoableTask;

public class SetForceWriteTask extends AUndoableTask {
    private NamedPyroObject[] d_objs;
    private boolean d_enable;
    private boolean[] d_oldForceWrite;

    public SetForceWriteTask(boolean enable, NamedPyroObject... objs) {
        d_objs = objs;
        d_enable = enable;
    }

    @Override
    public void undo() {
        // Each object gets back the flag it had before run.
        int index = 0;
        for (NamedPyroObject obj : d_objs)
            obj.setForceWrite(d_oldForceWrite[index++]);
    }

    @Override
    public void run() {
        // The array is sized from the objects on each run, so undo needs run to have been called
        // before it.
        d_oldForceWrite = new boolean[d_objs.length];
        int index = 0;
        for (NamedPyroObject obj : d_objs) {
            d_oldForceWrite[index++] = obj.isForceWrite();
            obj.setForceWrite(d_enable);
        }
    }
}
