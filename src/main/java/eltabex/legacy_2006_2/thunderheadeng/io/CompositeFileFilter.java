package eltabex.legacy_2006_2.thunderheadeng.io;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File filter that maintains a collection of sub-filters and only
 * accepts a path if any of the sub-filters would accept it.
 * 
 */
public class CompositeFileFilter extends FileFilter
{
	/** Filters used */
	private Set<FileFilter> d_filters = new HashSet<FileFilter>();
	
	/** Description */
	public final String d_description;
	
	/**
	 * Constructor
	 */
	public CompositeFileFilter(String desc)
	{
		// Description is fixed at construction, while the set of sub-filters can change
		// afterwards.
		d_description = desc;
	}
	
	/**
	 * Add a filter
	 */
	public void addFilter(FileFilter f)
	{
		this.d_filters.add(f);
	}
	
	/**
	 * Remove a filter
	 */
	public void removeFilter(FileFilter f)
	{
		this.d_filters.remove(f);
	}
	
	/**
	 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
	 */
	public boolean accept(File f)
	{
		// An empty set accepts nothing, directories included. The order of a HashSet is undefined,
		// but any single accept is enough.
		for (FileFilter filter : this.d_filters)
		{
			if (filter.accept(f)) return true;
		}
		return false;
	}

	/**
	 * @see javax.swing.filechooser.FileFilter#getDescription()
	 */
	public String getDescription()
	{
		return this.d_description;
	}
}
