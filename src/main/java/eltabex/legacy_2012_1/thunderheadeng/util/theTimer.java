package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Measures the time elapsed since it was created.
 */
public class theTimer
{
	/**
	 * nanoTime is for elapsed time and does not follow wall-clock changes.
	 */
	private final long d_start = System.nanoTime();

	/** Seconds elapsed since this timer was created. */
	public double curr()
	{
		// E.g. 1.5e9 ns gives 1.5 seconds.
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
