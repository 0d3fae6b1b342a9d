// Stand-in for the license server's client library (not available): license client stand-in that always refuses.
// Handle on the license client. The stand-in has no native client and reaches no license server
// or file, so it finds no products and no host IDs; whatever path or license text it is given,
// no license is ever granted (see RlmLicense).
package com.reprisesoftware.rlm;

import java.util.Vector;

public class RlmHandle
{
	private boolean d_closed = false;

	/**
	 * @param licPath license path: files or port@host servers, joined by ';'
	 * @param appPath folder of the program
	 * @param license license text built into the program
	 */
	public RlmHandle(String licPath, String appPath, String license) throws RlmException
	{
		if (licPath == null)
			throw new RlmException("No license path given");
	}

	boolean isClosed()
	{
		return d_closed;
	}

	/** Products that the license servers offer: the stand-in reaches none, so the list is empty. */
	public Vector<RlmAvailableProduct> getAvailableProducts(String product, String version)
	{
		return new Vector<RlmAvailableProduct>();
	}

	/** The stand-in cannot read host IDs, so it returns an empty one. */
	public String getHostID(int type)
	{
		return "";
	}

	/** The stand-in cannot read host IDs, so the list is empty. */
	public String[] getAllHostIDs(int type)
	{
		return new String[0];
	}

	public void close()
	{
		d_closed = true;
	}
}
