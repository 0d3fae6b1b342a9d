package eltabex.domain.tasks;

import java.awt.Color;

import eltabex.PyroMod;
import eltabex.domain.geom.IHole;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.AUndoableTask;

/**
 * Swaps a hole's geometry and colors; each run stores the values it replaced, so undo is the same
 * swap.
 */
public class SetHoleGeomTask extends AUndoableTask {
    private final IHole d_hole;
    private IGeomNode d_newGeom;
    private Color[] d_newColors;

    public SetHoleGeomTask(IHole hole, IGeomNode newGeom, Color[] newColors) {
        d_hole = hole;
        // Baked once here, so repeated redo runs reuse the same node.
        d_newGeom = newGeom.bakeIfRecommended();
        d_newColors = newColors;
    }

    @Override
    public void run() {
        IGeomNode newGeom = d_newGeom;
        Color[] newColors = d_newColors;
        // After this swap the fields hold the values to restore, which is why undo calls run.
        d_newGeom = d_hole.getGeom();
        d_newColors = d_hole.getColors();

        // A hole with no domain is updated without pausing notifications.
        if (d_hole.getDomain() != null)
            ((PyroMod) d_hole.getDomain()).pauseUpdates();

        d_hole.setGeom(newGeom);
        d_hole.setColors(newColors);

        if (d_hole.getDomain() != null)
            ((PyroMod) d_hole.getDomain()).resumeUpdates();
    }

    @Override
    public void undo() {
        run();
    }
}
