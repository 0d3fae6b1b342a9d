// Stand-in for the maker's thunderheadeng library (not available): base implementation of
// IDomainObject, with helpers that raise added/removed/changed events in the object's domain.
package thunderheadeng.gui;

import java.util.Collection;

/**
 * Every helper does nothing (and returns false) while the object has no domain, so detached
 * objects and clones can call them safely.
 *
 * @param <T> type of the domain
 */
public class ADomainObject<T extends Mediator> implements IDomainObject<T>, Cloneable
{
	/** Not saved: after reading, the domain is null until setDomain is called again. */
	private transient T d_domain;


	@Override
	public T getDomain()
	{
		return d_domain;
	}


	/** Sets the domain; null detaches the object. */
	@Override
	public void setDomain(T owner)
	{
		d_domain = owner;
	}


	/** A clone is free: it has no domain. */
	@Override
	public Object clone()
	{
		try
		{
			@SuppressWarnings("unchecked")
			ADomainObject<T> clone = (ADomainObject<T>) super.clone();
			clone.d_domain = null;
			return clone;
		}
		catch(CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}


	/** @return true if this object has a domain and the domain is listening */
	public boolean isListening()
	{
		return d_domain != null && d_domain.isListening();
	}


	public void pauseUpdates()
	{
		if(d_domain != null)
			d_domain.pauseUpdates();
	}


	public void pauseUpdates(boolean listenToEvents)
	{
		if(d_domain != null)
			d_domain.pauseUpdates(listenToEvents);
	}


	public boolean resumeUpdates()
	{
		return d_domain != null && d_domain.resumeUpdates();
	}


	public boolean willFireOnResume()
	{
		return d_domain != null && d_domain.willFireOnResume();
	}


	/** Tells the listeners of the domain that the object has been added to the domain. */
	public boolean addedEvt(Object obj)
	{
		return d_domain != null && d_domain.getEvents().added(obj);
	}


	public boolean addedEvt(Object... objs)
	{
		return d_domain != null && d_domain.getEvents().added(objs);
	}


	public boolean addedEvt(Collection<?> objs)
	{
		return d_domain != null && d_domain.getEvents().added(objs);
	}


	/** Tells the listeners of the domain that the object has been removed from the domain. */
	public boolean removedEvt(Object obj)
	{
		return d_domain != null && d_domain.getEvents().removed(obj);
	}


	public boolean removedEvt(Object... objs)
	{
		return d_domain != null && d_domain.getEvents().removed(objs);
	}


	public boolean removedEvt(Collection<?> objs)
	{
		return d_domain != null && d_domain.getEvents().removed(objs);
	}


	/**
	 * Tells the listeners of the domain that this object has changed.
	 * @param changes what changed (event keys)
	 */
	public boolean changedEvt(Object... changes)
	{
		return d_domain != null && d_domain.getEvents().changed(this, changes);
	}


	/** Tells the listeners of the domain that obj has changed. */
	public boolean changedEvt(IDomainObject<T> obj, Object... changes)
	{
		return d_domain != null && d_domain.getEvents().changed(obj, changes);
	}


	/** Tells the listeners of the domain that the objects have changed. */
	public boolean changedEvt(Collection<?> objs, Object... changes)
	{
		return d_domain != null && d_domain.getEvents().changed(objs, changes);
	}
}
