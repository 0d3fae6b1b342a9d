/*
 * Shared no-op Task: INSTANCE runs and undoes nothing and estimates zero.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

/** A Task that does nothing. */
public final class EmptyTask implements Task {
    public static final EmptyTask INSTANCE = new EmptyTask();

    private EmptyTask() {
    }

    /**
     * Undo is always possible because run changes nothing.
     */
    public boolean canUndo() {
        return true;
    }

    public int getEst() {
        return 0;
    }

    public void undo() {
    }

    public void run() {
    }
}
