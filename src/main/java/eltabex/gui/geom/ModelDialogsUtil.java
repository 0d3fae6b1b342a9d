package eltabex.gui.geom;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IModelObj;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.theUtil;

/**
 * Utility functions that assist in providing two-way bindings between a
 * "collection" of {@link IPyroObject}s and GUI widgets.
 * <p>
 * When the objects do not share a single value for a property,
 * {@link Composite#NON_UNIFORM} is reported and the widget is shown as
 * blank or indeterminate.
 */
public class ModelDialogsUtil {

	public static void loadName(Collection<? extends IPyroObject> shallowObjs, guiTextField tbName) {
		if (shallowObjs.size() == 1)
			tbName.setText(Util.getName(shallowObjs.iterator().next()));
		else
			tbName.setText("<" + shallowObjs.size() + " Objects Selected>");
	}

	public static void saveName(PyroMod domain, boolean isNewObject,
			Collection<? extends IPyroObject> shallowObjs, guiTextField tbName) {
		// An existing object keeps its name unless the user edited the field. A new object always
		// gets one generated.
		if (!isNewObject && !tbName.isModified()) return;

		// Only objects whose tree entry point allows renaming get a name. Others in the selection
		// keep theirs.
		final Collection<INamed> named = theUtil.filter(shallowObjs, INamed.class, n -> TVEntryPoints.ep(n).canRename(domain, n));
		if (named.isEmpty()) return;
		
		String newName = tbName.getText();
		// Returns one name per object, in the iteration order of named. The loop relies on that
		// order matching.
		List<String> newNames = domain.getNames().generateValidNames(named, newName, !isNewObject);
		int m=0;
		for (INamed nobj : named)
			nobj.setName(newNames.get(m++));
	}

	public static void validateName(PyroMod domain, boolean isNewObject,
			Collection<? extends IPyroObject> shallowObjs, guiTextField tbName)
			throws Exception {
		
		final Collection<INamed> named = theUtil.filter(shallowObjs, INamed.class);
		// only validated when exactly one named object is edited
		if (named.size() == 1 && (isNewObject || tbName.isModified())) {
			String newName = tbName.getText();
			final INamed nobj = named.iterator().next();
			// Keeping the object's own unchanged name must not fail the already-registered check
			// below.
			if (!isNewObject && newName.equals(nobj.getName()))
				return; // short circuit
			if (newName.isEmpty())
				throw new Exception(Intl.intl("Name must not be empty"));
			if (domain.getNames(nobj).isRegistered(newName))
				throw new Exception(Intl.intl("Name is already in use. Choose a different name."));
		}
	}
	
	public static void loadString(Collection<? extends IModelObj> objs,
			guiTextField textbox, Composite.IObjectProp<IModelObj, String> prop) {
		Object result = Composite.getProperty(prop, objs);
		if (result == Composite.NON_UNIFORM) {
			textbox.setValue(Intl.intl("<multiple>"));
		} else if (result instanceof String) {
			textbox.setValue((String)result);
		}
	}
	
	public static void saveString(Collection<? extends IModelObj> objs,
			guiTextField textbox, Composite.IObjectProp<IModelObj, String> prop) {
		if (textbox.isModified()) {
			// Trimmed before storing, so leading and trailing spaces are never saved.
			Composite.setProperty(prop, textbox.getValue().trim(), objs);
		}
	}

	public static <ObjT extends IModelObj> void loadBoolean(Collection<? extends ObjT> objs,
			guiMultiStateCheckBox checkBox, Composite.IObjectProp<ObjT, Boolean> prop) {
		Object result = Composite.getProperty(prop, objs);
		if (result == Composite.NON_UNIFORM) {
			// State 2 is the indeterminate check box state. The matching save methods skip writing
			// while it is still set.
			checkBox.setState(guiMultiStateCheckBox.INDETERMINATE);
		} else if (result instanceof Boolean) {
			checkBox.setSelected((Boolean)result);
		}
	}
	
	public static <ObjT extends IModelObj> void saveBoolean(PyroMod mediator, Collection<? extends ObjT> objs,
			guiMultiStateCheckBox cb, Composite.IObjectProp<ObjT, Boolean> prop) {
		// Still indeterminate means the user left the mixed values alone, so nothing is written.
		if (cb.getState() != guiMultiStateCheckBox.INDETERMINATE) {
			Composite.setProperty(prop, cb.isSelected(), objs);
		}
	}
	
	public static <ObjT extends IModelObj> void bakeTransforms(PyroMod mediator, Collection<? extends ObjT> objs) {
		for (ObjT obj : objs) {
			IGeomNode geom = obj.getGeom();
			// The node is replaced with the result, which may be a new instance, so it is always
			// set back on the object.
			geom = geom.bakeIfRecommended();
			obj.setGeom(geom);
		}
	}
	
	public static final Composite.IObjectProp colorProp = new Composite.AObjectProp<IModelObj, Color[]>(IModelObj.class) {

		@Override
		public void set(IModelObj obj, Color[] prop) {
			if (obj instanceof FDSObject) {
				FDSObject.colorProp.set(obj, prop);
			} else if (obj instanceof GenericGeomSrc) {
				GenericGeomSrc.colorProp.set(obj, prop);
			}
		}
		
		@Override
		public Object get(IModelObj obj) {
			if (obj instanceof FDSObject) {
				return FDSObject.colorProp.get(obj);
			} else if (obj instanceof GenericGeomSrc) {
				return GenericGeomSrc.colorProp.get(obj);
			}
			// Lets Composite skip objects that have no color, and loadColor leaves the widgets
			// untouched when none support it.
			return Composite.NOT_SUPPORTED;
		}

		@Override
		public boolean equal(Color[] a, Color[] b) {
			// Compares the arrays element by element, not by reference, so equal color lists count
			// as uniform.
			return Arrays.equals(a, b);
		}
	};

	public static void loadColor(Collection<? extends IModelObj> objs, guiMultiStateCheckBox checkBox,
			ColorButton button) {
		Object result = Composite.getProperty(colorProp, objs);
		if (result == Composite.NON_UNIFORM) {
			checkBox.setState(guiMultiStateCheckBox.INDETERMINATE);
		} else if (result != Composite.NOT_SUPPORTED) {
			Color[] colors = (Color[])result;
			// A null array counts as uniform and shows as unchecked. A per-face array with
			// differing colors shows as indeterminate.
			boolean uniform = colors != null ? GeomUtil.isUniform(colors) : true;
			if (uniform) {
				checkBox.setSelected(colors != null && colors[0] != null);
				if (colors != null && colors[0] != null) {
					button.setColor(colors[0]);
				}
			} else {
				checkBox.setState(guiMultiStateCheckBox.INDETERMINATE);
			}
		}
	}

	public static void saveColor(PyroMod mediator, Collection<? extends IModelObj> objs, guiMultiStateCheckBox checkBox,
			ColorButton button) {
		if (checkBox.getState() != guiMultiStateCheckBox.INDETERMINATE) {
			Color color = checkBox.isSelected() ? button.getColor() : null;
			// Writes a single-element array, which replaces any per-face colors with one color, or
			// with null when unchecked.
			Composite.setProperty(colorProp, new Color[] { color }, objs);
		}
	}
	
	/**
	 * Set a {@link ValueField} to have value a of type {@link Double}.
	 * @param uniform if false the field will be set to be an empty string
	 */
	private static void setDFValue(ValueField<Double> field, double value, boolean uniform) {
		if (uniform) {
			field.setValue(value);
		} else {
			field.setText("");			
		}
	}
	
	/**
	 * Load values from an array of double-precision numbers into a two-way binding specified by {@code fields}.
	 * 
	 * @param deepObjs collection of objects to which this transfer should happen
	 * @param loader definition of the two-way binding
	 * @param fields widgets to which this transfer should happen
	 */
	public static <T extends IModelObj> void loadDoubles(Collection<? extends T> deepObjs, Field<double[], T> loader, ValueField<Double> ... fields) {
		if (deepObjs.isEmpty()) return;
		Iterator<? extends T> it = deepObjs.iterator();
		T first = it.next();
		double[] vals = new double[fields.length];
		final double[] firstVals = loader.getValue(first);
		assert (firstVals.length == vals.length);
		// Copy the first object's values, so the uniformity check compares later objects against a
		// stable baseline that no later loader call can change.
		for (int m=0; m<vals.length; ++m) vals[m] = firstVals[m];
		boolean[] valsUniform = new boolean[vals.length];
		Arrays.fill(valsUniform, true);
		while (it.hasNext()) {
			T next = it.next();
			double[] vals2 = loader.getValue(next);
			assert (vals2.length == vals.length);
			for (int m=0; m<vals.length; ++m) {
				// Exact != on doubles, so values that differ only by rounding still count as
				// non-uniform. NaN never equals itself, so a NaN in any position blanks that
				// field.
				if (valsUniform[m] && vals2[m] != vals[m]) valsUniform[m] = false;
			}
		}
		// Non-uniform positions show blank text. Uniform ones show the first object's value, e.g.
		// x values {1,1} and y values {2,3} give "1" and "".
		for (int m=0; m<fields.length; ++m) setDFValue(fields[m], vals[m], valsUniform[m]);
	}
	
	/**
	 * Save values to an array of double-precision numbers in a two-way binding specified by {@code fields}.
	 * 
	 * @param mediator object on which to pause updates
	 * @param deepObjs collection of objects to which this transfer should happen
	 * @param saver definition of the two-way binding
	 * @param fields widgets to which this transfer should happen
	 */
	public static <T extends IModelObj> void saveDoubles(PyroMod mediator, Collection<? extends T> deepObjs, Field<double[], T> saver, ValueField<Double> ... fields) {
		// Updates stay paused across the whole loop so listeners see one change, not one per
		// object. An exception from a getter or setter skips resumeUpdates.
		mediator.pauseUpdates();
		for (T obj : deepObjs) {
			double[] val = saver.getValue(obj);
			assert (val.length == fields.length);
			// An empty field keeps each object's own value for that position, so editing one field
			// of several leaves the others per-object. This writes into the array the getter
			// returned, and setValue is then always called with it.
			for (int m=0; m<val.length; ++m) {
				if (!fields[m].isEmpty())
					val[m] = fields[m].getValue();
			}
			saver.setValue(obj, val);
		}
		mediator.resumeUpdates();
	}
	
	public static <T extends IModelObj> void loadDouble(Collection<? extends T> deepObjs, Field<Double, T> loader, ValueField<Double> field) {
		if (deepObjs.isEmpty()) return;
		Iterator<? extends T> it = deepObjs.iterator();
		Double val = loader.getValue(it.next());
		while (it.hasNext()) {
			T next = it.next();
			Double val2 = loader.getValue(next);
			// Uses equals, unlike loadDoubles, so NaN matches NaN here. A null first value throws.
			if (!val.equals(val2)) {
				setDFValue(field, val, false);
				return;
			}
		}
		setDFValue(field, val, true);
	}
	public static <T extends IModelObj> void saveDouble(PyroMod mediator, Collection<? extends T> deepObjs, Field<Double, T> saver, ValueField<Double> field) {
		// Checked before pausing, so an empty field neither pauses updates nor overwrites the
		// objects' differing values.
		if (field.isEmpty()) return;
		mediator.pauseUpdates();
		for (T obj : deepObjs) {
			saver.setValue(obj, field.getValue());
		}
		mediator.resumeUpdates();
	}
	
	public static interface Field<DataType, ObjType extends IModelObj> {
		public DataType getValue(ObjType obj);
		public void setValue(ObjType obj, DataType value);
	}
}
