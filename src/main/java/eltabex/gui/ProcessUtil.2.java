package eltabex.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class ProcessUtil
{
    public static class ProcessResult
    {
        public final int exitCode;
        public final String stdout;
        public final String stderr;
        /**
         * Only the timed run can set this false, when the process did not exit within the limit;
         * the untimed run always sets it true.
         */
        public final boolean success;
        
        public ProcessResult(int exitCode, String stdout, String stderr, boolean success)
        {
            this.exitCode = exitCode;
            this.stdout   = stdout;
            this.stderr   = stderr;
            this.success  = success;
        }
        
        @Override
        public String toString()
        {
            return String.format("ProcessResult[exitCode=%s, stdout=\"%s\", stderr=\"%s\"]", exitCode, stdout.trim(), stderr.trim());
        }
    }
    
    // Waits for the process while stdout/stderr are drained on separate
    // threads, so the process cannot block writing to full output buffers.
    public static ProcessResult run(Process p) throws InterruptedException
    {
        StringBuffer stderr = new StringBuffer();
        StringBuffer stdout = new StringBuffer();
        
        Thread terr = new Thread(createOutputConsumer(stderr, p.getErrorStream()));
        Thread tout = new Thread(createOutputConsumer(stdout, p.getInputStream()));
        
        terr.start();
        tout.start();
        
        // The readers are started before waiting, so a child that fills its output pipe cannot
        // block forever.
        int exitCode = p.waitFor();
        
        terr.join();
        tout.join();
        
        return new ProcessResult(
            exitCode,
            stdout.toString(),
            stderr.toString(),
            true
        );
    }
    
    public static ProcessResult run(Process p, int seconds) throws InterruptedException
    {
        StringBuffer stderr = new StringBuffer();
        StringBuffer stdout = new StringBuffer();
        
        Thread terr = new Thread(createOutputConsumer(stderr, p.getErrorStream()));
        Thread tout = new Thread(createOutputConsumer(stdout, p.getInputStream()));
        
        terr.start();
        tout.start();
        
        // A false result here still leaves the process running. exitValue then throws, and that
        // branch kills the process.
        boolean exitedSuccess = p.waitFor(seconds, TimeUnit.SECONDS);
        int exitcode = 0;
        
        try
        {
            exitcode = p.exitValue();
        }
        catch (IllegalThreadStateException e)
        {
            e.printStackTrace();
            
            // Didn't exit in alloted time, kill it
            p.destroy();
            if (p.isAlive())
                p.destroyForcibly();
            
            // -1 marks a timeout, so callers cannot tell it apart from a real exit code of -1;
            // check success instead.
            exitcode = -1;
        }
        
        // Wait for output consumers to flush
        terr.join((seconds+1)*1000);
        tout.join((seconds+1)*1000);
        
        return new ProcessResult(
            exitcode,
            stdout.toString(),
            stderr.toString(),
            exitedSuccess
        );
    }
    
    // Creates the runnable (a thread body if you will) that consumes the
    // stdout/stderr of the spawned process into the given buffer.
    private static Runnable createOutputConsumer(StringBuffer sb, InputStream is)
    {
        return () -> {
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(is)))
            {
                String line = reader.readLine();
                while (line != null)
                {
                    // Lines are rejoined with the platform separator, so CRLF or LF in the
                    // original output is not kept.
                    sb.append(line + System.lineSeparator());
                    line = reader.readLine();
                }
            }
            catch (IOException e)
            {
                // The exception ends only the reader thread; whatever was already read stays in
                // the buffer.
                throw new RuntimeException(e);
            }
        };
    }
}
