/*
 * Shows a trip-flag integer as two check boxes, one for latching and one for the initial state.
 * `load` decodes the bits through the `TripFlags` helpers, and `save` rebuilds the integer from
 * the boxes. The constructor starts from `TripFlags.LATCH`.
 */
package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.domain.devices.TripFlags;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;

public class TripFlagsPanel extends guiPanel
{
	private static final long serialVersionUID = -7791514091886585215L;
	private final guiCheckBox d_initStateCB  = new guiCheckBox(Intl.intl("Initially activated"));
	private final guiCheckBox d_latchCB      = new guiCheckBox(Intl.intl("Trigger only once"));
	
	public TripFlagsPanel()
	{
		load(TripFlags.LATCH);
		
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(d_latchCB, 0);
		gb.addRow(d_initStateCB, 0);
		gb.finalizeRows();
	}
	
	public void load(int tripFlags)
	{
		d_initStateCB.setSelected(TripFlags.initiallyOn(tripFlags));
		d_latchCB.setSelected(TripFlags.latch(tripFlags));
	}
	
	public int save()
	{
		// Bits are ORed in, so both boxes ticked give 3, only latch gives 1, and neither gives 0.
		int flags = 0;
		// initial state bit
		if (d_initStateCB.isSelected())
			flags |= 2;
		// latch bit
		if (d_latchCB.isSelected())
			flags |= 1;
		return flags;
	}
}
