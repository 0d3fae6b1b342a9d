package eltabex.legacy_2012_1.thunderheadeng.gui.tool;

/**
 * A tool with properties the user can edit (through the tool manager's properties action).
 */
public interface PropertyEditor
{
	/** Shows the editor of the tool's properties. */
	void editProperties();
}
