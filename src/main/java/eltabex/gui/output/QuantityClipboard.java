/*
 * Pastes quantities into a table only when the filter accepts them. For an object quantity, each
 * referenced object is swapped for the current model's object that TVEntryPoints reports as the
 * conflict under its category root, and the quantity is then rebuilt from the swapped objects. Any
 * failed lookup or check rejects the paste by returning false.
 */
package eltabex.gui.output;

import java.util.function.Predicate;

import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.guiTable;

/**
 * Table clipboard for quantities.
 * Maps pasted object references to the matching objects of the current
 * model and rejects quantities that fail the filter or type checks. 
 */
public class QuantityClipboard extends DefaultTableClipboard {
	private final Predicate<Quantity> filter;

	public QuantityClipboard(Predicate<Quantity> filter) {
		this.filter = filter;
	}

	@Override
	public boolean pasteObject(guiTable table, Object data, int pasteRow,
			int pasteCol) {
		if (!(data instanceof IQuantity)
				|| !filter.test(((IQuantity) data).get()))
			return false;

		IQuantity quant = (IQuantity) data;

		if (quant instanceof ObjectQuantity) {
			ObjectQuantity oq = (ObjectQuantity) quant;

			// The array is cloned so that replacing entries leaves the copied quantity's own array
			// unchanged.
			IPyroObject[] args = oq.objects.clone();

			for (int m = 0; m < args.length; ++m) {
				IPyroObject arg = args[m];

				Object root = TVEntryPoints.ep(arg).getCategoryRoot(EltaBex.getApp().getMediator(),
						arg);

				if (!(root instanceof IPyroObject))
					return false;

				Object conflict = TVEntryPoints.ep(root).getConflict(EltaBex.getApp().getMediator(),
						(IPyroObject) root, arg);

				// The replacement must exist, be of the required type at index m and pass that
				// index's type filter.
				if ((conflict == null) || !oq.quantity.requiredTypes[m].isInstance(
						conflict) || !oq.quantity.typeFilters[m].test(conflict))
					return false;

				args[m] = (IPyroObject) conflict;
			}

			quant = oq.quantity.create(args);
		}

		return super.pasteObject(table, quant, pasteRow, pasteCol);
	}
}
