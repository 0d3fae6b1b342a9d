// Stand-in for the maker's thunderheadeng library (not available): IToolListener, told when a Tool
// finished (or was cancelled).
package thunderheadeng.gui.tool;

public interface IToolListener
{
	/** The tool ended its work; cancelled if the user cancelled it. */
	void toolEnded(Tool tool, boolean cancelled);
}
