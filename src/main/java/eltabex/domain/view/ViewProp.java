/*
 * Wraps a single value as a domain object that fires a change event only when the new value
 * differs by equals.
 */
package eltabex.domain.view;

import java.util.Objects;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;

public class ViewProp<T> extends APyroObject
{
	static final long serialVersionUID = 1L;

	private T d_val;
	
	public ViewProp(T val) { d_val=val; }
	
	public T get() { return d_val; }
	
	public void set(T val)
	{
		if (Objects.equals(d_val,val)) return;
		d_val = val;
		changedEvt();
	}

	@Override
	public boolean changedEvt(Object... changes)
	{
		pauseUpdates();
		IPyroObject parent = getParent();
		// The parent gets a plain change event first unless the changes are exclusive to EVT_SEL.
		// For example, a visibility change on a geometry property also marks its parent changed.
		if (parent!=null && !changesExclusiveTo(changes, PyroMod.EVT_SEL)) parent.changedEvt();
		boolean modified = super.changedEvt(changes);
		resumeUpdates();
		return modified;
	}
	
	@Override
	public boolean isEquiv(Object obj) { return this==obj; }
}
