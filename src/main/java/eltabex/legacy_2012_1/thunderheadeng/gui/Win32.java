package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.io.File;
import java.io.IOException;

/**
 * Utils for operating on win32 platforms. Will throw exceptions if using them on posix platforms.
 */
public class Win32 {
	/**
	 * Launch a URL using the default browser. This is done via direct exec of the proper dll on the
	 * command line.
	 */
	public static void launchUrl(String url) throws IOException {
		// The URL is appended straight into the command line, and this works only on Windows.
		Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
	}

	/** Launch via the extension file type / default application registry. */
	public static void launchViaExtension(File f) throws IOException {
		String arg = f.getAbsolutePath();
		// The path is wrapped in quotes so that a path with spaces stays a single argument.
		Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL \"" + arg + "\"");
	}

	/** Test stub. */
	public static void main(String[] args) throws IOException {
		launchViaExtension(new File("C:\\Users\\sampleuser\\Desktop\\tests\\corner-500\\corner-500_summary.txt"));
	}
}
