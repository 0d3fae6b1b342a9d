/*
 * Wraps the framework license manager for this product as a lazily created single instance. It
 * passes a product name, an embedded license line, a version string and an empty list to the
 * superclass, and exposes the version of the product license.
 */
package eltabex;

import java.util.Collections;

import thunderheadeng.license3.LicenseManager;

/** 
 *
 * The EltaBex LicenseManager
 */

public class EltaBexLM extends LicenseManager
{  
    private static EltaBexLM d_instance = null;
   @Deprecated
   public static String MPI_CLUSTER="eltabex-mpi-cluster";
    
    private EltaBexLM()
    {
        super("EltaBex", 
                "<LICENSE theng rlm_roam 1.0 permanent uncounted hostid=ANY sig=\"LICENSE_SIGNATURE_PLACEHOLDER\">",
                "2023.12",
                Collections.EMPTY_LIST);
    }
    
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static EltaBexLM getInstance()
    {
	if (d_instance == null)
	    d_instance = new EltaBexLM();
	return d_instance;
    }
    
    public String getLicenseVersion()
    {
        return super.getProductLicense().getVersion();
    }
}
