// Stand-in for the maker's thunderheadeng library (not available): PopupTableCell, a table cell
// shown as text whose value is edited in a popup (a dialog) opened by a double click.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.function.Function;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PopupTableCell<T> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final Function<T, T> d_popup;
	private final Function<T, String> d_toText;
	private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();
	private final DefaultTableCellRenderer d_editorLabel = new DefaultTableCellRenderer();
	private T d_value;

	/**
	 * @param popup shows the popup for the current value (may be null) and returns the new value,
	 * or null if the user cancelled
	 * @param toText the text shown for a value (null for none)
	 */
	public PopupTableCell(Function<T, T> popup, Function<T, String> toText)
	{
		d_popup = popup;
		d_toText = toText;
	}

	private String text(Object value)
	{
		@SuppressWarnings("unchecked")
		String s = d_toText.apply((T)value);
		return s == null ? "" : s;
	}

	/** A JLabel showing the value's text. */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JLabel c = (JLabel)d_renderer.getTableCellRendererComponent(table, text(value), isSelected, hasFocus, row, column);
		c.setIcon(null);
		return c;
	}

	@Override
	public boolean isCellEditable(EventObject e)
	{
		return !(e instanceof MouseEvent) || ((MouseEvent)e).getClickCount() >= 2;
	}

	/** Opens the popup once the cell is in edit mode; its answer ends (or cancels) the edit. */
	@Override
	@SuppressWarnings("unchecked")
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		d_value = (T)value;
		Component c = getTableCellRendererComponent(table, value, true, true, row, column);
		d_editorLabel.setText(((JLabel)c).getText());
		d_editorLabel.setIcon(((JLabel)c).getIcon());
		SwingUtilities.invokeLater(() -> {
			// only for a real edit, not when the editor is asked for its size
			if(!table.isEditing() || table.getCellEditor() != this)
				return;
			T chosen = d_popup.apply(d_value);
			if(chosen != null)
			{
				d_value = chosen;
				stopCellEditing();
			}
			else
				cancelCellEditing();
		});
		return d_editorLabel;
	}

	@Override
	public Object getCellEditorValue()
	{
		return d_value;
	}
}
