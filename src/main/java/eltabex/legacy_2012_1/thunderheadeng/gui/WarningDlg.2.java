package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.EventObject;

import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.table.guiTable;
import eltabex.legacy_2012_1.thunderheadeng.gui.table.guiTableEditor;
import eltabex.legacy_2012_1.thunderheadeng.gui.table.guiTableUtil;
import eltabex.legacy_2012_1.thunderheadeng.util.IWarning;
import eltabex.legacy_2012_1.thunderheadeng.util.WarningReport;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

public class WarningDlg<T extends IWarning> extends guiDialog {

	/** Serial ID. */
	private static final long serialVersionUID = 4781445495340909253L;

	/**
	 * Create a warning dialog. This convenience method simply determines what type of parent frame
	 * has been given and calls the appropriate constructor. If the parent is neither, the active
	 * frame of the Application singleton is used.
	 */
	public static <T extends IWarning> WarningDlg create(Component parent, String title, String message,
			WarningReport<T> report) {
		parent = Utils.findParentWindow(parent);
		if (parent instanceof JDialog)
			return new WarningDlg<>((JDialog) parent, title, message, report);
		else if (parent instanceof JFrame)
			return new WarningDlg<>((JFrame) parent, title, message, report);
		return new WarningDlg<>(Application.getApp().getActiveFrame(), title, message, report);
	}

	/** The warning report to display. */
	private WarningReport<T> d_report;

	/** Array of warnings. */
	private T[] d_warnings;

	/** Table editor. */
	private guiTableEditor d_editor;

	/** Table for rendering report with warnings. */
	private guiTable d_table;

	/** Button to save the report to file. */
	private JButton d_saveReportToFileButton;

	/** Button to copy the report to the system clipboard. */
	private JButton d_copyReportToClipBoardButton;

	/** Constructor with dialog owner. */
	public WarningDlg(JDialog owner, String title, String message, WarningReport<T> report) {
		super(owner, title, 1);
		init(message, report);
	}

	/** Constructor with frame owner. */
	public WarningDlg(JFrame owner, String title, String message, WarningReport<T> report) {
		super(owner, title, 1);
		init(message, report);
	}

	/** Initialize the warning dialog. */
	private void init(String message, WarningReport<T> report) {
		d_report = report;
		// The array is created with the report's own element type, so the cast to T[] holds at run
		// time.
		d_warnings = (T[]) Array.newInstance(d_report.getType(), d_report.getWarnings().size());
		d_report.getWarnings().toArray(d_warnings);

		Class[] columnTypes = new Class[d_report.getInfoTypes().length];
		Arrays.fill(columnTypes, String.class);
		// Every column is typed as String, one for each info type in the report.
		d_table = guiTableUtil.fixedColumnTable(d_report.getInfoDescriptions(), columnTypes, 7);
		d_table.setSortOrder(0);
		d_editor = new guiTableEditor(d_table, 0);
		d_table.setCellSelectionEnabled(false);
		d_table.setRowSelectionAllowed(true);

		CellRenderer cellRend = new CellRenderer();
		CellEditor cellEd = new CellEditor();
		for (int i = 0; i < d_report.getInfoTypes().length; ++i) {
			d_table.getColumnModel().getColumn(i).setCellRenderer(cellRend);
			d_table.getColumnModel().getColumn(i).setCellEditor(cellEd);
		}
		d_table.addMouseListener(new MouseMessageListener());

		JScrollPane tablesp = new JScrollPane(d_editor);

		d_saveReportToFileButton = new JButton(Intl.intl("Save to File"));
		d_saveReportToFileButton.addActionListener(new SaveToFileAction());
		d_copyReportToClipBoardButton = new JButton(Intl.intl("Copy to Clipboard"));
		d_copyReportToClipBoardButton.addActionListener(new CopyToClipboardAction());

		guiPanel mainPanel = getDialogPane();
		mainPanel.setLayout(new GridBagLayout());
		Icon warningIcon = UIManager.getIcon("OptionPane.warningIcon");
		JLabel iconComp = new JLabel(warningIcon);
		MultiLineLabel messageLab = new MultiLineLabel(message);
		int row = 0;
		GridBagUtil.add(mainPanel, iconComp, 0, row, 1, 1, 0, 0, 12, 6, 2, 0.0, 0.0, 10);
		GridBagUtil.add(mainPanel, messageLab, 1, row, 1, 1, 0, 0, 12, 0, 2, 1.0, 0.0, 10);
		++row;
		GridBagUtil.add(mainPanel, tablesp, 0, row, 2, 1, 0, 0, 12, 0, 1, 1.0, 1.0, 10);
		guiPanel savePanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		savePanel.add(d_saveReportToFileButton);
		savePanel.add(d_copyReportToClipBoardButton);
		++row;
		GridBagUtil.add(mainPanel, savePanel, 0, row, 2, 1, 0, 0, 0, 0, 2, 1.0, 0.0, 10);

		loadValues();
		d_table.autoSizeColumns(true);
		setResizable(true);
		setMinimumSizeEnabled(true);
		setPreferredSize(new Dimension(500, 300));
	}
	
	private class MouseMessageListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Only a double click opens the detail message; clicks outside the rows or columns are
			// ignored.
			if (e.getClickCount() >= 2) {
				int row = d_table.rowAtPoint(e.getPoint());
				int col = d_table.columnAtPoint(e.getPoint());
				if (row < 0 || col < 0 || row >= d_report.getWarnings().size() || col >= d_report.getInfoTypes().length)
					return;
				// This takes the view row as an index into the original warning order.
				T warning = d_warnings[row];
				String message = getMessageForWarning(warning);

				JOptionPane.showMessageDialog(WarningDlg.this, message,
						"Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	private String getMessageForWarning(T warning) {
		String message = "";
		int[] infoTypes = d_report.getInfoTypes();
		String[] infoDescs = d_report.getInfoDescriptions();
		for (int i = 0; i < infoTypes.length; i++) {
			Object info = warning.getWarningInfo(infoTypes[i]);
			// Each line reads "description:  value", one per info type in column order. A warning
			// value that is null would throw here.
			message += infoDescs[i] + ":  " + info.toString() + "\n";
		}
		return message;
	}

	/** The cell renderer. */
	private class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -661138943373637331L;

		/** {@inheritDoc} */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c;
			// Render the cell contents as HTML
			c = super.getTableCellRendererComponent(table, "<html>" + value, isSelected, hasFocus, row, column);

			// The tooltip shows the full value, even when the cell text is cut off.
			if (c instanceof JComponent && value != null) {
				// Set the tool tip for each cell to the string value, this
				// enables users to view warnings
				((JComponent) c).setToolTipText(value.toString());
			}
			return c;
		}
	}

	/** Cell editor, disabled (no editing). */
	private class CellEditor implements TableCellEditor {
		/** {@inheritDoc} */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			// Along with isCellEditable returning false, this keeps every cell read-only while
			// rows can still be selected.
			return null;
		}

		/** {@inheritDoc} */
		public Object getCellEditorValue() {
			return null;
		}

		/** {@inheritDoc} */
		public boolean isCellEditable(EventObject anEvent) {
			return false;
		}

		/** {@inheritDoc} */
		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}

		/** {@inheritDoc} */
		public boolean stopCellEditing() {
			return true;
		}

		/** {@inheritDoc} */
		public void cancelCellEditing() {
		}

		/** {@inheritDoc} */
		public void addCellEditorListener(CellEditorListener l) {
		}

		/** {@inheritDoc} */
		public void removeCellEditorListener(CellEditorListener l) {
		}
	}

	/** Load initial values. */
	private void loadValues() {
		int[] infoTypes = d_report.getInfoTypes();
		// The table is filled in the original report order, one row for each warning.
		for (int row = 0; row < d_warnings.length; ++row) {
			for (int col = 0; col < infoTypes.length; ++col) {
				d_table.setValueAt(getObjectAt(row, col), row, col);
			}
		}
	}

	/** Get a particular item. */
	public Comparable getObjectAt(int row, int col) {
		T warning = d_warnings[row];
		return warning.getWarningInfo(d_report.getInfoTypes()[col]);
	}

	/** Action to save report to file. */
	private class SaveToFileAction extends AbstractAction {
		private static final long serialVersionUID = 4656191590391288940L;

		/** {@inheritDoc} */
		public void actionPerformed(ActionEvent e) {
			guiJFXFileChooser chooser = new guiJFXFileChooser("warning_log.txt", null,
					  null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true),
					  new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_TEXT });
			File f = chooser.showSaveDialog();
			if (f == null)
				return;
			// The report is sorted to match the table before it is written, so the file has the
			// same order as the screen.
			prepareForReport();
			try {
				d_report.writeReport(f.getAbsolutePath());
			} catch (IOException e1) {
				// A write failure is shown to the user and is not thrown further.
				showMessageBox(e1.getMessage());
			}
		}
	}

	/** Action to copy report to clip board. */
	private class CopyToClipboardAction extends AbstractAction {
		private static final long serialVersionUID = -7897925698417705455L;

		/** {@inheritDoc} */
		public void actionPerformed(ActionEvent e) {
			prepareForReport();
			String report = d_report.prepareReport();
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(new StringSelection(report), null);
		}
	}

	/** Prior to saving or copying the report, prepare the warning list. */
	private void prepareForReport() {
		int sortCol = d_table.getSortColumn();
		// The table sort column is an index into the info types, which gives the report key to
		// sort by.
		int sortType = d_report.getInfoTypes()[sortCol];

		// Map the table sort order onto the report sort order
		int sortOrd = d_table.getSortOrder();
		int sortOrdReport;
		// Table sort orders 0, 1 and 2 map one to one onto report orders; any other value is
		// treated as 0.
		switch (sortOrd) {
		case 0:
			sortOrdReport = 0;
			break;
		case 1:
			sortOrdReport = 1;
			break;
		case 2:
			sortOrdReport = 2;
			break;
		default:
			assert false;
			sortOrdReport = 0;
			break;
		}

		d_report.sortWarnings(sortType, sortOrdReport);
	}
}
