// Stand-in for the maker's thunderheadeng library (not available): converts between local paths and UNC (\\host\share) paths using the machine's shared folders.
package thunderheadeng.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared folders are read from "net share" and the mapped drives from "net use" on Windows.
 * Other systems have none, so paths are left unchanged there.
 */
public class UncUtil {

	/**
	 * Determines whether the given path is in a shared folder. Slow: it runs system commands.
	 */
	public static boolean isShared(String filename) throws IOException {
		Map<String, String> sharedMap = buildSharedMap();
		if (!filename.contains("\\"))
			filename += "\\";
		for (String key : sharedMap.keySet()) {
			if (filename.startsWith(key))
				return true;
		}
		return false;
	}

	/**
	 * Converts the given path to a UNC path. If it is not in a shared folder, it is returned
	 * as-is. Non-admin shares are preferred over admin ($) shares. Slow: it runs system commands.
	 */
	public static String convertToUnc(String filename) throws IOException {
		Map<String, String> sharedMap = buildSharedMap();
		if (sharedMap.isEmpty())
			return filename;
		String path = filename.contains("\\") ? filename : filename + "\\";
		List<String> keys = sortedKeys(sharedMap);
		// The first pass skips admin shares, so a plain share wins over one covering the same path.
		for (String key : keys) {
			String value = sharedMap.get(key);
			if (path.startsWith(key) && !value.contains("$"))
				return value + path.substring(key.length());
		}
		for (String key : keys) {
			if (path.startsWith(key))
				return sharedMap.get(key) + path.substring(key.length());
		}
		return filename;
	}

	/**
	 * Converts a UNC path of one of this machine's shares or mapped drives back to the local
	 * path. Other paths are returned as-is. Slow: it runs system commands.
	 */
	public static String convertToLocal(String filename) throws IOException {
		Map<String, String> sharedMap = buildSharedMap();
		String lower = filename.toLowerCase();
		for (String key : sortedKeys(sharedMap)) {
			String unc = sharedMap.get(key);
			if (lower.startsWith(unc.toLowerCase()))
				return key + filename.substring(unc.length());
			// The share root itself, written without its trailing backslash.
			if (lower.equals(unc.substring(0, unc.length() - 1).toLowerCase()))
				return key;
		}
		return filename;
	}

	private static List<String> sortedKeys(Map<String, String> sharedMap) {
		List<String> keys = new ArrayList<String>(sharedMap.keySet());
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		return keys;
	}

	/**
	 * Creates a map of local folders (ending in a backslash) to their UNC paths (ending in a
	 * backslash), from the output of "net share" and "net use". Empty on other systems than
	 * Windows.
	 */
	private static Map<String, String> buildSharedMap() throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (!System.getProperty("os.name", "").startsWith("Windows"))
			return result;
		String hostname = InetAddress.getLocalHost().getHostName();

		// Columns: share name, local resource, split on two or more spaces so single spaces inside
		// a path are kept. Rows without a drive-style resource (headers, separators, shares with no
		// local path) are skipped.
		for (String[] cols : runCommand("\\s{2,}", "net", "share")) {
			if (cols.length < 2 || !cols[1].contains(":"))
				continue;
			String shareName = withSlash(cols[0]);
			result.put(withSlash(cols[1]), String.format("\\\\%s\\%s", hostname, shareName));
		}
		// Columns: status, drive letter, remote path.
		for (String[] cols : runCommand("\\s+", "net", "use")) {
			if (cols.length > 2 && cols[1].contains(":"))
				result.put(withSlash(cols[1]), withSlash(cols[2]));
		}
		return result;
	}

	private static String withSlash(String path) {
		return path.endsWith("\\") ? path : path + "\\";
	}

	private static List<String[]> runCommand(String split, String... command) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line.trim().split(split));
		}
		return lines;
	}
}
