/*
 * Declares a two-way stream for sending primitives, strings, objects and Keyable values to native
 * code and reading results back. Each read method has a matching write method for the same type.
 * Single-value writes also come in varargs or collection forms. How values are laid out, buffered
 * or moved is left to implementations. NativeManager is one of them, since it hands itself to
 * writeNativeData.
 */
package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

import java.util.Collection;

import eltabex.legacy_2012_1.thunderheadeng.util.Keyable;

/**
 * Stream interface for converting Java data into a data format that can
 * be transported directly into native code (C++) with as little overhead as
 * possible. 
 */
public interface INativeStream 
{
	public void write (Keyable obj);
	
	public void write (Keyable... objs);
	
	public void write (Collection<? extends Keyable> objs);
	
    public void writeBoolean (boolean value);

    public void writeBooleans (boolean... value);

    public void writeByte (byte value);

    public void writeBytes (byte... value);

    public void writeShort (short value);

    public void writeShorts (short... value);

    public void writeLong (long value);

    public void writeLongs (long... value);

    public void writeChar (char value);

    public void writeChars (char... value);

    public void writeInt (int value);

    public void writeInts (int... value);

    public void writeFloat (float value);

    public void writeFloats (float... value);

    public void writeDouble (double value);

    public void writeDoubles (double... value);
    
    public void writeString (String str);
    
    public void writeStrings (String... str);
        
    public void writeObject (Object obj);
    
    public void writeObjects (Object... obj);

	
	/**
	 * The no-argument form returns one Keyable, while the varargs overload below takes the objects
	 * to read into and returns nothing.
	 */
	public Keyable read ();

	public void read (Keyable... objs);
	
	public void read (int numObjs, Collection<Keyable> objs);
	
	public boolean readBoolean ();
		
	/**
	 * Array readers return nothing and put their values into the array the caller passes, so the
	 * caller must create and size that array before the call.
	 */
	public void readBooleans (boolean value[]);
	
	public byte readByte ();
	
	public void readBytes (byte value[]);
	
	public short readShort ();
	
	public void readShorts (short value[]);
	
	public long readLong ();
	
	public void readLongs (long value[]);
	
	public char readChar ();
	
	public void readChars (char value[]);
	
	public int readInt ();
	
	public void readInts (int value[]);
	
	public float readFloat ();
	
	public void readFloats (float value[]);
	
	public double readDouble ();
	
	public void readDoubles (double value[]);
	
	public String readString ();
	
	public void readStrings (String[] str);
}
