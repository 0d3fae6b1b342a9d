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
import javax.swing.table.TableColumn;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.table.guiTable;
import eltabex.legacy_2012_1.thunderheadeng.gui.table.guiTableEditor;
import eltabex.legacy_2012_1.thunderheadeng.gui.table.guiTableUtil;
import eltabex.legacy_2012_1.thunderheadeng.util.IWarning;
import eltabex.legacy_2012_1.thunderheadeng.util.WarningReport;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

/**
 * Dialog class that encapsulates a simple warning dialog.  The dialog displays a standard warning icon, a message, and a table containing
 * data from an IWarnings object.  The dialog also provides the ability to save the warnings report to file or copy it to the clipboard.
 */
public class WarningDlg<T extends IWarning> extends guiDialog
{
   /** Serial ID */
   private static final long serialVersionUID = 4781445495340909253L;
   
   /** The warnings report this dialog represents */
   private WarningReport<T> d_report;
   /** The list of warnings */
   private T[] d_warnings;
   /** The table editor with the warnings table in it */
   private guiTableEditor d_editor;
   /** The table showing the warnings */
   private guiTable d_table;
   /** The button to save the report to file */
   private JButton d_saveReportToFileButton;
   /** The button to put the report on the clipboard */
   private JButton d_copyReportToClipBoardButton;
   
   /**
    * Static creation method that automatically determines the type of parent window and creates the dialog appropriately.
    */
   @SuppressWarnings("rawtypes")
   public static <T extends IWarning> WarningDlg create(Component parent, String title, String message, WarningReport<T> report)
   {
      // Resolves the component to its enclosing window so the dialog can be owned by the right
      // JDialog or JFrame; any other result falls back to the application's active frame.
      parent = Utils.findParentWindow(parent);
      if(parent instanceof JDialog)
         return new WarningDlg<T>((JDialog)parent, title, message, report);
      else if(parent instanceof JFrame)
         return new WarningDlg<T>((JFrame)parent, title, message, report);
      else
         return new WarningDlg<T>(Application.getApp().getActiveFrame(), title, message, report);
   }
  
   /**
    * Constructor that accepts a JDialog as its owner.
    * @param owner the owning window
    * @param title the dialog window title
    * @param message the message to display in the dialog
    * @param report the warnings report to view
    */
   public WarningDlg(JDialog owner, String title, String message, WarningReport<T> report)
   {
      super(owner, title, 1);
      init(message, report);
   }
   
   /**
    * Constructor that accepts a JFrame as its owner.
    * @param owner the owning window
    * @param title the dialog window title
    * @param message the message to display in the dialog
    * @param report the warnings report to view
    */
   public WarningDlg(JFrame owner, String title, String message, WarningReport<T> report)
   {
      super(owner, title, 1);
      init(message, report);
   }
   
   /**
    * Helper method to create and initialize the components of the warning dialog.
    * @param message the message to display
    * @param report the warnings report to view
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   private void init(String message, WarningReport<T> report)
   {
      // The report is kept because sorting, export and the full-message view all read it after
      // construction.
      d_report = report;
      
      //Create the warnings array and populate it from the WarningsReport object
      d_warnings = (T[])Array.newInstance(d_report.getType(), d_report.getWarnings().size());
      // The array is created with the report's runtime element type so the unchecked cast to T[]
      // holds; its row order is fixed here and is not changed when the report is later re-sorted.
      d_report.getWarnings().toArray(d_warnings);
      
      //Create the table
      Class[] columnTypes = new Class[d_report.getInfoTypes().length];
      // Column types stay String because each cell holds whatever getWarningInfo returns, not a
      // value of a known type.
      Arrays.fill(columnTypes, String.class);  //All columns will be strings since they will be populated by the value returned from IWarning.getWarningInfo, which returns an Object
      d_table = guiTableUtil.fixedColumnTable(d_report.getInfoDescriptions(), columnTypes, 7);
      // Column 0 starts as the sort column; prepareForReport later reads the table's sort column
      // and order back, so the two must stay in step.
      d_table.setSortOrder(0);
      d_editor = new guiTableEditor(d_table,0);
      d_table.setCellSelectionEnabled(false);
      d_table.setRowSelectionAllowed(true);
      
      //Set custom table cell renderers and editors
      CellRenderer cellRend = new CellRenderer();
      CellEditor cellEd = new CellEditor();
      
      // Every column shares one renderer and one editor; the column count comes from the report's
      // info types, so the descriptions passed to the table are assumed to have the same length.
      for(int i=0; i<d_report.getInfoTypes().length; i++) {
         TableColumn col = d_table.getColumnModel().getColumn(i);
         col.setCellRenderer(cellRend);
         col.setCellEditor(cellEd);
      }
         
      //Show the full warning on double-click
      d_table.addMouseListener(new MouseMessageListener());
      
      // The scroll pane wraps the editor, not the bare table, because the table lives inside the
      // editor.
      JScrollPane tablesp = new JScrollPane(d_editor);
      
      d_saveReportToFileButton = new JButton(Intl.intl("Save to File"));
      d_saveReportToFileButton.addActionListener(new SaveToFileAction());
      d_copyReportToClipBoardButton = new JButton(Intl.intl("Copy to Clipboard"));
      d_copyReportToClipBoardButton.addActionListener(new CopyToClipboardAction());
      
      //Add the table and buttons to the dialog
      guiPanel mainPanel = getDialogPane();
      mainPanel.setLayout(new GridBagLayout());
      
      Icon warningIcon = UIManager.getIcon("OptionPane.warningIcon");
      JLabel iconComp = new JLabel(warningIcon);
      MultiLineLabel messageLab = new MultiLineLabel(message);     
      
      int row = 0;
      // Row 0 holds the icon and message, and only the message takes horizontal weight. Row 1 is
      // the table, spanning both columns with weight 1.0 in both directions, so resizing grows
      // only the table.
      GridBagUtil.add(mainPanel, iconComp  , 0, row, 1, 1, 0, 0, 12, 6, 2, 0.0, 0.0, 10);
      GridBagUtil.add(mainPanel, messageLab, 1, row, 1, 1, 0, 0, 12, 0, 2, 1.0, 0.0, 10);
      row++;
      GridBagUtil.add(mainPanel, tablesp   , 0, row, 2, 1, 0, 0, 12, 0, 1, 1.0, 1.0, 10);
      
      guiPanel savePanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
      savePanel.add(d_saveReportToFileButton);
      savePanel.add(d_copyReportToClipBoardButton);
      
      row++;
      GridBagUtil.add(mainPanel, savePanel , 0, row, 2, 1, 0, 0, 0, 0, 2, 1.0, 0.0, 10);
      
      //Set the values in the table
      loadValues();
      
      //Auto-size the columns
      d_table.autoSizeColumns(true);
      
      //Set misc dialog properties
      setResizable(true);
      setMinimumSizeEnabled(true);
      // At 500 by 300 the table gets a usable area before the user resizes.
      setPreferredSize(new Dimension(500,300));
   }
   
   /**
    * Listens for mouse clicks that should show a message box with the whole message.
    */
   private class MouseMessageListener extends MouseAdapter
   {
      @Override
      public void mouseClicked(MouseEvent e)
      {
         // A single click only selects the row; a double-click opens the full warning.
         if(e.getClickCount()>=2)
         {
            int row = d_table.rowAtPoint(e.getPoint());
            int col = d_table.columnAtPoint(e.getPoint());
            // A click below the last row or past the last column gives -1 or an out-of-range
            // index, and these guards stop it from indexing d_warnings.
            if(row<0 || col<0 || row>=d_report.getWarnings().size() || col>=d_report.getInfoTypes().length)
               return;
            // The view row is mapped to its model row, which is the row's index in d_warnings, so
            // this follows the table's current sort.
            T warning = d_warnings[d_table.convertRowIndexToModel(row)];
            String message = getMessageForWarning(warning);                           
            JOptionPane.showMessageDialog(WarningDlg.this, message, "Warning", JOptionPane.WARNING_MESSAGE);
         }
      }
   }
   
   /**
    * Helper method to create the full String message for a warning.
    * @param warning the warning
    * @return the message corresponding to that warning
    */
   private String getMessageForWarning(T warning)
   {
      String message = "";
      int[] infoTypes = d_report.getInfoTypes();
      String[] infoDescs = d_report.getInfoDescriptions();
      for(int i=0; i<infoTypes.length; i++)
      {
         // A null info value would throw here; every info type is expected to return a non-null
         // value.
         Object info = warning.getWarningInfo(infoTypes[i]);
         message += infoDescs[i] + ":  " + info.toString() + "\n";
      }
      return message;
   }
   
   /**
    * Private inner class table cell renderer that renders the warnings in the columns as HTML.
    */
   private class CellRenderer extends DefaultTableCellRenderer
   {
      /** Serial ID */
      private static final long serialVersionUID = -661138943373637331L;
      
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
         // The "<html>" prefix makes the label render the value as HTML, so markup in a warning is
         // shown formatted and long text is not shown raw. A null value becomes the text
         // "<html>null".
         Component c = super.getTableCellRendererComponent(table, "<html>" + value, isSelected, hasFocus, row, column);
         // The tooltip carries the plain value so the whole text can still be read when a narrow
         // column cuts it off.
         if(c instanceof JComponent && value!=null)
            ((JComponent)c).setToolTipText(value.toString());
         return c;
      }
   }
   
   /**
    * Non-interactive private inner class table cell editor.  (All cells in table are non-editable.)
    */
   private class CellEditor implements TableCellEditor
   {
      /**
       * Returning false from isCellEditable means the null editor component is never asked for,
       * which keeps the whole table read-only.
       */
      @Override public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {return null;}
      @Override public Object getCellEditorValue() {return null;}
      @Override public boolean isCellEditable(EventObject anEvent) {return false;}
      @Override public boolean shouldSelectCell(EventObject anEvent) {return true;}
      @Override public boolean stopCellEditing() {return true;}
      @Override public void cancelCellEditing() {}
      @Override public void addCellEditorListener(CellEditorListener l) {}
      @Override public void removeCellEditorListener(CellEditorListener l) {}
   }
   
   /**
    * Helper method that sets the values into the tables from the Warnings object.
    */
   @SuppressWarnings("rawtypes")
   private void loadValues()
   {
      int[] infoTypes = d_report.getInfoTypes();
      // Cells are filled in d_warnings order, one row per warning and one column per info type.
      for(int row=0; row<d_warnings.length; row++)
         for(int col=0; col<infoTypes.length; col++)
            d_table.setValueAt(getObjectAt(row, col), row, col);
   }

   /**
    * Accepts row index and column index and returns the object
    * at this row,col position in the table.
    * @param row the row index
    * @param col the column index
    */
   @SuppressWarnings("rawtypes")
   public Comparable getObjectAt(int row, int col)
   {
      // This maps a table column to a report info type. For example, if the info types are {4, 9},
      // column 1 reads info type 9 of the warning in that row.
      T warning = d_warnings[row];
      // Convert column to correct warning info type
      return (warning.getWarningInfo(d_report.getInfoTypes()[col]));
   }
   
   /**
    * Private class action class that saves the report to file when the button is pressed
    */
   private class SaveToFileAction extends AbstractAction
   {
      /** Serial ID */
      private static final long serialVersionUID = 4656191590391288940L;
      
      /**
       * Constructor
       */
      SaveToFileAction() {}
      
      @Override
      public void actionPerformed(ActionEvent e)
      {
         guiJFXFileChooser chooser = new guiJFXFileChooser("warning_log.txt",null, null, false, false, true,
               new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_TEXT}
               );
         // A null file means the user cancelled, so nothing is sorted or written.
         File f = chooser.showSaveDialog();
         if(f==null)
            return;
         
         // Sorting first makes the saved file follow the order the user chose in the table.
         prepareForReport();
         try {
            d_report.writeReport(f.getAbsolutePath());
         } catch (IOException e1) {
            // A write failure is only reported to the user; the dialog stays open.
            showMessageBox(e1.getMessage());
         }
      }
   }
  
   /**
    * Class that handles the copy button action that will copy the report to the clipboard.
    */
   private class CopyToClipboardAction extends AbstractAction
   {
      /** Serial ID */
      private static final long serialVersionUID = -7897925698417705455L;
      
      /**
       * Constructor
       */
      CopyToClipboardAction() {}
      
      @Override
      public void actionPerformed(ActionEvent e)
      {
         // The report is re-sorted before the text is built so the clipboard copy matches the
         // table's current sort.
         prepareForReport();
         String report = d_report.prepareReport();
         Toolkit tk = Toolkit.getDefaultToolkit();
         Clipboard cb = tk.getSystemClipboard();
         // No clipboard owner is passed, so this dialog is not told when another program replaces
         // the contents.
         cb.setContents(new StringSelection(report), null);
      }
   }
   
   /**
    * Helper method that prepares the report to be exported to file or the clipboard
    * by re-sorting it based on the table configuration.
    */
   private void prepareForReport()
   {
      // If the table reports no sort column (-1), indexing the info types throws.
      int sortCol = d_table.getSortColumn();
      int sortType = d_report.getInfoTypes()[sortCol];
      int sortOrd = d_table.getSortOrder();
      int sortOrdReport;
      // Table sort orders 0 to 2 map to the same report values. Anything else trips the assert
      // when assertions are enabled, and otherwise falls back to 0.
      switch(sortOrd)
      {
      case 0:
         sortOrdReport = 0;
         break;
      case guiTable.ASCENDING:
         sortOrdReport = 1;
         break;
      case guiTable.DESCENDING:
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
