package eltabex.gui.comboboxes;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/**
 * A Combo Box that handles ExSpecs.
 */
public class ExSpecComboBox extends PyroComboBox<ExSpec> {
	private static final long serialVersionUID = -8049427202501035063L;

	/**
	 * Creates a new Combo Box that lists instances of {@link ExSpec} contained
	 * within there corresponding manager.
	 * 
	 * @param manager Corresponding manager
	 */
	public ExSpecComboBox(ExSpecList manager) {
		// No null entry is offered, and the first ExSpec is selected by default.
		super(manager, ExSpec.class);
	}

	/**
	 * Creates a new Combo Box that lists instances of {@link ExSpec} contained
	 * within there corresponding manager with the specified default item
	 * selected.
	 * 
	 * @param manager Corresponding manager
	 * @param defObj The initial selected item
	 * @param nullName The name of a null selection.
	 */
	public ExSpecComboBox(ExSpecList manager, ExSpec defObj, String nullName) {
		super(manager, defObj, nullName, ExSpec.class);
	}
	
	/**
	 * Returns the selected spec; for a spec of type 0 the instance currently
	 * held by the manager under the same name is returned, if there is one.
	 */
	@Override
	public ExSpec getSelectedItem() {
		ExSpec selectedSpec = super.getSelectedItem();
		// For type 0, the manager's current instance with the same name takes priority over the
		// model's entry, which can be stale after the manager changes.
		if (selectedSpec != null && selectedSpec.getType() == ExSpec.TYPE_PREDEFINED) {
			ExSpec alteredSpec = ((ExSpecList)getManager()).get(selectedSpec.getName());
			if (alteredSpec != null) {
				return alteredSpec;
			}
		}
		
		return selectedSpec;
	}
}
