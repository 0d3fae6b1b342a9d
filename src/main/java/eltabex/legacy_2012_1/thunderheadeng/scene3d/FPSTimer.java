package eltabex.legacy_2012_1.thunderheadeng.scene3d;

import java.io.PrintStream;

/**
 * A tool to estimate frames per second of processing.
 */
public class FPSTimer {
    private long d_updateIntervalNS;
    private double d_updateIntervalS;

    private long d_timeElapsed = 0;
    private long d_timeStart;
    private long d_timeEnd;
    private int d_numFrames = 0;

    private PrintStream d_stream;

    /**
     * Creates a new timer with an update interval
     * of one second which prints to the standard output.
     */
    public FPSTimer() {
        this(1.0);
    }

    /**
     * Creates a new timer with the given update interval.
     * @param updateIntervalS
     *           the time interval, in seconds, before the
     *           FPS is printed.
     */
    public FPSTimer(double updateIntervalS) {
        this(updateIntervalS, System.out);
    }
    
    /**
     * Creates a new timer with the given update interval.
     * @param updateIntervalS
     *           the time interval, in seconds, before the
     *           FPS is printed.
     * @param stream
     *           the stream to print the FPS to.
     */
    public FPSTimer(
        double updateIntervalS, PrintStream stream
    ) {
        // Fractions of a nanosecond are truncated. Example: 0.5 s gives 500000000 ns.
        d_updateIntervalNS = (long) (updateIntervalS * 1e9);
        d_updateIntervalS = updateIntervalS;
        d_stream = stream;
    }
    
    /**
     * Call prior to the execution of each frame.
     * Increments the frame counter.
     */
    public void start() {
        d_numFrames++;
        d_timeStart = System.nanoTime();
    }
    
    /**
     * Call after the execution of each frame.
     * This method will update the timer and print
     * the FPS to the stream when the
     * update interval is reached.
     */
    public void stop() {
        d_timeEnd = System.nanoTime();
        // Only the time between start and stop is summed, so idle time between frames is left out
        // of the rate.
        d_timeElapsed += (d_timeEnd - d_timeStart);
        // The check runs only after a frame ends, so a report can come later than the interval. An
        // interval of zero or less reports after every frame.
        if(d_timeElapsed >= d_updateIntervalNS) {
            // Frames per second is the frame count scaled to one second of summed busy time.
            // Example: 30 frames over 0.5e9 ns gives 60.0.
            double fps = d_numFrames * 1.0e9 / d_timeElapsed;
            d_stream.println("FPS: " + fps);
            // Both counters restart together, so every report covers only the frames since the
            // previous one.
            d_timeElapsed = 0;
            d_numFrames = 0;
        }
    }
}
