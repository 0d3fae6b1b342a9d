package eltabex.legacy_2006_2.thunderheadeng.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A <code>RandomAccessFile</code> that reads through a buffer, so that reading a file byte by
 * byte does not go to the disk for every byte. Seeking inside the buffered window only moves
 * the position in the buffer; writing drops the buffer and writes at the current position.
 */
public class BufferedRandomAccessFile extends RandomAccessFile
{
	private static final int DEFAULT_BUF_SIZE = 8192;

	private final byte[] d_buf;
	/** File offset of d_buf[0]. */
	private long d_bufStart;
	/** Number of valid bytes in d_buf. */
	private int d_bufLen;
	/** Read position in d_buf; the file pointer is d_bufStart + d_bufPos. */
	private int d_bufPos;

	public BufferedRandomAccessFile( File file, String mode ) throws FileNotFoundException
	{
		this( file, mode, DEFAULT_BUF_SIZE );
	}

	public BufferedRandomAccessFile( String name, String mode ) throws FileNotFoundException
	{
		this( name, mode, DEFAULT_BUF_SIZE );
	}

	public BufferedRandomAccessFile( File file, String mode, int bufSize ) throws FileNotFoundException
	{
		super( file, mode );
		d_buf = new byte[bufSize];
	}

	public BufferedRandomAccessFile( String name, String mode, int bufSize ) throws FileNotFoundException
	{
		super( name, mode );
		d_buf = new byte[bufSize];
	}

	/**
	 * Refills the buffer from the current file pointer.
	 * @return false at the end of the file
	 */
	private boolean fill() throws IOException
	{
		// getFilePointer gives the buffered position, so a refill starts where reading stopped,
		// not where the underlying file was left.
		d_bufStart = getFilePointer();
		d_bufPos = 0;
		d_bufLen = 0;
		// After a seek inside the window the underlying file may sit elsewhere; this realigns it
		// before reading.
		super.seek( d_bufStart );
		int n = super.read( d_buf, 0, d_buf.length );
		if ( n <= 0 ) return false;
		d_bufLen = n;
		return true;
	}

	/** Drops the buffer, leaving the underlying file at the current file pointer. */
	private void flushBuffer() throws IOException
	{
		long pos = getFilePointer();
		// Buffered reads leave the underlying file at the end of the window; this moves it back to
		// the logical position before a write.
		super.seek( pos );
		d_bufStart = pos;
		d_bufPos = 0;
		d_bufLen = 0;
	}

	public int read() throws IOException
	{
		if ( d_bufPos >= d_bufLen && !fill() ) return -1;
		// Masking turns the signed byte into 0 to 255, leaving -1 for end of file.
		return d_buf[d_bufPos++] & 0xff;
	}

	public int read( byte[] b, int off, int len ) throws IOException
	{
		if ( len == 0 ) return 0;
		if ( d_bufPos >= d_bufLen && !fill() ) return -1;
		// Returns at most what is left in the buffer. With 8192 bytes buffered, position 8000 and
		// len 500, it returns 192, which is not end of file.
		int n = Math.min( len, d_bufLen - d_bufPos );
		System.arraycopy( d_buf, d_bufPos, b, off, n );
		d_bufPos += n;
		return n;
	}

	public int read( byte[] b ) throws IOException
	{
		return read( b, 0, b.length );
	}

	public void write( int b ) throws IOException
	{
		flushBuffer();
		super.write( b );
		// The buffer is empty after a write, so the logical position follows the underlying file.
		d_bufStart = super.getFilePointer();
	}

	public void write( byte[] b, int off, int len ) throws IOException
	{
		flushBuffer();
		super.write( b, off, len );
		d_bufStart = super.getFilePointer();
	}

	public void write( byte[] b ) throws IOException
	{
		write( b, 0, b.length );
	}

	public long getFilePointer() throws IOException
	{
		return d_bufStart + d_bufPos;
	}

	/**
	 * Moves inside the buffer when pos lies in it; otherwise the buffer is refilled at pos on the
	 * next read.
	 */
	public void seek( long pos ) throws IOException
	{
		// pos at the window's end counts as inside: d_bufPos then equals d_bufLen and the next
		// read refills. With start 100 and length 50, seek(150) sets d_bufPos to 50.
		if ( pos >= d_bufStart && pos <= d_bufStart + d_bufLen )
		{
			d_bufPos = (int) ( pos - d_bufStart );
		}
		else
		{
			// The underlying file is not moved here; fill or flushBuffer seeks it when it is next
			// used.
			d_bufStart = pos;
			d_bufPos = 0;
			d_bufLen = 0;
		}
	}
}
