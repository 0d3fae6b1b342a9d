// Stand-in for the maker's thunderheadeng library (not available): HoverWindow, a small borderless
// window that follows the mouse over a component and shows information about what is under it.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Window that, while attached, sits just below and to the right of the mouse over its component.
 * Subclasses fill the content pane, pack and show it in update(); the window hides when the mouse
 * leaves the component and when it is detached.
 */
public class HoverWindow extends JWindow
{
	private static final long serialVersionUID = -2617553094683458771L;

	/** Offset of the window from the mouse, in pixels. */
	private static final int OFFSET = 16;

	private final Component d_parent;

	private final MouseAdapter d_mouseTracker = new MouseAdapter() {
		@Override
		public void mouseMoved(MouseEvent e)
		{
			follow(e);
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			follow(e);
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			d_inside = true;
			follow(e);
			update();
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			d_inside = false;
			HoverWindow.super.setVisible(false);
		}
	};

	private boolean d_attached;

	private boolean d_inside;

	public HoverWindow(Component parent)
	{
		this(parent != null ? SwingUtilities.getWindowAncestor(parent) : null, parent);
	}

	public HoverWindow(Window window, Component parent)
	{
		super(window);
		d_parent = parent;
		setFocusableWindowState(false);
		((JComponent) getContentPane()).setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(UIManager.getColor("ToolTip.foreground") != null
				? UIManager.getColor("ToolTip.foreground") : java.awt.Color.GRAY),
			BorderFactory.createEmptyBorder(3, 5, 3, 5)));
		if (UIManager.getColor("ToolTip.background") != null)
			getContentPane().setBackground(UIManager.getColor("ToolTip.background"));
	}

	/** Starts following the mouse over the component. */
	public void attach()
	{
		if (d_attached || d_parent == null)
			return;
		d_attached = true;
		d_parent.addMouseListener(d_mouseTracker);
		d_parent.addMouseMotionListener(d_mouseTracker);
		Point p = d_parent.isShowing() ? d_parent.getMousePosition() : null;
		d_inside = p != null;
		if (p != null)
			moveTo(p);
	}

	/** Stops following the mouse and hides the window. */
	public void detach()
	{
		if (!d_attached)
			return;
		d_attached = false;
		d_parent.removeMouseListener(d_mouseTracker);
		d_parent.removeMouseMotionListener(d_mouseTracker);
		super.setVisible(false);
	}

	/**
	 * Rebuilds and shows the content for the current state; called when the mouse enters the
	 * component. Does nothing here.
	 */
	public void update()
	{
	}

	/** The window is shown only while attached and the mouse is over the component. */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible && d_attached && d_inside);
	}

	private void follow(MouseEvent e)
	{
		moveTo(e.getPoint());
	}

	private void moveTo(Point inParent)
	{
		if (!d_parent.isShowing())
			return;
		Point p = new Point(inParent);
		SwingUtilities.convertPointToScreen(p, d_parent);
		setLocation(p.x + OFFSET, p.y + OFFSET);
	}
}
