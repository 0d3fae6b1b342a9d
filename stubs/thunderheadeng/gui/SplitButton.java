// Stand-in for the maker's thunderheadeng library (not available): SplitButton, a button with a
// drop-down arrow on its right; clicking the arrow opens its menu, clicking the rest acts as a
// normal button.
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Button with a menu attached: the arrow painted at its right edge toggles the menu below the
 * button; a click elsewhere fires the button's action. A separator is painted before the arrow
 * while the mouse is over the button.
 */
public class SplitButton extends JButton
{
	private static final long serialVersionUID = -8868284652560095900L;

	private JPopupMenu d_menu;

	private boolean d_mouseInside = false;

	/** Location of the mouse event being processed, or null outside mouse handling. */
	private Point d_mouseEvtLoc = null;

	public SplitButton()
	{
		super(" ");
		setHorizontalAlignment(SwingConstants.LEFT);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e)
			{
				d_mouseInside = true;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				d_mouseInside = false;
				repaint();
			}
		});
	}

	public void setMenu(JPopupMenu menu)
	{
		d_menu = menu;
	}

	public JPopupMenu getMenu()
	{
		return d_menu;
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		d_mouseEvtLoc = e.getPoint();
		super.processMouseEvent(e);
		d_mouseEvtLoc = null;
	}

	/**
	 * A click on the arrow toggles the menu and fires no action; keyboard and doClick always fire
	 * the action.
	 */
	@Override
	protected void fireActionPerformed(ActionEvent event)
	{
		if (d_mouseEvtLoc != null && d_mouseEvtLoc.x > getActionPreferredSize().width - 3)
		{
			if (d_menu == null)
				return;
			if (!d_menu.isVisible())
				d_menu.show(this, 0, getPreferredSize().height);
			else
				d_menu.setVisible(false);
			return;
		}
		super.fireActionPerformed(event);
	}

	/** Separator painted before the arrow. */
	private static class CustomSep extends JSeparator
	{
		private static final long serialVersionUID = -3599408847522726590L;

		CustomSep()
		{
			super(SwingConstants.VERTICAL);
		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
		}
	}

	/** Arrow that paints only its triangle, leaving the background transparent. */
	private static class CustomArrow extends BasicArrowButton
	{
		private static final long serialVersionUID = 4360551273472906899L;

		CustomArrow(int direction)
		{
			super(direction);
		}

		@Override
		public void paintComponent(Graphics g)
		{
			int w = getSize().width + 2;
			int h = getSize().height;
			int size = Math.max(2, Math.min((h - 4) / 3, (w - 4) / 3));
			paintTriangle(g, (w - size) / 2, (h - size) / 2, size, direction, isEnabled());
		}
	}

	@Override
	protected void paintComponent(Graphics g0)
	{
		Graphics g = g0.create();
		super.paintComponent(g);

		g.translate(getActionPreferredSize().width - 3, 0);
		CustomSep sep = new CustomSep();
		g.translate(sep.getPreferredSize().width - 3, 0);

		CustomArrow arrow = new CustomArrow(SwingConstants.SOUTH);
		arrow.setEnabled(isEnabled());
		arrow.setSize(new Dimension(arrow.getPreferredSize().width, getSize().height));
		arrow.paintComponent(g);

		if (d_mouseInside)
		{
			g.translate(-(sep.getPreferredSize().width - 3), 0);
			sep.setSize(new Dimension(sep.getPreferredSize().width,
				getSize().height - getInsets().top - getInsets().bottom + 1));
			sep.setEnabled(isEnabled());
			g.translate(0, getInsets().top - 1);
			sep.paintComponent(g);
		}
		g.dispose();
	}

	/** Size of the plain button, without the arrow. */
	private Dimension getActionPreferredSize()
	{
		return super.getPreferredSize();
	}

	/** The plain button, separator and arrow side by side, overlapping 3 pixels at each join. */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension d1 = getActionPreferredSize();
		Dimension d2 = new JSeparator(SwingConstants.VERTICAL).getPreferredSize();
		Dimension d3 = new BasicArrowButton(SwingConstants.SOUTH).getPreferredSize();
		return new Dimension(d1.width + d2.width + d3.width - 6, d1.height);
	}

	@Override
	public Dimension getMinimumSize()
	{
		return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize()
	{
		return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
	}
}
