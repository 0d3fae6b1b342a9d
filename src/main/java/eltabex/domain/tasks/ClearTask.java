package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;

/**
 * <p>Clears all elements from a composite.</p>
 *
 * <p><b>Implementation:</b></p>
 * <p>Stores the group to clear on construction; {@link #run()} saves its
 * current elements and then clears them. Undo restores the contents.</p>
 *
 * <p>Updates are paused during the operation.</p>
 *
 */
public class ClearTask<T extends IPyroObject> extends AUndoableTask
{
    private final Composite<T> d_group;
    private List<T> d_removed;

    /**
     * <p>Constructs a task to clear contents of a composite.</p>
     *
     * @param group The target whose contents to clear.
     */
    public ClearTask(Composite<T> group)
    {
         d_group = group;
         d_removed = null;
    }

    /**
     * <p>Restores the group's contents saved by {@link #run}.</p>
     *
     * @see #run
     */
    @Override
    public void undo()
    {
        d_group.pauseUpdates();
        // d_removed is restored in its saved member order; this needs a prior run, or d_removed is
        // null.
        d_group.addAll(d_removed);
        d_removed = null;
        d_group.resumeUpdates();
    }

    /**
     * <p>Removes all members of the group. Suspends updates
     * while it is running.</p>
     *
     * @see #undo
     */
    @Override
    public void run()
    {
        d_group.pauseUpdates();
        // A snapshot is taken before clearing, since getMembers may be the live list that clear
        // empties.
        d_removed = (List<T>) new ArrayList<IPyroObject>(d_group.getMembers());
        d_group.clear();
        d_group.resumeUpdates();
    }
}
