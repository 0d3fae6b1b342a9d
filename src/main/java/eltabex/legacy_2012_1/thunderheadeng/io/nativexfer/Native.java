package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

import java.util.concurrent.Callable;

/**
 * Holds the central manager of the Java-C++ JNI integration.
 */
public class Native 
{
	
    public static final NativeManager manager = new NativeManager( );
    
    /**
     * Runs the given command on the NativeManager's dispatch thread and returns !after! completion.
     * 
     * @param runner Command to run
     * @return Whether the operation succeeded (no Exceptions thrown owing to shutdown state, etc)
     */
    public static boolean invokeAndWait (Runnable runner)
    {
        try
        {
            // Blocking on get() keeps the command from overlapping with a buffer dispatch, because
            // both run on the same single thread.
            manager.getDispatchExecutor().submit (runner).get();
        }
        
        catch (Exception e)
        {
            // Failures come back as false instead of being thrown, so callers must check the
            // result.
            e.printStackTrace();
            return false;
        }
        
        return true;        
    }
    
    /**
     * Runs the given command on the NativeManager's dispatch thread and returns !after! completion.
     * 
     * @param caller Command to run
     * @return The command's result, or null if an Exception was thrown
     */
    public static <T> T invokeAndWait (Callable <T> caller)
    {
        try
        {
            // Waits for the result; an execution failure or an interrupt gives null.
            return manager.getDispatchExecutor().submit (caller).get();
        }
        
        catch (Exception e)
        {
            e.printStackTrace();            
            // A null return cannot be told apart from a command that legitimately returned null.
            return null;
        }        
    }
}
