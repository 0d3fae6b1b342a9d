package eltabex.legacy_2006_2.events;

import java.util.Collection;

import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSObject;

/**
 * Event about obstructions and other FDS objects. Added and removed objects are reported with the
 * composite they were added to or removed from; the other event types need no parent.
 */
public class FDSObjectDomainEvent extends PyroDomainEvent<FDSComposite, FDSObject> {

	/**
	 * No parent, for event types about the object itself rather than its place in a composite.
	 */
	public FDSObjectDomainEvent(final FDSObject obj, final int eventType) {
		super(obj, FDSObject.class, eventType);
	}

	/**
	 * Reports several objects in one event instead of one event for each.
	 */
	public FDSObjectDomainEvent(final Collection<? extends FDSObject> objs, final int eventType) {
		super(objs, FDSObject.class, eventType);
	}

	public FDSObjectDomainEvent(final FDSComposite parent, final FDSObject child, final int eventType) {
		super(parent, child, FDSObject.class, eventType);
	}

	public FDSObjectDomainEvent(final FDSComposite parent, final Collection<? extends FDSObject> children,
			final int eventType) {
		super(parent, children, FDSObject.class, eventType);
	}
}
