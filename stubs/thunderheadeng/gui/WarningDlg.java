// Stand-in for the maker's thunderheadeng library (not available): WarningDlg, a dialog that shows
// a message and a sortable table of the warnings of a WarningReport, and can save the report to a
// file or copy it to the clipboard.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;


import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Dialog with an icon, a message and a table with one row per warning of a report and one column
 * per info type of the report. Clicking a header sorts the table; double-clicking a row shows the
 * whole warning. The report can be saved to a text file or copied to the clipboard, in the table's
 * sort order. Rows can be read back as warnings and removed.
 */
public class WarningDlg<T extends Warning> extends guiDialog
{
	private static final long serialVersionUID = 4781445495340909253L;

	/** How serious the warnings are; chooses the icon of the dialog. */
	public enum Severity
	{
		INFO,
		WARNING
	}

	private final WarningReport<T> d_report;

	/** The warnings, in the table model's row order. */
	private final List<T> d_warnings = new ArrayList<>();

	private final Model d_model;

	private final JTable d_table;

	private final TableRowSorter<Model> d_sorter;

	private final guiPanel d_actionPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));

	/**
	 * Creates the dialog owned by the window of the component (or by the application's active
	 * frame).
	 */
	public static <T extends Warning> WarningDlg<T> create(Component parent, String title, String message,
		WarningReport<T> report)
	{
		Component window = Utils.findParentWindow(parent);
		if (!(window instanceof Window))
			window = Application.getApp().getActiveFrame();
		return new WarningDlg<T>((Window) window, title, message, report, OK, Severity.WARNING);
	}

	public WarningDlg(JDialog owner, String title, String message, WarningReport<T> report)
	{
		this(owner, title, message, report, OK, Severity.WARNING);
	}

	public WarningDlg(JFrame owner, String title, String message, WarningReport<T> report)
	{
		this(owner, title, message, report, OK, Severity.WARNING);
	}

	/**
	 * @param message the message above the table, or null for none
	 * @param buttons the dialog buttons (see guiDialog)
	 */
	public WarningDlg(Window owner, String title, String message, WarningReport<T> report, int buttons,
		Severity severity)
	{
		super(owner, title, buttons);
		d_report = report;
		d_warnings.addAll(report.getWarnings());
		d_model = new Model();
		d_table = new JTable(d_model);
		d_sorter = new TableRowSorter<>(d_model);

		d_table.setRowSorter(d_sorter);
		for (int c = 0; c < d_model.getColumnCount(); c++)
			d_sorter.setComparator(c, WarningDlg::compareInfo);
		d_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		d_table.setDefaultRenderer(Object.class, new CellRenderer());
		d_table.getTableHeader().setReorderingAllowed(false);
		d_table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int row = d_table.rowAtPoint(e.getPoint());
				if (e.getClickCount() >= 2 && row >= 0)
					JOptionPane.showMessageDialog(WarningDlg.this,
						fullMessage(d_warnings.get(d_table.convertRowIndexToModel(row))),
						"Warning", JOptionPane.WARNING_MESSAGE);
			}
		});
		sizeColumns();

		JButton saveBtn = new JButton("Save to File");
		saveBtn.addActionListener(e -> saveToFile());
		JButton copyBtn = new JButton("Copy to Clipboard");
		copyBtn.addActionListener(e -> copyToClipboard());
		d_actionPanel.add(saveBtn);
		d_actionPanel.add(copyBtn);

		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		Icon icon = UIManager.getIcon(severity == Severity.INFO ? "OptionPane.informationIcon"
			: "OptionPane.warningIcon");
		int row = 0;
		if (message != null)
		{
			GridBagUtil.add(pane, new JLabel(icon), 0, row, 1, 1, 0, 0, 12, 6, GridBagConstraints.NONE,
				0.0, 0.0, GridBagConstraints.NORTHWEST);
			GridBagUtil.add(pane, new MultiLineLabel(message), 1, row, 1, 1, 0, 0, 12, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
			row++;
		}
		GridBagUtil.add(pane, new JScrollPane(d_table), 0, row++, 2, 1, 0, 0, 12, 0, GridBagConstraints.BOTH,
			1.0, 1.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(pane, d_actionPanel, 0, row, 2, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL,
			1.0, 0.0, GridBagConstraints.CENTER);

		setResizable(true);
		setPreferredSize(new Dimension(600, 350));
	}

	/** @return the table of warnings */
	public JTable getTable()
	{
		return d_table;
	}

	/** @return the panel of buttons under the table (Save to File, Copy to Clipboard) */
	public guiPanel getActionPanel()
	{
		return d_actionPanel;
	}

	/** @return the warnings of the selected rows, in table order */
	public List<T> getSelectedWarnings()
	{
		List<T> sel = new ArrayList<>();
		for (int r : d_table.getSelectedRows())
			sel.add(d_warnings.get(d_table.convertRowIndexToModel(r)));
		return sel;
	}

	/** Removes the warnings that match from the table and from the report. */
	public void removeIf(Predicate<? super T> filter)
	{
		boolean removed = false;
		for (T w : new ArrayList<>(d_warnings))
		{
			if (filter.test(w))
			{
				d_warnings.remove(w);
				d_report.removeWarning(w);
				removed = true;
			}
		}
		if (removed)
			d_model.fireTableDataChanged();
	}

	/** Widens each column to its header and cells, up to 400 pixels. */
	private void sizeColumns()
	{
		for (int c = 0; c < d_model.getColumnCount(); c++)
		{
			int width = d_table.getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(d_table, d_model.getColumnName(c), false, false, -1, c)
				.getPreferredSize().width;
			for (int r = 0; r < d_model.getRowCount(); r++)
				width = Math.max(width, d_table.getCellRenderer(r, c)
					.getTableCellRendererComponent(d_table, d_model.getValueAt(r, c), false, false, r, c)
					.getPreferredSize().width);
			d_table.getColumnModel().getColumn(c).setPreferredWidth(Math.min(400, width + 8));
		}
	}

	private String fullMessage(T warning)
	{
		StringBuilder sb = new StringBuilder();
		int[] types = d_report.getInfoTypes();
		String[] descs = d_report.getInfoDescriptions();
		for (int i = 0; i < types.length; i++)
			sb.append(descs[i]).append(":  ").append(warning.getWarningInfo(types[i])).append('\n');
		return sb.toString();
	}

	/** Sorts the report as the table is sorted, so saved and copied reports match the table. */
	private void prepareForReport()
	{
		List<? extends RowSorter.SortKey> keys = d_sorter.getSortKeys();
		if (keys.isEmpty() || keys.get(0).getSortOrder() == SortOrder.UNSORTED)
		{
			d_report.sortWarnings(WarningReport.SORT_NONE);
			return;
		}
		RowSorter.SortKey key = keys.get(0);
		d_report.sortWarnings(d_report.getInfoTypes()[key.getColumn()],
			key.getSortOrder() == SortOrder.ASCENDING ? WarningReport.SORT_ASCENDING : WarningReport.SORT_DESCENDING);
	}

	private void saveToFile()
	{
		guiJFXFileChooser chooser = new guiJFXFileChooser("warning_log.txt", null, null, false, false, true,
			FileFilters.EXT_FILTER_TEXT);
		File f = chooser.showSaveDialog();
		if (f == null)
			return;
		prepareForReport();
		try
		{
			d_report.writeReport(f.getAbsolutePath());
		}
		catch (IOException e)
		{
			showMessageBox(e.getMessage());
		}
	}

	private void copyToClipboard()
	{
		prepareForReport();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(d_report.prepareReport()), null);
	}

	/** Nulls first, strings ignoring case, other values by their natural order or their text. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static int compareInfo(Object a, Object b)
	{
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		if (a instanceof String && b instanceof String)
			return ((String) a).compareToIgnoreCase((String) b);
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable) a).compareTo(b);
		return a.toString().compareToIgnoreCase(b.toString());
	}

	/** One row per warning, one column per info type of the report. */
	private class Model extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount()
		{
			return d_warnings.size();
		}

		@Override
		public int getColumnCount()
		{
			return d_report.getInfoTypes().length;
		}

		@Override
		public String getColumnName(int column)
		{
			return d_report.getInfoDescriptions()[column];
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			return d_warnings.get(row).getWarningInfo(d_report.getInfoTypes()[column]);
		}
	}

	/** Shows a cell as HTML (so markup in a warning is formatted), with its plain text as tool tip. */
	private static class CellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -661138943373637331L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value == null ? "" : "<html>" + value,
				isSelected, hasFocus, row, column);
			((JComponent) c).setToolTipText(value != null ? value.toString() : null);
			return c;
		}
	}
}
