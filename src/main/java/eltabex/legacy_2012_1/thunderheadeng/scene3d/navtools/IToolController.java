package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme.ColorMgr;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiStatusMessage;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.ModelScene;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomPicker;

/**
 * Supplies a cursor tool with its render component, scenes, colors, status message object,
 * snapping picker and length units.
 */
public interface IToolController {
	/**
	 * Returns the component the cursor tool will use for rendering
	 * @return
	 */
	Component getRenderComp();
	
	/**
	 * Returns the model scenes used for rendering the picture
	 * @return
	 */
	ModelScene[] getToolScenes();
	
	/**
	 * Returns the current color manager
	 * @return
	 */
	ColorMgr getColors();
	
	/**
	 * Returns the current status message object
	 * @return
	 */
	guiStatusMessage getStatusMessage();
	
	GeomPicker getSnapper();
	
	/**
	 * Returns the length units used by the tool
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	Unit[] getLengthUnits();
}
