package eltabex.domain.tasks;

import java.awt.Color;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.AUndoableTask;

/**
 * Swaps an obstruction's geometry, surfaces and colors; each run keeps the replaced values, so
 * undo is the same swap.
 */
public class SetObstGeomTask extends AUndoableTask {
    private final IObstruction d_obst;
    private IGeomNode d_newGeom;
    private Surface[] d_newSurfs;
    private Color[] d_newColors;

    public SetObstGeomTask(IObstruction obst, IGeomNode newGeom, Surface[] newSurfs,
            Color[] newColors) {
        d_obst = obst;
        // Baked once at construction, so redo runs do not bake again.
        d_newGeom = newGeom.bakeIfRecommended();
        d_newSurfs = newSurfs;
        d_newColors = newColors;
    }

    @Override
    public void run() {
        IGeomNode newGeom = d_newGeom;
        Surface[] newSurfs = d_newSurfs;
        Color[] newColors = d_newColors;
        // All three old values are read before any setter runs, so every one of them is the state
        // from before the change.
        d_newGeom = d_obst.getGeom();
        d_newSurfs = d_obst.getSurfaces();
        d_newColors = d_obst.getColors();

        // Domain-less obstructions get their setters called without a pause.
        if (d_obst.getDomain() != null)
            ((PyroMod) d_obst.getDomain()).pauseUpdates();

        // Updates are paused, so listeners see the geometry, colors and surfaces change as one
        // update when they resume.
        d_obst.setGeom(newGeom);
        d_obst.setColors(newColors);
        d_obst.setSurfaces(newSurfs);

        if (d_obst.getDomain() != null)
            ((PyroMod) d_obst.getDomain()).resumeUpdates();

    }

    @Override
    public void undo() {
        run();
    }
}
