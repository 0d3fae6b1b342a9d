// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): a drawing tool with a click history and toggle listeners.
package thunderheadeng.scene3d.tools;

import javax.vecmath.Point3d;

public interface IAdvancedTool {

	/** The point angled (axis) snaps are offered around, or null for none. */
	public Point3d getAngledSnapBasis();

	/** The points clicked so far. */
	public MouseHistory getClickHistory();

	public void addToggleListener(IToggleListener listener);
}
