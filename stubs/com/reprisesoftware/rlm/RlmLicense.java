// Stand-in for the license server's client library (not available): license client stand-in that always refuses.
// A license checkout. The stand-in never grants one: every checkout ends with the status
// NO_PRODUCT ("no authorization for product"), whatever the handle, product, version, date or
// settings, and the license carries no version, host, issuer or file.
package com.reprisesoftware.rlm;

public class RlmLicense
{
	/** Status of a checkout that found no license for the product. */
	public static final int NO_PRODUCT = -1;

	private final RlmHandle d_handle;
	private final String d_product;
	private final int d_status;
	private boolean d_checkedIn = false;

	public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException
	{
		if (handle == null || handle.isClosed())
			throw new RlmException("License handle is not open");
		d_handle = handle;
		d_product = product;
		d_status = NO_PRODUCT;
	}

	/** Status of the checkout: 0 when granted; the stand-in always reports NO_PRODUCT. */
	public int status() throws RlmException
	{
		checkOpen();
		return d_status;
	}

	/** Health of the license server connection; with no license it is the checkout status. */
	public int getAttrHealth() throws RlmException
	{
		return status();
	}

	/** True if the license was ever granted; never for the stand-in. */
	public boolean goodOnce()
	{
		return d_status == 0;
	}

	public void checkin()
	{
		d_checkedIn = true;
	}

	/** Version of the granted license: none. */
	public String getVersion()
	{
		return "";
	}

	/** Host ID the license is locked to: none. */
	public String getHostID()
	{
		return "";
	}

	public int getShare()
	{
		return 0;
	}

	public String getIssuer()
	{
		return "";
	}

	public boolean isRoaming()
	{
		return false;
	}

	/** Days until the license expires; -1 as no license is held. */
	public int daysToExpiration()
	{
		return -1;
	}

	/** License file or server the license came from: none. */
	public String getLFPath()
	{
		return "";
	}

	private void checkOpen() throws RlmException
	{
		if (d_checkedIn || d_handle.isClosed())
			throw new RlmException("License for " + d_product + " is checked in");
	}
}
