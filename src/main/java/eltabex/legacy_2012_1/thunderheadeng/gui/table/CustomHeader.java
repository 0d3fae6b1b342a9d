package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;

/**
 * Column header renderer that shows an icon (such as the sort direction) after the header text.
 */
public class CustomHeader extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param iconPath the icon, relative to the gui package (for example "graphics/SpinUp.gif")
	 */
	public CustomHeader(String iconPath)
	{
		// iconPath is appended to this prefix: "graphics/SpinUp.gif" loads
		// "eltabex.legacy_2012_1.thunderheadeng/gui/graphics/SpinUp.gif".
		setIcon(guiUtil.loadIcon("eltabex.legacy_2012_1.thunderheadeng/gui/" + iconPath));
		setHorizontalAlignment(SwingConstants.CENTER);
		// LEADING puts the text before the icon.
		setHorizontalTextPosition(SwingConstants.LEADING);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		// With no table or header, the current colours and font are kept.
		JTableHeader header = table != null ? table.getTableHeader() : null;
		if (header != null) {
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setText(value == null ? "" : value.toString());
		// One renderer instance serves every header cell, so its text and border are reset on each
		// call.
		return this;
	}
}
