package eltabex.legacy_2012_1.thunderheadeng.scene3d;

/**Places to stash some common colors for use in a scene.
 */
public class SceneColors {
	/**
	 * These values are keys, not colors. The fields are not final, so other code can reassign
	 * them.
	 */
	public static String TOOL_COLOR = "tool";
	public static String TOOL_GUIDES_COLOR = "tool.guides";
	public static String SNAP_POINT_COLOR = "snap.point";
}
