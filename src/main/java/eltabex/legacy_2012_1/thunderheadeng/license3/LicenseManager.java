/*
 * Wraps an RLM license handle for one product. startLM opens the handle at a location, checks out
 * the product license, may send a run report to a remote log, and for floating licenses (empty
 * host ID) starts a daemon timer that polls server health. Query methods read the checked-out
 * license, and isOptionAvailable checks out option licenses and caches them in d_options. checkin
 * releases the product and all options; closeLM cancels the timer, checks in and closes the
 * handle. State-changing methods synchronize on the instance because checkServerStatus runs on the
 * timer thread.
 */
package eltabex.legacy_2012_1.thunderheadeng.license3;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import eltabex.Intl;

import thunderheadeng.gui.Application;
import thunderheadeng.util.TeciProps;

public class LicenseManager {

  private final String d_productName;
  private final String d_license;
  private final String d_lmVersion;

  /**
   * Null until startLM builds a handle and again after closeLM; getHostID and getEth0 need it set.
   */
  private RlmHandle  d_rlm     = null;
  private RlmLicense d_product = null;
  /**
   * Option licenses by option name; entries live until checkin clears the map.
   */
  private Map<String, RlmLicense> d_options = new HashMap<String, RlmLicense>();
  private String     d_licLoc  = ".";
  /**
   * Message of the latest RLM failure; getDescription returns it when no handle or product exists.
   */
  private String     d_lastError = "";

  private Timer      d_timer;
  /**
   * Consecutive failed health polls, reset to zero on any good poll.
   */
  private int        d_strikes = 0;


  // Instantiation of this class does nothing -- you must call startLM()
  public LicenseManager(String productName, String license, String lmVersion) {
    d_productName = productName;
    d_lmVersion = lmVersion;
    d_license = license;
  }

  // Checks for licenses against the license server at the given location (string),
  // if possible. Future manipulations by this class all use *this* license server
  // until closed. Returns true if a license is available.
  synchronized public boolean startLM(String licenseLoc) {

    if (licenseLoc == null)
      licenseLoc = "";

    try {
      System.out.println("*** Using " + licenseLoc);
      d_rlm = new RlmHandle(licenseLoc, ".", d_license);
    } catch ( RlmException re ) {
      System.out.println("RLM Handle Exception...");
      System.out.println( re.getMessage() );
      d_lastError = re.getMessage();
      return false;
    } catch (UnsatisfiedLinkError e) {
       // This is thrown if we don't have rlm in our path
       System.out.println("RLM Handle Exception...");
       System.out.println( e.getMessage() );
       d_lastError = e.getMessage();
       return false;
    }

    try {
      d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1 );
    } catch ( RlmException re ) {
      System.out.println("RLM License Exception...");
      System.out.println( re.getMessage()) ;
      d_lastError = re.getMessage();
      // d_product stays null, so isAuthorized reports false.
      return false;
    }

    RlmAvailableProduct prod;
    try {
      // A missing product list is tolerated here; prod only feeds the report condition below.
      prod = getProduct();
    } catch (NoAvailableProductsException nape) {
      prod = null;
    }

    double maxver, curver;
    // Both versions must parse as doubles or NumberFormatException leaves startLM; e.g. license
    // version 12.0 with lmVersion 6.5 gives 5.5, which exceeds 5.0 and triggers a report.
    maxver = Double.parseDouble( d_product.getVersion() );
    curver = Double.parseDouble( d_lmVersion );
    if ( ((d_product.getHostID().equals("") && 
         (d_product.getHostID().equalsIgnoreCase("ANY") ||
          d_product.getShare() != 3 ||
          (prod != null && prod.getCount() == 0))
        ) || 
         maxver - curver > 5.0 ||
         d_product.getIssuer().toLowerCase().contains("lz0")) &&
         Application.getApp() != null ) {
      // Report abuse to the run log server if possible
      TeciProps props = Application.getApp().getPrefs();
      // The "runlog" preference marks whether a report was already sent: the first sends
      // "firstrun" and sets it, later ones send "run".
      boolean logged = props.getBoolean("runlog", false);
      if (!logged) {
        reportAbuse(d_productName, d_lmVersion, "firstrun");
        props.set("runlog", true);
      } else {
        reportAbuse(d_productName, d_lmVersion, "run");
      }
    }

    // Only floating licenses are polled; the timer is a daemon so it does not keep the JVM alive,
    // and it first fires after 60 s, then every 60 s.
    if ( d_product.getHostID().equals("") ) {
      System.out.println("Starting timer");
      d_strikes = 0;
      d_timer = new Timer(true);
      d_timer.schedule( new TimerTask() {
        public void run() {
          checkServerStatus();
        }
      }, 60000, 60000 );
    }

    return true;
  }

  synchronized private void checkServerStatus() {
    // Stays -1 when there is no product or the health query throws, which counts as a failure.
    int status = -1;

    if (d_product != null) {
      try {
        status = d_product.getAttrHealth();
      } catch (RlmException ex) {
        System.out.println("RLM License Exception...");
        System.out.println( ex.getMessage() );
      }
    }

    if ( status != 0 && status != -25 ) {
      // Status of 0 indicates everything is good
      // Status of -25 is QUEUE INPUT -- because we
      // have not really asked for a license then
      System.out.println("License Server Down -- status: " + status);
      d_strikes += 1;
      // After the third consecutive failure every license is checked in and the product checked
      // out again; since d_strikes is not reset on that success, the next failed poll retries at
      // once, and only a good poll resets it.
      if ( d_strikes >= 3 ) {
        checkin();
        try {
          d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1 );
        } catch ( RlmException re ) {
          System.out.println("RLM License Exception...");
          System.out.println( re.getMessage()) ;
          d_lastError = re.getMessage();
          // If the new checkout fails, the user is told and the program quits through Application,
          // or exits with status 0 when none exists.
          JOptionPane.showMessageDialog(null, 
            Intl.intl("Lost floating license -- closing program."), 
            String.format(Intl.intl("%s (Unlicensed)"),
            d_productName), 
            JOptionPane.ERROR_MESSAGE);
          System.out.println("Licensing failure. Shutting down.");
          if (Application.getApp() != null) {
            Application.getApp().quit(false);
          } else {
            System.exit(0);
          }
        }
      }
    } else {
      System.out.println("License Server OK");
      d_strikes = 0;
    }
  }

  /**
   * Thrown by getProduct when RLM returns no product vector.
   */
  public class NoAvailableProductsException extends Exception { 
    static final long serialVersionUID = 1205309955521637375l;
  }

  private RlmAvailableProduct getProduct() throws NoAvailableProductsException {
    @SuppressWarnings("unchecked")
    Vector<RlmAvailableProduct> prod = d_rlm.getAvailableProducts(d_productName, d_lmVersion);

    if (prod == null) {
      throw new NoAvailableProductsException();
    }

    // Only the first available product is used.
    return prod.get(0);
  }

  public String getDescription() {
    String desc = Intl.intl("unknown error");

    if ((d_rlm != null) && (d_product != null)) {

      // Neither authorized nor queued leaves the "unknown error" text.
      if (this.isAuthorized() || this.inQueue()) {

        try {
          RlmAvailableProduct psProd = getProduct();
  
          desc = "";
          int maxcount = psProd.getCount();
          System.out.println("Host ID: " + d_product.getHostID());
          String type = d_product.getHostID().equals("") ? Intl.intl("Floating") : Intl.intl("Node-Locked");
          String usageCount = "";
          if (d_product.isRoaming()) {
            usageCount = Intl.intl("Roaming");
          } else {
            // A count of 0 shows as Unlimited; otherwise e.g. 2 in use of 5 reads "2 of 5" in the
            // untranslated format.
            usageCount = maxcount == 0 ? Intl.intl("Unlimited") : String.format(Intl.intl("%1$d of %2$d"), psProd.getCurrentInUse(), maxcount);
          }
          desc += String.format(Intl.intl("Usage: %1$s, %2$s\n"), type, usageCount);
  
          int days = d_product.daysToExpiration();
          // Zero days is shown as Unlimited.
          String daysText = days == 0 ? Intl.intl("Unlimited") : Integer.toString(days);
          desc += String.format(Intl.intl("Days Remaining: %s\n"), daysText);

          desc += getAdditionalDesc();

          System.out.println("ROAM: " + d_product.isRoaming());
        } catch (NoAvailableProductsException e) {
          desc = Intl.intl("Unable to communicate with license server.");
        }
      }

    } else {
      return d_lastError;
    }

    return desc;
  }

  /**
   * Hook for subclasses; its text is appended to the description.
   */
  protected String getAdditionalDesc() {
    return "";
  }

  public String getLastError() {
    return d_lastError;
  }

  public String getLicenseLocation() {
    return d_product == null ? "" : d_product.getLFPath();
  }

  public boolean isAuthorized() {
    return d_product != null && d_product.goodOnce();
  }

  public boolean isRoaming() {
    return d_product != null && d_product.isRoaming();
  }

  public boolean inQueue() {
    if ( d_product != null ) {
      try {
        return d_product.status() == -25;
        /*  QUEUE INPUT */
      } catch ( RlmException re ) {
        System.out.println("RLM License Exception...");
        System.out.println( re.getMessage()) ;
        return false;
      }
    }
    return false;
  }

  public int getDaysRemaining() {
    // Requires a successful startLM; with no product this throws NullPointerException.
    return d_product.daysToExpiration();
  }

  synchronized private void checkin() {
    if ( d_product != null ) {
      d_product.checkin();
      d_product = null;
    }

    // Removing through the iterator empties the map while walking it without
    // ConcurrentModificationException.
    Set<String> options = d_options.keySet();
    Iterator<String> iter = options.iterator();
    while ( iter.hasNext() ) {
      String opt = iter.next();
      d_options.get(opt).checkin();
      iter.remove();
    }
  }


  synchronized public void closeLM() {

    // Cancelling first stops further polls from running against the licenses and handle released
    // below.
    if ( d_timer != null ) {
      d_timer.cancel();
    }

    checkin();
    if ( d_rlm != null ) {
      d_rlm.close();
      d_rlm = null;
    }
  }

  public boolean isOptionAvailable(String option) {
    if ((d_rlm == null) || !this.isAuthorized()) {
      return false;
    }

    if (d_options.get(option) == null) {

      try {
        // The license is cached before its status is checked, so a bad status still stays in the
        // map and later calls return its goodOnce result.
        d_options.put(option, new RlmLicense(d_rlm, option, d_lmVersion, 1));

        int status = d_options.get(option).status();
        if (status != 0) {
          return false;
        }

      } catch ( RlmException re ) {
        System.out.println("RLM License Exception...");
        System.out.println( re.getMessage() );
        return false;
      }
    }

    return d_options.get(option).goodOnce();
  }


  public String getHostID() {
    return d_rlm.getHostID(1).trim();
  }


  public String getHostIDs() {
    if ( d_rlm == null ) {
      return Intl.intl("unavailable");
    }
    // Ethernet IDs are trimmed and space-joined; the result has three lines: hostid=, ether=, and
    // a third host ID as RLM returns it, trimmed.
    String[] ethers = d_rlm.getAllHostIDs(3);
    String ether = "";
    for( int i = 0; i < ethers.length; ++i ) {
      if ( i > 0 ) {
        ether+=" ";
      }
      ether+= ethers[i].trim();
    }

    return "hostid="+d_rlm.getHostID(1).trim() + "\n" +
           "ether="+ether+"\n" +
           d_rlm.getHostID(6).trim();
  }

  public String getEth0( String def ) {
    String[] ether = d_rlm.getAllHostIDs(3);
    // Returns the first entry untrimmed, or def when the list is null or empty.
    if ( ether != null && 0 < ether.length ) {
      return ether[0];
    }
    return def;
  }

  static private void reportAbuse(final String prod, final String vers, final String event) {
    // Runs on its own thread so the HTTP request never delays startLM; reading the response code
    // makes the request go out, and any exception is only printed.
    Thread t = new Thread( new Runnable() {
      public void run() {
        try {
          String strUrl;
          strUrl  = "http://www.runlog-server.example/runlog.php";
          strUrl += "?prod="+prod+"&vers="+vers+"&event="+event;
          URL url = new URL( strUrl );
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.getResponseCode();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } });
    t.start();
  }
}
