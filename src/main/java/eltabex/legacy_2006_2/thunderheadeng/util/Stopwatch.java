package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.Vector;

/**
 * Stopwatch in milliseconds that records every split from the start time.
 */
public class Stopwatch {
  private long d_start;
  private boolean d_running;
  private Vector d_splits;

  /**
   * Creates a new Stopwatch object.
   */
  public Stopwatch() {
    reset();
  }

  /**
   * Starts the stop watch. This time is reset to zero, and a
   * lap time immediately after this will return 0.
   *
   * @return the split time stored on this split, set to 0, if
   * successful. Otherwise null is returned.
   */
  public Split start() {
    // Calling start while running does nothing and returns null. Calling start again after stop
    // adds a 0 split but keeps the old list.
    if (!d_running) {
      d_start = System.currentTimeMillis();
      d_splits.add(Long.valueOf(0));
      d_running = true;
      return new Split(0, 0);
    } else {
      return null;
    }
  }

  /**
   * Stops this stop watch.
   *
   * @return the split time stored on this split, whose first value represents
   * the lap time since starting the stop watch. If the stop watch is
   * not running, null is returned.
   */
  public Split stop() {
    if (d_running) {
      long time = System.currentTimeMillis() - d_start;
      // The lap is the time since the previous recorded split.
      long last = ((Long) d_splits.lastElement()).longValue();
      d_splits.add(Long.valueOf(time));
      d_running = false;

      return new Split(time - last, time);
    }
    return null;
  }

  /**
   * Creates a split for this stopwatch.
   *
   * @return split information about this lap
   */
  public Split split() {
    // Not guarded by d_running. Before the first start the list is empty and lastElement throws.
    long time = System.currentTimeMillis() - d_start;
    long last = ((Long) d_splits.lastElement()).longValue();
    d_splits.add(Long.valueOf(time));

    return new Split(time - last, time);
  }

  /**
   * Resets this stop watch. The stop watch is stopped, and
   * any lap times currently running are stopped.
   */
  public void reset() {
    // Replaces the split list, so earlier laps are discarded.
    d_start = 0;
    d_running = false;
    d_splits = new Vector();
  }

  /**
   * Split information for this lap of a stopwatch.
   *
   * @see Stopwatch#split
   */
  public static class Split {
    private long d_lap;
    private long d_split;

    private Split(long lap, long split) {
      d_lap = lap;
      d_split = split;
    }

    /**
     * Get the lap time for this split.
     *
     * @return lap time
     */
    public long getLapTime() {
      return d_lap;
    }

    /**
     * Get the cumulative split time for this split.
     *
     * @return split time
     */
    public long getSplitTime() {
      return d_split;
    }

    /**
     * Gets this split's lap time and cumulative time in String format.
     * Values are separated by a tab.
     *
     * @return String of values separated by a tab
     */
    public String toString() {
      return d_lap + "\t" + d_split;
    }
  }

  /**
   * UNIT TEST
   *
   * @param argv Command line arguments
   */
  public static void main(String[] argv) {
    Stopwatch sw = new Stopwatch();
    System.out.println(sw.start());

    System.out.println(sw.split());

    // Empty loops only burn time between splits.
    for (int i = 0; i < 10000000; i++) {
    }

    System.out.println(sw.split());

    for (int i = 0; i < 5000000; i++) {
    }

    System.out.println(sw.split());
    System.out.println(sw.stop());
  }
}
