// Stand-in for the maker's thunderheadeng library (not available): MultiSelectTableWithSearch, a
// table of objects with a check box each (checked, unchecked or partly checked) and a search field
// that narrows the rows shown.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;


/**
 * Table with one row per object: a check box and the object's name. Clicking a check box (or
 * pressing space) checks or unchecks it, together with all selected rows when its row is one of
 * them. A partly checked box (set by setObjs) becomes checked when clicked. The search field above
 * the table shows only the rows whose names contain its text, ignoring case.
 */
public class MultiSelectTableWithSearch<T>
{
	/** Check state of an object: TRUE checked, FALSE unchecked, null partly checked. */
	private final Map<T, Boolean> d_states = new IdentityHashMap<>();

	private final List<T> d_objs = new ArrayList<>();

	private final Function<T, String> d_namer;

	private final String d_columnName;

	private final Model d_model;

	private final JTable d_table;

	private final TableRowSorter<Model> d_sorter;

	private final JTextField d_search = new JTextField();

	private final JPanel d_editor = new JPanel(new BorderLayout(0, 6));

	/**
	 * @param columnName the header of the name column
	 * @param namer gives the name shown for an object
	 */
	public MultiSelectTableWithSearch(String columnName, Function<T, String> namer)
	{
		d_columnName = columnName;
		d_namer = namer;
		// Made after the fields above, since the table reads its column names at once.
		d_model = new Model();
		d_table = new JTable(d_model);
		d_sorter = new TableRowSorter<>(d_model);

		d_table.setRowSorter(d_sorter);
		d_sorter.setSortable(0, false);
		d_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		d_table.setShowGrid(false);
		d_table.getTableHeader().setReorderingAllowed(false);
		d_table.getColumnModel().getColumn(0).setCellRenderer(new CheckRenderer());
		int boxWidth = new JCheckBox().getPreferredSize().width + 8;
		d_table.getColumnModel().getColumn(0).setMinWidth(boxWidth);
		d_table.getColumnModel().getColumn(0).setMaxWidth(boxWidth);
		// Put ahead of the table's own listeners, so a click on the box of a selected row sees the
		// selection before the table narrows it to that row; the click is then consumed.
		MouseListener[] others = d_table.getMouseListeners();
		for (MouseListener l : others)
			d_table.removeMouseListener(l);
		d_table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e)
			{
				int row = d_table.rowAtPoint(e.getPoint());
				if (row < 0 || d_table.columnAtPoint(e.getPoint()) != 0 || e.getButton() != MouseEvent.BUTTON1)
					return;
				toggle(row);
				if (d_table.isRowSelected(row))
					e.consume();
			}
		});
		for (MouseListener l : others)
			d_table.addMouseListener(l);
		d_table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleChecks");
		d_table.getActionMap().put("toggleChecks", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				int row = d_table.getSelectionModel().getLeadSelectionIndex();
				if (row >= 0 && row < d_table.getRowCount())
					toggle(row);
			}
		});

		d_search.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				updateFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				updateFilter();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		});

		JScrollPane sp = new JScrollPane(d_table);
		sp.setPreferredSize(new Dimension(350, 200));
		JPanel searchRow = new JPanel(new BorderLayout(6, 0));
		searchRow.add(new JLabel("Search:"), BorderLayout.WEST);
		searchRow.add(d_search, BorderLayout.CENTER);
		d_editor.add(searchRow, BorderLayout.NORTH);
		d_editor.add(sp, BorderLayout.CENTER);
	}

	/** @return the component holding the search field and the table */
	public JComponent getEditor()
	{
		return d_editor;
	}

	/** Shows the objects, the selected ones checked and the others unchecked. */
	public void setObjs(Collection<? extends T> objs, Collection<? extends T> selected)
	{
		setObjs(objs, selected, Collections.<T>emptyList());
	}

	/** Shows the objects: the selected ones checked, the partial ones partly checked, the rest unchecked. */
	public void setObjs(Collection<? extends T> objs, Collection<? extends T> selected, Collection<? extends T> partial)
	{
		d_objs.clear();
		d_states.clear();
		for (T obj : objs)
		{
			d_objs.add(obj);
			d_states.put(obj, Boolean.FALSE);
		}
		for (T obj : partial)
			if (d_states.containsKey(obj))
				d_states.put(obj, null);
		for (T obj : selected)
			if (d_states.containsKey(obj))
				d_states.put(obj, Boolean.TRUE);
		d_model.fireTableDataChanged();
	}

	/** @return true if the object is checked */
	public boolean isSelected(T obj)
	{
		return d_states.get(obj) == Boolean.TRUE;
	}

	/** @return true if the object is shown and unchecked (not partly checked) */
	public boolean isDeselected(T obj)
	{
		return d_states.containsKey(obj) && d_states.get(obj) == Boolean.FALSE;
	}

	/** Checks the view row (unchecks it if checked), with the selected rows if it is one of them. */
	private void toggle(int viewRow)
	{
		T clicked = d_objs.get(d_table.convertRowIndexToModel(viewRow));
		Boolean state = d_states.get(clicked) == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE;
		if (d_table.isRowSelected(viewRow))
		{
			for (int r : d_table.getSelectedRows())
				d_states.put(d_objs.get(d_table.convertRowIndexToModel(r)), state);
		}
		else
			d_states.put(clicked, state);
		d_model.fireTableRowsUpdated(0, d_objs.size() - 1);
	}

	private void updateFilter()
	{
		String text = d_search.getText().trim().toLowerCase(Locale.ROOT);
		d_sorter.setRowFilter(text.isEmpty() ? null : new RowFilter<Model, Integer>() {
			@Override
			public boolean include(Entry<? extends Model, ? extends Integer> entry)
			{
				return entry.getStringValue(1).toLowerCase(Locale.ROOT).contains(text);
			}
		});
	}

	private class Model extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount()
		{
			return d_objs.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(int column)
		{
			return column == 0 ? "" : d_columnName;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			T obj = d_objs.get(row);
			return column == 0 ? d_states.get(obj) : d_namer.apply(obj);
		}
	}

	/**
	 * Check box renderer; a partly checked box is an unchecked box with a square in it.
	 */
	private static class CheckRenderer extends JCheckBox implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		private final Icon d_partialIcon;

		CheckRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(false);
			setOpaque(true);
			Icon box = UIManager.getIcon("CheckBox.icon");
			JCheckBox unchecked = new JCheckBox();
			d_partialIcon = box == null ? null : new Icon() {
				@Override
				public void paintIcon(Component c, Graphics g, int x, int y)
				{
					box.paintIcon(unchecked, g, x, y);
					int w = box.getIconWidth(), h = box.getIconHeight();
					g.setColor(UIManager.getColor("CheckBox.foreground") != null
						? UIManager.getColor("CheckBox.foreground") : Color.DARK_GRAY);
					g.fillRect(x + w / 4 + 1, y + h / 4 + 1, w / 2 - 1, h / 2 - 1);
				}

				@Override
				public int getIconWidth()
				{
					return box.getIconWidth();
				}

				@Override
				public int getIconHeight()
				{
					return box.getIconHeight();
				}
			};
			setBorder(BorderFactory.createEmptyBorder());
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			setSelected(value == Boolean.TRUE);
			setIcon(value == null ? d_partialIcon : null);
			return this;
		}
	}
}
