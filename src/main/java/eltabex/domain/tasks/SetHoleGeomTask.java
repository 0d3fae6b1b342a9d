/*
 * Sets a hole's geometry and colors as one undoable step. run swaps the values held in the fields
 * with the hole's current ones, so the same method applies the change and, through undo, reverts
 * it.
 */
package eltabex.domain.tasks;

import java.awt.Color;

import eltabex.domain.geom.IHole;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.AUndoableTask;

public class SetHoleGeomTask extends AUndoableTask {
	private final IHole d_hole;
	private IGeomNode d_newGeom;
	private Color[] d_newColors;

	public SetHoleGeomTask(IHole hole, IGeomNode newGeom, Color[] newColors) {
		d_hole = hole;
		d_newGeom = newGeom.bakeIfRecommended();
		d_newColors = newColors;
	}

	@Override
	public void run() {
		// For example, with G2 in the field and the hole at G1, run sets G2 and keeps G1; undo
		// then sets G1 and keeps G2 again.
		IGeomNode newGeom = d_newGeom;
		Color[] newColors = d_newColors;

		// Create new undo data by storing current parameters.
		d_newGeom = d_hole.getGeom();
		d_newColors = d_hole.getColors();

		// Pause listeners while setting multiple properties
		if (d_hole.getDomain() != null)
			d_hole.getDomain().pauseUpdates();
		d_hole.setGeom(newGeom);
		d_hole.setColors(newColors);
		if (d_hole.getDomain() != null)
			d_hole.getDomain().resumeUpdates();
	}

	@Override
	public void undo() {
		run();
	}
}
