package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.util.List;

/**
 * Event-based notification using observer pattern in situations where
 * synchronous callbacks implemented using the interfaces in this library
 * are not rich enough.
 * <p>
 * <em>Some definitions</em>: Here, we will define an
 * <em>IDomainEvent</em> as being a rich (domain-specific) event that
 * can be dispatched in order to allow other parts of the system to react.
 * It provides a mechanism for loose coupling. We will define an <em>IDomainListener</em>
 * as something that gets notified of such IDomainEvents.
 * The interaction between the two is facilitated through the
 * {@link Mediator} class.
 * 
 * @see Mediator
 * @see IDomainEvent
 */
public interface IDomainListener<T extends Mediator>
{
    /**
     * A listener will implement this function that will be called on it 
     * when the domain changes.
     * 
     * @param events A list of events that are sent to this listener.
     * 
     * @param domain The domain on which the event(s) occurred. Useful
     * if the listener is listening to more than one domain.
     */
    public void domainChanged(List<IDomainEvent> events, T domain);
}
