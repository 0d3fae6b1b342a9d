package eltabex.domain.tasks;

import java.awt.Color;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.AUndoableTask;

/**
 * Sets an obstruction's geometry, surfaces and colors together as one undoable step, using a swap.
 * Each run stores the obstruction's current values in the fields and applies the ones that were
 * held there, so undo simply runs again.
 */
public class SetObstGeomTask extends AUndoableTask {
	private final IObstruction d_obst;
	private IGeomNode d_newGeom;
	private Surface[] d_newSurfs;
	private Color[] d_newColors;

	public SetObstGeomTask(IObstruction obst, IGeomNode newGeom,
			Surface[] newSurfs, Color[] newColors) {
		d_obst = obst;
		// Geometry is baked once here, not on each run; surfaces and colors are kept as given.
		d_newGeom = newGeom.bakeIfRecommended();
		d_newSurfs = newSurfs;
		d_newColors = newColors;
	}

	@Override
	public void run() {
		IGeomNode newGeom = d_newGeom;
		Surface[] newSurfs = d_newSurfs;
		Color[] newColors = d_newColors;

		// Create new undo data by storing current parameters.
		d_newGeom = d_obst.getGeom();
		d_newSurfs = d_obst.getSurfaces();
		d_newColors = d_obst.getColors();

		// Pause listeners while setting multiple properties
		if (d_obst.getDomain() != null)
			d_obst.getDomain().pauseUpdates();
		d_obst.setGeom(newGeom);
		d_obst.setColors(newColors);
		d_obst.setSurfaces(newSurfs);
		if (d_obst.getDomain() != null)
			d_obst.getDomain().resumeUpdates();
	}

	@Override
	public void undo() {
		run();
	}
}
