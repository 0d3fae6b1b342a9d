package eltabex.legacy_2012_1.thunderheadeng.io;

import java.io.File;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that matches files based on their names, rather than their
 * extensions.
 */
public class BetterFileFilter extends FileFilter {

	/**
	 * Create a file filter with the provided description.
	 * @param description Description to display.
	 */
	public BetterFileFilter(String description) {
		// Store the description.
		d_desc = description;

		// Create the filename table.
		d_filenames = new Hashtable();
	}

	/**
	 * Create a file filter with the provided description and a single filename.
	 * @param filename Name of file to select.
	 * @param description Description to display.
	 */
	public BetterFileFilter(String filename, String description) {
		// Construct a basic filter object.
		this(description);

		// Store this file name.
		addFilename(filename);
	}

	/**
	 * Add a filename to the list of accepted filenames.
	 * @param filename Filename to accept.
	 */
	public void addFilename(String filename) {
		// Map to this junk value.  Real junk values just seem repulsive.
		d_filenames.put(filename, junk);
	}

	/**
	 * Accept a file if it matches the predefined name or is a directory.
	 * @param pathname Full name of file to test for acceptance.
	 * @return True if file is acceptable.
	 */
	public boolean accept(File pathname) {
		// Return true if we have a match or if the provided pathname is a
		// directory.
		return d_filenames.containsKey(pathname.getName())
			|| pathname.isDirectory();
	}

	/**
	 * Return a string describing this filter.
	 * @return Description visible to user.
	 */
	public String getDescription() {
		// The filter's description is returned exactly as given; no extension list is appended,
		// unlike ExampleFileFilter.
		return d_desc;
	}

	// The description given for this filter.
	private String d_desc;

	// A hashtable of filename acceptable to this filter.
	private Hashtable d_filenames;

	// Yuck!  Yuck!!  A spot of seemly junk.
	private static Integer junk = new Integer(0);
}
