package eltabex.legacy_2012_1.domain.reaction;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/**
 * Holds reactions and nested lists. At most one reaction is active; the active state is kept on
 * each Reaction, so these methods scan flatten() rather than a stored selection.
 */
public class ReactionList extends Composite<Reaction> {
	static final long serialVersionUID = 1L;

	public ReactionList() {
		this(Intl.intl("Reactions"));
	}

	public ReactionList(String name) {
		super(name, Reaction.class);
	}

	/**
	 * The active reaction, nested lists included, or null if none is active.
	 */
	public Reaction getActiveReaction() {
		for (Reaction reac : flatten())
			if (reac.isActive())
				return reac;
		return null;
	}

	/**
	 * Makes reac the only active reaction; a null reac leaves no reaction active. Undo restores
	 * the reaction that was active when the task was built.
	 */
	public Task taskSetActiveReaction(final Reaction reac) {
		final Reaction oldReac = getActiveReaction();
		return new AUndoableTask() {
			@Override
			public void run() {
				setActiveReaction(reac);
			}

			@Override
			public void undo() {
				setActiveReaction(oldReac);
			}
		};
	}

	private void setActiveReaction(Reaction reac) {
		pauseUpdates();
		for (Reaction r : flatten())
			if (r != reac && r.isActive())
				r.setActive(false);
		if (reac != null)
			reac.setActive(true);
		resumeUpdates();
	}
}
