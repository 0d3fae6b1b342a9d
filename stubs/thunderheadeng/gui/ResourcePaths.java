// Stand-in for the maker's thunderheadeng library (not available): an ordered list of folders,
// relative to the application's install folder, that are searched for resource files.
package thunderheadeng.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Folders searched for resources (documents, native libraries), in the order they were added.
 * Relative folders are taken from the install folder of the application.
 */
public class ResourcePaths
{
	private final Application d_app;
	private final List<File> d_dirs = new ArrayList<File>();


	public ResourcePaths(Application app, String[] dirs)
	{
		d_app = app;
		for(String dir : dirs)
			addDir(dir);
	}


	/** Adds a folder to search; a relative one is taken from the install folder. */
	public void addDir(String dir)
	{
		File f = new File(dir);
		if(!f.isAbsolute())
			f = new File(d_app.getInstallDir(), dir);
		d_dirs.add(f);
	}


	/** The first existing file of that name (or relative path) in the folders, or null. */
	public File findFile(String name)
	{
		for(File dir : d_dirs)
		{
			File f = new File(dir, name);
			if(f.exists())
				return f;
		}
		return null;
	}
}
