// Stand-in for the license server's client library (not available): license client stand-in that always refuses.
// Error raised by the license client.
package com.reprisesoftware.rlm;

public class RlmException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RlmException(String message)
	{
		super(message);
	}
}
