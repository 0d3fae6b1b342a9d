// Stand-in for the maker's thunderheadeng library (not available): checked exception for an operation the user cancelled.
package thunderheadeng.util;

/**
 * An exception used for representing when a user cancelled an operation.
 */
public class CancelledException extends Exception
{
	private static final long serialVersionUID = 8109153685613772911L;
}
