package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.Task;

/**
 * <p>Superclass for composite tasks involving {@link IPyroObject}s that modify
 * their operation to respect the {@linkplain PyroMod#pauseUpdates() pauseUpdates}
 * mode of their domain.</p>
 *
 * <p><b>Specification:</b></p>
 * <p>If {@linkplain #getObjects() objs} is not empty, {@link #getDomain()} returns the
 * domain of the first object, and {@link #pauseUpdates()} / {@link #resumeUpdates()}
 * act on that domain.</p>
 *
 * @param <V> The IPyroObject subclass.
 *
 */
public abstract class ACompositeTask<V extends IPyroObject> implements Task
{
    // A single object, or an ArrayList of objects
    private final Object d_objs;

    /**
     * <p>Constructs a task operating on the given objects.</p>
     *
     * @param objs The varargs objects to perform the task on.
     */
    @SuppressWarnings("unchecked")
    public ACompositeTask(V... objs)
    {
        this(Arrays.asList(objs));
    }

    /**
     * <p>Constructs a task operating on the given objects.</p>
     *
     * @param objs The objects to perform the task on.
     */
    @SuppressWarnings("unchecked")
    public ACompositeTask(Collection<? extends V> objs)
    {
        // One object is stored bare and several as an ArrayList. Zero objects also give an empty
        // ArrayList, so the null branch in getObjects is only reached if the collection's single
        // element was null.
        d_objs = objs.size() == 1 ? objs.iterator().next() : new ArrayList<>(objs);
    }

    /**
     * <p>Return the objects associated with this task.</p>
     */
    @SuppressWarnings("unchecked")
    public Collection<? extends V> getObjects()
    {
        // A bare element that is itself an ArrayList would be misread as the list form, so V must
        // never be an ArrayList.
        return (d_objs instanceof ArrayList) ? (ArrayList<V>)d_objs
                : (d_objs == null ? Collections.EMPTY_LIST : Collections.singletonList((V)d_objs));
    }

    /**
     * <p>Return the domain associated with this task's objects.</p>
     */
    @SuppressWarnings("unchecked")
    protected PyroMod getDomain()
    {
        // Only the first object's domain is used, so all objects are assumed to share one PyroMod
        // domain.
        return getObjects().isEmpty() ? null : getObjects().iterator().next().getDomain();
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
}
