// Stand-in for the maker's thunderheadeng library (not available): TeciLogging, helpers that log
// a throwable with its stack trace to a java.util.logging Logger.
package thunderheadeng.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helpers.
 */
public final class TeciLogging
{
	private TeciLogging()
	{
	}

	/**
	 * Logs t at level SEVERE.
	 */
	public static void log( Logger logger, Throwable t )
	{
		log( logger, Level.SEVERE, t );
	}

	/**
	 * Logs t, with its message and stack trace, at the given level.
	 */
	public static void log( Logger logger, Level level, Throwable t )
	{
		logger.log( level, String.valueOf( t.getMessage()), t );
	}
}
