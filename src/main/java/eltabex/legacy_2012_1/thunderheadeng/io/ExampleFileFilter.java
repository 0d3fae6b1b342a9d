package eltabex.legacy_2012_1.thunderheadeng.io;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Swing file filter that matches files by lower-cased extension and always accepts directories, so
 * the user can still navigate between folders.
 */
public class ExampleFileFilter extends FileFilter {

	// private strings
	private static String TYPE_UNKNOWN = "Type Unknown";
	private static String HIDDEN_FILE = "Hidden File";

	/**
	 * Extensions are stored lower-cased and without a leading dot. Duplicates are kept and appear
	 * twice in the built description.
	 */
	private Vector d_filters = null;
	private String d_description = null;
	/**
	 * Cached result of getDescription(). Every mutator sets it back to null so that the next call
	 * rebuilds it.
	 */
	private String d_fullDescription = null;
	private boolean d_useExtensionsInDescription = true;

	/*
	 * Creates a file filter. If no filters are added, only directories are accepted.
	 * @see #addExtension
	 */
	public ExampleFileFilter() {
		d_filters = new Vector();
	}

	/*
	 * Creates a file filter that accepts files with the given extension. Example:
	 * new ExampleFileFilter("jpg");
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter(String extension) {
		this(extension, null);
	}

	/*
	 * Creates a file filter that accepts the given file type. Example: new
	 * ExampleFileFilter("jpg", "JPEG Image Images"); Note that the "." before the extension
	 * is not needed. If nothing set for description, the description is
	 * created from the filter extension: Example description: "(.jpg, .gif)"
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter(String extension, String description) {
		this();
		addExtension(extension);
		setDescription(description);
	}

	/*
	 * Creates a file filter from the given array of filters. Example: new
	 * ExampleFileFilter({"jpg", "gif"}); Note that the "." before the extension
	 * is not needed.
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter(String[] filters) {
		this(filters, null);
	}

	/*
	 * Creates a file filter from the given array of filters and description. Example:
	 * new ExampleFileFilter({"jpg", "gif"}, "JPEG & GIF Image Files"); Note
	 * that the "." before the extension is not needed.
	 * 
	 * @see #addExtension
	 */
	public ExampleFileFilter(String[] filters, String description) {
		this();
		for (int i = 0; i < filters.length; i++) {
			addExtension(filters[i]);
		}
		setDescription(description);
	}

	/*
	 * Returns true if this file should be shown in the directory pane; false if
	 * otherwise.
	 * 
	 * @see #getExtension
	 */
	public boolean accept(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f);
			// The extension comes back lower-cased and the list holds lower-cased entries, so
			// matching ignores case. A file with no extension is always rejected.
			if (extension != null && d_filters.contains(extension)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Return the extension portion of the file's name, in lower case.
	 */
	public static String getExtension(File f) {
		if (f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			// i > 0 skips names that only start with a dot, such as ".profile". The upper bound
			// skips names that end with a dot. Both of these return null.
			if (i > 0 && i < filename.length() - 1) {
				return filename.substring(i + 1).toLowerCase();
			}
		}
		return null;
	}

	/* Appends the first extension in the filter, if needed. */
	public File appendExtension(File f) {
		if (f == null)
			return null;

		// With no extensions registered, the file is returned unchanged.
		String[] filters = getFilters();
		if (filters.length <= 0)
			return f;

		// check to see if the extension is already there
		String ext = getExtension(f);

		// A file that already has any of the accepted extensions is left as is. Otherwise the
		// first extension is appended even if some other extension exists. For example, "a.txt"
		// with filters {"fds"} becomes "a.txt.fds".
		if (ext != null)
			for (int i = 0; i < filters.length; i++)
				if (ext.equals(filters[i]))
					return f;

		// The absolute path is used, so the returned File is absolute even when f was relative.
		String name = f.getAbsolutePath();
		name += "." + filters[0];
		return new File(name);
	}

	/*
	 * Adds a filetype "dot" extension to filter against. For example: the
	 * following code will create a filter that filters out all files except
	 * those that end in ".jpg" and ".tif": ExampleFileFilter filter = new
	 * ExampleFileFilter(); filter.addExtension("jpg"); filter.addExtension("tif");
	 * Note that the "." before the extension is not needed.
	 */
	public void addExtension(String extension) {
		if (extension == null)
			return;

		// Adding an extension changes the generated description, so the cache is invalidated.
		d_filters.add(extension.toLowerCase());
		d_fullDescription = null;
	}

	/* Returns the extensions of this filter. */
	public String[] getFilters() {
		String[] filters = new String[d_filters.size()];
		return (String[]) d_filters.toArray(filters);
	}

	/*
	 * Returns the human readable description of this filter. For example:
	 * "JPEG and GIF Image Files (.jpg, .gif)"
	 */
	public String getDescription() {
		if (d_fullDescription == null) {
			// The extension list is built when no description is set or when the flag asks for it.
			// For example, "Images" with {"jpg","gif"} gives "Images (.jpg, .gif)", and no
			// description with no filters gives "()".
			if (d_description == null || isExtensionListInDescription()) {
				d_fullDescription = (d_description == null) ? "(" : d_description + " (";

				// build the description from the extension list
				int numFilters = d_filters.size();
				if (numFilters > 0) {
					d_fullDescription += ("." + (String) d_filters.get(0));
					for (int i = 1; i < numFilters; i++) {
						d_fullDescription += (", ." + (String) d_filters.get(i));
					}
				}
				d_fullDescription += ")";
			} else {
				// A description was given and the extension list is turned off, so the description
				// is shown alone.
				d_fullDescription = d_description;
			}
		}
		return d_fullDescription;
	}

	/*
	 * Sets the human readable description of this filter. For example:
	 * filter.setDescription("Gif and JPG Images");
	 * 
	 * @see #isExtensionListInDescription
	 * @see FileFilter#getDescription
	 */
	public void setDescription(String description) {
		d_description = description;
		d_fullDescription = null;
	}

	/*
	 * Determines whether the extension list (.jpg, .gif, etc) should show up in
	 * the human readable description. Only relevant if a description was
	 * provided in the constructor or using setDescription();
	 * 
	 * @see #isExtensionListInDescription
	 */
	public void setExtensionListInDescription(boolean useExtensions) {
		d_useExtensionsInDescription = useExtensions;
		d_fullDescription = null;
	}

	/*
	 * Returns whether the extension list (.jpg, .gif, etc) should show up in the
	 * human readable description. Only relevant if a description was provided
	 * in the constructor or using setDescription();
	 * 
	 * @see #setExtensionListInDescription
	 */
	public boolean isExtensionListInDescription() {
		return d_useExtensionsInDescription;
	}
}
