/*
 * Undoable task that makes one view the active view of a domain. It records the view that was
 * active before so that undo can restore it.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.view.View;

import thunderheadeng.util.AUndoableTask;

public class SetActiveViewTask extends AUndoableTask {
    private final PyroMod d_domain;
    private View d_oldView;
    private View d_newView;

    public SetActiveViewTask(PyroMod domain, View newView) {
        d_domain = domain;
        d_newView = newView;
    }

    @Override
    public void run() {
        // Captured when run is called, not in the constructor, so a redo records whatever view was
        // active just before it.
        d_oldView = d_domain.getViews().getActiveView();
        d_domain.getViews().setActiveView(d_newView);
    }

    @Override
    public void undo() {
        d_domain.getViews().setActiveView(d_oldView);
    }
}
