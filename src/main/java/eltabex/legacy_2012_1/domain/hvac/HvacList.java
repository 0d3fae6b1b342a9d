package eltabex.legacy_2012_1.domain.hvac;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class 	HvacList
	extends		Composite<HvacComponent>
{
// **********
// Public Members
// **********
	
	static final long serialVersionUID = 1L;
	
// **********
// Constructor Methods
// **********
	
	/**
	 * Null constructor.
	 */
	public HvacList() 
	{
		// The default name is the translated label "Hvac Components".
		this(Intl.intl("Hvac Components"));
	}
	
	/**
	 * Create a new HVAC list.
	 * @param "name"
	 */
	public HvacList(String name)
	{
		super(name, HvacComponent.class);
	}
	
// **********
// Accessor Methods	
// **********	
	
	/**
	 * Get a specified object.
	 * @param	"clazz"
	 * @param	"name"
	 * @return 	Return the specified object.
	 */
	public <T extends HvacComponent> T find(java.lang.Class<T> clazz, String name)
	{
	    for (T n : flatten(clazz)) 
	    {
	        // Returns the first component of the given type whose name matches, or null when none
	        // does. A null name would throw.
	        if(n.getName().equals(name))
	        	return n;
	    }
	    return null;
	}
}
