/*
 * Base for HVAC parts that keep their settings in one string-keyed property map instead of fields.
 * Subclasses fill the map in their constructors through setProp. In takeDepSnapshot they list, via
 * addDep, the entries that point at other objects, and they replace such references through
 * taskReplaceDep, which by default hands the whole map to a multi-key replace task. Property
 * writes through setProp raise a change event only when the stored value differs.
 */
package eltabex.legacy_2012_1.domain.hvac;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.evac.MultiKeyReplTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public abstract class	HvacComponent
	extends				NamedPyroObject
	implements			IDirectDependent
{

// **********
// Protected Members
// **********
	
	static final long 			serialVersionUID = 1L;
	protected Map<String, Object> d_props;
	
// **********
// Public Members
// **********
	
	public String 	d_desc = null;
	
// **********
// Constructor Methods
// **********
	
	protected HvacComponent(String id)
	{
		super(id);
		d_props = new HashMap<String, Object>();
	}
	
// **********
// Accessors Methods
// **********
	
	public Object getProp(String key)
	{
		// The key ID is barred here and in setProp, but the check runs only when assertions are
		// enabled.
		assert (!"ID".equals(key));
		return d_props.get (key);
	}

	public Map<String, Object> getProps() 
	{
		// Returns the live map, so writes through it skip the change event that setProp fires.
		return d_props;
	}
	
	public void setProp(String key, Object value) 
	{
		assert (!"ID".equals(key));
		// Compared with theUtil.equal first, so setting a value equal to the stored one, such as
		// the same default twice, neither stores it nor fires changedEvt.
		if (!theUtil.equal(d_props.get (key), value)) 
		{
			d_props.put (key, value);
			changedEvt();
		}
	}

// **********
// Public Methods
// **********
	
	@Override
	public <T extends IPyroObject> void	removeInvalidReplacements(T old, Set<T> objs)
	{}
	
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) 
	{
		return new MultiKeyReplTask(this, d_props, old, replacement);
	}

// **********
// Protected Methods
// **********	
	
	protected void	addDep(DepList dlist, String key)
	{
		final Object value = getProp(key);
		// Only a single IPyroObject or a Collection becomes a weak dependency; null or any other
		// value, such as a UnitDouble, is ignored.
		if (value instanceof IPyroObject) 
			dlist.add(DLink.WEAK, (eltabex.legacy_2012_1.domain.IPyroObject)value);
		else if (value instanceof Collection) 
			dlist.add(DLink.WEAK, (Collection<? extends Object>)value);
	}
	
// **********
// Utility Methods
// **********
	
	@Override
	public Object	clone()
	{
		HvacComponent clone = (HvacComponent)super.clone();
		// HashMap.clone copies the map but not its values, so original and copy share value
		// objects until one of them stores a new value.
		clone.d_props =	(Map<String, Object>)((HashMap<String, Object>)d_props).clone();
		return clone;
	}
	
	@Override 
	public boolean	equals(Object obj) 
	{
		return	(obj instanceof HvacComponent)	&&
				super.equals(obj)			&&
				d_props.equals(((HvacComponent)obj).d_props);
	}
}
