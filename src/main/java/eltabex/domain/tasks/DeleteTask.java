package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;

/**
 * <p>Deletes model objects from their parents, as given by
 * {@link IPyroObject#getParent()} at construction.</p>
 *
 */
public class DeleteTask extends AUndoableTask
{
    // Alternating parent, object pairs
    private IPyroObject[] d_deletions;

    /**
     * <p>Constructs a task to delete objects from their parents.</p>
     *
     * @param objs varargs list of IPyroObjects to delete from their parents.
     */
    public DeleteTask(IPyroObject... objs)
    {
        this(Arrays.asList(objs));
    }

    /**
     * <p>Constructs a task to delete objects from their parents.</p>
     *
     * @param objs Collection of IPyroObjects to delete from their parents.
     */
    public DeleteTask(Collection<? extends IPyroObject> objs)
    {
        d_deletions = new IPyroObject[objs.size() * 2];

        int i = 0;
        for (IPyroObject obj : objs)
        {
            // The parent is captured at construction; if the object moves before run, the removal
            // targets the stale parent.
            d_deletions[i++] = obj.getParent();
            d_deletions[i++] = obj;
        }
    }

    /**
     * <p>Returns the domain associated with this task's first parent.</p>
     */
    private PyroMod getDomain()
    {
        // Updates are paused only on the first parent's domain; the parents are assumed to share
        // it.
        return (d_deletions.length == 0) ? null : d_deletions[0].getDomain();
    }

    /**
     * <p>Suspend updates for {@link #getDomain()} if not null.</p>
     */
    private void pauseUpdates()
    {
        PyroMod domain = getDomain();
        if (domain != null)
            domain.pauseUpdates();
    }

    /**
     * <p>Resume updates for {@link #getDomain()} if not null.</p>
     */
    private void resumeUpdates()
    {
        PyroMod domain = getDomain();
        if (domain != null)
            domain.resumeUpdates();
    }

    /**
     * <p>Restores all objects to their original parents.</p>
     *
     * @see #run
     */
    @Override
    public void undo()
    {
        pauseUpdates();
        // The loop reads the pairs backwards, object before parent, so each pair is restored in
        // the reverse of the deletion order.
        for (int m = d_deletions.length - 1; m >= 0; ) // reverse order OK for restore
        {
            IPyroObject obj = d_deletions[m--];
            IPyroObject parent = d_deletions[m--];

            boolean added = TVEntryPoints.ep(parent).add(parent, obj);
            assert added;
        }
        resumeUpdates();
    }

    /**
     * <p>Removes the associated object(s) from their parents.</p>
     *
     * @see #undo
     */
    @Override
    public void run()
    {
        pauseUpdates();
        for (int m = 0; m < d_deletions.length; ) // forward order for delete
        {
            IPyroObject parent = d_deletions[m++];
            IPyroObject obj = d_deletions[m++];

            // The remove result is checked only when assertions are enabled.
            boolean removed = TVEntryPoints.ep(parent).remove(parent, obj);
            assert removed;
        }
        resumeUpdates();
    }
}
