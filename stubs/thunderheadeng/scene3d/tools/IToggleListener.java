// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): told when the user toggles a tool's option (Ctrl key).
package thunderheadeng.scene3d.tools;

public interface IToggleListener {

	/** The user toggled the tool (pressed and released Ctrl alone). */
	public void toolToggled(IAdvancedTool tool);
}
