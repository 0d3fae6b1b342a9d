/*
 * Named model object that keeps its settings in its own property set and raises a change event
 * whenever a property is set or removed. set returns the previous value, and skips both the write
 * and the event when the property is already defined with an equal value. The visibility property
 * raises a dedicated visibility event instead of the property-specific one. clone gives the copy
 * its own cloned property set instead of sharing the original's.
 */
package eltabex.domain;

import java.util.Objects;

import eltabex.PyroMod;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class PropertyObject extends NamedPyroObject {

	static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<Boolean> PROP_VISIBLE = new IPropertySet.Prop<Boolean>(0, true);

	protected static final int NEXT_KEY = 5000;

	private PropertySet d_props = new PropertySet();

	/** Base constructor */
	public PropertyObject(final String name) {
		super(name);
	}

	protected PropertySet getProps() {
		return d_props;
	}

	@Override
	public boolean equals(final Object o) {
		if(o == this) return true;
		if(!(o instanceof PropertyObject)) return false;
		final PropertyObject v = (PropertyObject) o;
		return super.equals(o) && v.d_props.equals(d_props);
	}

	@Override
	public PropertyObject clone() {
		final PropertyObject v = (PropertyObject) super.clone();
		v.d_props = d_props.clone();
		return v;
	}


	/*
	=================================================================
		Main Calls
	=================================================================
	 */

	public <T> T set(final IPropertySet.Prop<T> prop, final T newVal) {
		// The old value is read before the write so it can be returned to the caller.
		final T oldVal = d_props.get(prop);
		if(d_props.isDefined(prop) && Objects.equals(oldVal, newVal)) return oldVal;			// no effective change (defends against nulls)
		d_props.set(prop, newVal);
		// Identity check: only the shared PROP_VISIBLE constant takes the visibility-event branch.
		if(prop == PROP_VISIBLE)
			changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
		else
			changedEvt(prop);
		return oldVal;
	}

	public <T> T get(final IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	public <T> T remove(final IPropertySet.Prop<T> prop) {
		final T v = d_props.get(prop);
		d_props.remove(prop);
		// The event fires even when the property was not defined, and then the returned value is
		// whatever get yields for an undefined property.
		changedEvt(prop);
		return v;
	}

	public <T> boolean isDefined(final IPropertySet.Prop<T> prop) {
		return d_props.isDefined(prop);
	}
}
