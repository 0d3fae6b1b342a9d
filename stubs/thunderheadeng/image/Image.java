// Stand-in for the maker's thunderheadeng library (not available): Image, an encoded image file
// with its size; saved in model files with its bytes when they are held in memory.
package thunderheadeng.image;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.ByteBufferStreamSrc;
import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * Encoded image (any format ImageIO reads). Images are equal when they have the same size and
 * the same encoded bytes.
 */
public class Image implements IImage, Serializable
{
	static final long serialVersionUID = 1;
	private static final Integer CURR_VERSION = 2;

	private Integer d_version = CURR_VERSION;
	/** Encoded bytes, or null when the image is read from its file. */
	private transient ByteBuffer d_buffer;
	private int d_width;
	private int d_height;
	private String d_filename;

	protected Image( String filename, ByteBuffer buffer, int width, int height )
	{
		d_filename = filename;
		d_buffer = buffer;
		d_width = width;
		d_height = height;
	}

	/**
	 * Reads the encoded bytes of src into memory.
	 * @param filename the file the image stands for
	 * @throws IOException if src cannot be read or holds no readable image
	 */
	public static Image load( String filename, IStreamSrc src ) throws IOException
	{
		byte[] data;
		try( InputStream in = src.openStream())
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo( bytes );
			data = bytes.toByteArray();
		}
		return fromBytes( filename, data );
	}

	/**
	 * Like {@link #load(String, IStreamSrc)}, but gives null instead of an exception.
	 */
	public static Image loadUnchecked( String filename, IStreamSrc src )
	{
		try
		{
			return load( filename, src );
		}
		catch( IOException e )
		{
			return null;
		}
	}

	/**
	 * Reads only the size of the image in the file; its bytes stay in the file.
	 * @throws IOException if the file holds no readable image
	 */
	static Image loadUncached( String filename, IStreamSrc src ) throws IOException
	{
		int[] size;
		try( InputStream in = src.openStream())
		{
			size = readSize( in );
		}
		return new Image( filename, null, size[0], size[1] );
	}

	private static Image fromBytes( String filename, byte[] data ) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap( data );
		int[] size;
		try( InputStream in = new ByteBufferStreamSrc( buffer ).openStream())
		{
			size = readSize( in );
		}
		return new Image( filename, buffer, size[0], size[1] );
	}

	private static int[] readSize( InputStream in ) throws IOException
	{
		try( ImageInputStream iis = ImageIO.createImageInputStream( in ))
		{
			Iterator<ImageReader> readers = ( iis == null ) ? null : ImageIO.getImageReaders( iis );
			if( readers == null || ! readers.hasNext())
				throw new IOException( "Unknown image format" );
			ImageReader reader = readers.next();
			try
			{
				reader.setInput( iis, true, true );
				return new int[] { reader.getWidth( 0 ), reader.getHeight( 0 ) };
			}
			finally
			{
				reader.dispose();
			}
		}
	}

	@Override
	public String getFilename()
	{
		return d_filename;
	}

	@Override
	public int getWidth()
	{
		return d_width;
	}

	@Override
	public int getHeight()
	{
		return d_height;
	}

	@Override
	public boolean isCached()
	{
		return d_buffer != null;
	}

	@Override
	public boolean isValid()
	{
		return isCached() || ( d_filename != null && new File( d_filename ).isFile());
	}

	@Override
	public IStreamSrc getSource()
	{
		return isCached() ? new ByteBufferStreamSrc( d_buffer ) : FileSystem.INSTANCE.getStreamSrc( d_filename, 0 );
	}

	@Override
	public boolean save( String filename, int options )
	{
		try( InputStream in = getSource().openStream(); OutputStream out = new FileOutputStream( filename ))
		{
			in.transferTo( out );
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
	}

	@Override
	public Image cacheImage()
	{
		if( isCached())
			return this;
		Image img = loadUnchecked( d_filename, getSource());
		return ( img != null ) ? img : this;
	}

	@Override
	public Image makeHashable()
	{
		return cacheImage();
	}

	/**
	 * @return the encoded bytes, or null if they cannot be read
	 */
	private byte[] bytes()
	{
		if( isCached())
		{
			ByteBuffer b = d_buffer.duplicate();
			b.rewind();
			byte[] data = new byte[b.remaining()];
			b.get( data );
			return data;
		}
		try( InputStream in = getSource().openStream())
		{
			return in.readAllBytes();
		}
		catch( IOException e )
		{
			return null;
		}
	}

	@Override
	public boolean equals( Object obj )
	{
		if( obj == this )
			return true;
		if( !( obj instanceof Image ))
			return false;
		Image o = (Image) obj;
		return d_width == o.d_width && d_height == o.d_height && Arrays.equals( bytes(), o.bytes());
	}

	@Override
	public int hashCode()
	{
		return 31 * ( 31 * d_width + d_height ) + Arrays.hashCode( bytes());
	}

	@Override
	public String toString()
	{
		return d_filename + " (" + d_width + "x" + d_height + ( isCached() ? ", cached)" : ")" );
	}

	/**
	 * After the default fields: a boolean, then (if true) the byte count and the encoded bytes.
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		out.defaultWriteObject();
		byte[] data = isCached() ? bytes() : null;
		out.writeBoolean( data != null );
		if( data != null )
		{
			out.writeInt( data.length );
			out.write( data );
		}
	}

	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if( ! in.readBoolean())
			return;
		int length = in.readInt();
		if( length < 0 )
			throw new InvalidObjectException( "Negative image data length" );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream( Math.min( length, 8192 ));
		byte[] chunk = new byte[8192];
		for( int remaining = length; remaining > 0; )
		{
			int n = in.read( chunk, 0, Math.min( remaining, chunk.length ));
			if( n < 0 )
				throw new EOFException();
			bytes.write( chunk, 0, n );
			remaining -= n;
		}
		d_buffer = ByteBuffer.wrap( bytes.toByteArray());
	}
}
