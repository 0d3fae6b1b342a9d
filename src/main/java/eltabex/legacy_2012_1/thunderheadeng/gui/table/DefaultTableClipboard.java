package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.awt.Component;
import java.text.ParseException;

import javax.swing.CellEditor;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;

public class DefaultTableClipboard implements guiTableClipboard {
  @Override
  public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol) {
    try {
      // A null is written to the model as is, which clears the cell.
      if (data != null) {
        data = formatData(table, data, pasteRow, pasteCol);
        if (data == null) return false;

        data = checkData(table, data, pasteRow, pasteCol);
        if (data == null) return false;
      }

      table.getModel().setValueAt(data, table.convertRowIndexToModel(pasteRow), table.convertColumnIndexToModel(pasteCol));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private Object formatData(guiTable table, Object data, int row, int column) {
    Class<?> columnClass = table.getColumnClass(column);
    
    // Data of the column's type bypasses formatting, but UnitDouble still goes through checkData.
    if (columnClass.isInstance(data)) return data; //does the data already have the column's type?

		//otherwise, format the data
		TableCellEditor editor = table.getCellEditor(row, column); //get the editor for this column -- we'll use it to figure out whether the data is valid
		if (editor != null) {
			// The editor validates the text by the same rules a typed edit uses; if it refuses,
			// the edit is cancelled and direct conversion is tried.
			Component c = table.prepareEditor(editor, row, column);
			if (c instanceof JTextComponent) { //then this is a text field -- we'll check if it accepts the value
        JTextComponent tc = (JTextComponent) c;
        tc.setText(data.toString());
        if (editor.stopCellEditing()) //if stopping the edit succeeds, then this is a valid value
          return editor.getCellEditorValue();
        else //tell the editor to clean itself up
          editor.cancelCellEditing();
      }
		}

    //otherwise, lets try converting the value directly
    if (columnClass.isAssignableFrom(String.class)) //is the column a string?
      return data.toString(); //in general this should work, so lets just use it's string representation
    //otherwise, lets check if the column represents a number and will accept one
    else if (Number.class.isAssignableFrom(columnClass)) {
      if (data instanceof Number) //is the data a number? if so, lets process it
        return castNumberToDesiredNumberType(columnClass, (Number) data);
      else {
        try { return getStringAsNumber(columnClass, data.toString()); } //otherwise, try and process it as a string number
        catch (NumberFormatException e) {} //not a number, the data is rejected below
      } 
      //otherwise, we can't do anything about it
    } //otherwise, lets try to turn the object into a UnitDouble
    else if (columnClass.isAssignableFrom(UnitDouble.class)) {
      // With no unit given, the parsed value may carry a unit other than the column's; checkData
      // below reinterprets it.
      try { return Global.parseUnitDouble(data.toString(), null); } //we don't have a specified unit, so formatting might be off
      catch (ParseException e) {} //not parseable, the data is rejected below
    }
    //otherwise, the data just isn't wanted
    return null;
  }

  private Object checkData(guiTable table, Object data, int pasteRow, int pasteCol) {
		if (data instanceof UnitDouble) {
			CellEditor editor = table.getCellEditor(pasteRow, pasteCol);
			if (editor instanceof guiTable.UnitDoubleEditor) {
				UnitDouble ud = (UnitDouble) data;
				Unit unit = ((guiTable.UnitDoubleEditor) editor).getDefaultUnit();
				// Applies the editor's default unit to the pasted value.
				return ud.reinterpret(unit);
			}
		}
    
    return data;
  }

  
  /**
   * Callers only pass Number subclasses, so the assert marks a type this method does not handle.
   */
  private Object getStringAsNumber(Class numberType, String string) throws NumberFormatException {
    if (numberType.isAssignableFrom(Double.class)) {
      try { return Global.parseDouble(string); }
      catch (ParseException e) { return Double.valueOf(string); } //try and parse as a Double, if that doesn't work try as a regular raw double
    }
    else if (numberType.isAssignableFrom(Float.class))
      return Float.valueOf(string);
    else if (numberType.isAssignableFrom(Integer.class))
      return Integer.valueOf(string);
    else if (numberType.isAssignableFrom(Long.class))
      return Long.valueOf(string);
    else if (numberType.isAssignableFrom(Short.class))
      return Short.valueOf(string);
    else if (numberType.isAssignableFrom(Byte.class))
      return Byte.valueOf(string);

    //otherwise, the type specified is not a type of number
    assert(false);
    return null;
  }

  /**
   * Narrowing follows Java casts: 300 becomes 44 as a byte and 3.9 becomes 3 as an int.
   */
  public Object castNumberToDesiredNumberType(Class desiredNumberType, Number number) {
    if (desiredNumberType.isAssignableFrom(Double.class))
      return number.doubleValue();
    else if (desiredNumberType.isAssignableFrom(Float.class))
      return number.floatValue();
    else if (desiredNumberType.isAssignableFrom(Integer.class))
      return number.intValue();
    else if (desiredNumberType.isAssignableFrom(Long.class))
      return number.longValue();
    else if (desiredNumberType.isAssignableFrom(Short.class))
      return number.shortValue();
    else if (desiredNumberType.isAssignableFrom(Byte.class))
      return number.byteValue();
    
    //otherwise, the type specified is not a type of number
    assert(false);
    return null;
  }
}
