package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Collection;

/**
 * List tools.
 */
public class Lists
{
	/** Whether objs holds a null. */
	public static boolean containsNull( Collection<?> objs )
	{
		// False for an empty collection.
		for ( Object obj : objs )
			if ( obj == null )
				return true;
		return false;
	}

	/** Whether objs holds anything other than null. */
	public static boolean containsNonNull( Collection<?> objs )
	{
		// False for an empty collection, or one that holds only nulls.
		for ( Object obj : objs )
			if ( obj != null )
				return true;
		return false;
	}
}
