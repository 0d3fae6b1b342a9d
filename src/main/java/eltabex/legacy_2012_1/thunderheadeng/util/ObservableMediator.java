package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Observable;

/**
 * An Observable that others can mark changed, so a class can hand out observation without
 * extending Observable itself.
 */
public class ObservableMediator extends Observable
{
	@Override
	public synchronized void setChanged()
	{
		// Observable.setChanged is protected; making it public lets other classes mark a change
		// before notifyObservers.
		super.setChanged();
	}
}
