package eltabex.gui.comboboxes;

import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;

/**
 * A Combo Box that handles Reactions.
 */
public class ReactionComboBox extends PyroComboBox<Reaction> {
	private static final long serialVersionUID = 4476391525071585342L;

	/**
	 * Creates a new Combo Box that lists the reactions of the manager.
	 * 
	 * @param manager Corresponding manager
	 * @param defObj The initial selected reaction; if null, the first reaction is selected
	 */
	public ReactionComboBox(ReactionList manager, Reaction defObj) {
		super(manager, defObj, Reaction.class);
		// Only a null default selects the first reaction. A given default is left as the
		// superclass selected it.
		if (defObj == null)
			selectFirstInstance();
	}
}
