package eltabex.gui.fds;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;
import eltabex.io.IOUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTFWithButton;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.TypedProp;

public class RestoreResultsDlg extends guiDialog
{
	private static final long serialVersionUID = 1209299358363477267L;

	public static final TypedProp<Boolean> PREF_RETAIN = new TypedProp<Boolean>(
			"RestoreResultsDlg.retainArchive", true
	);
	
	private final guiCheckBox d_retainArchiveCB;
	private final guiTable d_recordTbl;
	private final guiTFWithButton d_dstChooser;
	
	public RestoreResultsDlg(Window parent)
	{
		super(parent, Intl.intl("Restore Archived Results"), 9);
		
		// Both columns hold RecordVal, so sorting uses RecordVal.compareTo and display uses its
		// toString.
		d_recordTbl = guiTableUtil.fixedColumnTable(
			new String[]{ Intl.intl("FDS Results"), Intl.intl("Date Created") },
			new Class<?>[]{ RecordVal.class, RecordVal.class },
			0, 0,
			6
		);
		d_recordTbl.setRowSelectionAllowed(true);
		d_recordTbl.setColumnSelectionAllowed(false);
		d_recordTbl.setColumnEditable(0, false);
		d_recordTbl.setColumnEditable(1, false);
		d_recordTbl.setPreferredScrollableViewportSize(new Dimension(300, 200));
		d_recordTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Sorts by the date column; what order 2 means is defined by guiTable.
		d_recordTbl.setSortColumn(1);
		d_recordTbl.setSortOrder(2);
		JScrollPane sp = new JScrollPane(d_recordTbl);
		
		d_retainArchiveCB = new guiCheckBox(Intl.intl("Retain selected archive."), true);
		d_dstChooser = new guiTFWithButton();
		d_dstChooser.setButtonCommand(
				new guiTFWithButton.BrowseFileCmd(d_dstChooser.getTextField())
		);
		
		GridBagHelper gb = new GridBagHelper(this.getDialogPane());
		gb.addRow(Intl.intl("Destination directory:"), d_dstChooser, 1., 0);
		gb.addRow(d_retainArchiveCB, 0);
		gb.addFilledRow(new TitleSeparator(Intl.intl("Available Archives (choose one)")));
		gb.addIdentRow(sp, new double[]{ 1., 1. }, new int[]{ 0, 0 });
		gb.finalizeRows();
		
		this.setResizable(true);
	}
	
	@Override
	public int doModal()
	{
		loadPrefs();
		int result = super.doModal();
		if (result == 1)
			savePrefs();
		return result;
	}
	
	private void loadPrefs()
	{ d_retainArchiveCB.setSelected(PyroPrefs.getBoolean(PREF_RETAIN)); }
	
	/**
	 * Written only when doModal returns 1.
	 */
	private void savePrefs()
	{ PyroPrefs.set(PREF_RETAIN, d_retainArchiveCB.isSelected(), true); }
	
	@Override public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!super.validateData(showWarn, allowModify))
			return false;
		
		// The destination is checked before the selection, so an empty directory field is reported
		// first.
		if (d_dstChooser.getTextField().getText().trim().isEmpty()){
			String msg = Intl.intl("You must specify a destination directory for the restored results.");
			return invalidateFld(showWarn, allowModify, d_dstChooser.getTextField(), msg);
		}
		
		int selRow = d_recordTbl.getSelectedRow();
		if (selRow == -1){
			if (showWarn)
				showInvalidEntryMessage(this,
						Intl.intl("Select an archive from the table to restore.")
				);
			return false;
		}
		
		// A nonempty existing directory needs a confirmation because its contents will be deleted.
		// When showWarn is false the check passes without asking.
		File outputDir = getDestinationDir();
		if (outputDir.isDirectory() && IOUtil.listFiles(outputDir).size() > 0){
			if (showWarn){
				String msg = Intl.intl("All existing files in the destination directory will be deleted.\nWould you like to continue?");
				int option = JOptionPane.showConfirmDialog(
						this, msg, Intl.intl("Delete Existing Files?"), JOptionPane.YES_NO_OPTION
				);
				if (option != JOptionPane.YES_OPTION)
					return false;
			}
		}
		return true;
	}
	
	/** Sets the default destination */
	public void setDefaultDestination(File dstDir)
	{ d_dstChooser.getTextField().setText(dstDir.getAbsolutePath()); }
	
	/** Returns the destination directory. */
	public File getDestinationDir()
	{ return new File(d_dstChooser.getTextField().getText().trim()); }
	
	/** Loads the dialog with the given list of records */
	public void load(List<ResultsArchive.Record> records)
	{
		guiDefaultTableModel model = (guiDefaultTableModel)d_recordTbl.getModel();
		// Every row is overwritten, so rows from an earlier load do not remain.
		model.setRowCount(records.size());
		for (int m=0; m<records.size(); m++){
			ResultsArchive.Record rec = records.get(m);
			model.setValueAt(new RecordVal(rec, RecordVal.Type.NAME), m, 0);
			model.setValueAt(new RecordVal(rec, RecordVal.Type.DATE), m, 1);
		}
		
		d_recordTbl.autoSizeColumns(true);
		// The first row is preselected so validation passes without a click when any archive
		// exists. With an empty list nothing is selected and validateData rejects the dialog.
		if (records.size() > 0){
			d_recordTbl.setRowSelectionInterval(0, 0);
			d_recordTbl.setColumnSelectionInterval(0, 1);
		}
	}
	
	/** Returns true if the selected archive is to be retained */
	public boolean getRetainArchive()
	{ return d_retainArchiveCB.isSelected(); }
	
	/**
	 * Must be called only while a row is selected; with no selection the row index is -1.
	 */
	public ResultsArchive.Record getSelectedRecord()
	{ 
		RecordVal val = (RecordVal)d_recordTbl.getValueAt(
				d_recordTbl.getSelectedRow(), 0
		);
		return val.record;
	}
	
	/** Private wrapper for the results record that defines how to
	 * sort and display records.
	 */
	private static class RecordVal implements Comparable<RecordVal>
	{
		public static enum Type{ DATE, NAME }
		
		public final Type field;
		public final ResultsArchive.Record record;
		
		public RecordVal(ResultsArchive.Record record, Type field)
		{
			this.field = field;
			this.record = record;
		}
		
		@Override
		public int compareTo(RecordVal o)
		{
			switch (field){
			case DATE: 
				// signum reduces the long difference to -1, 0 or 1, so it never gets truncated to
				// an int. The subtraction itself can still overflow for timestamps that are
				// extremely far apart.
				return Long.signum(
						this.record.dateCreated - o.record.dateCreated
				);
			case NAME:
				// Name order ignores case, so "Run" and "run" compare as equal.
				return this.record.name.compareToIgnoreCase(o.record.name);
			}
			return 0;
		}
		
		@Override
		public String toString()
		{
			switch (field){
			case DATE: 
				// The value is a java.sql.Date, a java.util.Date subclass, so DateFormat renders
				// it as a short date plus time in the default locale.
				java.sql.Date date = new Date(this.record.dateCreated);
				return DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT
				).format(date);
			case NAME:
				return this.record.name;
			}
			return super.toString();
		}
	}
}
