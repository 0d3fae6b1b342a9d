package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;

/**
 * <p>Undo-able task implementation that changes the order of
 * the children in a target {@link IPyroObject},
 * using the provided callback to specify the new order. The callback
 * parameter is the collection of the target's members, and it returns
 * a (potentially transformed) version of the input. The object order is
 * set to whatever order the callback returns.</p>
 *
 * <p><b>State:</b></p>
 * <p>The object order changes in {@link #run()} by storing the
 * initial order, then invoking the callback to get the new order.
 * On {@link #undo()}, the target is reset to its order before {@link #run()}.</p>
 *
 * <p><b>Specification:</b></p>
 * <p>On each invocation of {@link #run()}, the callback is invoked
 * with the current members of the target. The return from the callback
 * is then taken as the new member order. On {@link #undo()}, the original
 * order is restored.</p>
 *
 *
 */
public class ChangeOrderTask extends AUndoableTask
{

    private final IPyroObject d_target;

    private List<IPyroObject> d_originalOrder;

    private final UnaryOperator<Collection<? extends IPyroObject>> d_reorder;

    /**
     * Constructs the task to reorder the members of the specified target
     * using the given callback.
     *
     * @param target The object whose members will be reordered.
     * @param reorder The order callback.
     */
    public ChangeOrderTask(IPyroObject target, UnaryOperator<Collection<? extends IPyroObject>> reorder)
    {
        d_target = target;
        d_originalOrder = null;
        d_reorder = reorder;
    }

    //--------------------------------------------------------------------------

    private void changeUpdates(boolean pause)
    {
        // A target without a domain is reordered with no update pausing.
        PyroMod domain = d_target.getDomain();

        if (domain != null)
            if (pause)
                domain.pauseUpdates();
            else
                domain.resumeUpdates();
    }

    /**
     * Restores the original order prior to {@link #run run}.
     */
    @Override
    public void undo()
    {
        changeUpdates(true);
        // This relies on run having been called first; otherwise d_originalOrder is null.
        TVEntryPoints.ep(d_target).reorder(d_target, d_originalOrder);
        d_originalOrder = null;
        changeUpdates(false);
    }

    /**
     * Sets the member order of the target according to the callback.
     */
    @Override
    public void run()
    {
        changeUpdates(true);
        // The current members are copied before the callback runs, so an in-place reorder by the
        // callback cannot change the saved order.
        d_originalOrder = new ArrayList<>(d_target.getMembers());
        // The callback runs again on each redo, so it should give the same result for the same
        // members.
        Collection<? extends IPyroObject> newOrder = d_reorder.apply(d_target.getMembers());
        TVEntryPoints.ep(d_target).reorder(d_target, newOrder);
        changeUpdates(false);
    }
}
