// Stand-in for the maker's thunderheadeng library (not available): ColorChangedListener, told of
// changes to the schemes or colors of a ColorMgr.
package thunderheadeng.gui.colorscheme;

public interface ColorChangedListener
{
	/** Called after a change to the schemes or colors of a ColorMgr. */
	void colorChanged(ColorChangedEvent cce);
}
