// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the color scheme entries of the scene tools.
package thunderheadeng.scene3d;

import java.awt.Color;

import thunderheadeng.util.IPropertySet;

/** Color scheme entries used by scene tools. */
public class SceneColors
{
	public static final IPropertySet.Prop<Color> TOOL_COLOR = new IPropertySet.Prop<>("tool", new Color(0.576f, 0.822f, 1.0f));
	public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR = new IPropertySet.Prop<>("tool.guides", new Color(0.376f, 0.722f, 1.0f));
	public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR = new IPropertySet.Prop<>("snap.point", Color.BLUE.brighter());
}
