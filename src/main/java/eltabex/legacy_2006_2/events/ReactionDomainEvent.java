package eltabex.legacy_2006_2.events;

import java.util.Collection;

import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.ReactionList;

/**
 * Event about reactions. Added and removed reactions are reported with the ReactionList holding them.
 */
public class ReactionDomainEvent extends PyroDomainEvent<ReactionList, Reaction> {

	public ReactionDomainEvent(final Reaction reaction, final int eventType) {
		super(reaction, Reaction.class, eventType);
	}

	/**
	 * Several reactions in one event carry no ReactionList; only the single-reaction form names
	 * the list holding it.
	 */
	public ReactionDomainEvent(final Collection<? extends Reaction> reactions, final int eventType) {
		super(reactions, Reaction.class, eventType);
	}

	public ReactionDomainEvent(final ReactionList parent, final Reaction reaction, final int eventType) {
		super(parent, reaction, Reaction.class, eventType);
	}
}
