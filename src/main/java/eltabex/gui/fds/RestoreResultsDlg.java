/*
 * Dialog in which the user picks a destination directory, decides whether to keep the archive, and
 * chooses one archived results record to restore. The caller fills the table with load, can set a
 * default path, and then calls doModal. doModal applies the saved retain preference, runs the
 * dialog, and stores the preference again only on OK. validateData requires a non-empty path and a
 * selected row, and asks before existing files would be deleted. After OK, getDestinationDir,
 * getRetainArchive and getSelectedRecord read the choices back from the components.
 */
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

/** Dialog for choosing from available KL archives to restore. */
public class RestoreResultsDlg extends guiDialog {
  private static final long serialVersionUID = 1209299358363477267L;
//============================================================================
//  NESTED CLASSES

  /** Record */
  private static class RecordVal implements Comparable<RecordVal>  {
    //------------------------------------------------------------------------
    //  NESTED CLASSES

    public static enum Type {
      /** Date of creation. */
      DATE,
      /** Name of the associated kl record. */
      NAME
    }
    //------------------------------------------------------------------------
    //  FIELDS

    public final Type field;
    public final ResultsArchive.Record record;

    //------------------------------------------------------------------------
    //  CONSTRUCTORS

    public RecordVal(ResultsArchive.Record record, Type field) {
      this.field = field;
      this.record = record;
    }

    //------------------------------------------------------------------------
    //  Implementation of the Comparable interface

    @Override
    public int compareTo(RecordVal o) {
      switch (field) {
      // Taking the sign of the difference of the creation times gives -1, 0 or 1. For example,
      // 1000 against 4000 gives -3000, so -1, and the older record sorts first.
      case DATE: return Long.signum(record.dateCreated - o.record.dateCreated);
      // Case is ignored, so "alpha" sorts before "Beta" even though uppercase letters come first
      // in a plain string comparison.
      case NAME: return record.name.compareToIgnoreCase(o.record.name);

      default:
        return 0;
      }
    }

    //------------------------------------------------------------------------
    //  METHODS

    /** Retrieve the record compount type's display string. */
    @Override
    public String toString() {
      switch (field) {
      case DATE:
        // The creation time is a millisecond count, wrapped in a date so it can be formatted in
        // the default locale's short date-and-time style.
        Date date = new Date(record.dateCreated);
        return DateFormat.getDateTimeInstance(
          DateFormat.SHORT, DateFormat.SHORT).format(date);

      case NAME:
        return record.name;

      default:
        break;
      }

      return super.toString();
    }
  }
//============================================================================
//  TYPEDEFS AND STATIC FIELDS

  public static final TypedProp<Boolean> PREF_RETAIN =
    new TypedProp<>("RestoreResultsDlg.retainArchive", true);
//============================================================================
//  MEMEBER VARIABLES

  //--------------------------------------------------------------------------
  /** The user preference for whether selected archives should be retained. */
  private final guiCheckBox d_retainArchiveCB;
  /** Holds available result kls. */
  private final guiTable d_recordTbl = guiTableUtil.fixedColumnTable(
    new String[] { Intl.intl("FDS Results"), Intl.intl("Date Created") },
    new Class<?>[] {
      RecordVal.class, RecordVal.class
    },
    0, 0, 6);
  /** Chooses the destination directory. */
  private final guiTFWithButton d_dstChooser;
//============================================================================
//  CONSTRUCTORS

  public RestoreResultsDlg(Window parent) {
    super(parent, Intl.intl("Restore Archived Results"),
      9);

    // Init the table
    d_recordTbl.setRowSelectionAllowed(true);
    d_recordTbl.setColumnSelectionAllowed(false);
    d_recordTbl.setColumnEditable(0, false);
    d_recordTbl.setColumnEditable(1, false);
    d_recordTbl.setPreferredScrollableViewportSize(new Dimension(300, 200));
    // Only one row can be selected, which is what getSelectedRecord and validateData assume.
    d_recordTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Column 1 is the creation-date column, so the table opens sorted by date.
    d_recordTbl.setSortColumn(1);
    d_recordTbl.setSortOrder(2);
    JScrollPane sp = new JScrollPane(d_recordTbl);

    d_retainArchiveCB = new guiCheckBox(Intl.intl("Retain selected archive."), true);
    d_dstChooser = new guiTFWithButton();
    // The browse command writes the chosen path into the chooser's text field, which is the only
    // place getDestinationDir and validateData read it.
    guiTFWithButton.BrowseFileCmd browseCmd =
      new guiTFWithButton.BrowseFileCmd(d_dstChooser.getTextField());
    d_dstChooser.setButtonCommand(browseCmd);

    // Layout
    GridBagHelper gb = new GridBagHelper(getDialogPane());
    gb.addRow(Intl.intl("Destination directory:"), d_dstChooser, 1.0, 0);
    gb.addRow(d_retainArchiveCB, 0);
    gb.addFilledRow(new TitleSeparator(Intl.intl("Available Archives (choose one)")));
    gb.addIdentRow(sp, new double[] { 1, 1 }, new int[] { 0, 0 });
    gb.finalizeRows();

    setResizable(true);
  }
//============================================================================
//  Overrides of guiDialog

  /** Perform modal dialog loop. */
  @Override
  public int doModal() {
    // Loading the preference first replaces the constructor's default of checked with the last
    // saved choice; saving only on OK leaves the stored value untouched when the dialog is
    // cancelled.
    loadPrefs();
    int result = super.doModal();
    if (result == guiDialog.OK) savePrefs();
    return result;
  }

  /** Load application-level preferences values. */
  private void loadPrefs() {
    d_retainArchiveCB.setSelected(PyroPrefs.getBoolean(PREF_RETAIN));
  }

  /** Save application-level preferences values. */
  private void savePrefs() {
    PyroPrefs.set(PREF_RETAIN, d_retainArchiveCB.isSelected(), true);
  }

  /**
   * Checks with the user if deleting existing output results is okay.
   */
  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (!super.validateData(showWarn, allowModify)) return false;

    // Check the destination directory
    if (d_dstChooser.getTextField().getText().trim().isEmpty()) {
      String msg = Intl.intl("You must specify a destination directory "
        + "for the restored results.");
      return invalidateFld(showWarn, allowModify, d_dstChooser.getTextField(), msg);
    }

    // getSelectedRow gives -1 when nothing is selected, which is always the case after load
    // received an empty list.
    int selRow = d_recordTbl.getSelectedRow();
    if (selRow == -1) {
      if (showWarn) {
        showInvalidEntryMessage(this, Intl.intl("Select an archive from the table to restore."));
      }
      return false;
    }

    File outputDir = getDestinationDir();
    // The delete prompt appears only for an existing directory that has at least one entry, and
    // only when showWarn is set. Answering No or closing the prompt returns false. Without
    // showWarn, a non-empty directory passes.
    if (outputDir.isDirectory() &&
        IOUtil.listFiles(outputDir).size() > 0 &&
          showWarn) {
      String msg = Intl.intl(
        "All existing files in the destination directory will be deleted.\n" +
          "Would you like to continue?");
      int option = JOptionPane.showConfirmDialog(this, msg,
        Intl.intl("Delete Existing Files?"), JOptionPane.YES_NO_OPTION);
      if (option != JOptionPane.YES_OPTION) return false;
    }

    return true;
  }
//============================================================================
//  METHODS

  /**
   * Set the default destination directory in which restored results will
   * be stored.
   * @param dstDir destination directory
   */
  public void setDefaultDestination(File dstDir) {
    d_dstChooser.getTextField().setText(dstDir.getAbsolutePath());
  }

  /**
   * Return the destination directory which this dialog previously contained
   * upon doModal.
   * @return destination directory
   */
  public File getDestinationDir() {
    // Trimmed the same way as in validateData, so a path of only spaces counts as empty there. A
    // relative path resolves against the working directory.
    return new File(d_dstChooser.getTextField().getText().trim());
  }

  /**
   * Load results into table.
   */
  public void load(List<ResultsArchive.Record> records) {
    guiDefaultTableModel model = (guiDefaultTableModel)
      d_recordTbl.getModel();
    // Resizing the model to exactly one row per record drops rows left by any earlier load before
    // the rows are refilled.
    model.setRowCount(records.size());

    for (int m = 0; m < records.size(); ++m) {
      ResultsArchive.Record rec = records.get(m);
      model.setValueAt(new RecordVal(rec, RecordVal.Type.NAME), m, 0);
      model.setValueAt(new RecordVal(rec, RecordVal.Type.DATE), m, 1);
    }

    d_recordTbl.autoSizeColumns(true);

    // Preselecting row 0 lets validateData pass without a click. With an empty list nothing is
    // selected, so validateData returns false.
    if (records.size() > 0) {
      // Select the first item
      d_recordTbl.setRowSelectionInterval(0, 0);
      d_recordTbl.setColumnSelectionInterval(0, 1);
    }
  }

  /** Return whether or not the selected archive should be retained. */
  public boolean getRetainArchive() {
    return d_retainArchiveCB.isSelected();
  }

  /** Return the currently selected record. */
  public ResultsArchive.Record getSelectedRecord() {
    // Reads the name column of the selected row. Both the row index and getValueAt use view order,
    // so a sorted table still returns the right record. Call only while a row is selected, because
    // -1 is not a valid row.
    RecordVal val = (RecordVal)d_recordTbl.getValueAt(
      d_recordTbl.getSelectedRow(), 0);
    return val.record;
  }
}
