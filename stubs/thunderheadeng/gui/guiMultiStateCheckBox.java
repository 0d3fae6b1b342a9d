// Stand-in for the maker's thunderheadeng library (not available): guiMultiStateCheckBox, a check
// box with a third, indeterminate state (used when several edited objects disagree).
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Check box with the states 0 (not selected), 1 (selected) and 2 (indeterminate). Clicking an
 * indeterminate box selects it; setSelected leaves the indeterminate state.
 */
public class guiMultiStateCheckBox extends guiCheckBox
{
	private static final long serialVersionUID = 3405216786314542795L;

	public static final int NOT_SELECTED = 0;
	public static final int SELECTED = 1;
	public static final int INDETERMINATE = 2;

	private boolean d_indeterminate = false;

	public guiMultiStateCheckBox(String text)
	{
		this(text, false);
	}

	public guiMultiStateCheckBox(String text, boolean selected)
	{
		super(text, selected);
		Icon base = UIManager.getIcon("CheckBox.icon");
		if(base != null)
			setIcon(new MixedIcon(base));
	}

	/** @return 0 not selected, 1 selected, 2 indeterminate */
	public int getState()
	{
		if(d_indeterminate)
			return INDETERMINATE;
		return isSelected() ? SELECTED : NOT_SELECTED;
	}

	/** Sets the state: 0 not selected, 1 selected, 2 indeterminate. */
	public void setState(int state)
	{
		if(state == INDETERMINATE)
		{
			super.setSelected(false);
			d_indeterminate = true;
			repaint();
		}
		else
			setSelected(state == SELECTED);
	}

	@Override
	public void setSelected(boolean b)
	{
		d_indeterminate = false;
		super.setSelected(b);
		repaint();
	}

	@Override
	protected void fireItemStateChanged(ItemEvent event)
	{
		// A user click on an indeterminate box makes it a plain selected box.
		d_indeterminate = false;
		super.fireItemStateChanged(event);
	}

	/** The look and feel's check box icon, with a bar drawn over it when indeterminate. */
	private class MixedIcon implements Icon
	{
		private final Icon d_base;

		MixedIcon(Icon base)
		{
			d_base = base;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			d_base.paintIcon(c, g, x, y);
			if(d_indeterminate)
			{
				int w = getIconWidth(), h = getIconHeight();
				g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
				g.fillRect(x + w / 4, y + h / 2 - 1, w - 2 * (w / 4), 3);
			}
		}

		public int getIconWidth()
		{
			return d_base.getIconWidth();
		}

		public int getIconHeight()
		{
			return d_base.getIconHeight();
		}
	}
}
