// Stand-in for the maker's thunderheadeng library (not available): a user-visible error made from
// an exception (see Application.error).
package thunderheadeng.gui;

public class guiExceptionError implements guiError
{
	private final Throwable d_exception;


	public guiExceptionError(Throwable exception)
	{
		d_exception = exception;
	}


	/** The kind of exception and its message, e.g. "FileNotFoundException: a.psm (Access is denied)". */
	@Override
	public String getMessage()
	{
		String msg = d_exception.getLocalizedMessage();
		String kind = d_exception.getClass().getSimpleName();
		return msg == null ? kind : kind + ": " + msg;
	}
}
