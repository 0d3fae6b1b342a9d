// Stand-in for the maker's thunderheadeng library (not available): Native, the channel from Java
// objects to their native display peers (object updates and method calls as binary commands).
package thunderheadeng.io.nativexfer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Encodes commands for native peers: each command is written to a binary buffer (command code,
 * class key, object key, then its data). No native renderer is part of this build, so a
 * finished command has no receiver and its buffer is reused for the next one.
 */
public final class Native
{
	/** The one channel. */
	public static final Native manager = new Native();

	private static final byte COMMAND_UPDATE_OBJECT = 2;
	private static final byte COMMAND_EXEC_METHOD = 3;

	private final Map<Class<?>, Integer> d_classKeys = new IdentityHashMap<>();
	private final Map<Object, Integer> d_objKeys = new WeakHashMap<>();
	private int d_nextObjKey = 0;
	private final BufferStream d_stream = new BufferStream();

	private Native()
	{
	}

	/**
	 * Sends the whole state of obj to its peer and marks it clean.
	 */
	public synchronized void update( INativelyMirrored obj )
	{
		d_stream.begin( COMMAND_UPDATE_OBJECT, obj.getClass(), obj );
		obj.writeNativeData( d_stream );
		obj.markNativeClean();
		d_stream.end();
	}

	/**
	 * Calls a method of obj's peer.
	 * @param type the class whose native peer defines the method
	 * @param methodId the method's number within type
	 * @param args Boolean, Integer, Float or Double values, or objects (sent as peer keys)
	 */
	public synchronized void execMethod( Class<?> type, Object obj, int methodId, Object... args )
	{
		d_stream.begin( COMMAND_EXEC_METHOD, type, obj );
		d_stream.writeInt( methodId );
		d_stream.writeInt( args.length );
		for( Object a : args )
		{
			if( a instanceof Boolean )
				d_stream.writeBoolean( (Boolean) a );
			else if( a instanceof Integer )
				d_stream.writeInt( (Integer) a );
			else if( a instanceof Float )
				d_stream.writeFloat( (Float) a );
			else if( a instanceof Double )
				d_stream.writeDoubles( (Double) a );
			else
				d_stream.write( a );
		}
		d_stream.end();
	}

	private int classKey( Class<?> type )
	{
		return d_classKeys.computeIfAbsent( type, t -> d_classKeys.size());
	}

	private int objKey( Object obj )
	{
		return ( obj == null ) ? -1 : d_objKeys.computeIfAbsent( obj, o -> d_nextObjKey++ );
	}

	/**
	 * Command buffer in native byte order, growing as needed.
	 */
	private final class BufferStream implements INativeStream
	{
		private ByteBuffer d_buf = ByteBuffer.allocate( 4096 ).order( ByteOrder.nativeOrder());

		void begin( byte command, Class<?> type, Object obj )
		{
			d_buf.clear();
			ensure( 9 );
			d_buf.put( command ).putInt( classKey( type )).putInt( objKey( obj ));
		}

		void end()
		{
			d_buf.flip();
		}

		private void ensure( int n )
		{
			if( d_buf.remaining() >= n )
				return;
			ByteBuffer bigger = ByteBuffer.allocate( Math.max( d_buf.capacity() * 2, d_buf.position() + n ))
				.order( ByteOrder.nativeOrder());
			d_buf.flip();
			bigger.put( d_buf );
			d_buf = bigger;
		}

		@Override
		public void write( Object obj )
		{
			writeInt( objKey( obj ));
		}

		@Override
		public void writeBoolean( boolean value )
		{
			ensure( 1 );
			d_buf.put( (byte) ( value ? 1 : 0 ));
		}

		@Override
		public void writeBooleans( boolean... values )
		{
			for( boolean v : values )
				writeBoolean( v );
		}

		@Override
		public void writeInt( int value )
		{
			ensure( 4 );
			d_buf.putInt( value );
		}

		@Override
		public void writeInts( int... values )
		{
			for( int v : values )
				writeInt( v );
		}

		@Override
		public void writeFloat( float value )
		{
			ensure( 4 );
			d_buf.putFloat( value );
		}

		@Override
		public void writeFloats( float... values )
		{
			for( float v : values )
				writeFloat( v );
		}

		@Override
		public void writeDoubles( double... values )
		{
			ensure( 8 * values.length );
			for( double v : values )
				d_buf.putDouble( v );
		}
	}
}
