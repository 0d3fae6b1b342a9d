// Stand-in for the maker's thunderheadeng library (not available): makes unique object names ("Vent01", "Vent02", ...) and keeps the registry of names in use.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Generates names for one type of object: a base name followed by a number zero-padded to a
 * minimum width (e.g. "Obst01"). Names in use are registered here (counted, since some types allow
 * duplicate names) so generated names avoid them.
 */
public class NameGenerator implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	private String d_originalBaseName;
	private String d_baseName;
	/** Last name made by generateName (null before the first). */
	private String d_currName;
	private int d_minNumWidth;
	/** Number for the next generated name. */
	private int d_index;
	private boolean d_allowDuplicates;

	/** Names in use and how many objects use each; objects register again when a model is read back. */
	private transient Map<String, Integer> d_registered = new HashMap<String, Integer>();

	/** Names baseName01, baseName02, ...; duplicate names not allowed. */
	public NameGenerator( String baseName )
	{
		this( baseName, 2, false );
	}

	/**
	 * @param minNumWidth numbers are zero-padded to at least this many digits
	 * @param allowDuplicates whether objects of this type may share a name
	 */
	public NameGenerator( String baseName, int minNumWidth, boolean allowDuplicates )
	{
		this( baseName, baseName, null, minNumWidth, 1, allowDuplicates );
	}

	/** Restores a generator's full state (used when reading older models). */
	public NameGenerator( String originalBaseName, String baseName, String currName, int minNumWidth,
		int index, boolean allowDuplicates )
	{
		d_originalBaseName = originalBaseName;
		d_baseName = baseName;
		d_currName = currName;
		d_minNumWidth = minNumWidth;
		d_index = index;
		d_allowDuplicates = allowDuplicates;
	}

	/** Whether objects of this type may share a name. */
	public boolean getAllowsDuplicates()
	{
		return d_allowDuplicates;
	}

	/** Next name base name + number that is not registered. The name is not registered by this call. */
	public String generateName()
	{
		String name;
		do
			name = d_baseName + pad( d_index++, d_minNumWidth );
		while ( isRegistered( name ) );
		d_currName = name;
		return name;
	}

	/** count successive names from {@link #generateName()}, all different. */
	public List<String> generateNames( int count )
	{
		List<String> names = new ArrayList<String>( count );
		for ( int m = 0; m < count; m++ )
			names.add( generateName() );
		return names;
	}

	/**
	 * A name based on baseName that is not registered: baseName itself if free, else baseName with
	 * a number (a trailing number of baseName is counted up, "Vent05" gives "Vent06"). An empty
	 * baseName gives {@link #generateName()}.
	 */
	public String generateValidName( String baseName )
	{
		if ( baseName == null || baseName.isEmpty() )
			return generateName();
		return generateValidNames( 1, baseName, Predicates.alwaysFalse(), Predicates.alwaysTrue() ).get( 0 );
	}

	/**
	 * count different names based on baseName, as {@link #generateValidName(String)}.
	 *
	 * @param allowRegistered names that may be used even though registered (e.g. the names the
	 *           renamed objects already have)
	 * @param accept every returned name passes this test
	 */
	public List<String> generateValidNames( int count, String baseName, Predicate<? super String> allowRegistered,
		Predicate<? super String> accept )
	{
		List<String> names = new ArrayList<String>( count );
		// A trailing number is counted up from; otherwise the bare name counts as the first, so
		// numbering starts at 2.
		int digits = 0;
		while ( digits < baseName.length() && Character.isDigit( baseName.charAt( baseName.length() - 1 - digits ) ) )
			digits++;
		// Keep a name that is all digits whole, and keep numbers too long for an int as text.
		if ( digits == baseName.length() || digits > 9 )
			digits = 0;
		String prefix = baseName.substring( 0, baseName.length() - digits );
		int number = digits > 0 ? Integer.parseInt( baseName.substring( prefix.length() ) ) + 1 : 2;
		int width = digits > 0 ? digits : d_minNumWidth;

		String name = baseName;
		while ( names.size() < count )
		{
			if ( (allowRegistered.test( name ) || !isRegistered( name )) && accept.test( name ) && !names.contains( name ) )
				names.add( name );
			else
				name = prefix + pad( number++, width );
		}
		return names;
	}

	private static String pad( int number, int width )
	{
		String digits = Integer.toString( number );
		StringBuilder sb = new StringBuilder( width );
		for ( int m = digits.length(); m < width; m++ )
			sb.append( '0' );
		return sb.append( digits ).toString();
	}

	/** Whether some object uses name. */
	public boolean isRegistered( String name )
	{
		return d_registered.containsKey( name );
	}

	/** Records one more object using name. */
	public void registerName( String name )
	{
		d_registered.merge( name, 1, Integer::sum );
	}

	public void registerNames( Collection<String> names )
	{
		for ( String name : names )
			registerName( name );
	}

	/** Records one object less using name. */
	public void unregisterName( String name )
	{
		Integer count = d_registered.get( name );
		if ( count == null )
			return;
		if ( count > 1 )
			d_registered.put( name, count - 1 );
		else
			d_registered.remove( name );
	}

	/** An object using oldName now uses newName. */
	public void updateRegisteredName( String oldName, String newName )
	{
		unregisterName( oldName );
		registerName( newName );
	}

	/** A copy with its own registry. */
	@Override
	public NameGenerator clone()
	{
		try
		{
			NameGenerator copy = (NameGenerator) super.clone();
			copy.d_registered = new HashMap<String, Integer>( d_registered );
			return copy;
		}
		catch ( CloneNotSupportedException e )
		{
			throw new InternalError( e );
		}
	}

	@Override
	public String toString()
	{
		return "NameGenerator[" + d_baseName + ", next " + d_index + "]";
	}

	private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		d_registered = new HashMap<String, Integer>();
	}
}
