// Stand-in for the maker's thunderheadeng library (not available): reminder shown at start-up when
// the product license is about to expire.
package thunderheadeng.license3;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import thunderheadeng.gui.SplashScreen;

public class LicensePrompt
{
	/**
	 * If the license held expires within warnDays days, hides the splash screen and asks the user
	 * to renew; "License..." runs licenseAction. Nothing is shown for a license that never
	 * expires or when no license is held.
	 */
	public static void checkRenewPrompt(Frame owner, LicenseManager lm, String product, String url, Icon icon,
			Action licenseAction, int warnDays, SplashScreen splash)
	{
		if (!lm.isAuthorized())
			return;
		int days = lm.getDaysRemaining();
		// 0 days means a non-expiring license
		if (days <= 0 || days > warnDays)
			return;

		if (splash != null)
			splash.hideSplash();

		String msg = String.format("Your %1$s license expires in %2$d day(s).\nTo renew it, visit %3$s.",
				product, days, url);
		Object[] options = { "License...", "OK" };
		int choice = JOptionPane.showOptionDialog(owner, msg, product + " License",
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, icon, options, options[1]);
		if (choice == 0)
			licenseAction.actionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, "License"));
	}
}
