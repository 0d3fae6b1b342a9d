package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.util.Collection;

/**
 * Implementation of IDomainObject.
 *
 * @param T  Type of domain (usually Mediator or subclass).
 */
public class ADomainObject<T extends Mediator> implements IDomainObject<T>, Cloneable
{
  /**
   * Reference to the domain to which this is associated and within which
   * events etc. are thrown.
   *
   * Note that cloned objects do NOT have a persistent "owner".
   *
   * @see #getDomain()
   **/
  private transient T d_domain;

  /**
   * Get the associated domain used for event generation and pause policy.
   *
   * @return the current domain, or null if none was specified before.
   **/
  @Override
  public T getDomain()
  {
    // This field is transient, so after deserialization it is null until setDomain() is called
    // again.
    return d_domain;
  }

  /**
   * Sets the domain used for event generation and pause policy.
   * @param owner New domain, or null to remove the domain from this
   *       object.
   *
   * @see #getDomain()
   **/
  @Override
  public void setDomain(T owner)
  {
    d_domain = owner;
  }

  @Override
  /**
   * Clone of this ADomainObject returns a <b>free</b> copy, i.e., the new clone
   * has no domain.
   *
   * @return a clone of this object, detached from its original domain.
   */
  public Object clone()
  {
    try
    {
      ADomainObject clone = (ADomainObject) super.clone();

      // The shallow copy would otherwise share the owner; clearing it means events from the clone
      // reach no domain.
      clone.d_domain = null;

      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      // This branch should be unreachable, since the class implements Cloneable. With assertions
      // disabled, clone() returns null.
      assert false;
      return null;
    }
  }

  //=======//
  // helper functions

  /**
   * Returns true if this domain object has a domain and if the domain is listening.
   *
   * @return true if this domain object has a domain and if the domain is listening.
   */
  public boolean isListening()
  {
    // Every helper below returns false or does nothing when there is no domain, so detached
    // objects and clones can call them safely.
    if (d_domain != null)
      return d_domain.isListening();
    else
      return false;
  }

  /**
   * This pauses the domain's updates, if any; it has no effect without a domain.
   */
  public void pauseUpdates()
  {
    if (d_domain != null)
      d_domain.pauseUpdates();
  }

  /**
   *  Pauses updates of the domain, if any.
   * */
  public void pauseUpdates(boolean listenToEvents)
  {
    if (d_domain != null)
      d_domain.pauseUpdates(listenToEvents);
  }

  /**
   * This returns the domain's result, or false when there is no domain; the caller can't tell that
   * case apart from a false returned by the domain.
   */
  public boolean resumeUpdates()
  {
    if (d_domain != null)
      return d_domain.resumeUpdates();
    else
      return false;
  }

  /**
   * @return true if this domain object is associated with a domain
   *         and that domain's willFireOnResume() is true.
   */
  public boolean willFireOnResume()
  {
    return ( d_domain != null ) ? d_domain.willFireOnResume() : false;
  }

  /**
   * Inform listeners of this domain that an object has been added.
   *
   * Use this event for the case that a new element has been added to the domain,
   * regardless whether it will be displayed or used somewhere else.
   *
   * @param obj object that has been added to the domain.
   * @return the domain's result, or false if there is no domain.
   */
  public boolean addedEvt(Object obj)
  {
    return (d_domain != null) ? d_domain.getEvents().added(obj) : false;
  }

  /**
   * @see #addedEvt(Object)
   */
  public boolean addedEvt(Object... objs)
  {
    return (d_domain != null) ? d_domain.getEvents().added(objs) : false;
  }

  /**
   * @see #addedEvt(Object)
   */
  public boolean addedEvt(Collection<?> objs)
  {
    return (d_domain != null) ? d_domain.getEvents().added(objs) : false;
  }

  /**
   * Inform listeners of this domain that an object has been removed.
   *
   * Use this event for the case that an element is removed from the domain,
   * i.e. will no longer be displayed or used otherwise.
   *
   * @param obj object that has been removed from the domain.
   */
  public boolean removedEvt(Object obj)
  {
    return (d_domain != null) ? d_domain.getEvents().removed(obj) : false;
  }

  /**
   * @see #removedEvt(Object)
   */
  public boolean removedEvt(Object... objs)
  {
    return (d_domain != null) ? d_domain.getEvents().removed(objs) : false;
  }

  /**
   * @see #removedEvt(Object)
   */
  public boolean removedEvt(Collection<?> objs)
  {
    return (d_domain != null) ? d_domain.getEvents().removed(objs) : false;
  }

  /**
   * Inform listeners of a domain that object "this" has changed.
   *
   * This shall be used by members of a domain whose state has been changed.
   *
   * @param changes optional arguments what was changed (e.g. cursor position)
   *
   * @see #addedEvt
   * @see #removedEvt
   */
  public boolean changedEvt(Object... changes)
  {
    // The change is reported for this object. Use the IDomainObject overload to report it for
    // another object.
    return (d_domain != null) ? d_domain.getEvents().changed(this, changes) : false;
  }

  /**
   * Inform listeners of a domain that object "obj" has changed.
   *
   * @param obj object which has been modified
   * @param changes optional arguments what was changed (e.g. cursor position)
   */
  public boolean changedEvt(IDomainObject<T> obj, Object... changes)
  {
    return (d_domain != null) ? d_domain.getEvents().changed(obj, changes) : false;
  }

  /**
   * Inform listeners of a domain that objects "objs" have changed.
   *
   * @param objs objects which have been modified
   * @param changes optional arguments what was changed (e.g. cursor position)
   *
   * @see #changedEvt(IDomainObject, Object...)
   */
  public boolean changedEvt(Collection<?> objs, Object... changes)
  {
    return (d_domain != null) ? d_domain.getEvents().changed(objs, changes) : false;
  }
}
