package eltabex.domain.tasks;

import thunderheadeng.util.AUndoableTask;

/**
 * <p>Superclass for a variety of tasks that replace a reference as an updatable property
 * of an object with another reference. The old reference is remembered and can be restored
 * in the {@link #undo} method.</p>
 *
 * @param <T> The reference value type.
 *
 */
public abstract class AReplaceRefTask<T> extends AUndoableTask
{
    /**
     * Both values are fixed at construction, so repeated undo and run swap between the same two
     * references.
     */
    private final T d_old, d_repl;

    /**
     * <p>Subclass hook for setting the associated property of client objects.</p>
     *
     * @param val The replacement value.
     */
    protected abstract void set(T val);

    /**
     * <p>Constructs a task that replaces {@code old}'s associated property with {@code repl}.</p>
     *
     * @param old The old value.
     * @param repl The replacement value to be installed.
     */
    @SuppressWarnings("unchecked")
    public AReplaceRefTask(Object old, Object repl)
    {
        // Unchecked casts; a wrong type surfaces only later, inside the subclass's set.
        d_old = (T)old;
        d_repl = (T)repl;
    }

    /**
     * <p>Undoes the change by replacing the object's property with the saved original value.</p>
     */
    @Override
    public void undo()
    {
        set(d_old);
    }

    /**
     * <p>Redoes the change by replacing the object's property with the saved replacement value.</p>
     */
    @Override
    public void run()
    {
        set(d_repl);
    }
}
