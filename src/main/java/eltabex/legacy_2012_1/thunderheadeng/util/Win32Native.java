/*
 * Wraps native Windows calls: one lets a process take the foreground window, and another reads the
 * system proxy setting. setJVMDefaultProxyProps turns that proxy string into the JVM's http and
 * https proxy system properties.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

public class Win32Native {

	public static final int PROXY_CONFIG_UNKNOWN = -1;
	public static final int PROXY_CONFIG_DIRECT = 0;
	public static final int PROXY_CONFIG_NAMED = 1;
	
	public static class ProxyConfig {
		public int type = PROXY_CONFIG_UNKNOWN;
		public String proxy = "";
	}
	
	public static native void allowSetForegroundWindow(int processId);
	
	/**
	 * Returns null, after printing the stack trace, when the native library is missing or the call
	 * throws.
	 */
	public static ProxyConfig getProxyConfig() {
		try {
			return jniGetProxyConfig();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
			
	private static native ProxyConfig jniGetProxyConfig();
	
	private static int findi(final String[] arr, final String str) {
		for (int i=0; i < arr.length; i++) {
			if (arr[i].equalsIgnoreCase(str)) {
				return i;
			}
		}
		return -1;
	}

	public static void setJVMDefaultProxyProps(ProxyConfig cfg) {
		if (cfg.type == PROXY_CONFIG_UNKNOWN || cfg.type == PROXY_CONFIG_DIRECT)
			return;
		
		// Now, parse the string.  This is a big ol' hack job.
		String[] tokens = cfg.proxy.split("[=:;]");
		if (tokens.length == 1) {
			// Set anything to this
			System.setProperty("http.proxyHost", tokens[0]);
			System.setProperty("https.proxyHost", tokens[0]);
		} else if (tokens.length == 2) {
			// Set anything to this, with this port
			System.setProperty("http.proxyHost", tokens[0]);
			System.setProperty("http.proxyPort", tokens[1]);
			System.setProperty("https.proxyHost", tokens[0]);
			System.setProperty("https.proxyPort", tokens[1]);
		} else {
			// Find key-value pairs if possible
			int ixHttp = findi(tokens, "http");
			int ixHttps = findi(tokens, "https");
			if (ixHttp != -1) {
				String host = tokens[ixHttp + 1];
				// The port is left empty when no token follows the host.
				String port = tokens.length > ixHttp + 2 ? tokens[ixHttp + 2] : "";
				System.setProperty("http.proxyHost", host);
				System.setProperty("http.proxyPort", port);
				System.setProperty("https.proxyHost", host);
				System.setProperty("https.proxyPort", port);
			}
			if (ixHttps != -1) {
				String host = tokens[ixHttps + 1];
				String port = tokens.length > ixHttps + 2 ? tokens[ixHttps + 2] : "";
				System.setProperty("https.proxyHost", host);
				System.setProperty("https.proxyPort", port);
			}
		}
	}
	
}
