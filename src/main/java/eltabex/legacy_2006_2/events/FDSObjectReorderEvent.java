package eltabex.legacy_2006_2.events;

import java.util.Set;

import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;

/**
 * Order change fired when objects are moved to a new position in the object tree: it names the
 * moved objects, the composite they were moved into and every composite whose members changed.
 */
public class FDSObjectReorderEvent extends FDSObjectDomainEvent {

	/**
	 * Empty when no composite gained or lost members.
	 */
	private final Set<FDSComposite> d_changedParents;
	private final FDSComposite d_target;
	private final Set<FDSObject> d_movedObjects;

	/**
	 * @param changedParents the composites that lost or gained members
	 * @param target the composite the objects were moved into
	 * @param movedObjects the objects that were moved
	 * @param changedObjects the moved objects together with the changed composites
	 */
	public FDSObjectReorderEvent(final Set<FDSComposite> changedParents, final FDSComposite target,
			final Set<FDSObject> movedObjects, final Set<FDSObject> changedObjects) {
		// The base object set is changedObjects, not movedObjects, so listeners that read only the
		// base objects also see the changed composites.
		super(changedObjects, OBJECT_ORDER_CHANGED);
		d_changedParents = changedParents;
		d_target = target;
		d_movedObjects = movedObjects;
	}

	/**
	 * The sets are returned exactly as passed in.
	 */
	public Set<FDSComposite> getChangedParents() {
		return d_changedParents;
	}

	public FDSComposite getTarget() {
		return d_target;
	}

	public Set<FDSObject> getMovedObjects() {
		return d_movedObjects;
	}

	/**
	 * A reorder carries its own details, so it is never merged with another event.
	 */
	@Override
	public MergeResult merge(final IDomainEvent nextEvent) {
		return MergeResult.keepBoth();
	}
}
