package eltabex.legacy_2012_1.thunderheadeng.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Little-endian counterpart of DataOutputStream. writeUTF keeps the standard (big-endian) format.
 */
public class LEDataOutputStream extends FilterOutputStream implements DataOutput
{
	private final DataOutputStream d_out;

	public LEDataOutputStream( OutputStream out )
	{
		super( out );
		// Writes go through d_out on the same stream; FilterOutputStream alone would send an array
		// one byte at a time.
		d_out = new DataOutputStream( out );
	}

	@Override
	public void write( int b ) throws IOException
	{
		d_out.write( b );
	}

	@Override
	public void write( byte[] b, int off, int len ) throws IOException
	{
		// Passes the whole block on in one call instead of byte by byte.
		d_out.write( b, off, len );
	}

	@Override
	public void flush() throws IOException
	{
		d_out.flush();
	}

	@Override
	public void writeBoolean( boolean v ) throws IOException
	{
		d_out.writeBoolean( v );
	}

	@Override
	public void writeByte( int v ) throws IOException
	{
		d_out.writeByte( v );
	}

	@Override
	public void writeShort( int v ) throws IOException
	{
		// Low byte first: 0x1234 is written as 0x34, 0x12; bits above the lowest 16 are dropped.
		d_out.write( v & 0xff );
		d_out.write(( v >>> 8 ) & 0xff );
	}

	@Override
	public void writeChar( int v ) throws IOException
	{
		writeShort( v );
	}

	@Override
	public void writeInt( int v ) throws IOException
	{
		d_out.writeInt( Integer.reverseBytes( v ));
	}

	@Override
	public void writeLong( long v ) throws IOException
	{
		d_out.writeLong( Long.reverseBytes( v ));
	}

	@Override
	public void writeFloat( float v ) throws IOException
	{
		writeInt( Float.floatToIntBits( v ));
	}

	@Override
	public void writeDouble( double v ) throws IOException
	{
		writeLong( Double.doubleToLongBits( v ));
	}

	@Override
	public void writeBytes( String s ) throws IOException
	{
		// One byte per char, so byte order does not apply; each char's high byte is dropped.
		d_out.writeBytes( s );
	}

	@Override
	public void writeChars( String s ) throws IOException
	{
		// Two bytes per char, low byte first, unlike DataOutputStream.writeChars.
		for( int i = 0; i < s.length(); i++ )
			writeChar( s.charAt( i ));
	}

	@Override
	public void writeUTF( String s ) throws IOException
	{
		d_out.writeUTF( s );
	}
}
