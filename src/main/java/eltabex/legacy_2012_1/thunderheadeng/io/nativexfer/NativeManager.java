package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manager class that coordinates data transfer between the JVM and C++.
 * 
 * Create, update, delete and method execution commands are packed into the
 * write buffer and handed to native code when the buffer is dispatched.
 * Dispatching runs on a single dispatch thread and waits for it to complete.
 */
public class NativeManager extends ABufferedNativeStream
{
    protected long d_peerObj;
    
    /**
     * Command codes are the first byte of each command in the write buffer and must match the
     * native decoder.
     */
    private static final byte COMMAND_CREATE_OBJECT = 0;
    private static final byte COMMAND_DELETE_OBJECT = 1;
    private static final byte COMMAND_UPDATE_OBJECT = 2;
    private static final byte COMMAND_EXEC_METHOD = 3;
    private static final byte COMMAND_EXEC_STATIC_METHOD = 4;
    
    /**
     * Tells native code whether the last command in a dispatched buffer was cut off by a flush
     * partway through it.
     */
    private static final byte COMMAND_STATUS_COMPLETE = 0;
    private static final byte COMMAND_STATUS_INCOMPLETE = 1;
    
    private int d_numCommands = 0;
    private byte d_commandStatus = COMMAND_STATUS_INCOMPLETE;
    private int d_lastCommandPosition = 0;
    private int d_firstCommandLengthB = 0;
    private int d_lastCommandLengthB = 0;

    /**
     * Maps Java classes to the integer keys registered with the C++ side, which
     * uses them to identify which native class corresponds to a Java class.
     */
    private final Map <Class <?>, Integer> d_classKeyMap;    
    /**
     * Keys are handed out from 0 upward in the order classes are first used, so they are only
     * valid within this process.
     */
    private int d_classKeyIt;
    
    private int d_numFlushes;
    
    private final ExecutorService d_executor;
    
    
	/**
     * Native method used to tell the C++ manager exactly how to construct
     * wrapped objects for Java-side use.
     * @param classCanonicalName
     * @param key
     */
    private native void registerClassKey (String classCanonicalName, int key);

    
    /**
     * Native method that processes the buffered commands in C++.
     * @param writeBuffer The bytes describing all the commands sent by Java.
     * @param readBuffer The space C++ fills with data as instructed by Java.
     * @param numCommands The number of commands C++ must process.
     * @param commandStatus Whether the last command is complete.
     * @param firstCommandLengthB Length in bytes of the first command.
     * @param lastCommandLengthB Length in bytes of the last command.
     */
    private final native void dispatch (
    		ByteBuffer writeBuffer, ByteBuffer readBuffer, 
    		int numCommands, byte commandStatus,
    		int firstCommandLengthB, int lastCommandLengthB) 
    		throws JNIException;
     
    public NativeManager () 
    {
    	this (1024 * 1024, 1024 * 1024);    	
    }
    
    public NativeManager (int writeBufferCapacity, int readBufferCapacity)
    {
    	super (writeBufferCapacity, readBufferCapacity);
    	
        d_numCommands = 0;
        d_commandStatus = COMMAND_STATUS_INCOMPLETE;
        d_lastCommandPosition = 0;
        d_firstCommandLengthB = 0;
        d_lastCommandLengthB = 0;
        
        d_classKeyMap = new ConcurrentHashMap <Class <?>, Integer> ();
        d_classKeyIt = 0;
        
        d_numFlushes = 0;
        
        d_executor = Executors.newSingleThreadExecutor();
    }
    
    public ExecutorService getDispatchExecutor() { return d_executor; }
    
    
    /**
     * Assigns the next integer key to a Java class and registers it, by
     * canonical name, with the C++ side.
     * @param clazz
     */
    private synchronized int registerClass (Class <?> clazz) 
    {
        Integer existing = d_classKeyMap.get (clazz);
        if (existing != null)
        	return existing;
        
        // Registers with native code before the key is first written, so the command never carries
        // an unknown class key.
        int key = d_classKeyIt++;
        
        registerClassKey (clazz.getCanonicalName(), key);
        d_classKeyMap.put (clazz, key);
        
        return key;
    }
    
    /**
     * Call that the beginning of any object transfer, automatically saves
     * the beginning position of the command. 
     */
    private final void beginCommand (byte command)
    {
    	// Lock is held from here until endCommand, so a command is never interleaved with another
    	// thread's writes.
    	lockWriteBuffer();
    	
    	writeByte (command);
        // The command byte has just been written, so its start is one byte before the current
        // position.
        d_lastCommandPosition = getWritePosition() - 1;
        d_commandStatus = COMMAND_STATUS_INCOMPLETE;
        d_numCommands++;
    }

    /**
     * Call at the end of an object transfer; marks the command complete and
     * records the length of the first command.
     */
    private final void endCommand ()
    {
    	int curPos = getWritePosition();
        d_commandStatus = COMMAND_STATUS_COMPLETE;
        
        // Only the first command's length is recorded here; if a flush happens first, dispatch
        // sets it instead.
        if (d_numCommands == 1)
        	d_firstCommandLengthB = curPos - d_lastCommandPosition;
        
        // Releases the write lock taken by beginCommand; a command that never reaches here leaves
        // the buffer locked.
        markStrongRefsFinished ();
        unlockWriteBuffer ();
    }
    
    private final void beginCustomCommand (byte command, Class <?> clazz, int key)
    {
        // The class is looked up and registered before beginCommand, so the registration call
        // happens outside the buffer lock.
        Integer classKey = d_classKeyMap.get (clazz);
        
        if (classKey == null)
        	classKey = registerClass (clazz);
        
        beginCommand (command);
        
        writeInt (classKey);
        
        writeInt (key);
    }
    
    private final void beginStaticCustomCommand (byte command, Class <?> clazz)
    {
        Integer classKey = d_classKeyMap.get (clazz);
        
        if (classKey == null)
        	classKey = registerClass (clazz);
        
        beginCommand (command);
        
        writeInt (classKey);
    }
    
    private final void beginFullCommand (byte command, INativeObject obj)
    {    	
    	beginCustomCommand (command, obj.resolveNativeClass(), obj.getKey());
    }
    
    private final void beginSimpleCommand (byte command, INativeObject obj)
    {
        beginCommand (command);        
        writeInt (obj.getKey());
    }
            
    public final void markPeerDirty (INativelyMirrored obj)
    {
    	updatePeer (obj);
    }
        
    
    public final void createPeer (INativeObject obj)
    {
    	beginFullCommand (COMMAND_CREATE_OBJECT, obj);
    	endCommand ();
    }
    
    public final void createPeers (Collection <? extends INativeObject> objs)
    {
    	for (INativeObject obj : objs)
    	{
    		createPeer (obj);
    	}
    }
    
    public final void createPeer (Class type, int key)
    {
    	beginCustomCommand (COMMAND_CREATE_OBJECT, type, key);
    	endCommand ();
    }
    
    /**
     * The object is marked clean only after its data is written, so a change made during the write
     * is lost.
     */
    private final void updatePeer (INativelyMirrored obj)
    {
    	beginSimpleCommand (COMMAND_UPDATE_OBJECT, obj);
    	try
    	{
    		obj.writeNativeData (this);
    	}
    	finally
    	{
    		endCommand ();
    	}
        
    	obj.markNativeClean();
    }
    
    private final void updatePeers (Collection <? extends INativelyMirrored> objs)
    {
    	for (INativelyMirrored obj : objs)
    	{
    		updatePeer (obj);
    	}    	
    }
    
    public final void execMethod (Class type, INativeObject obj, int methodID, Object... args)
    {
    	beginCustomCommand (COMMAND_EXEC_METHOD, type, obj.getKey());
    	try
    	{
    		writeInt (methodID);
    		
    		writeObjects (args);
    	}
    	finally
    	{
    		endCommand ();
    	}
    }
    
    public final void execStaticMethod (Class type, int methodID, Object... args)
    {
    	beginStaticCustomCommand (COMMAND_EXEC_STATIC_METHOD, type);
    	try
    	{
    		writeInt (methodID);
    		
    		writeObjects (args);
    	}
    	finally
    	{
    		endCommand ();
    	}
    }    
    
    public final void deletePeer (INativeObject obj)
    {
        // Schedules a flush within 5000 of the stream's time units. Deletes usually come from
        // finalizers, which may run long after the last explicit flush.
        scheduleFlush (5000);
        
    	beginSimpleCommand (COMMAND_DELETE_OBJECT, obj);
    	endCommand ();    	
    }    

    public final void deletePeers (Collection <? extends INativeObject> objs)
    {
    	for (INativeObject obj : objs)
    	{
    		deletePeer (obj);
    	}    	
    }    

    
    public final void flush ()
    {
        super.flush ();
    }

    protected void dispatch (final ByteBuffer writeBuffer, final ByteBuffer readBuffer) 
    {
        // The last command runs from its start byte to the current write position, and may be
        // incomplete.
        d_lastCommandLengthB = getWritePosition() - d_lastCommandPosition;
        
        // With one command, that command is both the first and the last, so both lengths are the
        // same.
        if (d_numCommands == 1)
            d_firstCommandLengthB = d_lastCommandLengthB;
        
        Runnable dispatchRunner = new Runnable ()
                {
                    public void run ()
                    {
                        dispatch(
                                writeBuffer, readBuffer,
                                d_numCommands, d_commandStatus,
                                d_firstCommandLengthB, d_lastCommandLengthB);
                    }
                };

        try
        {
            // The native call runs on the dispatch thread; this thread waits so that the buffers
            // are not reused while native code reads them.
            d_executor.submit (dispatchRunner).get();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // A command cut off by the flush carries on into the next buffer and counts as its first
        // command.
        if (d_commandStatus == COMMAND_STATUS_INCOMPLETE)
        	d_numCommands = 1;
        else d_numCommands = 0;
        
        // Positions are buffer-relative, so the next command starts from the beginning of the new
        // buffer.
        d_lastCommandPosition = 0;

        d_numFlushes++;
    }
    
    public void resetFlushCount ()
    {
    	lockWriteBuffer ();
    	
    	d_numFlushes = 0;
    	
       	unlockWriteBuffer ();
    }
    
    public int getFlushCount ()
    {
    	return d_numFlushes;
    }
}
