/*
 * Swing file-chooser filter that accepts every directory, plus files whose bare name, without its
 * path, exactly matches one of the registered names.
 */
package eltabex.legacy_2006_2.thunderheadeng.io;

import java.io.File;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class BetterFileFilter extends FileFilter
{
	private String d_desc;

	private Hashtable d_filenames;

	private static Integer junk = 0;

	public BetterFileFilter(String description)
	{
		d_desc = description;		
		d_filenames = new Hashtable();
	}
	
	public BetterFileFilter(String filename, String description)
	{
		this( description );
		addFilename( filename );
	}

	public void addFilename(String filename)
	{
		// Only the key matters, since the shared value is a placeholder, so adding the same name
		// twice leaves one entry.
		d_filenames.put(filename, junk);
	}

	public boolean accept(File pathname)
	{
		if (d_filenames.containsKey(pathname.getName()) || pathname.isDirectory())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getDescription()
	{
		return d_desc;
	}
}
