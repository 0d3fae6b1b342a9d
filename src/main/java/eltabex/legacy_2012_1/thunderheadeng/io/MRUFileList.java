package eltabex.legacy_2012_1.thunderheadeng.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Most recently used file names, most recent first.
 */
public class MRUFileList
{
	private final List<String> d_files = new ArrayList<>();
	private String d_prefix = "MRU.";
	/**
	 * At most four entries are kept; only usedFile trims to this.
	 */
	private final int d_maxFiles = 4;

	/**
	 * @param prefix start of the property keys; entry i is stored under prefix + i
	 */
	public void setEntryPrefix( String prefix )
	{
		d_prefix = prefix;
	}

	/**
	 * Moves (or adds) filename to the top of the list, dropping the oldest beyond the maximum.
	 */
	public void usedFile( String filename )
	{
		// Removing first keeps each name once: using a listed file moves it to the top instead of
		// adding it twice.
		d_files.remove( filename );
		d_files.add( 0, filename );
		trim();
	}

	public void removeFile( String filename )
	{
		d_files.remove( filename );
	}

	/**
	 * @return the file names, most recent first
	 */
	public String[] getFileList()
	{
		return d_files.toArray( new String[0] );
	}

	public int getNumEntries()
	{
		return d_files.size();
	}

	/**
	 * @return entry ix, 0 being the most recent
	 */
	public String getFilename( int ix )
	{
		// Throws IndexOutOfBoundsException when ix is not below getNumEntries.
		return d_files.get( ix );
	}

	/**
	 * Replaces the list by the entries stored in props.
	 */
	public void load( Properties props )
	{
		d_files.clear();
		for( int i = 0; ; i++ )
		{
			String fn = props.getProperty( d_prefix + i );
			// The first missing index ends the list, so entries after a gap are ignored.
			if( fn == null )
				break;
			// Empty names and repeats are skipped; the result is not trimmed to the maximum here.
			if( ! fn.isEmpty() && ! d_files.contains( fn ))
				d_files.add( fn );
		}
	}

	/**
	 * Writes the list to props, removing stale entries left from a longer list.
	 */
	public void store( Properties props )
	{
		int i = 0;
		for( ; i < d_files.size(); i++ )
			props.setProperty( d_prefix + i, d_files.get( i ));
		// Removes keys from prefix + size up to the first absent one: storing 2 entries over 4
		// removes keys 2 and 3.
		while( props.remove( d_prefix + i ) != null )
			i++;
	}

	private void trim()
	{
		while( d_files.size() > d_maxFiles )
			d_files.remove( d_files.size() - 1 );
	}
}
