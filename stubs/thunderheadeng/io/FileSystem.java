// Stand-in for the maker's thunderheadeng library (not available): FileSystem, the local file
// system as an IFileSystem.
package thunderheadeng.io;

import java.io.FileInputStream;

import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * The local file system. Options are not needed here: every stream reads the file as it is on
 * disk at the time it is opened.
 */
public class FileSystem implements IFileSystem
{
	public static final FileSystem INSTANCE = new FileSystem();

	private FileSystem()
	{
	}

	@Override
	public IStreamSrc getStreamSrc( String path, int options )
	{
		return () -> new FileInputStream( path );
	}
}
