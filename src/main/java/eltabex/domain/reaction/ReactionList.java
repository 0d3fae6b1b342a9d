package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * Holds reactions and nested lists. Active state is kept on each Reaction, so these methods scan
 * flatten() rather than a stored selection.
 */
public class ReactionList extends Composite<Reaction> implements Serializable {

	private static final long serialVersionUID = 1L;

	@Deprecated
	private List<Reaction> d_changes;
	
	@Deprecated
	private boolean d_trackChanges;
	
	@Deprecated
	private transient List<Reaction> d_reactionsBeforePaste;
	
	@Deprecated
	private transient Reaction d_activeReacBeforePaste;
	
	public ReactionList() {
		this(Intl.intl("Reactions"));
		d_trackChanges = false;
		d_changes = null;
	}
	
	public ReactionList(String name) {
		super(name, Reaction.class);
	}
	
	/**
	 * Returns the current active reactions in Eltabex, one of complex stoichiometry 
	 * or simple chemistry.
	 * 
	 * @return Active reactions.
	 */
	public List<Reaction> getActiveReactions() {
		return flatten()
			.stream()
			.filter(r -> r.isActive())
			.collect(Collectors.toList());
	}
	
	/**
	 * Sets {@code reac} as an active reaction.
	 * 
	 * Active reactions of a different type than {@code reac} shall be marked as de-activated.
	 * 
	 * @param reac Reaction to activate.
	 */
	public Task taskSetActiveReaction(Reaction reac) {
		// Snapshot taken when the task is built, not when it runs; undo restores this set.
		List<Reaction> initialActives = getActiveReactions();
		List<Reaction> newActives = new ArrayList<>();
		return new AUndoableTask() {
			@Override public void run() {
				pauseUpdates();
				// The first run uses setActiveReaction and records the result. Redo replays that
				// recorded list, so it gives the same state even if other reactions changed in
				// between.
				if(!newActives.isEmpty()) {
					ReactionList.this.setActiveReactionList(newActives);
				} else {
					ReactionList.this.setActiveReaction(reac);
					newActives.addAll(ReactionList.this.getActiveReactions());
				}
				resumeUpdates();
			}
			@Override public void undo() {
				pauseUpdates();
				ReactionList.this.setActiveReactionList(initialActives);
				resumeUpdates();
			}
		};
	}
	
	/**
	 * Clears the reaction, setting it to a non-active reaction.
	 * 
	 * @param reac Reaction to de-activate.
	 */
	public Task taskClearActiveReaction(Reaction reac) {
		// Undo reactivates through setActiveReaction, which also deactivates any active reaction
		// of the other type, so undo does not always give back the exact earlier set.
		return new AUndoableTask() {
			@Override public void run() {
				pauseUpdates();
				reac.setActive(false);
				resumeUpdates();
			}
			@Override public void undo() {
				pauseUpdates();
				ReactionList.this.setActiveReaction(reac);
				resumeUpdates();
			}
		};
	}
	
	/**
	 * Sets a list of reactions to be marked as active. All other reactions are de-activated.
	 * 
	 * @param reacs  List of reactions set as active.
	 */
	public Task taskSetActiveReactions(List<Reaction> reacs) {
		List<Reaction> initialActives = getActiveReactions();
		return new AUndoableTask() {
			@Override public void run() {
				pauseUpdates();
				setActiveReactionList(reacs);
				resumeUpdates();
			}
			@Override public void undo() {
				pauseUpdates();				
				setActiveReactionList(initialActives);
				resumeUpdates();
			}
		};
	}
	
	/**
	 * De-activates all reactions in {@code flatten()} and then activates the reaction objects in {@code activateReacs}.
	 * 
	 * @param activateReacs Reactions to be marked as active.
	 */
	private void setActiveReactionList(Collection<Reaction> activateReacs) {
		clearActiveReactionList();
		for(Reaction r : activateReacs) {
		    r.setActive(true);
		}
    }
	
	/**
	 * De-activates all reaction in the list.
	 */
	private void clearActiveReactionList() {
	    for(Reaction r : flatten()) {
	    	r.setActive(false);
	    }
    }

	/**
	 * Sets {@code r} as an active reaction, where all active reactions of a different reaction 
	 * type are set to be de-activated. 
	 * @param r Reaction to activate.
	 */
	public void setActiveReaction(Reaction r) {
		// Reactions of the same type stay active alongside r; only those of the other type are
		// turned off. Example: active A(simple), B(complex); activating C(simple) leaves A and C
		// active.
		List<Reaction> actives = getActiveReactions();
		actives
			.stream()
			.filter(activeReac -> !activeReac.getReacType().equals(r.getReacType()))
			.forEach(activeReac -> activeReac.setActive(false));		
		r.setActive(true);
	}
	
	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(this.getClass().getSimpleName());
		str.append(Arrays.toString(getMembers().toArray()));
		return str.toString();
	}
	
	@Override 
	public boolean add(IPyroObject obj) {
		if(obj instanceof Reaction || obj instanceof ReactionList) {
			if(super.add(obj)) {
				if(obj instanceof Reaction) {
					Reaction r = (Reaction)obj;
					r.setActive(false);
				}
				return true;
			}
		} else {
			throw new IllegalArgumentException(obj.getClass().getName());
		}
		return false;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
}
