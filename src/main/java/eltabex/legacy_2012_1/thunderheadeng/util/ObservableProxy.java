package eltabex.legacy_2012_1.thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a proxy for objects that implement IObservable.
 * Changes made while paused are reported with a single
 * notification once resumed.
 */
public class ObservableProxy implements IObservable
{
	private final IObservable d_owner;
	
	// if the owner of this observable has state changes
	// while it's paused, only trigger an event once
	// all have been received.
	private boolean d_changed;
	private int d_pauseCounter;
	
	// The list of all the observers.
	private List<Object> d_observers;
	
	/**
	 * Create an observable proxy for an object.
	 * @param owner	The owner of this observable.
	 */
	public ObservableProxy( IObservable owner )
	{
		d_owner = owner;
		d_pauseCounter = 0;
		d_changed = false;
		d_observers = null;
	}
	
	public synchronized void addObserver( IObserver observer, boolean weakRef )
	{
		// Weak references let observers be collected without deregistering; they are skipped once
		// cleared.
		Object maybeRef = weakRef ? new WeakReference<IObserver>( observer ) : observer;
		if ( d_observers == null )
			d_observers = new ArrayList<Object>(5);
		d_observers.add( maybeRef );
	}

	public synchronized void deleteObserver( IObserver o )
	{
		if ( d_observers != null )
		{
			for ( Iterator<Object> it = d_observers.iterator(); it.hasNext(); )
			{
				Object next = it.next();
				if ( next instanceof WeakReference )
				{
					Object refobj = ((WeakReference)next).get();
					// Cleared references are dropped along the way; at most one entry matching
					// o is removed.
					if ( refobj == null )
						it.remove();
					else if ( refobj == o )
					{
						it.remove();
						break;
					}
				}
				else if ( next == o )
				{
					it.remove();
					break;
				}
			}
			
			if ( d_observers.isEmpty() )
				d_observers = null;
		}
	}

	public synchronized int countObservers()
	{
		return d_observers == null ? 0 : d_observers.size();
	}
	
	private synchronized void fireNotification( Object arg )
	{
		if ( d_observers != null )
		{
			// clone the observers, so that it is possible to remove
			// all the observers, from the update method without problems.
			Object[] observers = d_observers.toArray( new Object[ d_observers.size() ] );
			for ( Object obj : observers )
			{
				if ( obj instanceof WeakReference )
				{
					IObserver obs = ((WeakReference<IObserver>)obj).get();
					if ( obs != null )
						obs.update( d_owner, arg );
				}
				else
					((IObserver)obj).update( d_owner, arg );
			}
		}
	}
	
	/**
	 * Calls can nest; a notification is sent only once every pause has its resume.
	 */
	public void pause()
	{
		d_pauseCounter++;
	}
	
	public boolean resume()
	{
		d_pauseCounter--;
		assert d_pauseCounter >= 0;
		
		return tryFireNotification( null );
	}
	
	protected boolean tryFireNotification()
	{
		return tryFireNotification(null);
	}
	
	protected boolean tryFireNotification( Object objs )
	{
		// At most one notification is sent per change; setChanged while paused is held until the
		// last resume.
		if ( d_pauseCounter == 0 && d_changed )
		{
			fireNotification( objs );
			d_changed = false;
			return true;
		}
		return false;
	}
	
	public void setChanged( boolean changed )
	{
		d_changed = changed;
		tryFireNotification();
	}
}
