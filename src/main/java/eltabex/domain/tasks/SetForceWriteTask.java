package eltabex.domain.tasks;

import eltabex.domain.NamedPyroObject;

import thunderheadeng.util.AUndoableTask;

/**
 * Sets the force-write flag on the given objects.
 */
public class SetForceWriteTask extends AUndoableTask {
    private NamedPyroObject[] d_objs;
    private boolean d_enable;

    public SetForceWriteTask(boolean enable, NamedPyroObject... objs) {
        d_objs = objs;
        d_enable = enable;
    }

    @Override
    public void undo() {
        // Undo writes the opposite flag rather than each object's earlier value, so objects that
        // already had the new value lose it.
        for (NamedPyroObject obj : d_objs)
            obj.setForceWrite(!d_enable);
    }

    @Override
    public void run() {
        for (NamedPyroObject obj : d_objs)
            obj.setForceWrite(d_enable);
    }
}
