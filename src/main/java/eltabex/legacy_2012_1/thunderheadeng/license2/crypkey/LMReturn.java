/*
 * An unchangeable result holding a success flag, a code and a message. The two factories differ
 * only in the flag. On success, KillLicenseDlg uses the message as the confirmation code.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2.crypkey;

public class LMReturn
{
	private boolean d_success;
	private int d_err;
	private String d_msg;
	
	public static LMReturn createSuccess(int retCode, String msg)
	{
		return new LMReturn(true, retCode, msg);
	}

	public static LMReturn createFail(int errCode, String errorMsg)
	{
		return new LMReturn(false, errCode, errorMsg);
	}

	private LMReturn(boolean success, int err, String msg)
	{
		d_success = success;
		d_err = err;
		d_msg = msg;
	}
	
	public int getError() {return d_err;}
	public String getMessage() {return d_msg;}
	public boolean success() {return d_success;}
}
