package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * Can be used to display a long, incremental count process with a Trackable Swing Worker.
 *
 */
public class CountToMaxInt extends TrackableSwingWorker 
{
    /**
     * Count starts over at zero each time construct runs.
     */
    private int d_count = 0;
    private int d_max;

    public CountToMaxInt(int max) 
    {
        d_max = max;
    }

    public int getTotal() 
    {
         return d_max;
    }

    public int getCurrent() 
    {
        return d_count;
    }

    /**
     * Counts from zero to getTotal, sleeping 200 ms at every multiple of 100; a max of 1000 sleeps
     * ten times, about two seconds. Interruption is only printed and counting continues.
     */
    public Object construct() 
    {
        d_count = 0;
        while (d_count < getTotal()) 
        {
            //Here's where the swing worker object does it's work
            //We sleep every 100 counts to slow down the thread enough
            //to view the progress monitor update.
            if ((d_count % 100) == 0) 
            {
                try 
                {
                    Thread.sleep(200);
                } catch (InterruptedException e) 
                {
                    System.out.println("Thread interrupted!");
                }
            }
            d_count++;
        }
        // done with it's work so return null
        return null;
    }
}
