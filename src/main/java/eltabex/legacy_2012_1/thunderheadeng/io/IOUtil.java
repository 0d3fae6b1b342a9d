/*
 * Builds data streams that match the platform's native byte order: big-endian hosts get the
 * standard Data streams, which are big-endian, and any other order gets the LE variants.
 */
package eltabex.legacy_2012_1.thunderheadeng.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class IOUtil {
	public static DataInput constructNativeDataInput( InputStream is ) {
		return ByteOrder.nativeOrder().equals( ByteOrder.BIG_ENDIAN ) ? new DataInputStream( is ) : new LEDataInputStream( is );
	}
	
	public static DataOutput constructNativeDataOutput( OutputStream os ) {
		return ByteOrder.nativeOrder().equals( ByteOrder.BIG_ENDIAN ) ? new DataOutputStream( os ) : new LEDataOutputStream( os );
	}
}
