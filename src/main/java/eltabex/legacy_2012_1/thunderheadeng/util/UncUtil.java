package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UncUtil {

	/**
	 * Determines whether given folder path is a shared (UNC) path. No need to worry about a trailing
	 * slash or not; the method will work with or without one!
	 * <p>NOTE: This method is EXTREMELY slow; the buildSharedMap() process calls system commands. If
	 * you have more than one file to check, build the shared map once and pass it in as a parameter.
	 * Otherwise, you'll be running all kinds of system commands.
	 */
	public static boolean isShared(String filename) throws IOException {
		return isShared(filename, buildSharedMap());
	}

	/**
	 * Determines whether given folder path is a shared (UNC) path. No need to worry about a trailing
	 * slash or not; the method will work with or without one!
	 */
	public static boolean isShared(String filename, Map<String, String> sharedMap) {
		// A bare name like "C:" gets a trailing backslash so it can match share keys, which always
		// end in one. A path that already has a backslash is left unchanged.
		if (!filename.contains("\\"))
			filename += "\\";
			
		Set<String> sharedSet = sharedMap.keySet();
		Iterator<String> iter = sharedSet.iterator();
		String key;
		// This is a plain prefix test with no case folding and no preference among keys. Any
		// matching share, admin or not, counts as shared.
		while(iter.hasNext())  {
			key = iter.next();
			if (filename.startsWith(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Detects whether the input filename is in an admin share, which requires admin privileges
	 * to use. This will do the wrong thing if you're on a local file system and *know* you have
	 * admin privileges. Otherwise, it helps you decide which file system to work on and whether the
	 * dialog boxes should show hidden files. Note that this method is EXTREMELY slow, since
	 * the shared-file map has to be built from several commands shelled out to the system. If
	 * you're checking many filenames in the same instance, you should build the map once and pass
	 * it in as a parameter.
	 */
	public static boolean isInAdminShare(String filename) throws IOException {
		return isInAdminShare(filename, buildSharedMap());
	}
	
	/**
	 * Detects whether the input filename is in an admin share, which requires admin privileges
	 * to use. This will do the wrong thing if you're on a local file system and *know* you have
	 * admin privileges. Otherwise, it helps you decide which file system to work on and whether the
	 * dialog boxes should show hidden files.
	 */
	public static boolean isInAdminShare(String filename, Map<String, String> sharedMap) {
		String value = null;
			
		Set<String> sharedSet = sharedMap.keySet();
        List<String> paths = new ArrayList<String>(sharedSet);
        // The comparator sorts case-insensitively, so a parent path such as "C:\" comes before
        // "C:\Users\". Scanning from the end, the first prefix match is therefore the deepest
        // matching share, not the shortest.
        Collections.sort(paths, new LengthSorter());

        for (int i = paths.size() - 1; i >= 0; i--)  {
        	value = sharedMap.get(paths.get(i));
        	if (filename.startsWith(paths.get(i))) {
        		// Only the mapped UNC value is checked for "$", not the local key.
        		if (value.contains("$")) {
        			return true;
        		} else {
        			return false;
        		}
        	}
        }
		return false;
	}

	/**
	 * Converts given path to a UNC path. If it is not a shared folder, leaves the file as-is.
	 * <p>Note: This is a very time-intensive task if you're converting many files in the same
	 * instance. If you're converting more than one file per application instance, build the shared
	 * map once and pass it in!
	 */
	public static String convertToUnc(String filename) throws IOException {
		return convertToUnc(filename, buildSharedMap());
	}

	/**
	 * Converts given path to a UNC path. If it is not a shared folder, leaves the file as-is.
	 * Non-admin shares are preferred over admin ($) shares.
	 */
	public static String convertToUnc(String filename, Map<String, String> sharedMap) {
		if (!filename.contains("\\"))
			filename += "\\";
		Set<String> sharedSet = sharedMap.keySet();
        List<String> sharedList = new ArrayList<String>(sharedSet);
        Collections.sort(sharedList, new LengthSorter());

        String key;
        String value;
        for (int i=0; i < sharedList.size(); i++)  {
        	key = sharedList.get(i);
        	value = sharedMap.get(key);
        	// The first pass skips any share whose UNC value contains "$", so a plain share wins
        	// over an admin share covering the same path.
        	if (filename.startsWith(key) && !value.contains("$")) {
        		// String.replace swaps every occurrence of the key, not just the leading one. A
        		// path that repeats the key text further along is rewritten there too.
        		filename = filename.replace(key, value);
        		return filename; // <--- Returns here if it finds a shared name
        	}
        }

        // No non-admin share matched; fall back to any matching share, including admin shares.
        for (int i=0; i < sharedList.size(); i++)  {
        	key = sharedList.get(i);
        	value = sharedMap.get(key);
        	if (filename.startsWith(key)) {
        		filename = filename.replace(key, value);
        		return filename;
        	}
        }

		return filename;
	}

	/**
	 * Creates a map of shared folders and their corresponding UNC paths, from the output of
	 * "net share" and "net use".
	 */
	public static Map<String, String> buildSharedMap() throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		String hostname = getHostname();

		Runtime runTime = Runtime.getRuntime();

	    // The command output is read line by line and split on runs of two or more whitespace
	    // characters, so single spaces inside a local path are kept. Column 0 is the share
	    // name and column 1 is the local resource. The process's error stream is never read and
	    // its exit code is never checked.
	    Process process = runTime.exec("net share");
	    InputStream inStream = process.getInputStream();
	    InputStreamReader inputStreamReader = new InputStreamReader(inStream);
	    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

	    String line = null;
	    while (null != ((line = bufferedReader.readLine()))) {
	    	String[] components = line.split("\\s{2,}");
	    	if (components.length < 2)
	    		continue;
	    	String shareName = components[0];
    		if (!shareName.endsWith("\\"))
    			shareName += "\\";

	    	String resName = components[1];
	    	// Rows without a drive-style resource are skipped, such as headers, separator lines
	    	// and shares with no local path.
	    	if (!resName.contains(":"))
	    		continue;
    		if (!resName.endsWith("\\"))
    			resName += "\\";

    		// For example, host "pc1" and share "docs\" give the prefix "\\pc1\docs\".
    		String uncPrefix = String.format("\\\\%s\\%s", hostname, shareName);
	    	// If two shares point at the same resource, the later line overwrites the earlier
	    	// entry.
	    	result.put(resName, uncPrefix);
	    }

	    Process process2 = runTime.exec("net use");
	    InputStream is = process2.getInputStream();
	    InputStreamReader isr = new InputStreamReader(is);
	    BufferedReader br = new BufferedReader(isr);
	    line = null;
	    while (null != ((line = br.readLine()))) {
	    	// This compares against the literal two-character text "\s", not a regex, so blank
	    	// lines are not skipped here.
	    	if (line.equals("\\s"))
	    		continue;
	    	String[] components = line.split("\\s+");
	    	// Column 1 must look like a drive letter. Column 2 is then read without a length
	    	// check, so a row with only two columns throws ArrayIndexOutOfBoundsException.
	    	if (components.length > 1 && components[1].contains(":")) {
	    		if (!components[2].endsWith("\\")) {
	    			// Both the key and the value are normalized to end in a backslash. "net use"
	    			// entries can overwrite keys already set from "net share".
	    			result.put(components[1] + "\\", components[2] + "\\");
	    		} else {
	    			result.put(components[1] + "\\", components[2]);
	    		}
	    	}
	    }
	    
		return result;
	}

	/**
	 * Gets the local hostname, for use in the shared map name.
	 */
	private static String getHostname() throws IOException {
		InetAddress addr = InetAddress.getLocalHost();
		return addr.getHostName();
	}

	/*
	 * Orders paths case-insensitively, so a directory sorts before its own subdirectories.
	 */
	private static class LengthSorter implements Comparator<Object> {
		@Override
		public int compare(Object arg0, Object arg1) {
			// Consider null to be less than other values.
			if (arg0 == null && arg1 == null)
				return 0;
			if (arg0 == null && arg1 != null)
				return -1;
			if (arg0 != null && arg1 == null)
				return 1;
			
			// Despite the class name, ordering is lexicographic and case-insensitive, not by
			// length. Nulls sort first.
			return arg0.toString().compareToIgnoreCase(arg1.toString());
		}
	}

	/**
	 * Test if this stuff is all kosher.
	 */
	public static void main(String [] args) {
		String filename = "C:\\Users\\demo\\Desktop\\MyGreatStuff\\woot.text";
		try {
			if (isShared(filename)) {
				System.out.println("This folder is shared! Lucky you.");
			} else {
				System.out.println("This folder isn't shared.");
			}

			if (isInAdminShare(filename)) {
				System.out.println("Oops. This requires admin access. Are you famous enough?");
			} else {
				System.out.println("This folder is shared with everyone; you're good to go!");
			}

			String newFile = convertToUnc(filename);
			if (newFile.equals(filename)) {
				System.out.println("The conversion didn't work. Boo.");
			} else {
				System.out.printf("Wowzers! You converted %s to UNC. It now says: %s", filename, 
						newFile);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
