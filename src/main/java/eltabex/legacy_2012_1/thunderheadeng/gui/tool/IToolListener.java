package eltabex.legacy_2012_1.thunderheadeng.gui.tool;

/**
 * Told once a tool finishes; cancelled is true only when Tool.cancel ended it.
 */
public interface IToolListener
{
	/** The tool ended its work; cancelled if the user cancelled it. */
	void toolEnded(Tool tool, boolean cancelled);
}
