package eltabex.legacy_2006_2.thunderheadeng.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * More features for a <code>BufferedRandomAccessFile</code> for streaming
 * data.
 */
public class SearchableFile extends BufferedRandomAccessFile
{
	/**
	 * @param name
	 * @param mode
	 * @throws java.io.FileNotFoundException
	 */
	public SearchableFile( File name, String mode ) throws FileNotFoundException
	{
		super( name, mode );
		init();
	}

	/**
	 * @param name
	 * @param mode
	 * @throws java.io.FileNotFoundException
	 */
	public SearchableFile( String name, String mode ) throws FileNotFoundException
	{
		super( name, mode );
		init();
	}

	/**
	 * @param name
	 * @param mode
	 * @param bufSize
	 * @throws java.io.FileNotFoundException
	 */
	public SearchableFile( File name, String mode, int bufSize ) throws FileNotFoundException
	{
		super( name, mode, bufSize );
		init();
	}

	/**
	 * @param name
	 * @param mode
	 * @param bufSize
	 * @throws java.io.FileNotFoundException
	 */
	public SearchableFile( String name, String mode, int bufSize ) throws FileNotFoundException
	{
		super( name, mode, bufSize );
		init();
	}

	private void init()
	{
	}

	/**
	 * Attempts to find the location of a string
	 * 
	 * @param find string to find
	 * @param startAtBeginning whether to start searching at the beginning of
	 *        the file or at the current location
	 * @return offset of the given string within the file, or -1 if the string
	 *         could not be found
	 */
	public long findString( String find, boolean startAtBeginning )
	{
		// Uses the platform default charset, so the match and the offset are in encoded bytes, not
		// chars.
		byte[] bytesToFind = find.getBytes();
		if ( bytesToFind.length < 1 ) return -1;

		int lookForIndex = 0;

		try
		{
			// When startAtBeginning is false the search resumes from the current pointer, which a
			// previous search leaves just after its match.
			if ( startAtBeginning ) seek( 0 );

			while ( true )
			{
				byte curByte = readByte();
				// A mismatch after a partial match resumes the search one byte after where that
				// partial match began. Example: "aab" is found in "aaab", and "abac" is found in
				// "ababac".
				if ( curByte == bytesToFind[lookForIndex] )
				{
					++lookForIndex;
					// Returns the offset of the match's first byte, for example 10 for a 3-byte
					// match whose last byte leaves the pointer at 13.
					if ( lookForIndex == bytesToFind.length ) return getFilePointer() - bytesToFind.length;
				}
				else if ( lookForIndex == 1 && curByte == bytesToFind[lookForIndex - 1] )
				{
					// do not reset index
				}
				else
				{
					if ( lookForIndex > 0 ) seek( getFilePointer() - lookForIndex );
					lookForIndex = 0;
				}
			}
		}
		catch ( EOFException e )
		{
			// Reaching end of file without a full match and any read failure both report -1.
			return -1;
		}
		catch ( IOException ex )
		{
			return -1;
		}
	}

	/**
	 * Gets the next token (non-whitespace) starting at a given location
	 * 
	 * @param pos position from which to start looking for the next token
	 * @return The next token at or after the given position, or <code>null</code>
	 *         if there are no more tokens (reached the end of file)
	 */
	public String getNextString( long pos )
	{
		try
		{
			seek( pos );
		}
		catch ( IOException e )
		{
			return null;
		}
		return getNextString();
	}

	/**
	 * Gets the next token (non-whitespace) starting at the current position.
	 * 
	 * @return The next token at or after the current position, or <code>null</code>
	 *         if there are no more tokens (reached the end of file)
	 */
	public String getNextString()
	{
		long startPos = -1;
		long endPos = -1;

		try
		{
			while ( endPos < 0 )
			{
				// Each byte is widened to a char on its own, so multi-byte characters are not
				// treated as a unit for the whitespace test.
				char curByte = (char) readByte();
				if ( Character.isWhitespace( curByte ) )
				{
					// The token ends at the first whitespace byte after it starts; that whitespace
					// is consumed, so the pointer ends one byte past the token.
					if ( startPos >= 0 ) endPos = getFilePointer() - 1;
				}
				else if ( startPos < 0 ) startPos = getFilePointer() - 1;
			}
		}
		catch ( EOFException e )
		{
			if ( startPos < 0 ) return null;

			try
			{
				// A token running to end of file ends at the file pointer, which is then at EOF.
				endPos = getFilePointer();
			}
			catch ( IOException ex )
			{
				return null;
			}
		}
		catch ( IOException ex )
		{
			return null;
		}

		try
		{
			if ( endPos <= startPos ) return null;

			byte[] bytesFound = new byte[(int) ( endPos - startPos )];
			// Re-reads the token span so it can be decoded as one byte array.
			seek( startPos );
			readFully( bytesFound );

			String res = new String( bytesFound );
			return res.trim();
		}
		catch ( IOException ex )
		{
			return null;
		}
	}

	/**
	 * Finds a string and then retrieves the next token (non-whitespace)
	 * 
	 * @param find string to find
	 * @param startAtBeginning whether to start searching at the beginning of
	 *        the file or at the current location
	 * @return the token following the given string, or <code>null</code> if the
	 *         string or a following token could not be found
	 */
	public String findStringAfter( String find, boolean startAtBeginning )
	{
		long pos = findString( find, startAtBeginning );
		if ( pos < 0 ) return null;

		// find.length() counts chars while the match offset counts encoded bytes; the two agree
		// only when every char encodes to one byte.
		return getNextString( pos + find.length() );
	}
}
