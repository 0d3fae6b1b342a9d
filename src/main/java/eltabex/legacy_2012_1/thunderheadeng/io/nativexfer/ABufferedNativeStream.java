package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

import java.io.Flushable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import eltabex.legacy_2012_1.thunderheadeng.util.Keyable;
import eltabex.legacy_2012_1.thunderheadeng.util.KeyableObject;

/**
 * Provides an implementation of INativeStream that handles buffering. Implementers
 * simply need to provide a dispatch() method. Handles the writing
 * of objects via strong references built up prior to each flush, so that the writer
 * doesn't need to worry about holding onto strong references until the reader reads the
 * buffer.
 */
public abstract class ABufferedNativeStream implements INativeStream, Flushable {
	/**
	 * Total number of bytes earmarked for writing: 1 MB.
	 */
	public static final int DEFAULT_CAPACITY = 1048576;

	//Objects for storing & writing to the write and read buffers.
	private ByteBuffer d_writeBuffer;
	/**
	 * Writers and flushes must hold this lock; the put methods themselves do not take it. Readers
	 * do not use it.
	 */
	private final ReentrantLock d_bufferLock = new ReentrantLock();
	private ByteBuffer d_readBuffer;

	//Timer for dispatching the buffer at a later time.
	private Timer d_flushTimer = null;

	//We temporarily store references to all objects passed into the stream to ensure
	//they don't get garbage collected prematurely.
	private final CustomList<Keyable> d_strongReferences = new CustomList<Keyable>(DEFAULT_CAPACITY / 4);
	/**
	 * Count of leading entries in d_strongReferences that may be dropped at the next flush. After
	 * each flush it is set to the number of entries that remained.
	 */
	private int d_numStrongRefsFinished = 0;

	/**
	 * Initializes the buffers with the default capacity, sets the ByteOrder to be the
	 * native order of the system.
	 */
	public ABufferedNativeStream() {
		this(DEFAULT_CAPACITY, DEFAULT_CAPACITY);
	}

	/**
	 * Initializes the buffers with the specified capacities (in bytes), sets the ByteOrder
	 * to be the native order of the system.
	 */
	public ABufferedNativeStream(int writeCapacity, int readCapacity) {
		// Both buffers are direct and use native byte order, so the receiving side must read them
		// with the platform's layout.
		d_writeBuffer = ByteBuffer.allocateDirect(writeCapacity).order(ByteOrder.nativeOrder());
		d_readBuffer = ByteBuffer.allocateDirect(readCapacity).order(ByteOrder.nativeOrder());
	}

	/**
	 * Sets a new capacity for the output buffer. Buffer will be empty afterwards.
	 * Does not alter the capacity of the read buffer.
	 * 
	 * Only succeeds if no other writing has occurred.
	 * 
	 * @return true if capacity was set, false if data had already been written and data was not modified
	 */
	public boolean setWriteCapacity(int capacity) {
		this.lockWriteBuffer();
		// Replacing the buffer only while it is empty keeps already written bytes from being
		// discarded.
		if (this.getWritePosition() != 0) {
			this.unlockWriteBuffer();
			return false;
		}

		d_writeBuffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
		this.unlockWriteBuffer();
		return true;
	}

	/**
	 * Lock the write buffer for our thread.
	 */
	public void lockWriteBuffer() {
		d_bufferLock.lock();
	}

	/**
	 * Unlock the write buffer for our thread.
	 */
	public void unlockWriteBuffer() {
		d_bufferLock.unlock();
	}

	/**
	 * Return the current position of the write buffer.
	 */
	public final int getWritePosition() {
		return d_writeBuffer.position();
	}

	@Override
	public final void write(Keyable val) {
		// The reference is kept until a flush after markStrongRefsFinished(), so the object cannot
		// be collected while only its key sits in the buffer. Null is stored too.
		d_strongReferences.add(val);
		// The space check comes before each put: when the buffer lacks room it is flushed first,
		// so a value is never split across two dispatches.
		checkBuffer(4);
		//0 is written for null.
		d_writeBuffer.putInt((val != null) ? val.getKey() : 0);
	}

	@Override
	public final void write(Keyable... vals) {
		for (Keyable val : vals) {
			write(val);
		}
	}

	@Override
	public void write(Collection<? extends Keyable> vals) {
		for (Keyable val : vals) {
			write(val);
		}
	}

	@Override
	public final void writeBoolean(boolean val) {
		checkBuffer(1);
		d_writeBuffer.put((val) ? (byte) 1 : (byte) 0);
	}

	@Override
	public final void writeBooleans(boolean... vals) {
		for (boolean val : vals) {
			writeBoolean(val);
		}
	}

	@Override
	public final void writeByte(byte val) {
		checkBuffer(1);
		d_writeBuffer.put(val);
	}

	@Override
	public final void writeBytes(byte... vals) {
		for (byte val : vals) {
			writeByte(val);
		}
	}

	@Override
	public final void writeShort(short val) {
		checkBuffer(2);
		d_writeBuffer.putShort(val);
	}

	@Override
	public final void writeShorts(short... vals) {
		for (short val : vals) {
			writeShort(val);
		}
	}

	@Override
	public final void writeLong(long val) {
		checkBuffer(8);
		d_writeBuffer.putLong(val);
	}

	@Override
	public final void writeLongs(long... vals) {
		for (long val : vals) {
			writeLong(val);
		}
	}

	@Override
	public void writeChar(char val) {
		checkBuffer(2);
		d_writeBuffer.putChar(val);
	}

	@Override
	public void writeChars(char... vals) {
		for (char val : vals) {
			writeChar(val);
		}
	}

	@Override
	public final void writeInt(int val) {
		checkBuffer(4);
		d_writeBuffer.putInt(val);
	}

	@Override
	public final void writeInts(int... vals) {
		for (int val : vals) {
			writeInt(val);
		}
	}

	@Override
	public final void writeFloat(float val) {
		checkBuffer(4);
		d_writeBuffer.putFloat(val);
	}

	@Override
	public final void writeFloats(float... vals) {
		for (float val : vals) {
			writeFloat(val);
		}
	}

	@Override
	public final void writeDouble(double val) {
		checkBuffer(8);
		d_writeBuffer.putDouble(val);
	}

	@Override
	public final void writeDoubles(double... vals) {
		for (double val : vals) {
			writeDouble(val);
		}
	}

	@Override
	public void writeString(String str) {
		if (str == null) {
			writeInt(0);
			return;
		}

		// A string is written as its char count followed by UTF-16 chars of 2 bytes each. Null and
		// "" both write 0, and both read back as "".
		writeInt(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			writeChar(c);
		}
	}

	@Override
	public void writeStrings(String... strs) {
		for (String s : strs) {
			writeString(s);
		}
	}

	@Override
	public void writeObject(Object obj) {
		if (obj == null) {
			// Null is written as a bare int 0, with no type tag. The reader must know the expected
			// type for every slot.
			writeInt(0);
			return;
		}
		else if (obj instanceof Byte) {
			writeByte((Byte) obj);
		}
		else if (obj instanceof byte[]) {
			writeBytes((byte[]) obj);
		}
		else if (obj instanceof Short) {
			writeShort((Short) obj);
		}
		else if (obj instanceof short[]) {
			writeShorts((short[]) obj);
		}
		else if (obj instanceof Long) {
			writeLong((Long) obj);
		}
		else if (obj instanceof long[]) {
			writeLongs((long[]) obj);
		}
		else if (obj instanceof Boolean) {
			writeBoolean((Boolean) obj);
		}
		else if (obj instanceof boolean[]) {
			writeBooleans((boolean[]) obj);
		}
		else if (obj instanceof Character) {
			writeChar((Character) obj);
		}
		else if (obj instanceof char[]) {
			writeChars((char[]) obj);
		}
		else if (obj instanceof Integer) {
			writeInt((Integer) obj);
		}
		else if (obj instanceof int[]) {
			writeInts((int[]) obj);
		}
		else if (obj instanceof Float) {
			writeFloat((Float) obj);
		}
		else if (obj instanceof float[]) {
			writeFloats((float[]) obj);
		}
		else if (obj instanceof Double) {
			writeDouble((Double) obj);
		}
		else if (obj instanceof double[]) {
			writeDoubles((double[]) obj);
		}
		else if (obj instanceof Keyable) {
			write((Keyable) obj);
		}
		else if (obj instanceof Keyable[]) {
			write((Keyable[]) obj);
		}
		else if (obj instanceof String) {
			writeString((String) obj);
		}
		else if (obj instanceof String[]) {
			writeStrings((String[]) obj);
		}
		else if (obj instanceof Object[]) {
			writeObjects((Object[]) obj);
		}
		else {
			// An unknown type writes nothing. With assertions disabled this silently shifts the
			// stream layout.
			assert false : "ABufferedNativeStream.writeObject failed: didn't recognize object type, " + obj.getClass();
		}
	}

	@Override
	public void writeObjects(Object... objs) {
		for (Object obj : objs) {
			writeObject(obj);
		}
	}

	@Override
	public Keyable read() {
		// The reader gets the object back from the key generator by its int key. Key 0 stands for
		// a null write.
		int key = d_readBuffer.getInt();
		return KeyableObject.KEY_GENERATOR.get(key);
	}

	@Override
	public void read(Keyable... vals) {
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = read();
		}
	}

	@Override
	public void read(int count, Collection<Keyable> vals) {
		for (int i = 0; i < count; ++i) {
			vals.add(read());
		}
	}

	@Override
	public boolean readBoolean() {
		return (d_readBuffer.get() != 0);
	}

	@Override
	public void readBooleans(boolean[] vals) {
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = (d_readBuffer.get() != 0);
		}
	}

	@Override
	public byte readByte() {
		return d_readBuffer.get();
	}

	@Override
	public void readBytes(byte[] vals) {
		d_readBuffer.get(vals, 0, vals.length);
	}

	@Override
	public short readShort() {
		return d_readBuffer.getShort();
	}

	@Override
	public void readShorts(short[] vals) {
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = d_readBuffer.getShort();
		}
	}

	@Override
	public long readLong() {
		return d_readBuffer.getLong();
	}

	@Override
	public void readLongs(long[] vals) {
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = d_readBuffer.getLong();
		}
	}

	@Override
	public char readChar() {
		return d_readBuffer.getChar();
	}

	@Override
	public void readChars(char[] vals) {
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = d_readBuffer.getChar();
		}
	}

	@Override
	public int readInt() {
		return d_readBuffer.getInt();
	}

	@Override
	public void readInts(int[] vals) {
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = d_readBuffer.getInt();
		}
	}

	@Override
	public float readFloat() {
		return d_readBuffer.getFloat();
	}

	@Override
	public void readFloats(float[] vals) {
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = d_readBuffer.getFloat();
		}
	}

	@Override
	public double readDouble() {
		return d_readBuffer.getDouble();
	}

	@Override
	public void readDoubles(double[] vals) {
		for (int i = 0; i < vals.length; ++i) {
			vals[i] = d_readBuffer.getDouble();
		}
	}

	public double[] readDoubles(int count) {
		double[] vals = new double[count];
		readDoubles(vals);
		return vals;
	}

	@Override
	public String readString() {
		int count = readInt();
		// A negative count makes the char array allocation throw.
		char[] chars = new char[count];
		for (int i = 0; i < count; i++) {
			chars[i] = readChar();
		}
		return new String(chars);
	}

	@Override
	public void readStrings(String[] vals) {
		for (int i = 0; i < vals.length; i++) {
			vals[i] = readString();
		}
	}

	/**
	 * Check to ensure we have enough room in the buffer for the desired write. If we don't,
	 * dispatch the buffer to be read.
	 */
	private final void checkBuffer(int desiredWriteCount) {
		// A single value larger than the whole buffer could never fit, even after a flush.
		assert (desiredWriteCount <= d_writeBuffer.capacity());
		if (desiredWriteCount > d_writeBuffer.remaining()) {
			forceFlush();
		}
	}

	/**
	 * Marks all the current strong references as ready to be dropped at the next
	 * flush.
	 */
	protected void markStrongRefsFinished() {
		d_numStrongRefsFinished = d_strongReferences.size();
	}

	/**
	 * Removes the strong references up to the last strong reference marked as finished,
	 * allowing them to be garbage collected.
	 */
	private void clearFinishedStrongRefs() {
		// For example, with 10 references of which 6 are marked finished, the first 6 are removed
		// and the 4 that remain become the new finished count.
		int numUnfinished = d_strongReferences.size() - d_numStrongRefsFinished;
		if (numUnfinished == 0) {
			d_strongReferences.clear();
		}
		else {
			d_strongReferences.removeRange(0, d_numStrongRefsFinished);
		}
		d_numStrongRefsFinished = numUnfinished;
	}

	/**
	 * Force the dispatch of the buffer to the reader.
	 */
	@Override
	public void flush() {
		// The lock keeps writers from moving the buffer position during dispatch and reset.
		this.lockWriteBuffer(); //prevent writes while we're flushing
		this.forceFlush();
		this.unlockWriteBuffer();
	}

	/**
	 * Force the dispatch of the buffer to the reader.
	 */
	protected final void forceFlush() {
		// Any pending timed flush is cancelled first, since the buffer is about to be emptied
		// anyway.
		cancelScheduledFlush();
		if (d_writeBuffer.position() == 0) {
			//Nothing in buffer, return.
			return;
		}
		//Dispatch both buffers.
		dispatch(d_writeBuffer, d_readBuffer);
		// The finished references are released only after dispatch returns, so the referenced
		// objects stay alive while the buffer is being consumed.
		clearFinishedStrongRefs();

		//After dispatching, reset the buffers so we can write to them again.
		d_writeBuffer.position(0);
		// The read buffer is rewound as well. dispatch is expected to fill it and the caller reads
		// it from position 0.
		d_readBuffer.position(0);
	}

	/**
	 * Method to allow individual implemented streams to react to the ByteBuffers being
	 * filled and ready to be read.
	 */
	protected abstract void dispatch(ByteBuffer writeBuffer, ByteBuffer readBuffer);

	/**
	 * Schedule the buffer to be flushed at a set time in the future. If a flush has
	 * already been scheduled for this stream, the new wait is discarded.
	 */
	public final synchronized void scheduleFlush(long delayms) {
		// Only one flush is pending at a time; a later call does not extend or shorten the delay.
		if (d_flushTimer == null) {
			d_flushTimer = new Timer();
			d_flushTimer.schedule(new FlushTask(d_flushTimer), delayms);
		}
	}

	/**
	 * Cancel the currently scheduled flush and resets the flush timer to null.
	 */
	public final synchronized void cancelScheduledFlush() {
		if (d_flushTimer != null) {
			// Cancelling the timer also ends its background thread. Each schedule creates a new
			// Timer.
			d_flushTimer.cancel();
			d_flushTimer = null;
		}
	}

	/**
	 * Timer task that flushes the buffer.
	 */
	private final class FlushTask extends TimerTask {
		private final Timer d_timer;

		FlushTask(Timer timer) {
			d_timer = timer;
		}

		@Override
		public void run() {
			// The field is cleared before flushing so that the cancelScheduledFlush() inside
			// forceFlush() does not cancel the timer running this task.
			d_flushTimer = null;
			d_timer.cancel();
			ABufferedNativeStream.this.lockWriteBuffer(); //prevent writes while we're flushing
			forceFlush();
			ABufferedNativeStream.this.unlockWriteBuffer();
		}

	}

	/**
	 * Simple override to allow range removal on an ArrayList.
	 */
	private static class CustomList<T> extends ArrayList<T> {
		public CustomList(int capacity) {
			super(capacity);
		}

		@Override
		public void removeRange(int from, int to) {
			// ArrayList.removeRange is protected; this override exposes it to the enclosing class.
			super.removeRange(from, to);
		}

		private static final long serialVersionUID = -5364222441192552349L;
	}
}
