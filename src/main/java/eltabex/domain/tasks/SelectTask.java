/*
 * Wraps a composite task so that, after its child tasks run, the selection in each domain is
 * replaced by a chosen set of objects. Undo reverses this in the opposite order. The saved
 * selection is put back first, and then the children are undone. When no objects to select are
 * set, only the child tasks run and undo.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;

import thunderheadeng.util.CompositeTask;

public class SelectTask extends CompositeTask<PyroMod> {
    private List<Object> d_oldSel = null;
    private Collection<?> d_objs = null;

    public SelectTask(PyroMod mediator) {
        super(mediator);
    }

    public SelectTask(PyroMod mediator, Object obj) {
        this(mediator, Arrays.asList(obj));
    }

    public SelectTask(PyroMod mediator, Collection<?> objs) {
        super(mediator);
        // The collection is copied here, unlike in setObjectsToSelect.
        d_objs = new ArrayList<>(objs);
    }

    public void setObjectsToSelect(Collection<?> objs) {
        // Stored by reference, so later changes made by the caller are seen when run is called.
        d_objs = objs;
    }

    @Override
    public void undo() {
        pauseUpdates();

        // Restoring the selection before super.undo keeps this step the reverse of run, where the
        // children run first.
        if (d_objs != null) {
            for (PyroMod mod : getDomains())
                mod.getSelectionModel().setSelection(d_oldSel);

            d_oldSel = null;
        }

        super.undo();
        resumeUpdates();
    }

    @Override
    public void run() {
        pauseUpdates();
        // The children run before the selection is captured, so the saved selection is the one
        // that held just after they ran.
        super.run();

        if (d_objs != null) {
            for (PyroMod mod : getDomains()) {
                d_oldSel = new ArrayList<>(mod.getSelectionModel().getSelection());
                mod.getSelectionModel().setSelection(d_objs);
            }
        }

        resumeUpdates();
    }
}
