/*
 * Represents an FDS release as major, minor, maintenance and release-candidate numbers, ordered
 * field by field, and reads one from version text. parse tries three regular expressions anywhere
 * in the text and takes the first match. Failing those, it reads a legacy line starting with
 * "Version:", and otherwise throws ParseException. detectCompability runs a solver executable with
 * a prepared environment and passes its stderr, then its stdout, to parse. The public constants
 * name known releases for comparison with parsed values.
 */
package eltabex;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.gui.MpiUtil;
import eltabex.gui.ProcessUtil;

/**
 * FDS Version
 *
 */
public class FDSVersion implements Comparable<FDSVersion> {
    private static final Logger LOGGER = Logger.getLogger(FDSVersion.class.getName());
    /**
     * Each group captures exactly one digit, so a component of 10 or more cannot be read through
     * these three patterns; PATTERN_V612 also needs the exact run of spaces shown.
     */
    private static final Pattern PATTERN_V6_8 = Pattern.compile("Revision\\s+:\\s+FDS-([0-9]).([0-9]).([0-9])");
    private static final Pattern PATTERN_V6_7 = Pattern.compile("Revision\\s+:\\s+FDS([0-9]).([0-9]).([0-9])");
    private static final Pattern PATTERN_V612 = Pattern.compile(" Version          : FDS ([0-9]).([0-9]).([0-9])");
    
    /**
     * Fixed release points; V6_0_0_3 differs from V6_0_0 only in rc, so it compares greater.
     */
    public static final FDSVersion V5_0_0 = new FDSVersion(5, 0, 0, 0);
    public static final FDSVersion V5_5_0 = new FDSVersion(5, 5, 0, 0);
    public static final FDSVersion V5_5_2 = new FDSVersion(5, 5, 2, 0);
    public static final FDSVersion V5_5_3 = new FDSVersion(5, 5, 3, 0);
    public static final FDSVersion V6_0_0_3 = new FDSVersion(6, 0, 0, 3);
    public static final FDSVersion V6_0_0 = new FDSVersion(6, 0, 0, 0);
    public static final FDSVersion V6_0_1 = new FDSVersion(6, 0, 1, 0);
    public static final FDSVersion V6_1_0 = new FDSVersion(6, 1, 0, 0);
    public static final FDSVersion V6_1_1 = new FDSVersion(6, 1, 1, 0);
    public static final FDSVersion V6_1_2 = new FDSVersion(6, 1, 2, 0);
    public static final FDSVersion V6_2_0 = new FDSVersion(6, 2, 0, 0);
    public static final FDSVersion V6_3_0 = new FDSVersion(6, 3, 0, 0);
    public static final FDSVersion V6_3_1 = new FDSVersion(6, 3, 1, 0);
    public static final FDSVersion V6_3_2 = new FDSVersion(6, 3, 2, 0);
    public static final FDSVersion V6_4_0 = new FDSVersion(6, 4, 0, 0);
    public static final FDSVersion V6_5_1 = new FDSVersion(6, 5, 1, 0);
    public static final FDSVersion V6_5_3 = new FDSVersion(6, 5, 3, 0);
    public static final FDSVersion V6_6_0 = new FDSVersion(6, 6, 0, 0);
    public static final FDSVersion V6_7_0 = new FDSVersion(6, 7, 0, 0);
    public static final FDSVersion V6_7_1 = new FDSVersion(6, 7, 1, 0);
    public static final FDSVersion V6_7_3 = new FDSVersion(6, 7, 3, 0);
    public static final FDSVersion V6_7_4 = new FDSVersion(6, 7, 4, 0);
    public static final FDSVersion V6_7_5 = new FDSVersion(6, 7, 5, 0);
    public static final FDSVersion V6_7_6 = new FDSVersion(6, 7, 6, 0);
    public static final FDSVersion V6_7_7 = new FDSVersion(6, 7, 7, 0);
    public static final FDSVersion V6_7_8 = new FDSVersion(6, 7, 8, 0);
    public static final FDSVersion V6_7_9 = new FDSVersion(6, 7, 9, 0);
    public static final FDSVersion V6_8_0 = new FDSVersion(6, 8, 0, 0);

    /**
     * Returns a fixed-size one-element list holding only Version.FDS_DESIGN.
     */
    public static Collection<FDSVersion> getSupported() 
    { 
    	return Arrays.asList(new FDSVersion[] { Version.FDS_DESIGN });
    };
    
    public final int major;
    public final int minor;
    public final int maintenance;
    /**
     * Release-candidate number; 0 means a final release, which toString prints without an RC
     * suffix.
     */
    public final int rc;
    
    public FDSVersion(int major, int minor, int maintenance, int rc) 
    {
        this.major = major;
        this.minor = minor;
        this.maintenance = maintenance;
        this.rc = rc;
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        if(obj == this)
            return true;
        
        if(!(obj instanceof FDSVersion)) {
            return false;
        }
        FDSVersion fv = (FDSVersion) obj;
        return fv.major == major && fv.minor == minor && fv.maintenance == maintenance &&
                fv.rc == rc;
    }

    /**
     * Compares major, then minor, then maintenance, then rc, and returns the difference of the
     * first unequal pair: 6.7.9 against 6.8.0 gives 7 - 8 = -1. Because rc is compared last, 6.0.0
     * RC3 sorts after 6.0.0 final.
     */
    @Override
    public int compareTo(FDSVersion o) 
    {
        if(major == o.major) {
            if(minor == o.minor) {
                if(maintenance == o.maintenance) {
                    return rc - o.rc;
                } else {
                    return maintenance - o.maintenance;
                }
            } else {
                return minor - o.minor;
            }
        } else {
            return major - o.major;
        }
    }
    
    public static FDSVersion parse(String str) throws ParseException
    {
    	// FDS 6.8+ use a differently formatted string for the Revision number.  Try parsing that first
    	Matcher m68 = PATTERN_V6_8.matcher(str);
    	// find searches the whole text, so the revision line may sit anywhere in multi-line solver
    	// output; rc is always 0 for these three formats.
    	if(m68.find())
    	{
    		String major = m68.group(1);
    		String minor = m68.group(2);
    		String maint = m68.group(3);
    		int imajor = Integer.parseInt(major);
    		int iminor = Integer.parseInt(minor);
    		int imaint = Integer.parseInt(maint);
    		
    		return new FDSVersion(imajor, iminor, imaint, 0);
    	}
    	
    	// Try to parse the FDS 6.7 Revision string next.
    	Matcher m67 = PATTERN_V6_7.matcher(str);
    	if(m67.find())
    	{
    		String major = m67.group(1);
    		String minor = m67.group(2);
    		String maint = m67.group(3);
    		int imajor = Integer.parseInt(major);
    		int iminor = Integer.parseInt(minor);
    		int imaint = Integer.parseInt(maint);
    		
    		return new FDSVersion(imajor, iminor, imaint, 0);
    	}
    	
    	// Try to parse the "Version : FDS" string next.
    	Matcher m612 = PATTERN_V612.matcher(str);
    	if(m612.find())
    	{
    		String major = m612.group(1);
    		String minor = m612.group(2);
    		String maint = m612.group(3);
    		int imajor = Integer.parseInt(major);
    		int iminor = Integer.parseInt(minor);
    		int imaint = Integer.parseInt(maint);
    		
    		return new FDSVersion(imajor, iminor, imaint, 0);
    	}

    	// If none of the newer formats parsed the input string, try to parse an old format FDS version string.
    	if(str.startsWith("Version:"))
    	{
    		// If the input string is an old FDS version string, keep only the pertinent version
    		// information. Example: "Version: 5.5.2;   Release Date: December 8, 2011"
    		// The pertinent information in this string lies between "Version: " and the first ';'.
    		// It is then split into its numeric parts.
    		int sepchar = str.indexOf(';');  // Location of the ';' in the example string above.
    		// The text must contain a ';' after the prefix; without one, indexOf gives -1 and
    		// substring throws instead of ParseException.
    		String verstr = str.substring(9, sepchar);  // Skip past "Version: ".
    		verstr = verstr.trim().toLowerCase();
    		// Lowercasing first lets "FDS" and "Release Candidate" be stripped in any letter case,
    		// leaving only numbers and separators.
    		verstr = verstr.replace("fds", "");
    		
    		final boolean versionIsReleaseCandidate = verstr.contains("release candidate");
    		if (versionIsReleaseCandidate)
    			verstr = verstr.replace("release candidate", "");
    		
    		// Spaces, commas, dots and semicolons all split tokens, so "5.5.2" yields 5, 5 and 2.
    		StringTokenizer strtok = new StringTokenizer(verstr, " ,.;");
    		
    		Deque<String> vernums = new ArrayDeque<>();
    		while (strtok.hasMoreTokens())
    			vernums.add(strtok.nextToken());
    		
    		int major = 0, minor = 0, maint = 0, rc = 0;
    		// For "fds 6 release candidate 3" the tokens are 6 and 3. Then 6 becomes major, 3 is
    		// taken from the end as rc, and minor and maintenance stay 0, giving 6.0.0 RC3. A
    		// missing or non-numeric token makes removeFirst or parseInt throw rather than
    		// ParseException.
    		major = Integer.parseInt(vernums.removeFirst()); // major should always be present
    		if (versionIsReleaseCandidate)
    			rc = Integer.parseInt(vernums.removeLast()); // RC# will always be last
    		if (!vernums.isEmpty())
    			minor = Integer.parseInt(vernums.removeFirst());
    		if (!vernums.isEmpty())
    			maint = Integer.parseInt(vernums.removeFirst());
    		
    		return new FDSVersion(major, minor, maint, rc);
    	}
    	else
    	{
    		// Could not parse the input string for an FDS version string.
    		throw new ParseException(Intl.intl("Could not parse FDS version."), 0);
    	}
    }

    @Override
    public String toString() 
    {
    	// Drops zero minor and maintenance parts only for candidates: 6.7.9 prints "Version
    	// 6.7.9", 6.0.0 RC3 prints "Version 6 RC3", and 6.1.0 RC2 prints "Version 6.1 RC2".
    	if (rc == 0)
    		return String.format("Version %d.%d.%d", major, minor, maintenance);
    	else if (minor == 0 && maintenance == 0)
    		return String.format("Version %d RC%d", major, rc);
    	else if (maintenance == 0)
    		return String.format("Version %d.%d RC%d", major, minor, rc);
    	else
    		return String.format("Version %d.%d.%d RC%d", major, minor, maintenance, rc);
	}

	/**
	 * Runs the executable with no arguments and reads the version from its output. A missing file
	 * throws IOException, while a failed launch or unparseable output is logged or printed and
	 * yields null.
	 */
	public static FDSVersion detectCompability(File exeLoc) throws Exception 
	{
		if(!exeLoc.exists()) {
			throw new IOException(String.format(Intl.intl("File not found: %s"),
					exeLoc.getAbsolutePath()));
		}
		
        ProcessBuilder pb = new ProcessBuilder(exeLoc.getPath());
        
        // Remove MPI env variables inherited from the JRE
        MpiUtil.scrubEnvMpi(pb.environment());
            
        // Add the required MPI folders to path
        File mpiFolder = new File(PyroPrefs.getMPIExecLocation()).getParentFile();
        // put replaces the inherited PATH with one built by MpiUtil.buildEnvPath from the MPI
        // executable's folder, WINDIR and WINDIR\system32.
        pb.environment().put("PATH", 
        		MpiUtil.buildEnvPath("", mpiFolder.getPath(), 
        				System.getenv("WINDIR"), 
        				System.getenv("WINDIR") + "\\system32"));
        
        try {
        	Process p = pb.start();
        	ProcessUtil.ProcessResult pr = ProcessUtil.run(p, 3);
        	// stderr is tried first; if it holds no version, stdout is tried, and each parse
        	// failure is only logged as a warning.
        	try  {
        		return parse(pr.stderr); 
        	} catch(ParseException e) {
        		LOGGER.log(Level.WARNING, e.getMessage(), e);
        	}
    		try {
    			return parse(pr.stdout);
    		} catch(ParseException e) {
    			LOGGER.log(Level.WARNING, e.getMessage(), e);
    		}
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        // Reached when neither stream parses, or when starting or running the process throws.
        return null;
    }
}
