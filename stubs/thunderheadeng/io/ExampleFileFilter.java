// Stand-in for the maker's thunderheadeng library (not available): ExampleFileFilter, a Swing
// file filter that accepts directories and files with one of a set of extensions.
package thunderheadeng.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File filter by extension (case-insensitive); directories are always accepted.
 */
public class ExampleFileFilter extends FileFilter
{
	private final List<String> d_filters = new ArrayList<>();
	private final String d_description;

	public ExampleFileFilter( String extension )
	{
		this( new String[] { extension }, null );
	}

	public ExampleFileFilter( String[] extensions, String description )
	{
		for( String ext : extensions )
			d_filters.add( ext.toLowerCase( Locale.ROOT ));
		d_description = description;
	}

	@Override
	public boolean accept( File f )
	{
		if( f == null )
			return false;
		if( f.isDirectory())
			return true;
		String ext = getExtension( f );
		return ext != null && d_filters.contains( ext );
	}

	/**
	 * @return the lower-case extension of f, or null if it has none (a leading dot does not count)
	 */
	public static String getExtension( File f )
	{
		String name = f.getName();
		int i = name.lastIndexOf( '.' );
		return ( i > 0 && i < name.length() - 1 ) ? name.substring( i + 1 ).toLowerCase( Locale.ROOT ) : null;
	}

	/**
	 * @return the extensions of this filter
	 */
	public String[] getFilters()
	{
		return d_filters.toArray( new String[0] );
	}

	/**
	 * @return the description followed by the extension list, e.g. "Images (.png, .jpg)"
	 */
	@Override
	public String getDescription()
	{
		StringBuilder sb = new StringBuilder();
		if( d_description != null )
			sb.append( d_description ).append( ' ' );
		sb.append( '(' );
		for( int i = 0; i < d_filters.size(); i++ )
			sb.append( i > 0 ? ", ." : "." ).append( d_filters.get( i ));
		return sb.append( ')' ).toString();
	}
}
