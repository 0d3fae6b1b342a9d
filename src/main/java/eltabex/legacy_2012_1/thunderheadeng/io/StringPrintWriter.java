package eltabex.legacy_2012_1.thunderheadeng.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * PrintWriter writing into a string.
 */
public class StringPrintWriter extends PrintWriter
{
	private final StringWriter d_out;

	public StringPrintWriter()
	{
		this( new StringWriter());
	}

	/**
	 * @param lengthHint the initial size of the buffer
	 */
	public StringPrintWriter( int lengthHint )
	{
		this( new StringWriter( lengthHint ));
	}

	/**
	 * @param initStr the text the string starts with
	 */
	public StringPrintWriter( String initStr )
	{
		// Room beyond initStr is reserved for what is printed next; a null initStr throws
		// NullPointerException here.
		this( new StringWriter( initStr.length() + 16 ));
		// Written straight to the StringWriter, bypassing the PrintWriter.
		d_out.write( initStr );
	}

	private StringPrintWriter( StringWriter out )
	{
		super( out );
		d_out = out;
	}

	/**
	 * @return the number of characters written so far
	 */
	public int size()
	{
		// Flushed first so the count includes everything printed.
		flush();
		return d_out.getBuffer().length();
	}

	/**
	 * @return the text written so far
	 */
	@Override
	public String toString()
	{
		flush();
		return d_out.toString();
	}
}
