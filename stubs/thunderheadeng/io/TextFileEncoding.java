// Stand-in for the maker's thunderheadeng library (not available): TextFileEncoding, the Unicode
// encodings a text file can announce with a byte order mark (BOM), and reading of that mark.
package thunderheadeng.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Text encodings recognised by their byte order mark.
 */
public enum TextFileEncoding
{
	// UTF-32LE comes before UTF-16LE: its mark starts with the UTF-16LE one.
	UTF32BE( "UTF-32BE", 0x00, 0x00, 0xFE, 0xFF ),
	UTF32LE( "UTF-32LE", 0xFF, 0xFE, 0x00, 0x00 ),
	UTF8( "UTF-8", 0xEF, 0xBB, 0xBF ),
	UTF16BE( "UTF-16BE", 0xFE, 0xFF ),
	UTF16LE( "UTF-16LE", 0xFF, 0xFE );

	/** Java charset name. */
	public final String name;
	private final int[] d_bom;

	private TextFileEncoding( String name, int... bom )
	{
		this.name = name;
		d_bom = bom;
	}

	/**
	 * Reads the byte order mark at the current position of in. On return the stream is just
	 * past the mark, or where it was when there is none. The stream must support mark/reset or
	 * be a FileInputStream.
	 * @return the encoding the mark announces, or empty without a mark
	 */
	public static Optional<TextFileEncoding> read( InputStream in ) throws IOException
	{
		long start = -1;
		if( in.markSupported())
			in.mark( 4 );
		else
			start = (( FileInputStream ) in ).getChannel().position();

		int[] head = new int[4];
		int n = 0;
		while( n < 4 )
		{
			int b = in.read();
			if( b < 0 )
				break;
			head[n++] = b;
		}

		TextFileEncoding found = null;
		for( TextFileEncoding enc : values())
		{
			if( enc.matches( head, n ))
			{
				found = enc;
				break;
			}
		}

		int skip = ( found == null ) ? 0 : found.d_bom.length;
		if( start < 0 )
		{
			in.reset();
			in.skip( skip );
		}
		else
			(( FileInputStream ) in ).getChannel().position( start + skip );
		return Optional.ofNullable( found );
	}

	private boolean matches( int[] head, int n )
	{
		if( n < d_bom.length )
			return false;
		for( int i = 0; i < d_bom.length; i++ )
			if( head[i] != d_bom[i] )
				return false;
		return true;
	}
}
