package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Task;

/**
 * Shows only the given objects: every other geometry source in the model is hidden and the given
 * ones are made visible. Each object's previous visibility is kept for undo.
 */
public class FilterGeomTask implements Task {
    private final PyroMod d_mediator;
    private final Set<IPyroGeomSrc> d_shownObjs;
    private boolean[] d_oldVisible;
    private List<IPyroGeomSrc> d_allObjs;

    public FilterGeomTask(PyroMod med, Collection<? extends IPyroGeomSrc> shown) {
        d_mediator = med;
        // Identity set: only the very instances given count as shown, not merely equal objects.
        d_shownObjs = new IdentityHashSet<>(shown);
    }

    @Override
    public boolean canUndo() {
        return true;
    }

    @Override
    public void undo() {
        // undo must follow run; the snapshot and the flags are matched by position in the list.
        d_mediator.pauseUpdates();

        int count = 0;
        for (IPyroGeomSrc o : d_allObjs) {
            o.setVisible(d_oldVisible[count]);
            ++count;
        }

        // The snapshot is dropped after use; running the task again takes a fresh one.
        d_oldVisible = null;
        d_allObjs = null;

        d_mediator.resumeUpdates();
    }

    @Override
    public int getEst() {
        return 0;
    }

    @Override
    public void run() {
        // The snapshot is taken at run time, so geometry added later is not affected by undo.
        d_allObjs = new ArrayList<>(d_mediator.getAllGeom());
        d_oldVisible = new boolean[d_allObjs.size()];

        // Updates are paused after the snapshot is taken, so all visibility changes fall into one
        // paused span.
        d_mediator.pauseUpdates();
        int count = 0;

        for (IPyroGeomSrc o : d_allObjs) {
            d_oldVisible[count] = o.isVisible();
            // Objects given as shown that are not in the model are ignored.
            o.setVisible(d_shownObjs.contains(o));
            ++count;
        }

        d_mediator.resumeUpdates();
    }
}
