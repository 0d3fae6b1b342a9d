/*
 * Four IPropEditor implementations that each expose a fixed number of Swing components by index,
 * with the label first and the editing fields after it, plus a width per index, and move a typed
 * value in and out of those fields. Boolean and String values pass straight through to one widget,
 * a UnitDouble goes through a unit-aware field, and a Point3d is split across three unit fields
 * sharing one natural unit.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.lang.reflect.Constructor;

import javax.swing.JComponent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDoubleVR;

public class PropEditors {

	public static class BoolPropEditor implements IPropEditor<Boolean> {
		private guiCheckBox d_check;
		
		public BoolPropEditor(String label) {
			super();
			d_check = new guiCheckBox(label);
		}
		
		/**
		 * Returns 10 for any index, since the single checkbox carries the label text itself
		 * instead of a separate label component.
		 */
		public int getComponentWidth(int i) {
			return 10;
		}
		/**
		 * Ignores the index and returns the checkbox for every value of i, whereas the other
		 * editors return null past their last component.
		 */
		public JComponent getEditorComponent(int i) {
			return d_check;
		}
		public int getNumComponents() {
			return 1;
		}
		public Boolean getValue() {
			return d_check.isSelected();
		}
		public void setValue(Boolean value) {
			d_check.setSelected(value);
		}
		
	}
	
	public static class UnitDoublePropEditor implements IPropEditor<UnitDouble> {
		private guiLabel d_lab;
		private guiUnitDoubleField d_udField;
		
		public UnitDoublePropEditor(String label, Unit u, UnitDoubleVR vr) {
			this(label, new guiUnitDoubleField(u, vr));
		}
		
		public UnitDoublePropEditor(String label, guiUnitDoubleField fld) {
			super();
			d_lab = new guiLabel(label);
			d_udField = fld;
		}
		
		public int getComponentWidth(int i) {
			return 1;
		}
		/**
		 * Index 0 is the label and 1 the unit field, matching getNumComponents of 2; any other
		 * index gives null.
		 */
		public JComponent getEditorComponent(int i) {
			if( i == 0 ) {
				return d_lab;
			} else if (i ==1 ) {
				return d_udField;
			} else {
				return null;
			}
		}
		public int getNumComponents() {
			return 2;
		}
		public UnitDouble getValue() {
			return d_udField.getValue();
		}
		public void setValue(UnitDouble value) {
			d_udField.setValue(value);
		}
		
	}
	
	public static class StringPropEditor implements IPropEditor<String> {
		private guiLabel d_lab;
		private guiTextField d_textField;
		
		public StringPropEditor(String label) {
			super();
			d_lab = new guiLabel(label);
			d_textField = new guiTextField();
		}
		
		public int getComponentWidth(int i) {
			return 1;
		}
		public JComponent getEditorComponent(int i) {
			if( i == 0 ) {
				return d_lab;
			} else if (i ==1 ) {
				return d_textField;
			} else {
				return null;
			}
		}
		public int getNumComponents() {
			return 2;
		}
		public String getValue() {
			return d_textField.getValue();
		}
		public void setValue(String value) {
			d_textField.setValue(value);
		}		
	}
	
	public static class Point3dPropEditor implements IPropEditor<Point3d> {

		private guiLabel d_lab;
		private guiUnitDoubleField d_xField, d_yField, d_zField;
		private Unit d_naturalUnit;
		
		public Point3dPropEditor(String label, Unit u) {
			this(label, u, guiUnitDoubleField.class);
		}

		// The field class must provide a public constructor taking a Unit; it is looked up
		// by reflection, falling back to plain guiUnitDoubleFields if that fails.
		public Point3dPropEditor(String label, Unit u, Class<? extends guiUnitDoubleField> fldType) {
			super();
			d_lab = new guiLabel(label);
			d_naturalUnit = u;
			
			try {
				// If the constructor lookup or any of the three instantiations fails, all three
				// fields are rebuilt below as plain guiUnitDoubleField, so x, y and z never end up
				// of mixed classes.
				Constructor<? extends guiUnitDoubleField> cons = fldType.getConstructor(Unit.class);
				d_xField = cons.newInstance(u);
				d_yField = cons.newInstance(u);
				d_zField = cons.newInstance(u);
			} catch (Exception e) {
				e.printStackTrace();               // Non Fatal
				d_xField = new guiUnitDoubleField(u); 
				d_yField = new guiUnitDoubleField(u); 
				d_zField = new guiUnitDoubleField(u);
			}
		}
		
		
		public int getComponentWidth(int i) {
			return 1;
		}

		/**
		 * Maps 0 to the label and 1, 2, 3 to the x, y and z fields; anything else, including
		 * negatives, returns null.
		 */
		public JComponent getEditorComponent(int i) {
			if( i == 0 ) {
				return d_lab;
			} else if (i == 1) {
				return d_xField;
			} else if (i == 2) {
				return d_yField;
			} else if (i == 3) {
				return d_zField;
			} else {
				return null;
			}
		}

		public int getNumComponents() {
			return 4;
		}

		public Point3d getValue() {
			// Each coordinate is read back as a plain double through getValue(d_naturalUnit), the
			// unit the fields were created with.
			double x = d_xField.getValue().getValue(d_naturalUnit);
			double y = d_yField.getValue().getValue(d_naturalUnit);
			double z = d_zField.getValue().getValue(d_naturalUnit);
			
			return new Point3d(x,y,z);
		}

		public void setValue(Point3d value) {
			// Wraps each raw coordinate as a UnitDouble in the natural unit; a null value throws
			// NullPointerException on value.x before any field changes.
			d_xField.setValue(new UnitDouble(value.x, d_naturalUnit));
			d_yField.setValue(new UnitDouble(value.y, d_naturalUnit));
			d_zField.setValue(new UnitDouble(value.z, d_naturalUnit));			
		}
	}
}
