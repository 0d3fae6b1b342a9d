// Stand-in for the maker's thunderheadeng library (not available): ComboboxPopupMenuWidthListener,
// a popup listener that widens a combo box's drop-down list to fit its longest item.
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Once the popup shows, widens its scroll pane to the widest item (never narrower than it was), so
 * the items of a narrow combo box are not cut off. The combo box sizes its popup after telling its
 * listeners, so the change is made later on the event thread and the popup is shown again at the
 * new size.
 */
public class ComboboxPopupMenuWidthListener implements PopupMenuListener
{
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		if (!(e.getSource() instanceof JComboBox))
			return;
		JComboBox<?> combo = (JComboBox<?>) e.getSource();
		Object child = combo.getUI().getAccessibleChild(combo, 0);
		if (child instanceof ComboPopup && child instanceof JPopupMenu)
			SwingUtilities.invokeLater(() -> widen(combo, (ComboPopup) child));
	}

	private static void widen(JComboBox<?> combo, ComboPopup popup)
	{
		JPopupMenu menu = (JPopupMenu) popup;
		if (!menu.isShowing())
			return;
		JList<?> list = popup.getList();
		JScrollPane scroller = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, list);
		if (scroller == null)
			return;
		Insets in = scroller.getInsets();
		int width = list.getPreferredSize().width + in.left + in.right;
		if (combo.getItemCount() > combo.getMaximumRowCount())
			width += scroller.getVerticalScrollBar().getPreferredSize().width;
		Dimension size = scroller.getPreferredSize();
		if (width <= size.width)
			return;
		size.width = width;
		scroller.setPreferredSize(size);
		scroller.setMaximumSize(size);
		scroller.setMinimumSize(size);
		// A popup menu is laid out again only when it moves, so it is nudged and put back.
		Point loc = menu.getLocationOnScreen();
		menu.setLocation(loc.x, loc.y - 1);
		menu.setLocation(loc.x, loc.y);
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e)
	{
	}
}
