package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * An exception used for representing when a user cancelled an operation.
 * 
 */
public class CancelledException extends Exception
{
	private static final long serialVersionUID = 8109153685613772911L;
	/**
	 * Shared instance, so the stack trace shows where it was created and not where it was thrown.
	 */
	public static final CancelledException INSTANCE = new CancelledException();
}
