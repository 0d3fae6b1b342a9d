package eltabex.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalBorders;

/**
 * Undecorated window that resizes by dragging inside its root pane border. The edge hit area is
 * the width of the border insets.
 */
public class ResizableWindow extends JWindow {
	private static final long serialVersionUID = -2161231002898733963L;
	
	/**
	 * Bit flags that combine for corners; for example, NORTH|EAST is 9 and maps to the NE resize
	 * cursor.
	 */
	private static final int RZ_NORTH = 1;
	private static final int RZ_WEST = 2;
	private static final int RZ_SOUTH = 4;
	private static final int RZ_EAST = 8;
	
	
	/**
	 * Default constructor.
	 */
	public ResizableWindow() {
		this(null);
	}
	/**
	 * Constructor.
	 * @param parent - the owner window.
	 */
	public ResizableWindow(Window parent) {
		super(parent);
		
		// Falls back to a Metal frame border so the insets used for hit-testing are never null.
		Border border = UIManager.getBorder("RootPane.border");
		if (border==null) { // Just in case.
			border = new MetalBorders.InternalFrameBorder();
		}
		getRootPane().setBorder(border);
		
		ResizeListener mouseList = new ResizeListener();
		
		this.addMouseListener(mouseList);
		this.addMouseMotionListener(mouseList);
	}
	
	
	public Cursor getCursor() {
		// Converts the screen pointer position to window coordinates. The point is copied before
		// the subtraction changes it.
		Point cursorLoc = MouseInfo.getPointerInfo().getLocation();
		Point windowLoc = getLocation();
		cursorLoc = (Point)cursorLoc.clone();
		cursorLoc.x -= windowLoc.x;
		cursorLoc.y -= windowLoc.y;
		final int resize = getResize(cursorLoc);
		int cursor;
		switch(resize) {
			case RZ_WEST: {
				cursor = Cursor.W_RESIZE_CURSOR;
				break;
			}
			case RZ_EAST: {
				cursor = Cursor.E_RESIZE_CURSOR;
				break;
			}
			case RZ_NORTH: {
				cursor = Cursor.N_RESIZE_CURSOR;
				break;
			}
			case RZ_SOUTH: {
				cursor = Cursor.S_RESIZE_CURSOR;
				break;
			}
			case RZ_NORTH|RZ_EAST: {
				cursor = Cursor.NE_RESIZE_CURSOR;
				break;
			}
			case RZ_NORTH|RZ_WEST: {
				cursor = Cursor.NW_RESIZE_CURSOR;
				break;
			}
			case RZ_SOUTH|RZ_WEST: {
				cursor = Cursor.SW_RESIZE_CURSOR;
				break;
			}
			case RZ_SOUTH|RZ_EAST: {
				cursor = Cursor.SE_RESIZE_CURSOR;
				break;
			}
			default: {
				cursor = Cursor.DEFAULT_CURSOR;
			}
		}
		return Cursor.getPredefinedCursor(cursor);
	}
	
	
	private int getResize(Point mloc) {
		Dimension windowSize = getSize();
		Border border = getRootPane().getBorder();
		
		Insets binsets =  border.getBorderInsets(ResizableWindow.this);
		
		int resize = 0;
		// West takes priority over east, and north over south, so a window narrower than both
		// insets combined still yields a single flag per axis.
		if(mloc.getX()<=binsets.left && mloc.getX()>=0.0f) {
			resize |= RZ_WEST;
		} else if(mloc.getX()>=windowSize.width-binsets.right && mloc.getX()<=windowSize.width) {
			resize |= RZ_EAST;
		}
		if(mloc.getY()<=binsets.top && mloc.getY()>=0.0f) {
			resize |= RZ_NORTH;
		} else if(mloc.getY()>=windowSize.height-binsets.bottom && mloc.getY()<=windowSize.height) {
			resize |= RZ_SOUTH;
		}
		return resize;
	}
	
	private class ResizeListener extends MouseAdapter {
	
		private int      d_resizeFlags = 0;
		private Point    d_resizeLoc = null;
		private Rectangle d_originalBounds = null;
		
		@Override
		public void mouseMoved(MouseEvent e) {
			ResizableWindow.this.setCursor(ResizableWindow.this.getCursor());
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			// Keeps the resize cursor while a drag is in progress, even after the pointer leaves
			// the window.
			if(!isClicked()) {
				ResizableWindow.this.setCursor(Cursor.getDefaultCursor());
			}
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			if(e.getButton()!=MouseEvent.BUTTON1) return;
			
			d_resizeFlags = ResizableWindow.this.getResize(e.getPoint());
			if(d_resizeFlags!=0) {
				// Bounds and the press point are saved so each drag event computes from the start,
				// not step by step, and no rounding drift builds up.
				d_originalBounds = (Rectangle)ResizableWindow.this.getBounds().clone();
				d_resizeLoc = e.getLocationOnScreen();
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			if(e.getButton()!=MouseEvent.BUTTON1) return;
			
			d_resizeFlags = 0;
			// Clearing the saved bounds ends the drag; isClicked and mouseDragged both check it.
			d_originalBounds = null;
			d_resizeLoc = null;
		}
		
		private boolean testFlag(int flags, int flag) {
			return (flags&flag)==flag;
		}
		
		private boolean isClicked() {
			return d_originalBounds!=null;
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {			
			if(d_originalBounds==null) return;
			if(d_resizeFlags==0) return;
			
			Insets binsets =  ResizableWindow.this.getRootPane().getBorder().getBorderInsets(ResizableWindow.this);
			// The window can never shrink below its border thickness. For example, insets of 4 on
			// each side give a minimum of 8 by 8.
			int minWidth = binsets.left+binsets.right;
			int minHeight = binsets.bottom + binsets.top;
			int x1 = d_originalBounds.x;
			int x2 = d_originalBounds.x + d_originalBounds.width;
			int y1 = d_originalBounds.y;
			int y2 = d_originalBounds.y + d_originalBounds.height;
			
			Point newpt = e.getLocationOnScreen();
			int dx = newpt.x - d_resizeLoc.x;
			int dy = newpt.y - d_resizeLoc.y;
			if(testFlag(d_resizeFlags,RZ_NORTH)) {
				y1 += dy;
				// When the top edge moves, the bottom edge stays fixed and the top is clamped. The
				// west edge is handled the same way.
				if(y2-y1<minHeight) y1 = y2-minHeight;
			}
			if(testFlag(d_resizeFlags,RZ_SOUTH)) {
				y2 += dy;
				if(y2-y1<minHeight) y2 = y1+minHeight;
			}
			if(testFlag(d_resizeFlags,RZ_WEST)) {
				x1 += dx;
				if(x2-x1<minWidth) x1 = x2-minWidth;
			}
			if(testFlag(d_resizeFlags,RZ_EAST)) {
				x2 += dx;
				if(x2-x1<minWidth) x2 = x1+minWidth;
			}
			ResizableWindow.this.setBounds(new Rectangle(x1, y1, x2-x1, y2-y1));
		}
	}
}
