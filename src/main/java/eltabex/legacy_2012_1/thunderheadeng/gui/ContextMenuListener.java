package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the menu the model gives for the event where the mouse was clicked. The popup trigger is
 * checked on both press and release, since platforms differ in which one carries it.
 */
public class ContextMenuListener extends MouseAdapter
{
	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model)
	{
		d_model = model;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		maybeShow(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		maybeShow(e);
	}

	private void maybeShow(MouseEvent e)
	{
		// Press and release both come here; only the event the platform marks as the popup trigger
		// shows a menu.
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = d_model.getContextMenu(e);
		// A null menu means there is nothing to offer at this spot.
		if (menu != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
