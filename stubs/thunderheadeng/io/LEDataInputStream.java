// Stand-in for the maker's thunderheadeng library (not available): LEDataInputStream, a
// DataInput that reads multi-byte numbers in little-endian byte order.
package thunderheadeng.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Little-endian counterpart of DataInputStream. readUTF keeps the standard (big-endian) format.
 */
public class LEDataInputStream extends FilterInputStream implements DataInput
{
	private final DataInputStream d_in;

	public LEDataInputStream( InputStream in )
	{
		super( in );
		d_in = new DataInputStream( in );
	}

	@Override
	public void readFully( byte[] b ) throws IOException
	{
		d_in.readFully( b );
	}

	@Override
	public void readFully( byte[] b, int off, int len ) throws IOException
	{
		d_in.readFully( b, off, len );
	}

	@Override
	public int skipBytes( int n ) throws IOException
	{
		return d_in.skipBytes( n );
	}

	@Override
	public boolean readBoolean() throws IOException
	{
		return d_in.readBoolean();
	}

	@Override
	public byte readByte() throws IOException
	{
		return d_in.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException
	{
		return d_in.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException
	{
		return (short) readUnsignedShort();
	}

	@Override
	public int readUnsignedShort() throws IOException
	{
		int b0 = d_in.readUnsignedByte();
		int b1 = d_in.readUnsignedByte();
		return ( b1 << 8 ) | b0;
	}

	@Override
	public char readChar() throws IOException
	{
		return (char) readUnsignedShort();
	}

	@Override
	public int readInt() throws IOException
	{
		return Integer.reverseBytes( d_in.readInt());
	}

	@Override
	public long readLong() throws IOException
	{
		return Long.reverseBytes( d_in.readLong());
	}

	@Override
	public float readFloat() throws IOException
	{
		return Float.intBitsToFloat( readInt());
	}

	@Override
	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble( readLong());
	}

	/**
	 * Byte order does not matter for text lines: same as DataInputStream.readLine().
	 */
	@Override
	@SuppressWarnings( "deprecation" )
	public String readLine() throws IOException
	{
		return d_in.readLine();
	}

	@Override
	public String readUTF() throws IOException
	{
		return d_in.readUTF();
	}
}
