// Stand-in for the maker's thunderheadeng library (not available): the model's table of name generators, one per object type.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps object types to their NameGenerator. An object uses the generator of the most specific
 * registered type (class or interface) it belongs to.
 */
public class NamesDB implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	private LinkedHashMap<Class<?>, NameGenerator> d_nameGens = new LinkedHashMap<Class<?>, NameGenerator>();

	/** Objects of type (and its subtypes) get their names from names. */
	public void registerType( Class<?> type, NameGenerator names )
	{
		d_nameGens.put( type, names );
	}

	/** Generator for objects of type, or null if no registered type covers it. */
	public NameGenerator getNames( Class<?> type )
	{
		NameGenerator names = d_nameGens.get( type );
		if ( names != null )
			return names;
		Class<?> best = null;
		for ( Class<?> key : d_nameGens.keySet() )
			if ( key.isAssignableFrom( type ) && (best == null || best.isAssignableFrom( key )) )
				best = key;
		return best != null ? d_nameGens.get( best ) : null;
	}

	/** Generator for obj's type, or null if no registered type covers it. */
	public NameGenerator getNames( Object obj )
	{
		return getNames( obj.getClass() );
	}

	/**
	 * A copy of this table; with deep the generators are copied too, so names registered in the
	 * copy do not reach this one.
	 */
	@SuppressWarnings("unchecked")
	public NamesDB clone( boolean deep )
	{
		try
		{
			NamesDB copy = (NamesDB) super.clone();
			copy.d_nameGens = (LinkedHashMap<Class<?>, NameGenerator>) d_nameGens.clone();
			if ( deep )
			{
				// A generator shared by several types stays shared in the copy.
				Map<NameGenerator, NameGenerator> copies = new IdentityHashMap<NameGenerator, NameGenerator>();
				copy.d_nameGens.replaceAll( ( type, names ) -> copies.computeIfAbsent( names, NameGenerator::clone ) );
			}
			return copy;
		}
		catch ( CloneNotSupportedException e )
		{
			throw new InternalError( e );
		}
	}
}
