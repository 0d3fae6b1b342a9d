// Stand-in for the maker's thunderheadeng library (not available): stopwatch started at construction, read in seconds.
package thunderheadeng.util;

/**
 * Measures the time elapsed since it was created.
 */
public class theTimer
{
	private final long d_start = System.nanoTime();

	/** Seconds elapsed since this timer was created. */
	public double curr()
	{
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
