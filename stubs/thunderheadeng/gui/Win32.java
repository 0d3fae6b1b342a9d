// Stand-in for the maker's thunderheadeng library (not available): opens folders, files and web
// pages with the desktop's programs (Windows Explorer on Windows).
package thunderheadeng.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class Win32
{
	private static boolean isWindows()
	{
		return System.getProperty("os.name", "").startsWith("Windows");
	}


	/** Opens the URL in the default browser. */
	public static void launchUrl(String url) throws IOException
	{
		if(isWindows())
			new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
		else
			desktop().browse(URI.create(url));
	}


	/** Opens a file browser window on the folder. */
	public static void openExplorerToFolder(File folder) throws IOException
	{
		if(!folder.isDirectory())
			throw new IOException("Folder not found: " + folder);
		if(isWindows())
			new ProcessBuilder("explorer.exe", folder.getAbsolutePath()).start();
		else
			desktop().open(folder);
	}


	/** Opens a file browser window on the folder of the file, with the file selected (Windows). */
	public static void openExplorerToItem(File item) throws IOException
	{
		if(!item.exists())
			throw new IOException("File not found: " + item);
		if(isWindows())
			new ProcessBuilder("explorer.exe", "/select," + item.getAbsolutePath()).start();
		else
			desktop().open(item.getAbsoluteFile().getParentFile());
	}


	private static Desktop desktop() throws IOException
	{
		if(!Desktop.isDesktopSupported())
			throw new IOException("No desktop support on this system");
		return Desktop.getDesktop();
	}
}
