// Stand-in for the maker's thunderheadeng library (not available): license manager that asks the
// license client for the product license (and its options) and reports what it got. With the
// license client stand-in, no license is ever granted, so it is never authorized.
package thunderheadeng.license3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Wraps a license client handle: one product license and per-option licenses cached by name.
 * Instantiation does nothing -- call startLM() or startFromPrefs().
 */
public class LicenseManager
{
	/** Checkout status of a request waiting in the server's queue. */
	private static final int QUEUED = -25;

	private final String d_productName;
	private final String d_license;
	private final String d_lmVersion;
	private final List<String> d_optionNames;

	private RlmHandle d_rlm = null;
	private RlmLicense d_product = null;
	private Map<String, RlmLicense> d_options = new HashMap<String, RlmLicense>();
	private String d_lastError = "";

	public LicenseManager(String productName, String license, String lmVersion, List<String> options)
	{
		d_productName = productName;
		d_license = license;
		d_lmVersion = lmVersion;
		d_optionNames = options;
	}

	/**
	 * Starts from the license folder and license server held in the preferences; see startLM.
	 */
	public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp)
	{
		return startLM(licensePath(prefs.get(dirProp), prefs.get(serverProp)));
	}

	/** Joins the non-empty license folder and server (port@host) into one path, split by ';'. */
	static String licensePath(String dir, String server)
	{
		String path = dir == null ? "" : dir.trim();
		if (server != null && !server.trim().isEmpty())
			path = path.isEmpty() ? server.trim() : path + ";" + server.trim();
		return path;
	}

	/**
	 * Checks out the product license from the given license path. Returns true if the license was
	 * granted or the request waits in a server queue; otherwise getLastError() tells why.
	 */
	synchronized public boolean startLM(String licenseLoc)
	{
		if (licenseLoc == null)
			licenseLoc = "";

		int status;
		try {
			d_rlm = new RlmHandle(licenseLoc, ".", d_license);
			d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
			status = d_product.status();
		} catch (RlmException re) {
			System.out.println("RLM License Exception...");
			System.out.println(re.getMessage());
			d_lastError = re.getMessage();
			return false;
		}

		if (status != 0 && status != QUEUED) {
			d_lastError = String.format("No license for %s %s was found (status %d).",
					d_productName, d_lmVersion, status);
			return false;
		}

		if (status == 0) {
			for (String option : d_optionNames)
				isOptionAvailable(option);
		}
		return true;
	}

	public class NoAvailableProductsException extends Exception
	{
		static final long serialVersionUID = 1205309955521637375l;
	}

	private RlmAvailableProduct getProduct() throws NoAvailableProductsException
	{
		Vector<RlmAvailableProduct> prod = d_rlm.getAvailableProducts(d_productName, d_lmVersion);
		if (prod == null || prod.isEmpty())
			throw new NoAvailableProductsException();
		return prod.get(0);
	}

	/**
	 * Usage and days left of the license held, or the last error if none is held.
	 */
	public String getDescription()
	{
		if (d_rlm == null || d_product == null || !(isAuthorized() || inQueue()))
			return d_lastError.isEmpty() ? "unknown error" : d_lastError;

		String desc;
		try {
			RlmAvailableProduct psProd = getProduct();

			desc = "";
			int maxcount = psProd.getCount();
			String type = d_product.getHostID().equals("") ? "Floating" : "Node-Locked";
			String usageCount;
			if (d_product.isRoaming()) {
				usageCount = "Roaming";
			} else {
				// A count of 0 is shown as unlimited
				usageCount = maxcount == 0 ? "Unlimited"
						: String.format("%1$d of %2$d", psProd.getCurrentInUse(), maxcount);
			}
			desc += String.format("Usage: %1$s, %2$s\n", type, usageCount);

			int days = d_product.daysToExpiration();
			// 0 days means a non-expiring license
			String daysText = days == 0 ? "Unlimited" : Integer.toString(days);
			desc += String.format("Days Remaining: %s\n", daysText);
		} catch (NoAvailableProductsException e) {
			desc = "Unable to communicate with license server.";
		}
		return desc;
	}

	public String getLastError()
	{
		return d_lastError;
	}

	/** License files and servers the product license came from, joined by ';'. */
	public String getLicenseLocation()
	{
		return d_product == null ? "" : d_product.getLFPath();
	}

	/** The product license checked out by startLM, or null. */
	public RlmLicense getProductLicense()
	{
		return d_product;
	}

	public boolean isAuthorized()
	{
		return d_product != null && d_product.goodOnce();
	}

	public boolean inQueue()
	{
		if (d_product != null) {
			try {
				return d_product.status() == QUEUED;
			} catch (RlmException re) {
				System.out.println("RLM License Exception...");
				System.out.println(re.getMessage());
				return false;
			}
		}
		return false;
	}

	/** Days until the product license expires (0: never). Only valid while a license is held. */
	public int getDaysRemaining()
	{
		return d_product.daysToExpiration();
	}

	/**
	 * Checks out the option license once per name; true if it was granted.
	 */
	private boolean isOptionAvailable(String option)
	{
		if (d_rlm == null || !isAuthorized())
			return false;

		if (d_options.get(option) == null) {
			try {
				d_options.put(option, new RlmLicense(d_rlm, option, d_lmVersion, 1));
				if (d_options.get(option).status() != 0)
					return false;
			} catch (RlmException re) {
				System.out.println("RLM License Exception...");
				System.out.println(re.getMessage());
				return false;
			}
		}
		return d_options.get(option).goodOnce();
	}

	synchronized private void checkin()
	{
		if (d_product != null) {
			d_product.checkin();
			d_product = null;
		}
		for (RlmLicense opt : d_options.values())
			opt.checkin();
		d_options.clear();
	}

	/** Returns all licenses and closes the handle. */
	synchronized public void closeLM()
	{
		checkin();
		if (d_rlm != null) {
			d_rlm.close();
			d_rlm = null;
		}
	}
}
