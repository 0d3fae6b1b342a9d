package eltabex.legacy_2012_1.thunderheadeng.io;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.filechooser.FileFilter;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiFileChooser;

import thunderheadeng.gui.Application;

/**
 * Class for holding a list of filetypes, default filenames associated with those
 * filetypes, and a filter associated with each filetype. The filename list is
 * an MRU list.
 */
public class FilenameManager {
	// Constants used for getFilename operation parameter
	public final static int OPEN_FILE = 0;

	public final static int SAVE_FILE = 1;

	// Constants used for getFilename promptOption parameter
	public final static int FORCE_PROMPT = 0;

	public final static int ALLOW_PROMPT = 1;

	public final static int NO_PROMPT = 2;

	/**
	 * Create a FilenameManager.
	 */
	public FilenameManager() {
		this( null );
	}

	/**
	 * Create a FilenameManager, setting the default folder.
	 */
	public FilenameManager(File defaultDir) {
		this.d_fileTypes = new Hashtable();
		this.d_defaultFolder = defaultDir;
	}

	/**
	 * Get the file chooser.
	 */
	public synchronized guiFileChooser getFileChooser() {
		if (d_chooser == null) {
			d_chooser = new guiFileChooser();
			if (d_defaultFolder != null) {
				d_chooser.setCurrentDirectory(d_defaultFolder);
			}
		}
		return d_chooser;
	}

	public guiFileChooser getFileChooser(String... filters) {
		return this.getFileChooser(null, filters);
	}

	public guiFileChooser getFileChooser(File defaultFile, String... filters) {
		return this.getFileChooser(null, defaultFile, filters);
	}

	/**
	 * Get a file chooser, setting filters correctly
	 * @param filters string pairs; first name is extension; second is description
	 * @requires filters.length % 2 == 0
	 */
	public guiFileChooser getFileChooser(String title, File defaultFile, String... filters) {
		// Arguments alternate extension then description: {"fds","FDS Input","txt","Text"}. The
		// check only runs with assertions enabled.
		assert (filters.length % 2 == 0); // should be pairs
		guiFileChooser chooser = getFileChooser();
		chooser.setDialogTitle(title);
		chooser.resetChoosableFileFilters();

		// keep a reference to the default filter
		ExampleFileFilter defFilter = null;

		// build a map grouping extensions with same descriptions
		Map<String, List<String>> descMap = new LinkedHashMap<String, List<String>>();
		// Extensions that share a description are grouped into one filter, keeping first-seen
		// order of descriptions.
		for (int i = 0; i < filters.length; i += 2) {
			String ext = filters[i];
			String desc = filters[i + 1];
			List<String> extensions = descMap.get(desc);
			if (extensions == null) {
				extensions = new ArrayList<String>( 1 );
				descMap.put( desc, extensions );
			}
			extensions.add( ext );
		}

		// Add all filter when we have more than 1 type
		if ( descMap.size() > 1 ) {
			// The combined filter lists every extension, including ones grouped under the same
			// description.
			String[] extensions = new String[filters.length / 2];
			for ( int i = 0; i < filters.length; i+=2 ) {
				extensions[i / 2] = filters[i];
			}
			ExampleFileFilter allTypesFilter = new ExampleFileFilter( extensions, Intl.intl( "All Supported Types" ));
			// Beyond five extensions the list is left out of the label to keep it readable.
			allTypesFilter.setExtensionListInDescription( extensions.length < 6 );
			chooser.addChoosableFileFilter( allTypesFilter );
			defFilter = allTypesFilter;
		}

		// build the filter list
		for ( Map.Entry<String, List<String>> entry : descMap.entrySet() ) {
			String desc = entry.getKey();
			List<String> extensions = entry.getValue();
			ExampleFileFilter filter = new ExampleFileFilter( extensions.toArray( new String[extensions.size()] ), desc );
			chooser.addChoosableFileFilter( filter );
			// Without the combined filter, the first described group becomes the selected filter.
			if ( defFilter == null ) {
				defFilter = filter;
			}
		}

		// other default properties
		chooser.setAcceptAllFileFilterUsed(true);
		chooser.setFileFilter( defFilter );

		if (defaultFile == null) {
			// An empty file clears any selection left on the shared chooser from an earlier call.
			defaultFile = new File("");
		}
		chooser.setSelectedFile(defaultFile);


		return chooser;
	}

	public File getOpenFile(Component parent, String... filters) {
		return this.getOpenFile(parent, null, null, filters);
	}

	public File getOpenFile(Component parent, File defaultFile, String... filters) {
		return this.getOpenFile(parent, null, defaultFile, filters);
	}

	public File getOpenFile(Component parent, String title, File defaultFile, String... filters) {
		guiFileChooser chooser = this.getFileChooser(title, defaultFile, filters);

		if (chooser.showOpenDialog(parent) != guiFileChooser.APPROVE_OPTION) {
			return null;
		}

		return chooser.getSelectedFile();
	}

	public File getSaveFile(Component parent, String... filters) {
		return this.getSaveFile(parent, null, null, filters);
	}

	public File getSaveFile(Component parent, File defaultFile, String... filters) {
		return this.getSaveFile(parent, null, defaultFile, filters);
	}

	public File getSaveFile(Component parent, String title, File defaultFile, String... filters) {
		guiFileChooser chooser = this.getFileChooser(title, defaultFile, filters);

		if (chooser.showSaveDialog(parent) != guiFileChooser.APPROVE_OPTION) {
			return null;
		}

		return chooser.getSelectedFile();
	}

	/**
	 * Change the extension of the provided filename to the specified one.
	 */
	public static String changeExtension(String filename, String newExtension) {
		// Find the last '.' in the filename.
		String newFilename;
		int extensionIndex = filename.lastIndexOf('.');
		// A leading dot (index 0) is treated as no extension, so ".cfg" becomes ".cfg.txt".
		int separatorIndex = Math.max(filename.lastIndexOf('/'),
				filename.lastIndexOf(File.separatorChar));
		if (extensionIndex > 0 && extensionIndex > separatorIndex) {
			// We found one, so remove the extension.
			newFilename = filename.substring(0, extensionIndex) + "."
					+ newExtension;
		} else {
			// We didn't find one, so just append the new extension.
			newFilename = filename + "." + newExtension;
		}

		// All done.  Return our new filename.
		return newFilename;
	}

	/**
	 * Get a relative filename from refFile to targetFile.  Assumes both
	 * are relative to the same root.
	 * @precond refFile and targetFile are not null
	 */
	public static String getRelativeFilename(
		File refFile,
		File targetFile,
		boolean refIsFile,
		boolean targetIsFile ) {
		return getRelativeFilename(refFile.getAbsolutePath(), targetFile.getAbsolutePath(), refIsFile, targetIsFile );
	}

	public static String getRelativeFilename(
		String refFilename,
		String targetFilename,
		boolean refIsFile,
		boolean targetIsFile ) {
	
		if ( refFilename == null || targetFilename == null )
			return null;
			
		File targetFile = new File(targetFilename);
		File refFile = new File( refFilename );

		String sep = File.separator;

		String path = "";

		ArrayList<File> tList = getPathList(targetFile, targetIsFile);
		// index of most we've traversed toward the top
		int tix = 0;

		// The walk starts from a directory: a file reference uses its parent, and each level
		// climbed adds "../" until a shared ancestor is found.
		File curr = (!refIsFile ? refFile : refFile.getParentFile());
		while (curr != null) {
			int currix = tList.indexOf(curr);
			if (currix >= 0) {
				// we got up to the highest common ancestor
				tix = currix;
				break;
			}
			curr = curr.getParentFile();
			// Always uses "/" for upward steps, while downward steps use the platform separator.
			path += "../";
		}

		// now walk down to the target, skipping component till we passed
		// through tix

		tix++; // step past tix
		while (tix < tList.size()) {
			path += (tList.get(tix).getName());
			path += sep;
			tix++;
		}
		if (targetIsFile)
			path += (targetFile.getName());
		return path;
	}
	
	public static String[] splitFilename( String filename ) {
		int extIndex = filename.lastIndexOf( "." );
		// A trailing dot or no dot gives an empty extension; unlike ExampleFileFilter a leading
		// dot counts, so ".cfg" splits to {"", "cfg"}.
		if ( extIndex < 0 || extIndex >= filename.length() - 1 )
			return new String[] { filename, "" };
		String name = filename.substring( 0, extIndex ),
			ext = filename.substring( extIndex + 1 );
		return new String[] { name, ext };
	}
	
	public static String getExtension( String filename )
	{
		return splitFilename( filename )[1];
	}
	
	
	
	// return f itself if it is a directory, else the parentFile of f
	private static File asDirectory(File f) {
		return f.isDirectory() ? f : f.getParentFile();
	}

	private static ArrayList<File> getPathList(File file, boolean isFile) {
		ArrayList<File> ancestors = new ArrayList<File>();
		// if its a filename, go to parent
		if (isFile)
			file = file.getParentFile();

		// a directory;
		while (file != null) {
			// Inserting at the front leaves the list ordered from root down to the file's
			// directory.
			ancestors.add(0, file);
			file = file.getParentFile();
		}
		return ancestors;
	}

	/**
	 * Add a file type to the list.
	 * @param typeName Name of the file type.
	 * @param locateFilter File filter that will be used to locate this type.
	 */
	public void addFileType(String typeName, FileFilter locateFilter) {
		// An empty default filename is still recorded as a used entry in the MRU list.
		this.addFileType(typeName, locateFilter, new String());
	}

	/**
	 * Add a file type to the list, and store the provided filename as the only
	 * one used.
	 * @param typeName Name of the file type.
	 * @param locateFilter File filter that will be used to locate this type.
	 * @param defFilename Filename to use by default.
	 */
	public void addFileType(String typeName, FileFilter locateFilter,
			String defFilename) {
		// Construct the file list, with the given filename as the only one
		// used.
		MRUFileList list = new MRUFileList();
		// The prefix names this type's keys in the Properties used by load and store, so type
		// names must differ for their lists to stay apart.
		list.setEntryPrefix(typeName + " MRU Entry #");
		list.usedFile(defFilename);

		// Update the list of file types.
		this.d_fileTypes.put(typeName, new Entry(locateFilter, list));
	}

	/**
	 * Set the filename for the specified file type.
	 */
	public void setFilename(String typeName, String filename) {
		// Find the specified entry.
		Entry e = ( Entry )this.d_fileTypes.get(typeName);
		if (e != null) {
			// Update the filename table to include this entry, and put it at
			// the top of the MRU list.
			e.i_filelist.usedFile(filename);
		}
	}

	/**
	 * Get the first filename in the list for the specified filetype.
	 */
	public String getFilename(String typeName) {
		// Find the requested entry.
		Entry e = ( Entry )this.d_fileTypes.get(typeName);
		if (e != null) {
			// Only we have at least one filename stored for this type, return
			// the first filename in the MRU list.
			if (e.i_filelist.getNumEntries() > 0) {
				return e.i_filelist.getFilename(0);
			}
		}

		// Did not have a stored filename for the requested type, or the type
		// itself isn't defined.
		return null;
	}

	/**
	 * Get the first filename in the list for the specified filetype, prompting
	 * if necessary for an acceptable filename.
	 */
	public String getFilename(String typeName, int promptOption, int operation) {
		// Get the associated entry.
		Entry e = ( Entry )this.d_fileTypes.get(typeName);
		// Stays an empty path unless a stored name exists; it is used below only to decide whether
		// to preselect it.
		File file = new File( "" );
		if (e == null) {
			// The file type isn't defined.
			return null;
		} else {
			// We have at least one filename stored for this entry type.
			if (e.i_filelist.getNumEntries() > 0) {
				// Create a File object to see if we already have an acceptable
				// filename.
				file = new File(e.i_filelist.getFilename(0));

				// If the file already exists _and_ we're supposed to allow a
				// default value, return it.
				if (file.exists() && promptOption != FORCE_PROMPT) {
					// A stored file is returned without prompting only when it exists on disk and
					// prompting isn't forced.
					return file.getPath();
				}
			}
		}

		// Don't prompt, and we don't have a filename?  No love!
		if (promptOption == NO_PROMPT) {
			return null;
		}

		// Present the filechooser so the user can locate a new filename.
		guiFileChooser chooser = this.getFileChooser();

		// Reset the file filters, using only the one for this type.
		chooser.resetChoosableFileFilters();
		// A null type already returned above, so e is non-null here.
		chooser.addChoosableFileFilter(e.i_filter);

		if ( file.exists() ) {
			// If we have a filename, use it.
			chooser.setSelectedFile(file);
		}

		int returnVal;
		if (operation == OPEN_FILE) {
			// Show the open dialog.
			returnVal = chooser.showOpenDialog(
				Application.getApp().getMainFrame());
		} else {
			// Show the save dialog.
			returnVal = chooser.showSaveDialog(Application.getApp().getMainFrame());
		}

		// If the user hit ok...
		if (returnVal == guiFileChooser.APPROVE_OPTION) {
			// ...get the chosen filename, add it to the list, and return it.
			e.i_filelist.usedFile(chooser.getFilename());
			return chooser.getFilename();
		} else {
			// ...he didn't, like, choose a filename, man.
			// Return null to indicate this.
			return null;
		}
	}

	/**
	 * Populate the entries in this object using those in the specified
	 * Properties object.
	 */
	public void load(Properties props) {
		// Load the MRU list for each entry.
		Object[] entries = this.d_fileTypes.values().toArray();
		for (int i = 0; i < entries.length; i++) {
			( ( Entry )entries[i] ).i_filelist.load(props);
		}
	}

	/**
	 * Store the MRU lists for each list in this object to the corresponding
	 * entries in the specified Properties object.
	 */
	public void store(Properties props) {
		// Store the MRU list for each entry.
		Object[] entries = this.d_fileTypes.values().toArray();
		for (int i = 0; i < entries.length; i++) {
			( ( Entry )entries[i] ).i_filelist.store(props);
		}
	}

	/**
	 * Class to contain information about each type.
	 */
	private class Entry {

		Entry(FileFilter filter, MRUFileList filelist) {
			// Initialize local variables.
			this.i_filter = filter;
			this.i_filelist = filelist;
		}

		// The field has one filter associated with it.
		public FileFilter i_filter;

		// The list of filenames known for this filter.
		public MRUFileList i_filelist;
	}

	// File type table, with the file filter and list of filenames as the
	// contents.
	private Hashtable d_fileTypes;

	// Default folder.
	private File d_defaultFolder;

	// File chooser for this manager, created on first use.
	private guiFileChooser d_chooser = null;
	
	/**
	 * Compares canonical forms so different spellings of one path match; if canonicalization
	 * fails, falls back to plain path equality.
	 */
	public static boolean equal( File f1, File f2 ) {
		try {
			f1 = f1.getCanonicalFile();
			f2 = f2.getCanonicalFile();
			return f1.equals( f2 );
		}
		catch ( IOException e ) {
			return f1.equals( f2 );
		}
	}
	
}
