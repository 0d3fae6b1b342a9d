/*
 * Task that sends one domain event to every PyroMod in the given collection. run and undo both
 * resend the same event, so undoing repeats the notification rather than reversing it.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class FireEventTask implements Task
{
	private final IDomainEvent d_event;
	private final Collection<PyroMod> d_domains;

	public FireEventTask(Collection<PyroMod> domains, IDomainEvent event)
	{
		d_event = event;
		d_domains = domains;
	}

	@Override
	public boolean canUndo()
	{
		return true;
	}

	@Override
	public int getEst()
	{
		return Task.SHORT;
	}

	@Override
	public void undo()
	{
		fireEvent();
	}

	@Override
	public void run()
	{
		fireEvent();
	}

	private void fireEvent()
	{
		for (PyroMod mod : d_domains)
		{
			mod.fireDomainEvent(d_event);
		}
	}
}
