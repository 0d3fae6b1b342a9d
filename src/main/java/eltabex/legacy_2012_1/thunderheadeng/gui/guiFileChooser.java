package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.io.CompositeFileFilter;
import eltabex.legacy_2012_1.thunderheadeng.io.ExampleFileFilter;
import eltabex.legacy_2012_1.thunderheadeng.io.FilenameManager;

import thunderheadeng.gui.Application;

/**
 * Extends JFileChooser to save state data and provide additional error checking
 * for selected files.
 */
public class guiFileChooser extends JFileChooser {
    private static final long serialVersionUID = -107678864662204039L;
    // True iff the selected file must exist in OPEN_DIALOG mode
    private boolean d_mustExist;
    // True iff the filechooser should ask before overwriting an existing file in SAVE_DIALOG mode
    private boolean d_promptOverwrite;
    // True iff the filechooser may create a nonexistent parent directory in SAVE_DIALOG mode
    private boolean d_allowPathCreate;
    // A filter that represents all supported filetypes
    private final CompositeFileFilter d_allSupportedTypesFilter;

    /**
     * Default constructor; initializes state data.
     */
    public guiFileChooser() {
        super();

        // Must be created before anything below can add filters; filters added earlier, from the
        // superclass constructor, are not recorded in it.
        d_allSupportedTypesFilter = new CompositeFileFilter(Intl.intl("All Supported Types"));

        d_mustExist = true;
        d_promptOverwrite = true;
        d_allowPathCreate = true;

        // set working dir
        String dir = Application.getApp().getWorkingDir();
        if (dir != null) {
            // Goes through the overriding setCurrentDirectory, so it writes the same directory
            // back as the application's working dir.
            setCurrentDirectory(new File(dir));
        }
    }

    /**
     * Convenience constructor. Calls base class constructor and adds the given FileFilter.
     *
     * @param filter a file filter
     */
    public guiFileChooser(final FileFilter filter) {
        this();
        addChoosableFileFilter(filter);
    }

    /**
     * Convenience constructor. Calls base class constructor and adds a FileFilter with the given extension and description.
     *
     * @param extension the allowed extension
     * @param description the filter description
     */
    public guiFileChooser(final String extension, final String description) {
        this();

        ExampleFileFilter filter;
        filter = new ExampleFileFilter();
        filter.addExtension(extension);
        filter.setDescription(description);

        addChoosableFileFilter(filter);
    }

    /**
     * Sets the file filter. If the filename shown in the dialog is not accepted by the given ExampleFileFilter and has both a name
     * and an extension, its extension is replaced by the first extension of the filter.
     *
     * @param f the Filefilter
     */
    @Override
    public void setFileFilter(final FileFilter f) {
        super.setFileFilter(f);

        // Only BasicFileChooserUI exposes the typed-in filename, so with other look-and-feel UIs
        // the name is left untouched.
        if (f instanceof ExampleFileFilter && this.getUI() instanceof BasicFileChooserUI) {
            BasicFileChooserUI ui = (BasicFileChooserUI) this.getUI();
            ExampleFileFilter eff = (ExampleFileFilter) f;
            String[] filters = eff.getFilters();

            String name = ui.getFileName();
            // A name already accepted by the new filter is kept; filters[0] is the filter's
            // primary extension.
            if (!name.isEmpty() && filters.length > 0 && !eff.accept(new File(name))) {
                String[] split = FilenameManager.splitFilename(name);

                // Replaces only when both base and extension exist, e.g. "plan.txt" becomes
                // "plan.fds" for a filter whose first extension is "fds"; "plan" or ".txt" are
                // left as typed.
                if (!split[0].isEmpty() && !split[1].isEmpty()) {
                    name = split[0] + "." + filters[0];
                    ui.setFileName(name);
                }
            }
        }
    }

    /**
     * Sets current directory and stores the path in working directory
     */
    @Override
    public void setCurrentDirectory(final File f) {
        setCurrentDirectory(f, true);
    }

    /**
     * Sets current directory and optionally stores the path in working directory
     * 
     * @param f
     *            the directory
     * @param cwd
     *            whether the current working directory should be updated with f
     */
    public void setCurrentDirectory(final File f, final boolean cwd) {
        // The superclass accepts null and picks its default directory, but null is never stored as
        // the working dir.
        super.setCurrentDirectory(f);

        // store working dir
        if (cwd && f != null) {
            Application.getApp().setWorkingDir(f.getPath());
        }
    }

    /**
     * Sets whether only existing files are allowed to be selected in an "open" dialog. (In a "save" dialog all filepaths are allowed if
     * {@link #getAllowPathCreate()} returns true.).
     *
     * @param flag true if only existing files are allowed to be selected
     * @see #getMustExist
     * @see #setAllowPathCreate
     */
    public void setMustExist(final boolean flag) {

        this.d_mustExist = flag;
    }

    /**
     * Returns whether only existing files are allowed to be selected in an "open" dialog.
     *
     * @return true if only existing files are allowed to be selected
     * @see #setMustExist
     * @see #getAllowPathCreate
     */
    public boolean getMustExist() {

        return this.d_mustExist;
    }

    /**
     * True iff the file chooser should prompt the user to overwrite existing files when doing SAVE_DIALOG.
     *
     * @param b true to ask before overwriting
     */
    public void setPromptOverwrite(final boolean b) {
        this.d_promptOverwrite = b;
    }

    /**
     * Returns whether a dialog should ask for confirmation before overwriting existing files; the default is true.
     *
     * @return true if the user is asked before overwriting
     */
    public boolean getPromptOverwrite() {
        return this.d_promptOverwrite;
    }

    /**
     * Sets whether the user is allowed to create non-existent paths.
     *
     * @param b true to allow creating non-existent paths
     */
    public void setAllowPathCreate(final boolean b) {
        this.d_allowPathCreate = b;
    }

    /**
     * Returns whether the user is allowed to create non-existent paths.
     *
     * @return true if the user is allowed to create non-existent paths
     */
    public boolean getAllowPathCreate() {
        return this.d_allowPathCreate;
    }

    /**
     * Gets the full path of a file.
     * 
     * @return the Canonical path to the current selected file
     */
    public String getFilename() {
        try {
            // Throws NullPointerException when no file is selected; the caller must call this only
            // after a selection.
            return getSelectedFile().getCanonicalPath();
        } catch (IOException e) {
            // Canonical resolution can fail on I/O errors, so the absolute, unresolved path is
            // returned instead.
            return getSelectedFile().getAbsolutePath();
        }
    }

    @Override
    public int showDialog(final Component parent, final String approveButtonText) {

        int option = super.showDialog(parent, approveButtonText);

        // store working dir
        if (option == APPROVE_OPTION) {
            // Stores the parent of the chosen file, not the directory the dialog was last showing;
            // a file without a parent stores null.
            Application.getApp().setWorkingDir(getSelectedFile().getParent());
        }

        return option;
    }

    @Override
    public void approveSelection() {
        int option;
        // Get the selected file.
        File file = getSelectedFile();

        // Save dialog
        if (getDialogType() == SAVE_DIALOG) {
            // Append extension if necessary.
            file = addExtension(file);
            // addExtension also sets the new file as selected, so the checks below and the
            // superclass see the same name that will be returned.
            if (file.exists()) {
                // Check if it is writable
                if (!file.canWrite()) {
                    JOptionPane.showMessageDialog(this, Intl.intl("File is read-only. Please choose another file name."),
                            Intl.intl("Read-only"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // The read-only check runs first, so no overwrite prompt is shown for a file that
                // could not be written anyway.
                if (this.d_promptOverwrite) {
                    // If the file exists, ask before overwriting.
                    option = JOptionPane.showOptionDialog(this, Intl.intl("File already exists. Overwrite?"), Intl.intl("Overwrite existing file?"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, null, null);
                    if (option != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
            }
            else {
                if (!isFilenameLegal(file.getAbsolutePath())) {
                    JOptionPane.showMessageDialog(this, Intl.intl("Cannot create the specified path because it contains any of the following illegal characters:\n: * ? \" < > |"), Intl.intl("Illegal Characters"),
                        JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // Check path; create if nonexistent
                final File path = file.getParentFile();

                // getParentFile is called on an absolute path, which usually has a parent; a bare
                // root would give null here.
                if (!path.exists()) {
                    final boolean allow = getAllowPathCreate();

                    // User is not allowed to create non-existent dirs
                    if (!allow) {
                        JOptionPane.showMessageDialog(this,
                            Intl.intl("The specified path does not exist. Please create the directory or save to an existing directory."),
                            Intl.intl("Directory does not exist"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    // Create the missing directory
                    if (!path.mkdir()) {
                        JOptionPane.showMessageDialog(this,
                            Intl.intl("Could not create the specified path. Please enter a valid pathname where you have write access."),
                            Intl.intl("Could not create path"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }

            }
        }
        // Open dialog
        else if (getDialogType() == OPEN_DIALOG) {
            // The extension is added before the existence check, so typing "model" can open an
            // existing "model.fds".
            file = addExtension(file);

            if (this.d_mustExist && !file.exists()) {
                JOptionPane.showMessageDialog(this,
                    Intl.intl("Can't find selected file. Please select an existing file."),
                    Intl.intl("Can't find file"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }

        }

        // Pass the call to the superclass.
        super.approveSelection();
    }

    /**
     * Adds extension, depending on the selected filter. If a filename with an extension has been entered, the original selected
     * File is returned. Else, extension is added (or appended to) the File, a new File is set as selected and returned.
     * 
     * @param file the selected file
     * @return the file, with the filter's extension if it had none
     */
    private File addExtension(File file) {
        FileFilter curFilter = getFileFilter();

        if (curFilter instanceof ExampleFileFilter) {
            String[] filters = ((ExampleFileFilter) curFilter).getFilters();
            if (filters != null && filters.length > 0) {
                String name = null;

                try {
                    name = file.getCanonicalPath();
                } catch (IOException e) {
                    name = file.getAbsolutePath();
                }

                // Only a dot in the file name itself counts, so a name inside a directory such as
                // "dir.v2" still gets the extension if the file name has none.
                if (new File(name).getName().indexOf('.') < 0) {
                    // Add 'official' extension, i.e. the first one specified in
                    // the list.
                    file = new File(name + "." + filters[0]);
                    setSelectedFile(file);
                }
            }
        }

        // Return resulting file
        return file;
    }

    @Override
    public void resetChoosableFileFilters() {
        // Cleared first so the composite does not keep filters the superclass is about to drop.
        this.d_allSupportedTypesFilter.resetFilters();
        super.resetChoosableFileFilters();
    }

    @Override
    public void addChoosableFileFilter(final FileFilter filter) {
        super.addChoosableFileFilter(filter);

        // The null check is needed because JFileChooser's own constructor adds the accept-all
        // filter through this override before this class's fields are set, so
        // d_allSupportedTypesFilter is still null then. The accept-all filter is kept out of the
        // composite so it does not make the composite accept every file.
        if (this.d_allSupportedTypesFilter != null && filter != getAcceptAllFileFilter()) {
            this.d_allSupportedTypesFilter.addFilter(filter);
        }
    }

    @Override
    public boolean removeChoosableFileFilter(final FileFilter f) {
        boolean result = super.removeChoosableFileFilter(f);

        // Same null guard as in addChoosableFileFilter, since the superclass constructor may call
        // this before the field is assigned.
        if (this.d_allSupportedTypesFilter != null) {
            this.d_allSupportedTypesFilter.removeFilter(f);
        }

        return result;
    }

    /**
     * Returns a filter that accepts all types of files accepted by other filters.
     * 
     * @return the all-supported-types filter
     */
    public CompositeFileFilter getAllSupportedTypesFilter() {
        return this.d_allSupportedTypesFilter;
    }

    /**
     * This method enables or disables the all-supported-types filter. When enabled, the filter is added to the list and selected as
     * the current filter; when disabled, it is removed from the list.
     * 
     * @param enableIt true to enable the filter
     */
    public void setAllSupportedTypesFilterEnabled(final boolean enableIt) {

        // Add filter to list
        if (enableIt) {
            // Add the filter to the list
            super.addChoosableFileFilter(this.d_allSupportedTypesFilter);

            // Set it also as the selected filter
            setFileFilter(this.d_allSupportedTypesFilter);
        }
        else {
            // Remove the filter from list
            super.removeChoosableFileFilter(this.d_allSupportedTypesFilter);
        }
    }

    /**
     * Checks current filters and sets the file filter to the first one appropriate to given file.
     * 
     * If given file is null or has an empty name and the current filter is the accept-all filter, the filter is set to the first
     * one. If given file is non-empty, does nothing if no filter is appropriate.
     * 
     * @param f the file to match
     */
    public void selectFirstAppropriateFilter(final File f) {
        // Get current filters
        FileFilter[] filters = getChoosableFileFilters();

        if (f == null || f.getName().isEmpty()) {
            // When no file is given, the first listed filter replaces the accept-all filter, but a
            // filter the caller already picked is left alone.
            if (filters.length > 0 && getFileFilter().equals(getAcceptAllFileFilter())) {
                setFileFilter(filters[0]);
            }

            return;
        }

        // Set the filter (or don't change it) depending on whether the filter
        // accepts it
        for (int m = 0; m < filters.length; m++) {
            // The first accepting filter in list order wins, so the order filters were added
            // decides which one is chosen when several match.
            if (filters[m].accept(f)) {
                setFileFilter(filters[m]);
                return;
            }
        }
    }

    /**
     * Selects first appropriate filter for the selected file
     */
    private void prepareFilters() {

        // Re-apply the accept-all filter if it is in use
        if (isAcceptAllFileFilterUsed()) {
            // Setting it again puts the accept-all filter back into the list after
            // resetChoosableFileFilters or other removals, keeping its position consistent.
            setAcceptAllFileFilterUsed(true);
        }

        // Displays the first filter that's appropriate for the given filename
        selectFirstAppropriateFilter(getSelectedFile());
    }

    @Override
    public int showOpenDialog(final Component parent) throws HeadlessException {
        prepareFilters();
        return super.showOpenDialog(parent);
    }

    @Override
    public int showSaveDialog(final Component parent) throws HeadlessException {
        prepareFilters();

        // Get the user's feedback
        int result = super.showSaveDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = super.getSelectedFile();

            // Append filter to file if necessary
            FileFilter filter = getFileFilter();
            if (filter instanceof ExampleFileFilter) {
                ExampleFileFilter ff = (ExampleFileFilter)filter;
                // This runs after approveSelection, so a file approved with no extension gets the
                // filter's extension again through the filter's own rule.
                selectedFile = ff.appendExtension(selectedFile);

                // Update the file-chooser's dialog with the new filename
                setSelectedFile(selectedFile);
            }
        }

        return result;
    }


    /**
     * Returns true iff the given path contains none of the characters * ? " < > | and no colon other than a drive separator.
     *
     * @param filename the path to check
     * @return true if the path has no illegal characters
     */
    public static boolean isFilenameLegal(final String filename) {
        // The colon test uses lastIndexOf, so any colon at index 0 or 1 passes; "C:\a" (colon at
        // 1) is legal, but "C:\a:b" fails because its last colon is further in. Note -1 (no colon)
        // also passes.
        if (filename.lastIndexOf(':') < 2 && filename.indexOf('*') < 0 && filename.indexOf('?') < 0 && filename.indexOf('\"') < 0 && filename.indexOf('<') < 0 && filename.indexOf('>') < 0 && filename.indexOf('|') < 0) {
            return true;
        }
        return false;
    }
}
