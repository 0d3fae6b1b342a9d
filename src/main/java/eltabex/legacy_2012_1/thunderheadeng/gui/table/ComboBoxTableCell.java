package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.awt.Component;
import java.util.Collection;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ComboBoxTableCell<T> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final JComboBox<T> d_comboBox;
	/** Used only to call the combo box's renderer for the table cells. */
	private final JList<T> d_list = new JList<T>();
	/**
	 * True while the editor loads the cell value, so the action event fired by setSelectedItem
	 * does not end the edit.
	 */
	private boolean d_loading;

	/** Choices are the given values. */
	public ComboBoxTableCell(Collection<T> options)
	{
		// Options are added in the order the collection gives them.
		this(new JComboBox<T>());
		for(T option : options)
			d_comboBox.addItem(option);
	}

	/** Choices and their display are those of the combo box. */
	public ComboBoxTableCell(JComboBox<T> comboBox)
	{
		d_comboBox = comboBox;
		// The Swing look and feel reads this property to give the combo box key handling suited to
		// a table editor.
		d_comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
		// a choice ends the edit
		d_comboBox.addActionListener(e -> {
			if(!d_loading)
				stopCellEditing();
		});
	}

	@Override
	public Object getCellEditorValue()
	{
		return d_comboBox.getSelectedItem();
	}

	@Override
	public Component getTableCellEditorComponent(javax.swing.JTable table, Object value, boolean isSelected, int row, int column)
	{
		d_loading = true;
		d_comboBox.setSelectedItem(value);
		d_loading = false;
		return d_comboBox;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		ListCellRenderer<? super T> renderer = d_comboBox.getRenderer();
		d_list.setFont(table.getFont());
		// The row is passed as the list index. Selected and focus are false, so the table's
		// colours set below apply.
		Component c = renderer.getListCellRendererComponent(d_list, (T)value, row, false, false);
		c.setFont(table.getFont());
		c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// Opaque, so the background colour is actually painted.
		if(c instanceof JComponent)
			((JComponent)c).setOpaque(true);
		return c;
	}
}
