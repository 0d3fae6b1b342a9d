// Stand-in for the maker's thunderheadeng library (not available): java.util.Observable that can also hold observers weakly.
package thunderheadeng.util;

import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Subclasses call setChanged() and then tryFireNotification(arg) to notify the observers.
 */
@SuppressWarnings("deprecation")
public class theObservable extends Observable
{
	private Set<Observer> d_weakObservers;

	/** Adds an observer held only weakly: it stops being notified once nobody else references it. */
	public synchronized void addWeakObserver(Observer o)
	{
		if (d_weakObservers == null)
			d_weakObservers = Collections.newSetFromMap(new WeakHashMap<Observer, Boolean>());
		d_weakObservers.add(o);
	}

	@Override
	public synchronized void deleteObserver(Observer o)
	{
		// An observer registered weakly is removed only from the weak set.
		if (d_weakObservers == null || !d_weakObservers.remove(o))
			super.deleteObserver(o);
	}

	/**
	 * If a change is pending, notifies the strong observers, then the weak ones, and returns
	 * true.
	 */
	protected boolean tryFireNotification(Object arg)
	{
		if (!hasChanged())
			return false;
		super.notifyObservers(arg);
		Observer[] weak;
		synchronized (this)
		{
			weak = d_weakObservers != null ? d_weakObservers.toArray(new Observer[0]) : new Observer[0];
		}
		for (Observer o : weak)
			o.update(this, arg);
		return true;
	}
}
