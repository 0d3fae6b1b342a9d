package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * List tools.
 */
public class Lists
{
	/** A new, modifiable list of size copies of val. */
	public static <T> List<T> filled( int size, T val )
	{
		return new ArrayList<T>( Collections.nCopies( size, val ) );
	}

	/** Whether objs holds a null. */
	public static boolean containsNull( Collection<?> objs )
	{
		for ( Object obj : objs )
			if ( obj == null )
				return true;
		return false;
	}

	/** Whether objs holds anything other than null. */
	public static boolean containsNonNull( Collection<?> objs )
	{
		for ( Object obj : objs )
			if ( obj != null )
				return true;
		return false;
	}
}
