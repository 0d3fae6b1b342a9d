package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2d;

/**
 * Tool function that allows for mapping events to tool functions
 * and allowing for composition of navigation
 *
 * @param <T>
 */
public class CompositeFunc<T extends CursorTool> extends AToolFunction<T> {
	
	/**
	 * A mapping of the Mouse Moved event 
	 */
	public static final int NULL_EVENT_MOVE = 0;

	/**
	 * A mapping for gesture events, such as Press, Drag, and Release
	 */
	public static final int NULL_EVENT_GESTURE = 1;

	/**
	 * A mapping for Click events, or a Press & Release event without dragging
	 */
	public static final int NULL_EVENT_CLICK = 2;

	/**
	 * A mapping for the Mouse Moved event while the alternate key is pressed
	 */
	public static final int ALT_EVENT_MOVE = 3;

	/**
	 * A mapping for gesture events while holding the alternate key
	 */
	public static final int ALT_EVENT_GESTURE = 4;

	/**
	 * A mapping for click events while holding the alternate key
	 */
	public static final int ALT_EVENT_CLICK = 5;

	/**
	 * A mapping for the Mouse Moved event while holding the shift key
	 */
	public static final int SHIFT_EVENT_MOVE = 6;

	/**
	 * A mapping for gesture events while holding the shift key
	 */
	public static final int SHIFT_EVENT_GESTURE = 7;

	/**
	 * A mapping for click events while holding the shift key
	 */
	public static final int SHIFT_EVENT_CLICK = 8;

	/**
	 * Stands in wherever a mapped function is missing, so d_currentTool is never null.
	 */
	private final IToolFunction d_defaultTool;
	/**
	 * Maps event constants to functions. One function may sit under several keys. Unmapped keys
	 * yield null, and setCurrentTool turns that into d_defaultTool.
	 */
	private final Map<Integer, IToolFunction> d_eventToolMap = new HashMap<>();
	private IToolFunction d_currentTool;
	
	public CompositeFunc() {
		d_defaultTool = new DefaultTool<>();
		d_currentTool = d_defaultTool;
	}
	
	/**
	 * Inert placeholder: no cursor, not drawable, and it ignores all mouse input.
	 */
	private static class DefaultTool<T extends CursorTool> extends AToolFunction<T> {
		public DefaultTool() {
			
		}
		
		@Override
		public Cursor getCursor(T tool) {
			return null;
		}
		public boolean areGuidesVisible(CursorTool tool) {
			return false;
		}
		
		@Override
		public boolean isDrawable(T tool) {
			return false;
		}
		
		@Override
		public boolean showDragGuides(T tool) {
			return false;
		}
		
		@Override
		public void mouseDragged(T tool, MouseEvent e) {

		}

		@Override
		public void mouseMoved(T tool, MouseEvent e) {

		}

		@Override
		public void mousePressed(T tool, MouseEvent e) {

		}

		@Override
		public void mouseReleased(T tool, MouseEvent e) {

		}

		@Override
		public void mouseEntered(T tool, MouseEvent e) {
			
		}

		@Override
		public void mouseExited(T tool, MouseEvent e) {
			
		}
	}

	/**
	 * Activation assumes no modifier keys, so the NULL_EVENT_MOVE function, or the default,
	 * becomes current.
	 */
	@Override
	public void activate(T tool) {
		// Set to defaults
		setToMove(tool, 0);
	}

	/**
	 * Sets the tool used for the specified event
	 * @param event See NULL_EVENT constants
	 * @param tool The tool used
	 */
	public void setEventTool(int event, IToolFunction tool) {
		// Storing the default rather than null still counts the key as mapped in
		// isAltMenuAccessEnabled.
		if(tool == null)
			tool = d_defaultTool;
		d_eventToolMap.put(event, tool);
	}
	
	/**
	 * Sets the tool used for the NULL_EVENT_* constants, the alt constants,
	 * or the shift constants
	 * @param tool
	 * @param events
	 */
	public void setToolEvents(IToolFunction tool, int... events ) {
		for(int evt : events)
			setEventTool(evt, tool);
	}
	
	@Override
	public boolean showDragGuides(T tool) {
		return d_currentTool.showDragGuides(tool);
	}
	
	@Override
	public boolean isDrawable(T tool) {
		IToolFunction func = d_currentTool;
		return (func != null) ? func.isDrawable(tool) : false;
	}
	
	@Override
	public boolean isAltMenuAccessEnabled() {
		// The alt hotkey may open the menu only while no ALT_* event has been mapped at all.
		return d_eventToolMap.get(ALT_EVENT_CLICK) == null &&
				d_eventToolMap.get(ALT_EVENT_GESTURE) == null &&
				d_eventToolMap.get(ALT_EVENT_MOVE) == null;
	}
	
	@Override
	public Cursor getCursor(T tool) {
		return d_currentTool.getCursor(tool);
	}
	
	private boolean shiftPressed(int eventModifiers) {
		return (eventModifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK;
	}
	
	private boolean altPressed(int eventModifiers) {
		return (eventModifiers & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK;
	}
	
	private void setToMove(CursorTool tool, int modifiers) {
		IToolFunction newTool = null;
		// Shift takes precedence over alt when both are held; every lookup here uses the same
		// order.
		if(shiftPressed(modifiers))
			newTool = d_eventToolMap.get(SHIFT_EVENT_MOVE);
		else if(altPressed(modifiers))
			newTool = d_eventToolMap.get(ALT_EVENT_MOVE);
		else {
			newTool = d_eventToolMap.get(NULL_EVENT_MOVE);
		}
		setCurrentTool(tool, newTool);
	}
	
	private MouseEvent newMouseEvent(CursorTool tool, KeyEvent e, int event) {
		// Uses the first pressed button the set yields, or 0 if none is pressed. The event sits at
		// the tool's P1 snap reference, converted to window coordinates, with a click count of 1.
		int pressedBtn = tool.getPressedButtons().isEmpty() ? 0 : tool.getPressedButtons().iterator().next();
		Point2d loc = tool.getView().viewScreenToWindowScreen(tool.getP1().referenceSnapSc);
		return new MouseEvent(e.getComponent(), event, e.getWhen(), e.getModifiersEx(),
				(int)loc.x, (int)loc.y, 1, false, pressedBtn);
	}
	
	/**
	 * Pressing or releasing shift/alt during a drag hands the gesture over. The old function gets
	 * a synthetic release and the new one a synthetic press at the same point, so each sees a
	 * matched pair.
	 */
	private void updateKeyEvent(CursorTool tool, KeyEvent e) {
		if(tool.isDragging()) {
			IToolFunction newTool = null;
			if(shiftPressed(e.getModifiersEx()))
				newTool = d_eventToolMap.get(SHIFT_EVENT_GESTURE);
			else if(altPressed(e.getModifiersEx()))
				newTool = d_eventToolMap.get(ALT_EVENT_GESTURE);
			else
				newTool = d_eventToolMap.get(NULL_EVENT_GESTURE);
			
			if(newTool == d_currentTool) {
			} else {
				// Release event on old tool
				MouseEvent evt = newMouseEvent(tool, e, MouseEvent.MOUSE_RELEASED);
				d_currentTool.mouseReleased(tool, evt);
				
				// This must sit between the two synthetic events, so the release reaches the old
				// function and the press reaches the new one.
				setCurrentTool(tool, newTool);
				
				// Press event on new tool
				evt = newMouseEvent(tool, e, MouseEvent.MOUSE_PRESSED);
				d_currentTool.mousePressed(tool, evt);
				
			}
			
		} else {
			IToolFunction newTool = null;
			if(shiftPressed(e.getModifiersEx()))
				newTool = d_eventToolMap.get(SHIFT_EVENT_MOVE);
			else if(altPressed(e.getModifiersEx()))
				newTool = d_eventToolMap.get(ALT_EVENT_MOVE);
			else {
				newTool = d_eventToolMap.get(NULL_EVENT_MOVE);
			}
			if(newTool == d_currentTool) {
			} else {
				// Outside a drag, the newly selected function only gets a synthetic move, letting
				// it update its hover state.
				setCurrentTool(tool, newTool);
				
				// Mouse move event
				MouseEvent evt = newMouseEvent(tool, e, MouseEvent.MOUSE_MOVED);
				d_currentTool.mouseMoved(tool, evt);
			}
		}
	}
	
	@Override
	public void keyPressed(T tool, KeyEvent e) {
		updateKeyEvent(tool, e);
	}

	@Override
	public void keyReleased(T tool, KeyEvent e) {
		updateKeyEvent(tool, e);
	}

	@Override
	public void mousePressed(T tool, MouseEvent e) {
		IToolFunction newTool = null;
		if(shiftPressed(e.getModifiersEx()))
			newTool = d_eventToolMap.get(SHIFT_EVENT_GESTURE);
		else if(altPressed(e.getModifiersEx()))
			newTool = d_eventToolMap.get(ALT_EVENT_GESTURE);
		else
			newTool = d_eventToolMap.get(NULL_EVENT_GESTURE);
		
		// The gesture function is fixed at press time from the modifiers held then.
		setCurrentTool(tool, newTool);
		
		d_currentTool.mousePressed(tool, e);
	}

	@Override
	public void mouseMoved(T tool, MouseEvent e) {
		d_currentTool.mouseMoved(tool, e);
		updateCursor(tool);
	}

	@Override
	public void mouseDragged(T tool, MouseEvent e) {
		d_currentTool.mouseDragged(tool, e);
		updateCursor(tool);
	}

	@Override
	public void mouseReleased(T tool, MouseEvent e) {
		d_currentTool.mouseReleased(tool, e);
		
		// Did we click?
		if(!tool.dragAboveTolerance(0)) {
			IToolFunction currTool = d_currentTool;
			IToolFunction clickTool = null;
			if(shiftPressed(e.getModifiersEx()))
				clickTool = d_eventToolMap.get(SHIFT_EVENT_CLICK);
			else if(altPressed(e.getModifiersEx()))
				clickTool = d_eventToolMap.get(ALT_EVENT_CLICK);
			else
				clickTool = d_eventToolMap.get(NULL_EVENT_CLICK);
			
			if(clickTool != null) {
				// Trigger a press, release, and switch back, skipping cursor update
				setCurrentTool(tool, clickTool, false);
				
				clickTool.mousePressed(tool, e);
				clickTool.mouseReleased(tool, e);
				
				setCurrentTool(tool, currTool);
			}
		}
		// After every release, fall back to the move function for the modifiers still held.
		setToMove(tool, e.getModifiersEx());
		updateCursor(tool);
	}

	public void setCurrentTool(CursorTool ct, IToolFunction tool) {
		setCurrentTool(ct, tool, true);
	}
	
	/**
	 * Switching to the current function does nothing: no cursor update and no repaint. A null
	 * function becomes the default. Switched functions get no activate/deactivate call.
	 */
	public void setCurrentTool(CursorTool ct, IToolFunction tool, boolean updateCursor) {
		if(tool == d_currentTool)
			return;
		
		if(tool == null)
			tool = d_defaultTool;
		
		d_currentTool = tool;
		if(updateCursor)
			updateCursor(ct);
		ct.markNativeDirty();
		ct.repaintSurface();
	}
	
	private void updateCursor(CursorTool tool) {
		Cursor cursor = d_currentTool.getCursor(tool);
		tool.setToolCursor(cursor);
		tool.showToolCursor();
	}

	@Override
	public void cancel(T tool) {
		// A function mapped under several events is cancelled once. The default tool is cancelled
		// only if it is stored in the map.
		ArrayList<IToolFunction> cancelledFuncs = new ArrayList<>();
		for(IToolFunction func : d_eventToolMap.values()) {
			if(!cancelledFuncs.contains(func)) {
				func.cancel(tool);
				cancelledFuncs.add(func);
			}
		}
	}

	@Override
	public void mouseEntered(T tool, MouseEvent e) {
		d_currentTool.mouseEntered(tool, e);
	}

	@Override
	public void mouseExited(T tool, MouseEvent e) {
		d_currentTool.mouseExited(tool, e);
	}
	
	public IToolFunction getCurrentFunc() {
		return d_currentTool;
	}
	
}
