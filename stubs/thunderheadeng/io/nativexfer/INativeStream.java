// Stand-in for the maker's thunderheadeng library (not available): INativeStream, the binary
// stream through which Java objects send their state to native display peers.
package thunderheadeng.io.nativexfer;

/**
 * Binary output toward native peers, in native byte order.
 */
public interface INativeStream
{
	/**
	 * Writes a reference to obj: its peer key (-1 for null).
	 */
	void write( Object obj );

	void writeBoolean( boolean value );

	void writeBooleans( boolean... values );

	void writeInt( int value );

	void writeInts( int... values );

	void writeFloat( float value );

	void writeFloats( float... values );

	void writeDoubles( double... values );
}
