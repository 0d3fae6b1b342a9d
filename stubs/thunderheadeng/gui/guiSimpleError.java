// Stand-in for the maker's thunderheadeng library (not available): a user-visible error that only
// carries a fixed message (see Application.error).
package thunderheadeng.gui;

public class guiSimpleError implements guiError
{
	private final String d_message;


	public guiSimpleError(String message)
	{
		d_message = message;
	}


	@Override
	public String getMessage()
	{
		return d_message;
	}
}
