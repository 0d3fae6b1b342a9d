package eltabex.mv.tools;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;
import eltabex.gui.actions.PyroActionMap;
import eltabex.mv.ModelView;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.IPropertySet;

/**
 * Provides eltabex-specific routines not available in the generic tool implementation. A single
 * shared instance is used by all tools.
 */

public class PyroToolHooks implements AdvancedTool.IAppHook {

	/** Per-tool properties */

	public static final IPropertySet.Prop<DrawProps> DRAW_PROPS =
		new IPropertySet.Prop<DrawProps>("PyroToolHooks.DRAW_PROPS", null);

	/** Enum for context menu placement */

	public enum Menu {

		/**
		 * Declaration order is the context menu order used by the sorter in init; reordering
		 * constants reorders menus.
		 */
		TOOL_ACTIONS("Menu.ToolActions"),
		APPEARANCE("Menu.Appearance"),
		CONSTRAINT("Menu.Constraint"),
		CANCEL("Menu.Cancel"),
		TOOL_PROPS("Menu.ToolProps");

		public final String key;

		Menu(String key) {
			this.key = key;
		}

		/**
		 * Get the menu associated with the specified key
		 *
		 * @param key	Key wanted
		 * @return		Matching menu; null if not found
		 */

		public static Menu getMenu(String key) {
			// Linear scan over the few constants; unknown or null-matching keys give null, which
			// the sorter treats as unknown.
			for (Menu m : values()) {
				if (m.key.equals(key)) {
					return m;
				}
			}
			return null;
		}
	}

	/** Global instance */

	public static final PyroToolHooks INSTANCE = new PyroToolHooks();

	/**
	 * Constructor (forces singleton)
	 */

	private PyroToolHooks() {}

	/**
	 * Performs post-construction initialization on the tool
	 *
	 * @param tool	Tool
	 */

	public void init(AdvancedTool tool) {

		// tool properties menu entry

		tool.setMenuBuilder(Menu.TOOL_PROPS.key, (t, builder) -> {
			// Assumes every tool's controller is a ModelView; the entry is left out while the
			// action is disabled.
			Action toolProps = ((ModelView) t.getToolController()).getToolPropsAction();
			if (toolProps.isEnabled()) {
				builder.add(toolProps);
			}
		});

		// ordered menu sorter

		tool.setMenuSorter((key1,key2) -> {

			Menu m1 = Menu.getMenu(key1);
			Menu m2 = Menu.getMenu(key2);

			// Known menus sort by enum order and always before unknown keys; unknown keys sort
			// among themselves alphabetically, keeping the comparison consistent.
			if (m1 != null && m2 != null) {
				return m1.compareTo(m2);
			} else if (m1 != null) {
				// m1 known, m2 unknown => m1 < m2
				return -1;
			} else if (m2 != null) {
				// m2 known, m1 unknown => m1 > m2
				return 1;
			} else {
				// neither is known, compare by string value
				return key1.compareTo(key2);
			}
		});
	}
	
	/**
	 * Check if the specified event is an undo keystroke 
	 * 
	 * @param evt	Event of interest
	 * @param mouseHistory	Mouse history of the tool
	 * @return		true if is
	 */

	public boolean isToolUndoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory mouseHistory) {
		// The undo binding is looked up on each event, so a user-changed shortcut applies at once;
		// the keystroke is consumed as tool undo only while the history has something to undo.
		CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new PyroActionMap.PyroShortcutUIHelper();
		KeyStroke ksUndo = actionKeyFinder.getKeyStrokeForID("undo");
		KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
		return ksUndo != null && ksUndo.equals(ksRecv) && mouseHistory.isUndoAvailable();
	}
	
	
	/**
	 * Check if the specified event is a redo keystroke 
	 * 
	 * @param evt	Event of interest
	 * @param mouseHistory	Mouse history of the tool
	 * @return		true if is
	 */

	public boolean isToolRedoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory mouseHistory) {
		// Same as undo: the current redo binding must match and the history must have a step to
		// redo.
		CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new PyroActionMap.PyroShortcutUIHelper();
		KeyStroke ksRedo = actionKeyFinder.getKeyStrokeForID("redo");
		KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
		return ksRedo != null && ksRedo.equals(ksRecv) && mouseHistory.isRedoAvailable();
	}
	
	/**
	 * Gets the working "Z" (elevation) plane value (in native units)
	 *
	 * @param tool	Tool of interest
	 * @return		Value
	 */

	public double getWorkingZLocation(AdvancedTool tool) {
		DrawProps props = tool.getProp(DRAW_PROPS);
		// Tools without draw props fail the assertion when assertions are on, and otherwise fall
		// back to elevation 0.
		assert(props != null);
		if (props == null) {
			return 0.0;
		} else {
			return props.get(DrawProps.LOCATION).getValue(Geometry.LU);
		}
	}

	/**
	 * Gets the canonical length units for this application
	 *
	 * @return	Native units
	 */

	public Unit getNativeLengthUnit() {
		return Geometry.LU;
	}

	/**
	 * Get the unit source providing length unit information
	 *
	 * @return	Source
	 */

	public IUnitSrc getLengthUnitSrc() {
		return UnitSystem.getSource(UnitSystem.LENGTH);
	}

	/**
	 * Compute the native angle unit for this application
	 *
	 * @return	Native units
	 */

	public Unit getNativeAngleUnit() {
		return Geometry.AU;
	}
}
