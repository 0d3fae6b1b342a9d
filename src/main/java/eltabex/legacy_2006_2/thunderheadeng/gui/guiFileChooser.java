package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import eltabex.legacy_2006_2.thunderheadeng.io.CompositeFileFilter;
import eltabex.legacy_2006_2.thunderheadeng.io.ExampleFileFilter;

import thunderheadeng.gui.Application;

/**
 * Wrapper around JFileChooser. Used for both open and save dialogs.
 *
 * Since it remembers the last directory that was used,
 * files should be opened and saved using this class to avoid
 * losing this info.
 *
 * Provides an "All Supported Types" filter for simultaneously
 * filtering for all extensions. (This is not shown by default;
 * <code>d_allSupportedTypesFilter</code> is inserted/removed 
 * using <code>setAllSupportedTypesFilterEnabled()</code>.)
 *
 * Includes support for checking that a file exists or not, 
 * prompting for overwriting, validation of file name characters, 
 * and auto-creation of file paths.
 *
 * Automatically appends an extension when a filter is selected
 * in the file dialog.
 *
 * Automatically selects the first appropriate filter when a
 * dialog is opened with a file already selected.
 */
public class guiFileChooser extends JFileChooser {

    private static final long serialVersionUID = 5774484316535891628L;
    
    private boolean d_mustExist;
    private boolean d_promptOverwrite;
    private boolean d_allowPathCreate;

    private final CompositeFileFilter d_allSupportedTypesFilter;
    
    /**
     * Constructs a new <code>guiFileChooser</code> object.
     */
    public guiFileChooser() {
	// Created before anything else so that the filter additions made by the other constructors
	// after this() are collected into it.
	d_allSupportedTypesFilter = new CompositeFileFilter(
	    "All Supported Types");
	d_mustExist = true;
	d_promptOverwrite = true;
	d_allowPathCreate = true;
	
	// Calls the overriding setCurrentDirectory below, which writes the same directory back to the
	// application.
	String dir = Application.getApp().getWorkingDir();

        if(dir != null) {
            setCurrentDirectory(new File(dir));
        }
    }

    /**
     * Constructs a new <code>guiFileChooser</code> object
     * with the specified file filter.
     */
    public guiFileChooser(FileFilter filter) {
        this();
        // Goes through the override, so the filter is also added to the "All Supported Types"
        // composite.
        addChoosableFileFilter(filter);
    }

    /**
     * Constructs a new <code>guiFileChooser</code> object
     * with the specified file filter (from a simpler filter description)
     */
    public guiFileChooser(String extension, String description) {
        this();

        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(extension);
        filter.setDescription(description);

        addChoosableFileFilter(filter);            
    }
    
    /**
     * Sets the current directory and updates the application's
     * working directory.
     */
    public void setCurrentDirectory(File f) {
        super.setCurrentDirectory(f);

        if(f != null) {
            // JFileChooser also calls this while navigating, so each folder the user browses to
            // becomes the application's working directory.
            Application.getApp().setWorkingDir(f.getPath());
        }
    }

    
    /**
     * Sets whether the file must exist for the selection to be valid.
     */
    public void setMustExist(boolean exists) {
	d_mustExist = exists;
    }
    
    /**
     * Returns whether the file must exist for the selection to be valid.
     */
    public boolean getMustExist() {
	return d_mustExist;
    }

    /**
     * Sets whether to prompt and confirm whether a file should
     * be overwritten.
     */
    public void setPromptOverwrite(boolean prompt) {
	d_promptOverwrite = prompt;
    }

    /**
     * Returns whether to prompt and confirm whether a file should
     * be overwritten.
     */
    public boolean getPromptOverwrite() {
	return d_promptOverwrite;
    }

    /**
     * Sets whether a missing directory may be created when saving.
     */
    public void setAllowPathCreate(boolean c) {
	d_allowPathCreate = c;
    }
    
    /**
     * Returns whether a missing directory may be created when saving.
     */
    public boolean getAllowPathCreate() {
	return d_allowPathCreate;
    }
    
    
    /**
     * Returns the full path to the selected file (including the
     * filename itself and any extension).
     */
    public String getFilename() {
	try {
	    // Throws NullPointerException if no file is selected; the canonical form resolves "." and
	    // ".." segments where possible.
	    return getSelectedFile().getCanonicalPath();
	} catch (IOException e) {
	    return getSelectedFile().getAbsolutePath();
	}
    }
    
    
    public int showDialog(Component parent, String approveButtonText) {

        int option = super.showDialog(parent, approveButtonText);
	
        // getParent returns null for a root-level selection, which then becomes the stored working
        // directory.
        if(option == APPROVE_OPTION) {
            // If the user hits OK or Save to save the file,
            // remember the directory
            Application.getApp().setWorkingDir(getSelectedFile()
        					    .getParent());
        }

        return option;
    }


    public void approveSelection() {
        File file = getSelectedFile();

        //------------------------------------------------------------
	// Checks filename for save dialogs
        //------------------------------------------------------------
        if(getDialogType() == SAVE_DIALOG) {
	    // Save dialog -- append the current extension if necessary,
	    // and check whether the file exists and prompt for overwrite
	    // if necessary.
	    file = addExtension(file);
	    // An existing file skips the illegal-character and path checks below; only writability and
	    // overwrite are checked.
	    if (file.exists()) {
		if (!file.canWrite()) {
                    JOptionPane.showMessageDialog(this,
                        "File is read-only. Please choose another file name.",
							 "Read-only",
							 JOptionPane.ERROR_MESSAGE);
                    return;
		}

                // check against d_promptOverwrite variable
		if (d_promptOverwrite) {
		    int option = JOptionPane.showOptionDialog(this,
					"File already exists. Overwrite?",
					"Overwrite existing file?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, null, null);
		    
		    // No or closing the dialog returns without approving.
		    if (option == JOptionPane.YES_OPTION) {
			// File exists, and user allows overwriting
			// -- that's an exception, so don't do any more
			//    validation.
		    } else {
			return;
		    }
		}                    
	    } else {
		// The full absolute path is checked, so the drive colon at index 1 in "C:\dir\f.txt"
		// passes, while "C:\a:b" fails.
		if (!isFilenameLegal(file.getAbsolutePath())) {
		    // Illegal path name. Ask user to retype it.
		    JOptionPane.showMessageDialog(this,
					  "Cannot create the specified path "
					  + "because it contains any of "
					  + "the following illegal "
					  + "characters:\n"
					  + ": * ? \" < > |",
					  "Illegal characters",
					  JOptionPane.INFORMATION_MESSAGE);
		    return;
		}
		
		File path = file.getParentFile();
		// getParentFile is never null here because the path is absolute and contains at least the
		// root.
		if (!path.exists()) {
		    // Filename contains a path and the path does not exist.
		    // Check whether we're allowed to create it.
		    if (!getAllowPathCreate()) {
			JOptionPane.showMessageDialog(this,
					      "The specified path does not "
					      + "exist. Please create the "
					      + "directory or save to an "
					      + "existing directory.",
					      "Directory does not exist",
					      JOptionPane.INFORMATION_MESSAGE);
			return;
		    }
		    
		    // Try to create the specified directory
		    if (!path.mkdir()) {
			JOptionPane.showMessageDialog(this,
					      "Could not create the specified "
					      + "path. Please enter a valid "
					      + "pathname where you have "
					      + "write access.",
					      "Could not create path",
					      JOptionPane.INFORMATION_MESSAGE);
			return;
		    }
		}
	    }
	} else if (getDialogType() == OPEN_DIALOG) {
	    // Open dialog -- append current extension and
	    // check that selected file exists if necessary.
	    file = addExtension(file);
	    // With d_mustExist false, a missing file is approved as typed, extension included.
	    if (d_mustExist && !file.exists()) {
                JOptionPane.showMessageDialog(this,
                "Can't find selected file. Please select an existing file.",
	      	  "Can't find file",
	          JOptionPane.INFORMATION_MESSAGE);
		return;
	    }
	}
	
	super.approveSelection();
    }

    /**
     * Checks the selected file and the file filter; if the filter wants
     * to add an extension and the file has no extension, then add one.
     */
    private File addExtension(File file) {
	FileFilter curFilter = getFileFilter();
	
	if (curFilter instanceof ExampleFileFilter) {
	    String [ ] filters = ((ExampleFileFilter)curFilter).getFilters();
	    if (filters != null && filters.length > 0) {
		String name = null;
		try {
		    name = file.getCanonicalPath();
		} catch (IOException e) {
		    name = file.getAbsolutePath();
		}
	    
		// Only a dot in the file name itself counts, so "C:\my.dir\report" still gets the
		// extension.
		if (new File(name).getName().indexOf('.') < 0) {
		    // File has no extension. Check whether the current
		    // filter wants to add one.
		    //
		    // Currently, we just select the first extension
		    // if several are available.
		    file = new File(name + '.' + filters[0]);
		    setSelectedFile(file);
		}
	    }
	}
	return file;
    }

    
    // Filter Handling //////////////////////////////////////////////////

    /**
     * Adds a filter to the list of user choosable file filters.
     */
    public void addChoosableFileFilter(FileFilter filter) {
        super.addChoosableFileFilter(filter);

	// This runs during the JFileChooser super-constructor, before d_allSupportedTypesFilter is
	// assigned, so the null test skips those early calls.
	if((d_allSupportedTypesFilter != null) &&
	   (filter != getAcceptAllFileFilter()))
	    d_allSupportedTypesFilter.addFilter(filter);
    }
    
    /**
     * Removes a filter from the list of user choosable file filters.
     */
    public boolean removeChoosableFileFilter(FileFilter f) {
	boolean result = super.removeChoosableFileFilter(f);
        
	if(d_allSupportedTypesFilter != null)
	    d_allSupportedTypesFilter.removeFilter(f);

	return result;
    }
    
    /**
     * Returns the current "All Supported Types" filter
     */
    public CompositeFileFilter getAllSupportedTypesFilter() {
        return d_allSupportedTypesFilter;
    }
    

    /**
     * Enables or disables the "All Supported Types" filter.
     *
     * This should be done when the dialog is first shown,
     * and after all filters are added.
     */
    public void setAllSupportedTypesFilterEnabled(boolean enable) {
        if(enable) {
            // Goes to super directly so the composite is not added to itself; enabling twice adds
            // it twice.
            super.addChoosableFileFilter(d_allSupportedTypesFilter);
            setFileFilter(d_allSupportedTypesFilter);
        } else {
            super.removeChoosableFileFilter(d_allSupportedTypesFilter);
        }
    }

    /**
     * Selects the first filter that accepts the specified file.
     */
    public void selectFirstAppropriateFilter(File f) {
	if(f != null) {
	    FileFilter [] filters = getChoosableFileFilters();
	
	    // Order is the order filters were added, so the earliest matching filter wins even if the
	    // accept-all filter is also present.
	    for(int m = 0; m < filters.length; ++m) {
	        if(filters[m].accept(f)) {
		    setFileFilter(filters[m]);
		    return;
	        }
	    }
	}
    }
    
    /**
     * Selects the first filter that accepts the selected file
     * (if the selected file is not null) and shows the dialog
     * asking for the file to open.
     */
    public int showOpenDialog(Component parent) throws HeadlessException {
	selectFirstAppropriateFilter(getSelectedFile());
	return super.showOpenDialog(parent);
    }

    /**
     * Selects the first filter that accepts the selected file
     * (if the selected file is not null) and shows the dialog
     * asking for the file to save.
     */
    public int showSaveDialog(Component parent) throws HeadlessException {
	selectFirstAppropriateFilter(getSelectedFile());
	
	// JFileChooser calls approveSelection, which has already appended the extension, before
	// returning APPROVE_OPTION here.
	int result = super.showSaveDialog(parent);
	
	if(result == APPROVE_OPTION) {
	    // If the user has chosen/typed in a filename, and an
	    // ExampleFileFilter is in use, then ensure that
	    // the selected file has the correct extension.
	    
	    File selectedFile = super.getSelectedFile();
	    FileFilter filter = getFileFilter();
	    
	    if(filter instanceof ExampleFileFilter) {
		ExampleFileFilter eff = (ExampleFileFilter)filter;
		// A second pass using the filter's own appendExtension rule; the setSelectedFile call in
		// approveSelection runs first.
		setSelectedFile(eff.appendExtension(selectedFile));
	    }
	}	
	return result;
    }

    /**
     * Validates the filename.  Disallows the ":*?"<>|" characters
     * except for the allowed ':' in the C:\ configuration.
     */
    public static boolean isFilenameLegal(String filename) {
	// Allows a colon only at index 0 or 1, so "C:\x" passes and "ab:c" fails; separators and other
	// characters are not checked.
	if (filename.lastIndexOf(':') < 2
	 && filename.indexOf('*') < 0
	 && filename.indexOf('?') < 0
	 && filename.indexOf('"') < 0
	 && filename.indexOf('<') < 0
	 && filename.indexOf('>') < 0
	 && filename.indexOf('|') < 0) {
	    return true;
	} else {
	    return false;
	}
    }
}
