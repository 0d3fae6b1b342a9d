// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): what a cursor tool needs from the view it works in.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomPicker;

/**
 * Supplies a cursor tool with its render component, view, snapping picker, status line and
 * length units.
 */
public interface IToolController {

	/** The component the cursor tool gets its events from and draws on. */
	Component getRenderComp();

	/** The view the tool works in. */
	View getMainView();

	/** The picker used for snapping and selection; null disables snapping. */
	GeomPicker getSnapper();

	/** Shows a message in the status line. */
	void setStatusMessage(String message);

	/** The length units used by the tool: the native unit, then the display unit. */
	@SuppressWarnings("rawtypes")
	Unit[] getLengthUnits();
}
