// Stand-in for the maker's thunderheadeng geometry library (not available): thrown when a drag handle cannot apply a manipulation.
package thunderheadeng.geometry.manip;

/**
 * Signals that a handle refused a manipulation, e.g. a box dragged until it collapses.
 */
public class ManipException extends Exception
{
	static final long serialVersionUID = 1L;

	public ManipException()
	{
	}

	public ManipException( String message )
	{
		super(message);
	}
}
