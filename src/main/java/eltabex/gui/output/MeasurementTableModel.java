package eltabex.gui.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.table.AbstractTableModel;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;

/** A data model for tables that use measurements. */
public class MeasurementTableModel extends AbstractTableModel
{
   private static final long serialVersionUID = 7028159279044149212L;

   /** Maps measurement to a row index. */
   private final Map<IQuantity, Integer> d_ixMap;
   /** Indexed by row index; gives measurement for that row. */
   private final IQuantity[] d_availMsr;
   /** Indexed by measurement index; gives enabled status of that
    * measurement.
    */
   private final boolean[] d_enableStatus;
   /** Name of second column. */
   private final String d_quantHeader;

   /** Constructor, using default header "Quantity".
    *
    * @param outputType  the output type used to filter quantities
    */
   public MeasurementTableModel(
      long outputType)
   {
      this(outputType, Intl.intl("Quantity"));
   }

   /** Constructor.
    *
    * @param outputType    the output type used to filter quantities
    * @param quantHeader   the column name
    */
   public MeasurementTableModel(long outputType, String quantHeader)
   {
      d_quantHeader = quantHeader;

      // Build list of quantities for available measurements.
      List<IQuantity> quantities = new ArrayList<>();
      // Rows are object quantities followed by static ones, all passed through the same type
      // filter.
      Predicate<Quantity> filter = new QuantityUtil.TypeFilter(outputType);
      quantities.addAll(QuantityUtil.generateAllObjectQuanties(
         EltaBex.getApp().getMediator(), filter, true));
      quantities.addAll(QuantityUtil.generateStaticQuantities(
         filter, true));
      d_availMsr = quantities.toArray(
         new IQuantity[quantities.size()]);

      // This map is the inverse of d_availMsr, so the lookups rely on IQuantity having value-based
      // equals and hashCode.
      d_ixMap = new HashMap<>();
      int ix = 0;
      for (IQuantity msr : d_availMsr)
         d_ixMap.put(msr, ix++);

      d_enableStatus = new boolean[d_availMsr.length];
      Arrays.fill(d_enableStatus, false);
   }

   /** @return whether the given measurement is selected */
   protected boolean isMsrSelected(IQuantity msr)
   {
      // A quantity with no row gives a null index, and unboxing it throws.
      int ix = d_ixMap.get(msr).intValue();
      return d_enableStatus[ix];
   }

   public void loadValues(
      Set<IQuantity> measurements)
   {
      // Only sets flags; rows already checked stay checked and no table events fire, so call this
      // before the table is shown.
      for (IQuantity msr : measurements)
      {
         int ix = d_ixMap.get(msr).intValue();
         d_enableStatus[ix] = true;
      }
   }

   public Collection<IQuantity> saveValues()
   {
      List<IQuantity> measurements = new ArrayList<>(5);
      for (int i = 0; i < getRowCount(); ++i)
      {
         if (((Boolean)getValueAt(i, 0)).booleanValue())
            measurements.add(d_availMsr[i]);
      }
      return measurements;
   }

   /** @return the index map */
   public Map<IQuantity, Integer> getIxMap()
   {
      return d_ixMap;
   }

   /** @return true if and only if the given row index is enabled */
   public boolean getEnableStatus(
      int ix)
   {
      // An index past the end reads as disabled instead of throwing; negative indexes still throw.
      if (ix >= d_enableStatus.length)
         return false;
      return d_enableStatus[ix];
   }


   @Override public int getColumnCount() {return 2;}
   @Override public int getRowCount() {return d_availMsr.length;}

   @Override
   public String getColumnName(int col)
   {
      switch (col)
      {
         case 0: return Intl.intl("Output");
         case 1: return d_quantHeader;
         default: return null;
      }
   }

   @Override
   public Class getColumnClass(int c)
   {
      // Every column other than 0 reports String, which fits the description column.
      return (c == 0 ? Boolean.class : String.class);
   }

   @Override
   public boolean isCellEditable(int row, int col)
   {
      return (col == 0);
   }

   @Override
   public Object getValueAt(int row, int col)
   {
      switch (col)
      {
         case 0:
            return Boolean.valueOf(d_enableStatus[row]);
         case 1:
            return d_availMsr[row].getDescription();
         default:
            return null;
      }
   }

   @Override
   public void setValueAt(Object value, int row, int col)
   {
      // Only the checkbox column accepts edits, and a null value is ignored.
      if (col != 0 || value == null)
         return;

      boolean oldVal = d_enableStatus[row];
      boolean newVal = ((Boolean)value).booleanValue();
      // An event fires only when the flag really changes, so setting a row to the same value stays
      // silent.
      if (oldVal != newVal)
      {
         d_enableStatus[row] = newVal;
         fireTableCellUpdated(row, col);
      }
   }
}
