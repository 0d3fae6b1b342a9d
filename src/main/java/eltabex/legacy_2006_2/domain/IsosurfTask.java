/*
 * Rebuilds the model's isosurface list from dialog-style settings. run pauses updates on the
 * mediator, clears its IsofList, then adds one IsofRecord for each enabled quantity flag. Each
 * record is built from that quantity's value vector and quantity string. All records share one
 * optional write interval. The task cannot be undone.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Represents the write isosurfaces task in EltaBex.
 */
public class IsosurfTask implements Task {

	private final PyroMod d_mediator;

	// each quantity
	private final boolean d_density;
	private final boolean d_temp;
	private final boolean d_hrrpuv;
	private final boolean d_mixFrac;
	private final boolean d_specFWI;

	// each isosurface value vector
	private final Vector d_densityVals;
	private final Vector d_tempVals;
	private final Vector d_hrrpuvVals;
	private final Vector d_fracVals;
	private final double d_fileWriteInterval;

	private final Unit d_timeUnit;

	// the quantities of each
	private final String d_quantity1;
	private final String d_quantity2;
	private final String d_quantity3;
	private final String d_quantity4;

	/**
	 * The quantity strings pair with the flags in order: quantity1 with density, quantity2 with
	 * temp, quantity3 with hrrpuv and quantity4 with mixFrac. The vectors are stored as passed.
	 */
	public IsosurfTask(PyroMod mediator, boolean density, boolean temp, boolean hrrpuv, boolean mixFrac, boolean specFWI,
		Vector densityVals, Vector tempVals, Vector hrrpuvVals, Vector fracVals, double fileWriteInterval, Unit timeUnit,
		String quantity1, String quantity2, String quantity3, String quantity4) {

		d_mediator = mediator;
		d_density = density;
		d_temp = temp;
		d_hrrpuv = hrrpuv;
		d_mixFrac = mixFrac;
		d_specFWI = specFWI;
		d_densityVals = densityVals;
		d_tempVals = tempVals;
		d_hrrpuvVals = hrrpuvVals;
		d_fracVals = fracVals;
		d_fileWriteInterval = fileWriteInterval;
		d_timeUnit = timeUnit;
		d_quantity1 = quantity1;
		d_quantity2 = quantity2;
		d_quantity3 = quantity3;
		d_quantity4 = quantity4;
	}

	/**
	 * Since the list is cleared and refilled in place, no undo state is kept, and undo does
	 * nothing.
	 */
	public boolean canUndo() {
		return false;
	}

	public void undo() {
	}

	public int getEst() {
		return Task.SHORT;
	}

	public void run() {
		d_mediator.pauseUpdates();

		// dtsam stays null unless d_specFWI is set, so records then carry no write interval.
		UnitDouble dtsam = null;
		IsofList il = d_mediator.getIsofList();

		// clear all
		il.taskClear().run();

		if (d_specFWI) {
			dtsam = new UnitDouble(d_fileWriteInterval, d_timeUnit);
		}

		if (d_density) {
			String quantity = d_quantity1;
			IsofRecord rec = new IsofRecord(d_densityVals, quantity, dtsam);
			il.taskAdd(rec).run();
		}
		if (d_temp) {
			String quantity = d_quantity2;
			IsofRecord rec = new IsofRecord(d_tempVals, quantity, dtsam);
			il.taskAdd(rec).run();
		}
		if (d_hrrpuv) {
			String quantity = d_quantity3;
			IsofRecord rec = new IsofRecord(d_hrrpuvVals, quantity, dtsam);
			il.taskAdd(rec).run();
		}
		if (d_mixFrac) {
			String quantity = d_quantity4;
			IsofRecord rec = new IsofRecord(d_fracVals, quantity, dtsam);
			il.taskAdd(rec).run();
		}

		// This matches the pauseUpdates call at the start of run, so the clear and all the adds
		// happen between one pause and one resume.
		d_mediator.resumeUpdates();
	}
}
