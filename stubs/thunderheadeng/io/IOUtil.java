// Stand-in for the maker's thunderheadeng library (not available): IOUtil, helpers for folders,
// paths, native byte order input and loading whole streams into buffers.
package thunderheadeng.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.util.Pair;

/**
 * I/O helpers.
 */
public final class IOUtil
{
	private IOUtil()
	{
	}

	/**
	 * @return true if folder is a folder that holds an entry for every given name
	 */
	public static boolean testFolderContainsAll( File folder, String[] names )
	{
		if( folder == null || ! folder.isDirectory())
			return false;
		for( String name : names )
			if( ! new File( folder, name ).exists())
				return false;
		return true;
	}

	/**
	 * @return a DataInput reading numbers in this machine's byte order
	 */
	public static DataInput constructNativeDataInput( InputStream is )
	{
		return ByteOrder.nativeOrder().equals( ByteOrder.BIG_ENDIAN )
			? new DataInputStream( is ) : new LEDataInputStream( is );
	}

	/**
	 * Finds an existing file named by path, absolute or relative to ref's folder.
	 * @param refIsFile true if ref is a file, whose folder is then used
	 * @return the existing file, or null
	 */
	public static File resolvePath( String path, File ref, boolean refIsFile )
	{
		File f = new File( path );
		if( ! f.isAbsolute())
			f = new File( refIsFile ? ref.getAbsoluteFile().getParentFile() : ref, path );
		return f.isFile() ? f : null;
	}

	/**
	 * Reads all data of src into a new buffer.
	 * @param elementSize size in bytes of one element of the data
	 * @param direct true for a direct buffer
	 * @param order byte order of the buffer
	 * @return the ByteBuffer (position 0, limit at the end of the data) and the number of whole
	 *   elements it holds
	 */
	public static Pair<Buffer, Integer> loadData( IStreamSrc src, int elementSize, boolean direct,
		ByteOrder order ) throws IOException
	{
		byte[] data;
		try( InputStream in = src.openStream())
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo( bytes );
			data = bytes.toByteArray();
		}
		ByteBuffer buffer = direct ? ByteBuffer.allocateDirect( data.length ) : ByteBuffer.allocate( data.length );
		buffer.order( order );
		buffer.put( data );
		buffer.flip();
		return new Pair<>( buffer, data.length / elementSize );
	}
}
