/*
 * Drives repeated repainting of a render surface from a background thread. start() launches a
 * Painter that calls repaint() and then sleeps d_delayMS in a loop, and stop() or pause()
 * interrupts that thread to end the loop.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

public class RSAnimator
{
    private final IRenderSurface d_surface;
    private final long d_delayMS;

    private Thread d_animatingThread = null;


    /** Repaint, then sleep for the number of milliseconds given
       by 'delayMS'.  Animation will continue until stop() is called. */
    public RSAnimator(IRenderSurface surface, long delayMS)
    {
        d_surface = surface;
        d_delayMS = delayMS;
    }


    public void start()
    {
        // Stopping any earlier thread first keeps a second start() from leaving two painters
        // running.
        stop();

        d_animatingThread = new Thread(new Painter());

        d_animatingThread.start();
    }

    public void pause() {
        stop();
    }
    

    public void stop()
    {
        if (d_animatingThread != null) {
            // The interrupt either wakes sleep() at once or stays pending until the next sleep(),
            // which then throws; either way the loop ends.
            d_animatingThread.interrupt();
            d_animatingThread = null;
        }
    }


    private class Painter implements Runnable
    {
        public void run()
        {
            for (;;) {
                d_surface.repaint();

                try {
                    Thread.sleep(d_delayMS);
                } catch (InterruptedException ex) {
                    break; // gracefully terminate thread
                }
            }
        }

    }


}
