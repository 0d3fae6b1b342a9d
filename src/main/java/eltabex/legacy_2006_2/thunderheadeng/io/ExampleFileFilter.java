package eltabex.legacy_2006_2.thunderheadeng.io;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Swing file filter that matches files by lower-cased extension and always accepts directories, so
 * the user can still navigate between folders.
 */
public class ExampleFileFilter extends FileFilter {

	/**
	 * Extensions are stored lower-cased and without a leading dot.
	 */
	private final Vector<String> d_filters = new Vector<String>();
	private String d_description = null;
	/**
	 * Cached result of getDescription(). Every mutator sets it back to null so that the next call
	 * rebuilds it.
	 */
	private String d_fullDescription = null;

	/**
	 * Creates a file filter. If no extensions are added, only directories are accepted.
	 * @see #addExtension
	 */
	public ExampleFileFilter() {
	}

	/**
	 * Returns true if this file should be shown in the directory pane; false if
	 * otherwise.
	 */
	public boolean accept(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f);
			// Both sides are lower-cased, so matching ignores case. A file with no extension is
			// always rejected.
			if (extension != null && d_filters.contains(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the extension portion of the file's name, in lower case, or null for a name that has
	 * none (including names that only start or end with a dot).
	 */
	public static String getExtension(File f) {
		if (f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			if (i > 0 && i < filename.length() - 1) {
				return filename.substring(i + 1).toLowerCase();
			}
		}
		return null;
	}

	/**
	 * Appends the first extension in the filter unless the file already has one of the
	 * filter's extensions; e.g. "a.txt" with filters {"fds"} becomes "a.txt.fds". The returned
	 * file is absolute.
	 */
	public File appendExtension(File f) {
		if (f == null)
			return null;

		String[] filters = getFilters();
		if (filters.length <= 0)
			return f;

		String ext = getExtension(f);
		if (ext != null)
			for (int i = 0; i < filters.length; i++)
				if (ext.equals(filters[i]))
					return f;

		return new File(f.getAbsolutePath() + "." + filters[0]);
	}

	/**
	 * Adds a filetype "dot" extension to filter against; the "." before the extension is not
	 * needed.
	 */
	public void addExtension(String extension) {
		if (extension == null)
			return;

		d_filters.add(extension.toLowerCase());
		d_fullDescription = null;
	}

	/** Returns the extensions of this filter. */
	public String[] getFilters() {
		return d_filters.toArray(new String[d_filters.size()]);
	}

	/**
	 * Returns the human readable description of this filter followed by its extensions, e.g.
	 * "JPEG and GIF Image Files (.jpg, .gif)".
	 */
	public String getDescription() {
		if (d_fullDescription == null) {
			StringBuilder sb = new StringBuilder((d_description == null) ? "(" : d_description + " (");
			for (int i = 0; i < d_filters.size(); i++) {
				if (i > 0)
					sb.append(", ");
				sb.append('.').append(d_filters.get(i));
			}
			d_fullDescription = sb.append(')').toString();
		}
		return d_fullDescription;
	}

	/**
	 * Sets the human readable description of this filter, e.g. "Gif and JPG Images".
	 */
	public void setDescription(String description) {
		d_description = description;
		d_fullDescription = null;
	}
}
