package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

public class NavtoolUtil {
	
	/**
	 * Creates a composite tool for a 3D scene using the given tools for mousing events
	 * @param orbit
	 * @param zoom
	 * @param drag
	 * @param select
	 * @return
	 */
	public static CompositeFunc newCompositeNav3DTool(
			IToolFunction orbit, IToolFunction zoom, IToolFunction drag, IToolFunction select
			) {
		// In 3D, plain move and drag orbit, alt-drag zooms, and shift move/drag pans. Select
		// handles clicks and alt-move.
		CompositeFunc tool = new CompositeFunc();
		tool.setToolEvents(orbit, CompositeFunc.NULL_EVENT_MOVE, CompositeFunc.NULL_EVENT_GESTURE);
		tool.setToolEvents(zoom, CompositeFunc.ALT_EVENT_GESTURE);
		tool.setToolEvents(drag, CompositeFunc.SHIFT_EVENT_MOVE, CompositeFunc.SHIFT_EVENT_GESTURE);
		// ALT_EVENT_GESTURE is always stored, even for a null zoom, so isAltMenuAccessEnabled
		// returns false for these composites.
		if(select != null)
			tool.setToolEvents(select,
					CompositeFunc.ALT_EVENT_MOVE, CompositeFunc.NULL_EVENT_CLICK,
					CompositeFunc.ALT_EVENT_CLICK, CompositeFunc.SHIFT_EVENT_CLICK);
		return tool;
	}

	/**
	 * Creates a composite tool for a 2D scene using the given tools for mousing events
	 * @param zoom
	 * @param drag
	 * @param select
	 * @return
	 */
	public static CompositeFunc newCompositeNav2DTool(
			IToolFunction zoom, IToolFunction drag, IToolFunction select
			) {
		// In 2D there is no orbit. NULL_EVENT_CLICK stays unmapped, so a plain click reaches
		// select only through its gesture press and release.
		CompositeFunc tool = new CompositeFunc();
		tool.setToolEvents(zoom, CompositeFunc.ALT_EVENT_GESTURE);
		tool.setToolEvents(drag, CompositeFunc.SHIFT_EVENT_MOVE, CompositeFunc.SHIFT_EVENT_GESTURE);
		
		if(select != null)
			tool.setToolEvents(select, CompositeFunc.NULL_EVENT_MOVE, CompositeFunc.NULL_EVENT_GESTURE,
					CompositeFunc.ALT_EVENT_MOVE,
					CompositeFunc.ALT_EVENT_CLICK, CompositeFunc.SHIFT_EVENT_CLICK);
		return tool;
	}

	
}
