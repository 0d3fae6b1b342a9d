// Stand-in for the maker's thunderheadeng library (not available): DefaultTableClipboard, pastes
// a copied object into a guiTable cell, converting text and numbers to the column's class.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.text.ParseException;

import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class DefaultTableClipboard implements guiTableClipboard
{
	/** Converts the object to the column's class and writes it; null clears the cell. */
	@Override
	public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol)
	{
		try
		{
			if(data != null)
			{
				data = formatData(table, data, pasteRow, pasteCol);
				if(data == null)
					return false;
				data = checkData(table, data, pasteRow, pasteCol);
			}
			// the add row is held by the table, not the model
			if(table.isAddRow(pasteRow))
				table.setValueAt(data, pasteRow, pasteCol);
			else
				table.getModel().setValueAt(data, table.convertRowIndexToModel(pasteRow), table.convertColumnIndexToModel(pasteCol));
			return true;
		}
		catch(RuntimeException e)
		{
			return false;
		}
	}

	private Object formatData(guiTable table, Object data, int row, int column)
	{
		Class<?> columnClass = table.getColumnClass(column);
		if(columnClass.isInstance(data))
			return data;

		// a text editor checks the text by the rules of typing it in
		TableCellEditor editor = table.getCellEditor(row, column);
		if(editor != null)
		{
			Component c = editor.getTableCellEditorComponent(table, null, false, row, column);
			if(c instanceof JTextComponent)
			{
				((JTextComponent)c).setText(data.toString());
				if(editor.stopCellEditing())
					return editor.getCellEditorValue();
				editor.cancelCellEditing();
			}
		}

		if(columnClass.isAssignableFrom(String.class))
			return data.toString();
		if(Number.class.isAssignableFrom(columnClass))
		{
			if(data instanceof Number)
				return castNumberToDesiredNumberType(columnClass, (Number)data);
			try
			{
				return getStringAsNumber(columnClass, data.toString().trim());
			}
			catch(NumberFormatException e)
			{
				return null;
			}
		}
		if(columnClass.isAssignableFrom(UnitDouble.class))
		{
			try
			{
				return Global.parseUnitDouble(data.toString(), null);
			}
			catch(ParseException e)
			{
				return null;
			}
		}
		return null;
	}

	/** A UnitDouble takes the unit of the column's UnitDoubleEditor. */
	private Object checkData(guiTable table, Object data, int pasteRow, int pasteCol)
	{
		if(data instanceof UnitDouble)
		{
			TableCellEditor editor = table.getCellEditor(pasteRow, pasteCol);
			if(editor instanceof guiTable.UnitDoubleEditor)
			{
				Unit<?> unit = ((guiTable.UnitDoubleEditor)editor).getDefaultUnit();
				UnitDouble ud = (UnitDouble)data;
				if(unit != null && !ud.isCompatible(unit))
					return ud.reinterpret(unit);
			}
		}
		return data;
	}

	private static Object getStringAsNumber(Class<?> numberType, String string)
	{
		if(numberType.isAssignableFrom(Double.class))
		{
			try
			{
				return Global.parseDouble(string);
			}
			catch(ParseException e)
			{
				return Double.valueOf(string);
			}
		}
		if(numberType.isAssignableFrom(Float.class))
			return Float.valueOf(string);
		if(numberType.isAssignableFrom(Integer.class))
			return Integer.valueOf(string);
		if(numberType.isAssignableFrom(Long.class))
			return Long.valueOf(string);
		if(numberType.isAssignableFrom(Short.class))
			return Short.valueOf(string);
		if(numberType.isAssignableFrom(Byte.class))
			return Byte.valueOf(string);
		throw new NumberFormatException("Not a number class: " + numberType);
	}

	/** Converts the number to the given Number class as a Java cast would. */
	public Object castNumberToDesiredNumberType(Class<?> desiredNumberType, Number number)
	{
		if(desiredNumberType.isAssignableFrom(Double.class))
			return number.doubleValue();
		if(desiredNumberType.isAssignableFrom(Float.class))
			return number.floatValue();
		if(desiredNumberType.isAssignableFrom(Integer.class))
			return number.intValue();
		if(desiredNumberType.isAssignableFrom(Long.class))
			return number.longValue();
		if(desiredNumberType.isAssignableFrom(Short.class))
			return number.shortValue();
		if(desiredNumberType.isAssignableFrom(Byte.class))
			return number.byteValue();
		return null;
	}
}
