/*
 * Contract between the license dialogs and a license backend: the dialogs call isAuthorized,
 * getError, register and endLicenseManager, and SimpleLM implements every method.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2;

////////////////////////////////////////////////////////////////////////////////
//
//  LicenseManager
//
////////////////////////////////////////////////////////////////////////////////

public interface LicenseManager
{
	boolean startLicenseManager();
	void endLicenseManager();
	boolean isAuthorized();
	boolean isOptionAllowed(int option);
	boolean isLevelAllowed(int level);
	
	String getError();
	boolean register();
	boolean kill();
	String getLicenseDesc();
}
