// Stand-in for the maker's thunderheadeng library (not available): IFileSystem, access to files by
// path as stream sources.
package thunderheadeng.io;

import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * Gives stream sources for paths.
 */
public interface IFileSystem
{
	/**
	 * @param path file path
	 * @param options access options of the file system
	 * @return a stream source reading the file at path
	 */
	IStreamSrc getStreamSrc( String path, int options );
}
