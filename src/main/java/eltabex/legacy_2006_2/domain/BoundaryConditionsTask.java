/*
 * Applies a batch of boundary-file output settings to the model's BNDF list, and the run cannot be
 * undone. The four lists are parallel by index m: a quantity name, an enable flag, a
 * SolidPhaseQuantityParam array, and an ArrayList of UnitDouble values. An enabled name gets a new
 * record or has its sampling interval set to the shared FWI, and then its extra params are
 * written. A disabled name has any existing record removed.
 */
package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class BoundaryConditionsTask implements Task {

	private final PyroMod d_mediator;
	private final List d_nameLst;
	private final List d_enableLst;
	private final List d_paramLst;
	private final List d_valueLst;
	private final UnitDouble d_FWI;

	public BoundaryConditionsTask(final PyroMod mediator, final List nameLst, final List enableLst,
			final List paramLst, final List valueLst, final UnitDouble FWI) {
		d_mediator = mediator;
		d_nameLst = nameLst;
		d_enableLst = enableLst;
		d_paramLst = paramLst;
		d_valueLst = valueLst;
		d_FWI = FWI;
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public void undo() {
	}

	@Override
	public int getEst() {
		return Task.SHORT;
	}

	@Override
	public void run() {
		// Updates stay paused for the whole loop and resume at the end, so the list changes arrive
		// as one batch.
		d_mediator.pauseUpdates();

		BNDFList list = d_mediator.getBNDFList();
		for (int m = 0; m < d_nameLst.size(); ++m) {
			BNDFRecord record = list.get((String) d_nameLst.get(m));

			if (((Boolean) d_enableLst.get(m)).booleanValue()) {
				if (record == null) {
					record = new BNDFRecord(d_FWI, (String) d_nameLst.get(m));
					// The add task runs at once, so the new record is in the list before its
					// params are set.
					list.taskAdd(record).run();
				}
				else {
					record.setDTSam(d_FWI);
				}

				SolidPhaseQuantityParam[] params = (SolidPhaseQuantityParam[]) d_paramLst.get(m);
				ArrayList values = (ArrayList) d_valueLst.get(m);
				// values is matched to params by position and needs at least params.length
				// entries.
				for (int n = 0; n < params.length; ++n) {
					UnitDouble value = (UnitDouble) values.get(n);
					record.setExtraParam(params[n].getName(), value, params[n].getUnitType());
				}
			}
			else if (record != null) {
				list.taskRemove(record, null).run();
			}
		}

		d_mediator.resumeUpdates();
	}

}
