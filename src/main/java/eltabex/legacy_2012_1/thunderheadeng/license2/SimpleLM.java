/*
 * License manager that grants every option and level and always succeeds at registration, but
 * refuses authorization once its check budget is spent.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2;

//////////////////////////////////////////////////////////////////////////////
//
//  LicenseManager that allows every option and level for a fixed number
//  of authorization checks
//
//////////////////////////////////////////////////////////////////////////////

public class SimpleLM implements LicenseManager
{
	private int d_count;
	
	public SimpleLM(){this(10000);}
	public SimpleLM(int count){d_count = count;}
	
	//////////////////////////////////////
	//  implement LicenseManager interface
	public boolean startLicenseManager(){return isAuthorized();}
	public void endLicenseManager(){}
	/**
	 * Post-decrement compares the old value, so SimpleLM(2) answers true, true, false and leaves
	 * d_count at -1; it keeps falling on later calls, startLicenseManager spends one check, and
	 * getLicenseDesc then shows the negative count.
	 */
	public boolean isAuthorized(){return d_count-- > 0;}
	public boolean isOptionAllowed(int option){return true;}
	public boolean isLevelAllowed(int level){return true;}
	public String getError(){return "No errors.";}
	public boolean register(){return true;}
	public boolean kill(){return false;}
	public String getLicenseDesc(){return "Checks remaining: " + d_count;}
}
