package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.View;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;

/**
 * <p>Task that inserts a set of model objects into another object.</p>
 *
 * <p><b>Specification:</b></p>
 * <p>The object(s) are added to the parent, with updates suspended in the domain as the addition is taking place.
 * While a collection of objects may be inserted, they must share a common parent.</p>
 *
 * <p>The parent's domain is cast to {@link PyroMod}, so the parent must lie in a {@link PyroMod} domain.</p>
 *
 * <p>The task stores the parent and copies the objects as a list or as a single object if only one
 * is provided. It performs a {@code TVEntryPoint.add} to insert the objects into its parent. On {@link #undo},
 * it performs {@code TVEntryPoint.remove} in inverse order.</p>
 *
 * <p><b>State:</b></p>
 * <p>No values are computed at construction. If the added objects contain a {@link View}, the first call to
 * {@link #run()} stores the active view; then it calls {@code TVEntryPoint.add} to place the objects in the
 * parent. {@link #undo()} performs the reverse operations.</p>
 *
 *
 * @param <V> The subtype of target objects to add.
 *
 */
public class AddTask<V extends IPyroObject> extends AUndoableTask
{
    // A single object, or an ArrayList of objects
    private final Object d_objs;
    private final IPyroObject d_parent;
    private View d_prevActiveView;

    /**
     * <p>Constructs a task to insert a child object into its parent.</p>
     *
     * @param parent The parent where obj will be inserted.
     * @param objs The varargs of objects to insert into parent.
     */
    @SuppressWarnings("unchecked")
    public AddTask(IPyroObject parent, V... objs)
    {
        this(parent, Arrays.asList(objs));
    }

    /**
     * <p>Constructs a task to insert children objects into their parent.</p>
     *
     * @param parent The parent where objs will be inserted.
     * @param objs The collection of objects to insert into the parent.
     */
    @SuppressWarnings("unchecked")
    public AddTask(IPyroObject parent, Collection<? extends V> objs)
    {
        d_parent = parent;
        // Same single-or-list storage as ACompositeTask. An empty collection becomes an empty
        // list, so run and undo do nothing apart from pausing.
        d_objs = (objs.size() == 1) ? objs.iterator().next() : new ArrayList<>(objs);
    }

    /**
     * <p>Gets the list of target objects to be inserted into the parent.</p>
     */
    @SuppressWarnings("unchecked")
    public List<? extends V> getObjects()
    {
        // Arrays.asList returns a fixed-size list; callers must not add to or remove from it.
        return (d_objs instanceof ArrayList) ? (ArrayList<V>)d_objs : Arrays.asList((V)d_objs);
    }

    /**
     * <p>Returns the domain associated with this task's parent.</p>
     */
    @SuppressWarnings("unchecked")
    protected PyroMod getDomain()
    {
        // The parent must belong to a PyroMod domain, otherwise this cast fails.
        return d_parent.getDomain();
    }

    /**
     * <p>Return the task's parent.</p>
     */
    protected IPyroObject getParent()
    {
        return d_parent;
    }

    /**
     * <p>Suspend updates for {@link #getDomain()} if not null.</p>
     *
     * @see #resumeUpdates
     */
    protected void pauseUpdates()
    {
        PyroMod domain = getDomain();

        if (domain != null)
            domain.pauseUpdates();
    }

    /**
     * <p>Resume updates for {@link #getDomain()} if not null.</p>
     *
     * @see #pauseUpdates
     */
    protected void resumeUpdates()
    {
        PyroMod domain = getDomain();

        if (domain != null)
            domain.resumeUpdates();
    }

    /**
     * <p>Reverses this task's action by removing the objects from the parent,
     * and restoring active view to the value in effect before the first {@code run()}.
     * Suspends updates while it is running.</p>
     *
     * <p><b>Note:</b></p>
     * <p>Removal is performed in reverse list order, which removes
     * the last object first.</p>
     *
     * @see #run
     */
    @SuppressWarnings("unchecked")
    @Override
    public void undo()
    {
        pauseUpdates();
        final List<? extends V> objs = getObjects();
        // Objects are removed last-first, the reverse of the order run adds them in.
        for (int m = objs.size() - 1; m >= 0; m--)
            remove(d_parent, objs.get(m));

        // Restore the prior active view, if non-null
        if (d_prevActiveView != null)
            getDomain().getViews().setActiveView(d_prevActiveView);

        resumeUpdates();
    }

    /**
     * <p>Inserts the task objects into the parent. The first time
     * {@code run()} is invoked, it also records the active view prior
     * to adding new objects, so that {@link #undo()} can restore it.</p>
     *
     * <p><b>Notes:</b></p>
     * <p>The active view is recorded only once, so repeated undo-redo still
     * restores the active view to its state prior to the first {@code run()}.</p>
     *
     * <p>Active view recording is performed only if the objects being added
     * contain a {@link View}.</p>
     *
     * @see #undo
     */
    @Override
    public void run()
    {
        pauseUpdates();

        // The active view is recorded once, before the objects are added, because adding a View
        // may change which view is active.
        if ((d_prevActiveView == null) &&
                (getDomain() != null) &&
                !Hierarchy.flatten(getObjects(), View.class).isEmpty())
            d_prevActiveView = getDomain().getViews().getActiveView();

        for (V obj : getObjects())
        {
            add(d_parent, obj);
        }

        resumeUpdates();
    }

    /**
     * <p>Removes the object from the task's parent through its tree-view entry point.
     * This method is a hook to let subclasses do something
     * different with the specified object.</p>
     *
     * @param parent The parent object from which to remove obj.
     * @param obj The object to remove from the parent.
     */
    protected void remove(IPyroObject parent, V obj)
    {
        // The parent argument is ignored and d_parent is always used; overriders should keep to
        // the same parent.
        TVEntryPoints.ep(d_parent).remove(d_parent, obj);
    }

    /**
     * <p>Adds the object to the task's parent through its tree-view entry point.
     * This method is a hook to let subclasses do something
     * different with the specified object.</p>
     *
     * @param parent The parent object to where obj will be added.
     * @param obj The object to be added.
     */
    protected void add(IPyroObject parent, V obj)
    {
        boolean added = TVEntryPoints.ep(d_parent).add(d_parent, obj);
        // The add result is checked only when assertions are enabled. Without them, a refused add
        // is silently ignored.
        assert added;
    }
}
