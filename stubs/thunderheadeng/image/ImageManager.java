// Stand-in for the maker's thunderheadeng library (not available): ImageManager, a shared cache
// of images by file name, so that one file is loaded once while it is in use.
package thunderheadeng.image;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * Images by file name. Entries are weak: an image no one holds is dropped and read again on the
 * next request. Failed loads are not kept.
 */
public final class ImageManager
{
	private static final Map<String, WeakReference<Image>> s_cache = new HashMap<>();

	private ImageManager()
	{
	}

	/**
	 * @return the image of the file, with its bytes held in memory, or null if it cannot be read
	 */
	public static synchronized IImage getImage( String filename )
	{
		return getImage( filename, 0, 1 );
	}

	/**
	 * @param srcOptions options for the file system
	 * @param loadOptions 1 to hold the bytes in memory, 0 to read only the size and keep reading
	 *   the file
	 * @return the image of the file, or null if it cannot be read
	 */
	public static synchronized IImage getImage( String filename, int srcOptions, int loadOptions )
	{
		WeakReference<Image> ref = s_cache.get( filename );
		Image img = ( ref != null ) ? ref.get() : null;
		if( img != null && ( loadOptions == 0 || img.isCached()))
			return img;
		IStreamSrc src = FileSystem.INSTANCE.getStreamSrc( filename, srcOptions );
		if( loadOptions == 0 )
		{
			try
			{
				img = Image.loadUncached( filename, src );
			}
			catch( IOException e )
			{
				img = null;
			}
		}
		else
			img = Image.loadUnchecked( filename, src );
		if( img != null )
			s_cache.put( filename, new WeakReference<>( img ));
		return img;
	}

	/**
	 * Makes img the shared image of its file name.
	 */
	public static synchronized void registerImage( String filename, Image img )
	{
		s_cache.put( filename, new WeakReference<>( img ));
	}
}
