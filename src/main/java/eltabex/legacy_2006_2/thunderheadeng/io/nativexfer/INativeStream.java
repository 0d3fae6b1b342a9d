/*
 * Contract for a two-way stream of values exchanged with a native library. Each writer comes in a
 * single-value form and a varargs form. Most readers either return one value or take a
 * caller-supplied array and return nothing.
 */
package eltabex.legacy_2006_2.thunderheadeng.io.nativexfer;

import java.util.Collection;

import eltabex.legacy_2006_2.thunderheadeng.util.Keyable;

/**
 * Defines an interface for reading and writing values and objects from the native
 * library.
 */
public interface INativeStream
{
	// **********************************
	// * Writers
	// **********************************

	public void write( Keyable object );

	/**
	 * A call with exactly one Keyable binds to write(Keyable) instead, because Java picks the
	 * non-varargs overload before a varargs one.
	 */
	public void write( Keyable... objects );

	public void write( Collection<? extends Keyable> objects );

	public void writeBoolean( boolean value );

	public void writeBooleans( boolean... values );

	public void writeByte( byte value );

	public void writeBytes( byte... values );

	public void writeShort( short value );

	public void writeShorts( short... values );

	public void writeLong( long value );

	public void writeLongs( long... values );

	public void writeChar( char value );

	public void writeChars( char... values );

	public void writeInt( int value );

	public void writeInts( int... values );

	public void writeFloat( float value );

	public void writeFloats( float... values );

	public void writeDouble( double value );

	public void writeDoubles( double... values );

	public void writeString( String text );

	public void writeStrings( String... texts );

	public void writeObject( Object object );

	public void writeObjects( Object... objects );

	// **********************************
	// * Readers
	// **********************************
	
	public Keyable read();

	/**
	 * Returns void, so any result must land in the objects passed in.
	 */
	public void read( Keyable... objects );

	/**
	 * The only reader taking an explicit count, and its results can come back only through the
	 * given collection.
	 */
	public void read( int count, Collection<Keyable> objects );

	public boolean readBoolean();

	/**
	 * Like the other plural readers, this returns void, so values come back only through the array
	 * the caller passes.
	 */
	public void readBooleans( boolean... values );

	public byte readByte();

	public void readBytes( byte... values );

	public short readShort();

	public void readShorts( short... values );

	public long readLong();

	public void readLongs( long... values );

	public char readChar();

	public void readChars( char... values );

	public int readInt();

	public void readInts( int... values );

	public float readFloat();

	public void readFloats( float... values );

	public double readDouble();

	public void readDoubles( double... values );
}
