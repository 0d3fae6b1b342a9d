/*
 * Shows one table row for every quantity that can be written as an animated isosurface, with a
 * check box, the quantity description, its contour values and the display unit. The rows are
 * object quantities of the current model followed by static quantities. The constructor loads the
 * existing isosurfaces into the model, then attaches a listener that keeps the check box and the
 * contour list in step and enables the velocity sign combo only while the velocity row is checked.
 * On OK, validateData requires each checked row to have at least one contour value, and doModal
 * then replaces the isosurface list with newly built objects through one task. Contour cells are
 * shown and edited as text in the unit system's unit for the row's quantity, using the renderer
 * and editor defined below.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Task;

/** A dialog box for editing animated isosurfaces. */
public class IsofDialog extends guiDialog
{
   private static final long serialVersionUID = -2175863594477471684L;

   /**
    * Field initializers run in textual order, so these three are set before d_model is built, and
    * IsofTableModel's constructor reads d_pyroMod.
    */
   private final PyroMod d_pyroMod = EltaBex.getApp().getMediator();
   private final UnitSystem d_unitSystem = EltaBex.getApp().getUnitSystem();
   private final IsosurfaceMgr d_isofList = d_pyroMod.getIsofList();

   /** Displays objects for selection. */
   private final guiTable d_table;
   /** Supplies data for d_table. */
   private final IsofTableModel d_model = new IsofTableModel();

   /** Combo box for selecting the velocity sign. */
   private final guiComboBox<VelocitySign> d_velSignCB;



   /** Constructor.
    *
    * @param parent  the parent frame of this dialog box
    */
   public IsofDialog(
      JFrame parent)
   {
      super(parent, Intl.intl("Animated Isosurfaces"), 9);

      // Create table.
      d_table = new guiTable(d_model, 0);

      // Column 2 holds a List<UnitDouble>, so it needs this renderer and editor to turn the list
      // into text and back.
      TableColumn contoursCol = d_table.getColumnModel().getColumn(2);
      contoursCol.setCellRenderer(new UnitDoubleListRenderer());
      contoursCol.setCellEditor(new UnitDoubleListEditor());

      JScrollPane tablesp = new JScrollPane(d_table);

      // Checkbox column has fixed max width.
      TableColumn checkCol = d_table.getColumnModel().getColumn(0);
      // Setting the maximum to the preferred width stops the check-box column from growing when
      // the table widens.
      checkCol.setMaxWidth(checkCol.getPreferredWidth());

      // Contour values column has fixed initial width.
      contoursCol.setPreferredWidth(200);

      d_table.autoSizeColumns(true, 200);

      guiLabel velSignLbl = new guiLabel(Intl.intl("Velocity Sign:"));
      velSignLbl.setToolTipText("VELO_INDEX");
      d_velSignCB = new guiComboBox<VelocitySign>(VelocitySign.values());

      guiPanel mainPanel = getDialogPane();
      mainPanel.setLayout(new GridBagLayout());
      guiLabel formatNote = new guiLabel(Intl.intl(
         "Multiple contour values must be separated by a semi-colon (;)."));
      int row = 0;
      GridBagUtil.add(mainPanel, tablesp, 0, row++, 2, 1, 0,
         18, 6, 12, 1, 1.0, 1.0, 17);
      GridBagUtil.add(mainPanel, formatNote, 0, row++, 2, 1, 0,
         18, 12, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(mainPanel, velSignLbl, 0, row, 1, 1, 0,
         18, 6, 6, 0, 0.0, 0.0, 17);
      GridBagUtil.add(mainPanel, d_velSignCB, 1, row++, 1, 1, 0,
         0, 6, 6, 0, 0.0, 0.0, 17);

      // The table listener is added only after this load, so loading checks rows without moving
      // the selection, and the velocity controls are set by the explicit call at the end of the
      // constructor.
      d_model.loadValues();

      // Restores the size under the same preference keys that doModal saves to.
      setResizable(true);
      setMinimumSizeEnabled(true);
      loadPreferredSize(PyroPrefs.LastIsofDlgSizeX.key.toString(),
         PyroPrefs.LastIsofDlgSizeY.key.toString());


      /*---------------------------------------------------------
       | Add user-interface interactions.
       *---------------------------------------------------------*/
      // If contour values are entered and a quantity is not
      // selected, check that quantity.
      // Enable velocity sign controls if velocity index is enabled.
      d_model.addTableModelListener(new TableModelListener() {
         @Override
         public void tableChanged(TableModelEvent tme)
         {
            // Model events here come from fireTableCellUpdated, so they name one cell and the
            // first row is the edited row.
            int row = tme.getFirstRow();
            int col = tme.getColumn();
            if (col == 0)
            {
               // Check-box toggled
               if (((Boolean)d_model.getValueAt(row, col)).booleanValue())
               {
                  // When check-box is toggled on, select the contour values
                  // cell so the user can enter the contour values.
                  d_table.changeSelection(row, 2, false, false);
               }
               // Runs on every check-box change, whatever the row, because only the velocity row's
               // state decides whether the sign controls are enabled.
               updateVelIndexComps(velSignLbl, d_velSignCB);
            }
            else if (col == 2)
            {
               // Contour values changed
               @SuppressWarnings("unchecked")
               List<UnitDouble> val = (List<UnitDouble>)
                  d_model.getValueAt(row, col);
               // An empty contour list unchecks the row, and a non-empty one checks it. This
               // setValueAt fires a column-0 event back into this listener, which re-selects the
               // contour cell and refreshes the velocity controls. For example, clearing the text
               // of a checked row gives an empty list and unchecks that row.
               boolean enabled = (val != null && !val.isEmpty());
               d_model.setValueAt(enabled, row, 0);
            }
         }
      });

      updateVelIndexComps(velSignLbl, d_velSignCB);
   }

   /** Enables the given components if and only if the velocity quantity is
    * enabled.
    */
   private void updateVelIndexComps(Component ... comps)
   {
      // Finds the velocity row by a newly created quantity, so the velocity quantity must be among
      // the rows and must compare equal to that map key.
      int ix = d_model.d_ixMap.get(Quantity.VELOCITY.create()).intValue();
      boolean enabled = d_model.d_enableStatus[ix];
      for (Component comp : comps)
         comp.setEnabled(enabled);
   }

   /** Uses doModal() in super class; saves preferred sizes and data values
    * on OK; returns a status code indicating how the dialog was closed.
    */
   @Override
   public int doModal()
   {
      // The size is saved however the dialog closes, but the data is saved only on OK.
      int result = super.doModal();
      savePreferredSize(PyroPrefs.LastIsofDlgSizeX.key.toString(),
                        PyroPrefs.LastIsofDlgSizeY.key.toString());
      if (result == guiDialog.OK)
         d_model.saveValues();
      return result;
   }

   @Override
   public boolean validateData(
      boolean showWarn,
      boolean allowModify)
   {
      // Base-class validation runs first, and the table is checked only if it passes.
      if (!super.validateData(showWarn, allowModify))
         return false;

      return d_model.validateData();
   }



   /** Data model for d_table. */
   private class IsofTableModel extends AbstractTableModel
   {
      private static final long serialVersionUID = 4722072538908121092L;

      /** Maps measurement to a row index. */
      private final Map<IQuantity, Integer> d_ixMap;
      /** Indexed by row index; gives measurement for that row. */
      private final IQuantity[] d_availQuant;
      /** Indexed by measurement index; gives enabled status of that
       * measurement.
       */
      private final boolean[] d_enableStatus;
      /** Indexed by measurement index; gives current contour values
       * entered for measurement.
       */
      private final List<UnitDouble>[] d_contours;

      /** Constructor.
       */
      @SuppressWarnings("unchecked")
      public IsofTableModel()
      {
         // Keeps only quantities whose output type matches isosurfaces. Row order is the order of
         // this list: object quantities first, then static ones.
         Predicate<Quantity> filter = new QuantityUtil.TypeFilter(QuantityOutput.ISOSURFACE);
         List<IQuantity> quantities = new ArrayList<IQuantity>();
         quantities.addAll(QuantityUtil.generateAllObjectQuanties(
            d_pyroMod, filter, true));
         quantities.addAll(QuantityUtil.generateStaticQuantities(
            filter, true));
         d_availQuant = quantities.toArray(
            new IQuantity[quantities.size()]);

         // Maps each quantity to its row index. If two entries compared equal, put would keep the
         // later row's index.
         d_ixMap = new HashMap<IQuantity, Integer>();
         int ix = 0;
         for (IQuantity quant : d_availQuant)
            d_ixMap.put(quant, Integer.valueOf(ix++));

         d_enableStatus = new boolean[d_availQuant.length];
         Arrays.fill(d_enableStatus, false);

         // Java cannot create a generic array directly, hence the unchecked cast. Each row starts
         // with an empty list, and setValueAt always stores a non-null list, so column 2 never
         // returns null.
         d_contours = new List[d_availQuant.length];
         for (int i = 0; i < d_availQuant.length; ++i)
            d_contours[i] = new ArrayList<UnitDouble>();
      }

      public boolean validateData()
      {
         // Each enabled measurement must have at least one contour value.
         for (int i = 0; i < getRowCount(); ++i)
         {
            if (((Boolean)getValueAt(i, 0)).booleanValue())
            {
               @SuppressWarnings("unchecked")
               List<UnitDouble> vals = (List<UnitDouble>)getValueAt(i, 2);
               // Stops at the first checked row with no values, shows one message and rejects the
               // whole dialog.
               if (vals.isEmpty())
               {
                  showMessageBox(Intl.intl("Each enabled quantity must have "
                     + "a list of contour values."));
                  return false;
               }
            }
         }

         return true;
      }

      public void loadValues()
      {
         // Each stored isosurface's quantity must be a key of d_ixMap. Setting column 2 copies the
         // list and fits its units to the row's quantity.
         for (Isosurface iso : d_isofList.flatten())
         {
            int ix = d_ixMap.get(iso.getQuantity()).intValue();
            setValueAt(true, ix, 0);
            setValueAt(iso.getContours(), ix, 2);

            // Velocity sign is set separately, independent of this table.
            if (iso.getQuantity().get().equals(Quantity.VELOCITY))
            {
               // If more than one velocity isosurface exists, the combo ends up showing the sign
               // of the last one loaded.
               d_velSignCB.setSelectedItem(iso.getVelocitySign());
            }
         }
      }

      public void saveValues()
      {
         List<Isosurface> newIsofs = new ArrayList<Isosurface>();
         for (int i = 0; i < getRowCount(); ++i)
         {
            // Unchecked rows are dropped even if they still hold contour values. Those values stay
            // in the model but are not saved.
            if (d_enableStatus[i])
            {
               IQuantity msr = d_availQuant[i];
               @SuppressWarnings("unchecked")
               List<UnitDouble> vals = (List<UnitDouble>)getValueAt(i, 2);
               Isosurface isof = new Isosurface(msr, vals);

               // Velocity sign is set separately, independent of this table.
               if (msr.get().equals(Quantity.VELOCITY))
               {
                  // The velocity row takes its sign from the combo rather than from the table.
                  isof.setVelocitySign(
                     d_velSignCB.getSelectedItem());
               }

               newIsofs.add(isof);
            }
         }

         // Replaces the whole isosurface list with the rows checked now, as one task run through
         // the model's task manager.
         Task task = guiOutputUtil.taskReplaceObjs(d_isofList, newIsofs);
         d_pyroMod.getTaskManager().exec(task,
            Intl.intl("Save Isosurfaces"));
      }

      @Override public int getColumnCount() {return 4;}
      @Override public int getRowCount() {return d_availQuant.length;}

      @Override
      public String getColumnName(int col)
      {
         switch (col)
         {
            case 0: return Intl.intl("Output");
            case 1: return Intl.intl("Quantity");
            case 2: return Intl.intl("Contour Values");
            case 3: return Intl.intl("Unit");
            default: return null;
         }
      }

      @Override
      public Class getColumnClass(int c)
      {
         switch (c)
         {
            case 0: return Boolean.class;
            case 1: return String.class;
            // Declaring List makes the table use the list renderer and editor set on this column
            // instead of a default text cell.
            case 2: return List.class;
            case 3: return Unit.class;
            default:
               assert false;
               return null;
         }
      }

      @Override
      public Object getValueAt(int row, int col)
      {
         switch (col)
         {
            case 0:
               return Boolean.valueOf(d_enableStatus[row]);
            case 1:
               return d_availQuant[row].getDescription();
            case 2:
               return d_contours[row];
            case 3:
               // The unit is looked up in the current unit system each time, from the quantity's
               // unit type.
               return d_unitSystem.getUnit(d_availQuant[row].get().unitType);
            default:
               assert false;
               return null;
         }
      }

      @Override
      public boolean isCellEditable(int row, int col)
      {
         // Only the check box and the contour values can be edited. Description and unit are
         // derived.
         return (col == 0 || col == 2);
      }

      @Override
      public void setValueAt(Object value, int row, int col)
      {
         boolean modified = true;
         switch (col)
         {
            case 0:
            {
               // A null value leaves the status unchanged, but a cell-updated event is still fired
               // below.
               if (value != null)
                  d_enableStatus[row] = ((Boolean)value).booleanValue();
               break;
            }
            case 2:
            {
               @SuppressWarnings("unchecked")
               List<UnitDouble> vals = (value == null ? new ArrayList<UnitDouble>(0) :
                  new ArrayList<UnitDouble>((List<UnitDouble>)value));
               IQuantity msr = d_availQuant[row];
               Unit unit = d_unitSystem.getUnit(msr.get().unitType);
               for (int i = 0; i < vals.size(); ++i)
               {
                  UnitDouble val = vals.get(i);
                  // Values in a compatible unit are kept and converted only when rendered. Others
                  // keep their number but take the row's unit. For example, 5 in seconds on a
                  // temperature row becomes 5 in the temperature unit.
                  if (!UnitDouble.areCompatible(val.getUnit(), unit))
                     vals.set(i, new UnitDouble(val.getValueNoUnit(), unit));
               }
               d_contours[row] = vals;
               break;
            }
            default:
               assert false;
               // An unknown column changes nothing and fires no event.
               modified = false;
               break;
         }
         // Fires even when the stored value did not change, so listeners see every set, including
         // the listener's own re-check of an already checked row.
         if (modified)
            fireTableCellUpdated(row, col);
      }
   }

   /** Renders a list of unit-double values to a string. */
   private String renderUDList(
      JTable table,
      int row,
      int col,
      List<UnitDouble> list)
   {
      IQuantity quant = d_model.d_availQuant[row];
      // Each value is converted to the row quantity's current unit before formatting, and values
      // are joined with "; ". For example, two values give "a; b", and an empty list gives an
      // empty string.
      Unit u = d_unitSystem.getUnit(quant.get().unitType);
      StringBuffer buffer = new StringBuffer();
      if (!list.isEmpty())
      {
         for (int i = 0; i < list.size(); ++i)
         {
            if (i != 0)
               buffer.append("; ");
            buffer.append(Global.format(list.get(i).getValue(u)));
         }
      }
      return buffer.toString();
   }

   /** Parses a list of numbers from a string, and imparts the unit of the
    * given quantity. Uses semicolon or space separators.
    */
   private List<UnitDouble> parseUDList(
      IQuantity msr,
      String text)
   {
      Unit u = d_unitSystem.getUnit(msr.get().unitType);
      List<UnitDouble> result = new ArrayList<UnitDouble>();
      // Spaces and semicolons both split tokens, and empty tokens are skipped. So "1;;2" gives two
      // values, and blank text gives an empty list, which the listener turns into an unchecked
      // row.
      StringTokenizer tok = new StringTokenizer(text, " ;");
      while (tok.hasMoreTokens())
      {
         String nextTok = tok.nextToken().trim();
         try
         {
            double value = Global.parseDouble(nextTok);
            result.add(new UnitDouble(value, u));
         }
         catch (ParseException e)
         {
            // One bad token discards the whole entry. The editor treats null as "keep editing".
            return null;
         }
      }
      return result;
   }

   private class UnitDoubleListRenderer extends DefaultTableCellRenderer
   {
      private static final long serialVersionUID = 7427803260924126284L;

      public UnitDoubleListRenderer()
      {
         // Right-aligns the numbers, matching the editor's text field.
         setHorizontalAlignment(SwingConstants.RIGHT);
      }

      @Override
      public Component getTableCellRendererComponent(
         JTable table,
         Object value,
         boolean isSelected,
         boolean hasFocus,
         int row,
         int column)
      {
         // The superclass sets the selection colors and focus border. Only the text is then
         // replaced with the formatted list.
         Component comp = super.getTableCellRendererComponent(table,
            value, isSelected, hasFocus, row, column);
         @SuppressWarnings("unchecked")
         List<UnitDouble> list = (List<UnitDouble>)value;
         setText(renderUDList(table, row, column, list));
         return comp;
      }
   }

   private class UnitDoubleListEditor extends DefaultCellEditor
   {
      private static final long serialVersionUID = -1074854858125563035L;

      private IQuantity d_editingQuant;
      private List<UnitDouble> d_list;

      public UnitDoubleListEditor()
      {
         super(new JTextField());
         ((JTextField)getComponent()).setHorizontalAlignment(
            SwingConstants.RIGHT);
      }

      @Override
      @SuppressWarnings("unchecked")
      public Component getTableCellEditorComponent(
         JTable table,
         Object value,
         boolean isSelected,
         int row,
         int column)
      {
         JTextField field = (JTextField)getComponent();
         // Remembers the row's quantity so that stopCellEditing parses the text in that quantity's
         // unit.
         d_editingQuant = d_model.d_availQuant[row];
         d_list = (List<UnitDouble>)value;
         field.setText(renderUDList(table, row, column, d_list));
         return field;
      }

      @Override
      public boolean stopCellEditing()
      {
         // Return value of true means edit okay, and stop editing takes place.
         // Return value of false means do not stop editing.
         JTextField field = (JTextField)getComponent();
         // Returning false on a parse failure keeps the editor open, so the user can correct the
         // text.
         List<UnitDouble> result = parseUDList(d_editingQuant, field.getText());
         if (result == null)
            return false;
         // d_list must be set before super.stopCellEditing, because stopping notifies the table,
         // which reads getCellEditorValue and passes it to setValueAt for column 2.
         d_list = result;
         super.stopCellEditing();
         return true;
      }

      @Override
      public Object getCellEditorValue()
      {
         // Returns the parsed list rather than the text field's string, so the model's column 2
         // always receives a List<UnitDouble>.
         return d_list;
      }
   }
}
