// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): adds a tool's entries to its context menu.
package thunderheadeng.scene3d.tools.popupmenu;

import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.scene3d.tools.AdvancedTool;

/** Adds the entries of one section of a tool's context menu. */
@FunctionalInterface
public interface IPopupMenuBuilder {

	public void build(AdvancedTool tool, MenuBuilder builder);
}
