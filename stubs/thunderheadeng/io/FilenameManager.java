// Stand-in for the maker's thunderheadeng library (not available): FilenameManager, file name
// helpers (extensions, relative paths, file equality) and the application's default folder.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * File name helpers; an instance holds the application's default folder for file dialogs.
 */
public class FilenameManager
{
	private final File d_defaultFolder;

	public FilenameManager()
	{
		this( null );
	}

	/**
	 * @param defaultDir default folder for file dialogs, may be null
	 */
	public FilenameManager( File defaultDir )
	{
		d_defaultFolder = defaultDir;
	}

	/**
	 * @return the default folder for file dialogs, may be null
	 */
	public File getDefaultFolder()
	{
		return d_defaultFolder;
	}

	/**
	 * Replaces the extension of filename (or appends one if it has none; a leading dot does not
	 * count as an extension).
	 */
	public static String changeExtension( String filename, String newExtension )
	{
		int ix = filename.lastIndexOf( '.' );
		boolean inName = ix > Math.max( filename.lastIndexOf( '/' ), filename.lastIndexOf( File.separatorChar ));
		return ( ix > 0 && inName ? filename.substring( 0, ix ) : filename ) + "." + newExtension;
	}

	/**
	 * Splits at the last dot: "a.b.txt" gives {"a.b", "txt"}; without an extension the second
	 * part is "".
	 */
	public static String[] splitFilename( String filename )
	{
		int ix = filename.lastIndexOf( '.' );
		if( ix < 0 || ix >= filename.length() - 1 )
			return new String[] { filename, "" };
		return new String[] { filename.substring( 0, ix ), filename.substring( ix + 1 ) };
	}

	public static String getExtension( String filename )
	{
		return splitFilename( filename )[1];
	}

	/**
	 * @param ref reference file or folder
	 * @param target the file to reach
	 * @param refIsFile true if ref is a file, whose folder is then the start
	 * @return the path of target relative to ref's folder (target's absolute path when they share
	 *   no root)
	 */
	public static String getRelativeFilename( File ref, File target, boolean refIsFile )
	{
		File dir = refIsFile ? ref.getAbsoluteFile().getParentFile() : ref.getAbsoluteFile();
		Path from = dir.toPath().normalize();
		Path to = target.getAbsoluteFile().toPath().normalize();
		try
		{
			return from.relativize( to ).toString();
		}
		catch( IllegalArgumentException e )
		{
			return to.toString();
		}
	}

	/**
	 * @param ref reference file or folder
	 * @param filename a path, absolute or relative to ref's folder
	 * @param refIsFile true if ref is a file, whose folder is then the start
	 * @return the file that filename names
	 */
	public static File resolveFile( File ref, String filename, boolean refIsFile )
	{
		File f = new File( filename );
		if( f.isAbsolute())
			return f;
		File dir = refIsFile ? ref.getAbsoluteFile().getParentFile() : ref;
		return new File( dir, filename );
	}

	/**
	 * @return true if both name the same file (compared in canonical form when possible)
	 */
	public static boolean equal( File f1, File f2 )
	{
		try
		{
			return f1.getCanonicalFile().equals( f2.getCanonicalFile());
		}
		catch( IOException e )
		{
			return f1.equals( f2 );
		}
	}
}
