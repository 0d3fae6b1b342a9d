package eltabex.gui.comboboxes;

import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;

/**
 * Drop down list for displaying a list of available materials for selection.
 *
 */
public class MaterialComboBox extends PyroComboBox<Material> 
{
	private static final long serialVersionUID = 19247669800037006L;

	/**
	 * Constructor for a type ahead list.
	 * @param manager The manager that houses the list.
	 */
	public MaterialComboBox(MaterialManager manager)
	{
		// No null entry; the first material is selected by default.
		super( manager, Material.class );
	}
}
