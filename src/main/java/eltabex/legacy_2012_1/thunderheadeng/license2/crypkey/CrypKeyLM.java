/*
 * Connects the CrypKeyAPI library to the LicenseManager interface. The constructor stores the key
 * file path, the keys, the trial settings and the required level. startLicenseManager initializes
 * the library and gets the first authorization, and later calls read options, level and license
 * details. The d_firstAuth flag is state shared across the methods: while it is true, a failed
 * check may fall back to the trial, and isLevelAllowed refuses every level. Any check that fails
 * leaves its message in d_currError, which getError returns.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2.crypkey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.license2.LicenseManager;
import eltabex.legacy_2012_1.thunderheadeng.license2.NetworkWaitDlg;

import thunderheadeng.gui.Application;

public class CrypKeyLM implements LicenseManager
	{
	private String d_filepath;
	private String d_masterKey, d_userKey;
	private ReadyToTryConfig d_rttc;
	private String d_currError;
	private int d_requiredLevel;
	/**
	 * Cleared by the first authorization that passes, in isAuthorized or startLicenseManager, and
	 * never set again.
	 */
	private boolean d_firstAuth = true;
	
	/**
	 * Passed as the bit count to every getOption and getLevel call, so the option and level reads
	 * use the same layout.
	 */
	private static final int NUM_OPTION_BITS = 25;
	/**
	 * Passed unchanged to initCrypkey as its network check limit.
	 */
	private static final int NETWORK_MAX_CHECKTIME = 9*60;
	private static final boolean ALLOW_FLOPPY = false;
	
	private static final String APP_NOT_AUTHORIZED = 
	                Intl.intl("Application not authorized. Please obtain a Site Key.");
	private static final String OPTION_NOT_ALLOWED = 
	                Intl.intl("The requested operation is not authorized. It can be enabled by obtaining a new Site Key.");
	private static final String LEVEL_TOO_LOW = 
                    Intl.intl("The current license will not work with this version. Please obtain a new Site Key.");

	public CrypKeyLM(String filepath, String master, String user,
					 ReadyToTryConfig rttc, int reqLevel)
	{
		d_filepath = filepath;
		d_masterKey = master;
		d_userKey = user;
		d_rttc = rttc;
		d_requiredLevel = reqLevel;
	}

	/**
	 * Narrows the count and the trial version to short, so values above 32767 wrap. The last
	 * argument is fixed at 1. Callers treat any nonzero result as a refused trial.
	 */
	private int readyToTry(ReadyToTryConfig rttc)
	{
		return CrypKeyAPI.readyToTryDays(rttc.getAuthBits(),
						 (short)rttc.getCount(),
						 (short)rttc.getTrialVer(), (short)1);
	}

    /**
     * Checks for authorization, showing a wait dialog while a network check is still pending.
     * @see eltabex.legacy_2012_1.thunderheadeng.license2.LicenseManager#startLicenseManager()
     */
	public final boolean startLicenseManager()
	{
		int allowFloppy = ALLOW_FLOPPY ? 1 : 0;
		int initRet = CrypKeyAPI.initCrypkey(d_filepath, 
											 d_masterKey, d_userKey, 
											 allowFloppy,
											 NETWORK_MAX_CHECKTIME);

		// If init fails, the explained error is stored and nothing is queried. d_firstAuth stays
		// true.
		if (initRet != 0)
		{
			d_currError = CrypKeyAPI.explainErr(8, initRet);
			return false;
		}
		
		int authRet = CrypKeyAPI.getAuthorization2(1);
		if (authRet > 0)//check whether still waiting on response...
		{
			// The modal dialog gets this manager. After it closes, the check runs again with 0.
			NetworkWaitDlg dlg = new NetworkWaitDlg(null, this);
			dlg.doModal();
			authRet = CrypKeyAPI.getAuthorization2(0);
		}

		// This fails only when the direct result and isAuthorized both fail. isAuthorized can
		// still pass through the trial fallback or the level check.
		if (authRet != 0 && !isAuthorized())
			return false;

		d_firstAuth = false;
		return true;
	}

	public final void endLicenseManager()
	{
		CrypKeyAPI.endCrypkey();
	}

	public final boolean isAuthorized()
	{
		int err = CrypKeyAPI.getAuthorization2(0);
		// The trial fallback is tried only on the first check. Later checks skip it whatever err
		// is.
		if (err != 0 && d_firstAuth)
		{
			int trialErr = readyToTry(d_rttc);
			if (trialErr != 0)
			{
				System.out.println(err);
				// Joins the authorization error and the trial error into one message for getError.
				d_currError = CrypKeyAPI.explainErr(1, err) + 
							  " ("+CrypKeyAPI.explainErr(9, trialErr)+")";
				return false;
			}
		}
		if (d_firstAuth)
		{
			d_firstAuth = false;
			CrypKeyAPI.getAuthorization2(1);//registers us as running
		}

		// Any level check that fails here sets d_currError to LEVEL_TOO_LOW.
		if (!isLevelAllowed()) return false;
			
		return true;
	}

	public final boolean isOptionAllowed(int option)
	{
		if (!isAuthorized())
			return false;

		// A result of 0 means the option is refused and -1 means not authorized. Any other value
		// allows the option.
		int opt = CrypKeyAPI.getOption(NUM_OPTION_BITS, option);
		if (opt == 0)
		{
			d_currError = OPTION_NOT_ALLOWED;
			return false;
		}
		else if (opt == -1)
		{
			d_currError = APP_NOT_AUTHORIZED;
			return false;
		}

		return true;
	}
	
	public final boolean isLevelAllowed()
	{
		return isLevelAllowed(d_requiredLevel);
	}

	public final boolean isLevelAllowed(int level)
	{
		if (d_firstAuth) return false;//need getAuthorization2 or will probably get garbage here
		int licenseLevel = CrypKeyAPI.getLevel(NUM_OPTION_BITS);
		// For example, a required level of 5 against a license level of 4 fails. Equal levels
		// pass.
		if (level > licenseLevel) 
		{
			d_currError = LEVEL_TOO_LOW;
			return false;
		}

		return true;
	}
	
	public String getError() {return d_currError;}
	
	public final boolean register()
	{
		RegisterDlg dlg = new RegisterDlg(Application.getApp().getMainFrame(), this);
		int res = dlg.doModal();
		if (res == 1)
			return true;
		else return false;
			
	}
	
	public final boolean kill()
	{
		KillLicenseDlg dlg = new KillLicenseDlg(Application.getApp().getMainFrame(), this);
		dlg.doModal();
		return dlg.isKilled();
	}
	
	public String getLicenseDesc()
	{
		int authOpt = CrypKeyAPI.getAuthOpt();
		int level = CrypKeyAPI.getLevel(NUM_OPTION_BITS);
		int numUsers = CrypKeyAPI.getNumMultiUsers();
		
		String desc = Intl.intl("Current License")+": ";
		
		// A user count above zero is described as floating and also adds the Max Users line below.
		if (numUsers>0)	desc += Intl.intl("Floating,")+" ";
		else			desc += Intl.intl("Node-Locked,")+" ";

		// Auth option 0 is perpetual, 1 adds days used and allowed, and 2 adds runs used and
		// allowed. Any other value prints None.
		if (authOpt == 0)
			desc += Intl.intl("Perpetual");
		else if (authOpt == 1)
			desc +=	Intl.intl("Time-Limited\nDays used")+": "+CrypKeyAPI.getNumUsed()+"\n"+
					Intl.intl("Days licensed")+": "+CrypKeyAPI.getNumAllowed();
		else if (authOpt == 2)
			desc += Intl.intl("Runs-limited\nRuns used")+": "+CrypKeyAPI.getNumUsed()+"\n"+
					Intl.intl("Runs licensed")+": "+CrypKeyAPI.getNumAllowed();
		else
			desc += Intl.intl("None");

		if (numUsers > 0)
			desc += "\n"+Intl.intl("Max Users")+": "+numUsers;

		// support end date is counted in months from a fixed base date
		Calendar cal = Calendar.getInstance();
		cal.set( 2005,Calendar.NOVEMBER,5 );
		// Adding level months means a level of 12 lands exactly one year after the base date.
		cal.add(Calendar.MONTH, level);
		SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
		// The pattern replaces the short locale pattern, giving the full month name and a
		// four-digit year.
		df.applyPattern("MMMM yyyy");
		desc += "\n"+Intl.intl("Support Ends")+": "+df.format(cal.getTime());
		
		return desc;
	}

	/**
	 * Holds the trial settings that readyToTry passes to the library. The type is read only by the
	 * two is...Limited tests.
	 */
	public static class ReadyToTryConfig
	{
		private int d_type;
		private int d_count;
		private int d_auth;
		private int d_trialVer;
		public static final int DAYS = 0;
		public static final int RUNS = 1;

		public ReadyToTryConfig(int type, int count, int trialVer, int authBits)
		{
			d_type = type;
			d_count = count;
			d_auth = authBits;
			d_trialVer = trialVer;
		}

		public boolean isDaysLimited() {return d_type == DAYS;}
		public boolean isRunsLimited() {return d_type == RUNS;}

		public int getCount()
		{
			return d_count;
		}

		public int getTrialVer()
		{
			return d_trialVer;
		}

		public int getAuthBits() {return d_auth;}
	}

}
