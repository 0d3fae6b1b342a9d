package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.util.Set;

/**
 * If an object can belong to domains (and will probably also be listening
 * to and informing domains of changes), it should implement this
 * class.
 */
public interface IDomainObject<T extends Mediator>
{
    /**
     * Adds the object to a domain. To add a listener, the IDomainObject
     * has to go through the Mediator.
     */
    public void addDomain(T mediator);

    /**
     * Removing a domain the object does not belong to should do nothing.
     */
    public void removeDomain(T mediator);

    public Set<T> getDomains();
}
