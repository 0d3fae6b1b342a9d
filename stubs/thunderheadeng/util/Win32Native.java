// Stand-in for the maker's thunderheadeng library (not available): calls into the Windows API; without the native library these do nothing.
package thunderheadeng.util;

/**
 * Windows-only helpers. The maker's native library is not available, so on every platform these
 * calls do nothing.
 */
public class Win32Native {

	/**
	 * Lets the given process bring its window to the foreground (Windows only). A no-op here:
	 * other platforms have no such restriction.
	 */
	public static void allowSetForegroundWindow(int processId) {
	}
}
