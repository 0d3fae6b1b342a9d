package eltabex.legacy_2012_1.thunderheadeng.io;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out all files except
 * for those type extensions that it knows about.
 * 
 * Extensions are of the type ".foo", which is typically found on Windows and
 * Unix boxes, but not on Macintosh. Case is ignored.
 * 
 * Example - create a new filter that filters out all files but gif and jpg
 * image files:
 * 
 * JFileChooser chooser = new JFileChooser(); ExampleFileFilter filter = new
 * ExampleFileFilter( new String{"gif", "jpg"}, "JPEG & GIF Images")
 * chooser.addChoosableFileFilter(filter); chooser.showOpenDialog(this);
 */

public class ExampleFileFilter extends FileFilter {

	private static String TYPE_UNKNOWN = "Type Unknown";

	private static String HIDDEN_FILE = "Hidden File";

	private Vector d_filters = null;

	private String d_description = null;

	private String d_fullDescription = null;

	private boolean d_useExtensionsInDescription = true;

	/*
	 * Creates a file filter without any extensions.
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter() {
		this.d_filters = new Vector();
	}

	/*
	 * Creates a file filter that accepts files with the given extension.
	 * Example: new ExampleFileFilter("jpg");
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter(String extension) {
		this(extension, null);
	}

	/*
	 * Creates a file filter that accepts the given file type. Example: new
	 * ExampleFileFilter("jpg");
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter(String extension, String description) {
		this();
		addExtension(extension);
		setDescription(description);
	}

	/*
	 * Creates a file filter from the given string array. Example: String {"gif",
	 * "jpg"} for a gif and jpg filter.
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter(String[] filters) {
		this(filters, null);
	}

	/*
	 * Creates a file filter from the given string array and description.
	 * Example: String {"gif", "jpg"} and description "Gif and JPG Images" for
	 * gif/jpg filter.
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter(String[] filters, String description) {
		this();
		for (int i = 0; i < filters.length; i++) {
			// add filters one by one
			addExtension(filters[i]);
		}
		setDescription(description);
	}

	/*
	 * Return true if this file should be shown in the directory pane, false if
	 * it shouldn't.
	 * 
	 * Directories are always shown.
	 * 
	 * @see #getExtension @see FileFilter#accepts
	 */
	public boolean accept(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f);
			// Stored extensions are lowercased and getExtension lowercases too, so matching
			// ignores case.
			if (extension != null && d_filters.contains(extension)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Return the extension portion of the file's name .
	 * 
	 * @see #getExtension @see FileFilter#accept
	 */
	public static String getExtension(File f) {
		if (f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			// Requires a dot that is neither first nor last, so ".profile" and "name." have no
			// extension; "A.JPG" gives "jpg".
			if (i > 0 && i < filename.length() - 1) {
				return filename.substring(i + 1).toLowerCase();
			}
		}
		return null;
	}

	/*
	 * Return a file based on given file. Appends the first filter extension
	 * if the file has none of the filter extensions.
	 */
	public File appendExtension(File f) {
		if (f == null) {
			return null;
		}
		String[] filters = this.getFilters();
		if (filters.length <= 0) {
			return f;
		}
		String ext = getExtension(f);
		if (ext != null) {
			// already have one of our extensions so leave the file alone
			for (int i = 0; i < filters.length; i++) {
				// The comparison is exact; filters come from addExtension and are already
				// lowercase.
				if (ext.equals(filters[i])) {
					return f;
				}
			}
		}
		String name = f.getAbsolutePath();
		// Appends to the absolute path, so a relative file comes back absolute; "data" with
		// filters {"fds"} becomes "/cwd/data.fds".
		name += "." + filters[0];
		return new File(name);
	}

	/*
	 * Add a filetype "dot" extension to filter against. For example: the
	 * following code will create a filter that filters out all files except
	 * those that end in ".jpg" and ".tif": ExampleFileFilter filter = new
	 * ExampleFileFilter(); filter.addExtension("jpg"); filter.addExtension(
	 * "tif");
	 */
	public void addExtension(String extension) {
		if (extension == null) {
			return;
		}
		// Duplicates are kept and will appear twice in the built description.
		d_filters.add(extension.toLowerCase());
		// Clears the cached description so the next getDescription rebuilds it with the new
		// extension.
		d_fullDescription = null;
	}

	/*
	 * Returns the list of extension filters
	 */
	public String[] getFilters() {
		String[] filters = new String[d_filters.size()];
		return (String[]) d_filters.toArray(filters);
	}

	/*
	 * Return the description of this filter. For example: "JPEG & TIFF Images"
	 */
	public String getDescription() {
		if (d_fullDescription == null) {
			// With no base description the extension list is always shown, whatever the flag says;
			// null description and {"gif","jpg"} gives "(.gif, .jpg)".
			if (d_description == null || isExtensionListInDescription() == true) {
				d_fullDescription = d_description == null ? "(" : d_description + " (";
				// build the description from the extension list
				int numFilters = d_filters.size();
				if (numFilters > 0) {
					d_fullDescription += "." + (String) d_filters.get(0);
					for (int i = 1; i < numFilters; i++) {
						d_fullDescription += ", ." + (String) d_filters.get(i);
					}
				}
				d_fullDescription += ")";
			} else {
				d_fullDescription = d_description;
			}
		}
		return d_fullDescription;
	}

	/*
	 * Sets the base description of this filter.
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		d_description = description;
		d_fullDescription = null;
	}

	/*
	 * Determines whether the extension list (.jpg, .gif, etc) should show up in
	 * the human readable description.
	 * 
	 * Only relevant if a description was provided in the constructor or using
	 * setDescription();
	 */
	public void setExtensionListInDescription(boolean b) {
		d_useExtensionsInDescription = b;
		d_fullDescription = null;
	}

	/*
	 * Returns whether the extension list (.jpg, .gif, etc) should show up in
	 * the human readable description.
	 * 
	 * Only relevant if a description was provided in the constructor or using
	 * setDescription();
	 */
	public boolean isExtensionListInDescription() {
		return d_useExtensionsInDescription;
	}
}
