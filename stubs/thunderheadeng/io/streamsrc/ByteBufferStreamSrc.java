// Stand-in for the maker's thunderheadeng library (not available): ByteBufferStreamSrc, a stream
// source over the bytes of a ByteBuffer (from its position to its limit).
package thunderheadeng.io.streamsrc;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stream source over a ByteBuffer; the buffer itself is never moved.
 */
public class ByteBufferStreamSrc implements IStreamSrc
{
	private final ByteBuffer d_buffer;

	public ByteBufferStreamSrc( ByteBuffer buffer )
	{
		d_buffer = buffer;
	}

	@Override
	public InputStream openStream()
	{
		final ByteBuffer buf = d_buffer.duplicate();
		return new InputStream()
		{
			@Override
			public int read()
			{
				return buf.hasRemaining() ? buf.get() & 0xff : -1;
			}

			@Override
			public int read( byte[] b, int off, int len )
			{
				if( len == 0 )
					return 0;
				if( ! buf.hasRemaining())
					return -1;
				int n = Math.min( len, buf.remaining());
				buf.get( b, off, n );
				return n;
			}

			@Override
			public int available()
			{
				return buf.remaining();
			}
		};
	}
}
