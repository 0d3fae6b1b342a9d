package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.INamed;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.theUtil;

/**
 * <p>Renames objects so they have valid names in the target domain.</p>
 *
 * <p><b>State:</b></p>
 * <p>On construction, only the target domain and the objects are specified; the new names
 * are computed on the first call to {@link #run()};
 * thereafter, the old and new names are swapped for easy undo-redo.</p>
 *
 * @param <V> The named object type.
 *
 *
 */
public class AutoRenameTask<V extends INamed> extends AUndoableTask
{
    private final PyroMod d_targetDomain;
    private final INamed[] d_objects;
    private String[] d_names;

    /**
     * <p>Creates a new auto-rename task for given variable objects. The new names
     * are computed on the first call to {@link #run()}.</p>
     *
     * @param targetDomain The target domain where newly renamed objects will be compared
     * to check for uniqueness.
     * @param objs A varargs list of objects to rename.
     */
    @SuppressWarnings("unchecked")
    public AutoRenameTask(PyroMod targetDomain, V... objs)
    {
        this(targetDomain, Arrays.asList(objs));
    }

    /**
     * <p>Creates a new auto-rename task for a given list of objects. The new names
     * are computed on the first call to {@link #run()}.</p>
     *
     * @param targetDomain The target domain against which newly renamed objects will be compared to check for uniqueness.
     * @param objs The objects to rename.
     */
    public AutoRenameTask(PyroMod targetDomain, Collection<? extends V> objs)
    {
        d_targetDomain = targetDomain;
        // The objects are copied to an array at construction, so later changes to the source
        // collection have no effect.
        d_objects = objs.toArray(new INamed[objs.size()]);
    }

    /**
     * <p>Undo the rename operation.</p>
     */
    @Override
    public void undo()
    {
        rename();
    }

    /**
     * <p>Performs the rename. The first time it computes the target names to
     * assign to the objects before performing the rename. Domain updates are
     * paused during the rename process.</p>
     */
    @Override
    public void run()
    {
        if (d_names == null)
        {
            // Names are generated once, against the target domain's state at the first run, and
            // d_names stays index-aligned with d_objects.
            List<String> names = d_targetDomain.getNames().generateValidNames(Arrays.asList(d_objects), false);
            d_names = theUtil.toArray(names, String.class);
        }

        // After each rename, d_names holds the previous names, so undo and redo both call rename
        // to swap names back and forth.
        rename();
    }

    //--------------------------------------------------------------------------

    private void rename()
    {
        d_targetDomain.pauseUpdates();

        for (int m = 0; m < d_objects.length; ++m)
        {
            String oldName = d_objects[m].getName();
            String newName = d_names[m];
            // This swap is the reason the same method serves as both run and undo.
            d_names[m] = oldName; // Swap name states for next invocation
            d_objects[m].setName(newName);
        }

        d_targetDomain.resumeUpdates();
    }
}
