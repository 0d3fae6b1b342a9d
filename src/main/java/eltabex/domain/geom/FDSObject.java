package eltabex.domain.geom;

import java.awt.Color;
import java.util.Arrays;

import eltabex.domain.Composite;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.signals.ISignalSink;

/**
 * A model object that is written to FDS as a record of its own (obstruction, hole, vent ...).
 */
public interface FDSObject extends IModelObj, ISignalSink, ICustomFDSPropsContainer {

	/**
	 * Accessor for the object colors. Arrays are compared element by element, since array equals
	 * compares only references.
	 */
	public static final Composite.IObjectProp colorProp = new Composite.AObjectProp<FDSObject, Color[]>(FDSObject.class) {

		@Override
		public void set(FDSObject obj, Color[] prop) {
			obj.setColors(prop);
		}

		@Override
		public Object get(FDSObject obj) {
			return obj.getColors();
		}

		@Override
		public boolean equal(Color[] c1, Color[] c2) {
			return Arrays.equals(c1, c2);
		}
	};

	/**
	 * Reads and writes EvacProps through getEvac and setEvac.
	 */
	public static final Composite.IObjectProp evacProp = new Composite.AObjectProp<FDSObject, EvacProps>(FDSObject.class) {

		@Override
		public void set(FDSObject obj, EvacProps prop) {
			obj.setEvac(prop);
		}

		@Override
		public Object get(FDSObject obj) {
			return obj.getEvac();
		}
	};

	/**
	 * The colors of the object, one for all faces or one per face. Never empty.
	 */
	public Color[] getColors();
	/**
	 * The array must not be empty, because getColors promises at least one color.
	 */
	public void setColors(Color... c);

	public EvacProps getEvac();
	public void setEvac(EvacProps evac);

	/**
	 * Whether the object can be activated or deactivated by a control or device.
	 */
	public boolean isControllable();

	/**
	 * The rasterization properties of the object, or null when it isn't rasterized.
	 */
	public IFDSObjProps getFragGenerator();
}
