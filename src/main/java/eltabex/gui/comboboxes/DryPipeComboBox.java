/*
 * Lists the device manager's dry pipes, with a None entry, and labels each pipe by its name
 * followed by its delay.
 */
package eltabex.gui.comboboxes;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.sprayers.DryPipe;

public class DryPipeComboBox extends PyroComboBox<DryPipe>
{
	private static final long serialVersionUID = -2267683109441052553L;

	public DryPipeComboBox(DeviceManager manager)
	{
		super(manager, Intl.intl("None"), DryPipe.class);
	}

	@Override
	protected String getObjName(IPyroObject manager, DryPipe val)
	{
		String name = super.getObjName(manager, val);
		
		// The localized format wraps the delay text, so a pipe named P1 shows as "P1 (<delay>
		// delay)".
		name += String.format(Intl.intl(" (%s delay)"), 
				val.getDelay().toString());
		
		return name;
	}

}
