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
 * Extended JFileChooser with additional features added, including workingDir
 * remembering and mustExist. Also, several improvements when used in save mode
 * instead of open mode.
 * 
 */
public class guiFileChooser extends JFileChooser {

    private static final long serialVersionUID = -107678864662204039L;

    /** Must the file selected by the user be the name of a file that exists? */
    private boolean d_mustExist;

    /**
     * Prompt and ask for confirmation if overwriting an existing file (save
     * mode only)?
     */
    private boolean d_promptOverwrite;

    /**
     * This allows the file chooser to create a missing path automatically when
     * saving.
     */
    private boolean d_allowPathCreate;

    /** This filter combines all supported filters. */
    private final CompositeFileFilter d_allSupportedTypesFilter = new CompositeFileFilter(
            Intl.intl("All Supported Types"));

    public guiFileChooser() {
        // default to must exist and prompt overwrite
        d_mustExist = true;
        d_promptOverwrite = true;
        d_allowPathCreate = true;
        // The chooser starts in the application's shared working directory; this goes through the
        // override below, which stores it back unchanged.
        String dir = Application.getApp().getWorkingDir();
        if (dir != null) {
            setCurrentDirectory(new File(dir));
        }
    }

    public guiFileChooser(FileFilter filter) {
        this();
        addChoosableFileFilter(filter);
    }

    public guiFileChooser(String extension, String description) {
        this();
        // add an extension FileFilter
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(extension);
        filter.setDescription(description);
        addChoosableFileFilter(filter);
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        super.setFileFilter(filter);
        // if an example file filter, update the extension
        if (filter instanceof ExampleFileFilter && getUI() instanceof BasicFileChooserUI) {
            BasicFileChooserUI ui = (BasicFileChooserUI) getUI();
            ExampleFileFilter eff = (ExampleFileFilter) filter;
            String[] filters = eff.getFilters();

            // update the extension
            String name = ui.getFileName();
            // The name is only changed when it is non-empty, the filter lists extensions and the
            // name does not already match the filter.
            if (!name.isEmpty() && filters.length > 0 && !eff.accept(new File(name))) {
                String[] split = FilenameManager.splitFilename(name);
                // Names with no stem or no extension are left as they are; for example "plan.txt"
                // with first extension "fds" becomes "plan.fds".
                if (!split[0].isEmpty() && !split[1].isEmpty()) {
                    // update the extension
                    name = split[0] + "." + filters[0];
                    ui.setFileName(name);
                }
            }
        }
    }

    /** Setting the current directory updates the working directory. */
    @Override
    public void setCurrentDirectory(File f) {
        setCurrentDirectory(f, true);
    }

    public void setCurrentDirectory(File f, boolean cwd) {
        super.setCurrentDirectory(f);
        // When cwd is false, browsing does not change the application's working directory.
        if (cwd && f != null) {
            Application.getApp().setWorkingDir(f.getPath());
        }
    }

    /**
     * Determine if the selected file must be an existing one. Only applies in
     * open mode.
     */
    public void setMustExist(boolean mustExist) {
        d_mustExist = mustExist;
    }

    public boolean getMustExist() {
        return d_mustExist;
    }

    /**
     * Set whether to ask for confirmation before overwriting an existing file
     * in save mode.
     */
    public void setPromptOverwrite(boolean promptOverwrite) {
        d_promptOverwrite = promptOverwrite;
    }

    public boolean getPromptOverwrite() {
        return d_promptOverwrite;
    }

    /**
     * This allows the file chooser to create a missing path automatically when
     * saving. If false, then an existing path becomes a requirement for saving.
     */
    public void setAllowPathCreate(boolean allowPathCreate) {
        d_allowPathCreate = allowPathCreate;
    }

    public boolean getAllowPathCreate() {
        return d_allowPathCreate;
    }

    /**
     * Return the full, canonical path + filename name of the file selected with
     * the file dialog box.
     */
    public String getFilename() {
        try {
            // getSelectedFile must be non-null here, or this throws a NullPointerException.
            return getSelectedFile().getCanonicalPath();
        } catch (IOException e) {
            // fall back to the absolute path
            return getSelectedFile().getAbsolutePath();
        }
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) {
        int option = super.showDialog(parent, approveButtonText);
        if (option == APPROVE_OPTION) {
            // On approval the working directory becomes the folder holding the chosen file, not
            // the last folder browsed.
            Application.getApp().setWorkingDir(getSelectedFile().getParent());
        }
        return option;
    }

    /** Verify the dialog's current contents and close the dialog. */
    @Override
    public void approveSelection() {
        File file = getSelectedFile();
        if (getDialogType() == SAVE_DIALOG) {
            // The extension is added before any existence check, so "plan" with filter "fds" is
            // tested as "plan.fds".
            file = addExtension(file);
            if (file.exists()) {
                if (!file.canWrite()) {
                    JOptionPane.showMessageDialog(this,
                            Intl.intl("File is read-only. Please choose another file name."), Intl.intl("Read-only"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (d_promptOverwrite) {
                    int option = JOptionPane.showOptionDialog(this, Intl.intl("File already exists. Overwrite?"),
                            Intl.intl("Overwrite existing file?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, null, null);
                    // A closed dialog returns CLOSED_OPTION, which is treated as "no". OK_OPTION
                    // has the same value as YES_OPTION, so Yes continues.
                    if (option != JOptionPane.OK_OPTION) {
                        // keep the file dialog open if the user does not
                        // wish to overwrite the existing file
                        return;
                    }
                }
            } else {
                // check that the filename is legal before attempting to
                // create a path from it

                if (!isFilenameLegal(file.getAbsolutePath())) {
                    JOptionPane.showMessageDialog(this,
                            Intl.intl("Cannot create the specified path because it contains any of the following illegal characters:"
                                    + "\n: * ? \" < > |"), Intl.intl("Illegal Characters"),
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // attempt to create the path for the file
                File path = file.getParentFile();
                if (!path.exists()) {
                    if (!getAllowPathCreate()) {
                        JOptionPane.showMessageDialog(this,
                                Intl.intl("The specified path does not exist. Please create the directory "
                                        + "or save to an existing directory."), Intl.intl("Directory does not exist"),
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    } else if (!path.mkdir()) {
                        JOptionPane.showMessageDialog(this,
                                Intl.intl("Could not create the specified path. Please enter a valid pathname where you have write access."),
                                Intl.intl("Could not create path"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }
            }
        } else if (getDialogType() == OPEN_DIALOG) {
            file = addExtension(file);
            if (d_mustExist && !file.exists()) {
                JOptionPane.showMessageDialog(this,
                        Intl.intl("Can't find selected file. Please select an existing file."),
                        Intl.intl("Can't find file"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
        // Each error path above returns early, which keeps the dialog open so the user can correct
        // the name.
        super.approveSelection();
    }

    /**
     * If the filter is an extension filter and the filename entered did not
     * have an extension, an extension is appended.
     */
    private File addExtension(File file) {
        FileFilter curFilter = getFileFilter();
        if (curFilter instanceof ExampleFileFilter) {
            String[] filters = ((ExampleFileFilter) curFilter).getFilters();
            if (filters != null && filters.length > 0) {
                // get the canonical path
                String name = null;
                try {
                    name = file.getCanonicalPath();
                } catch (IOException e) {
                    // fall back to the absolute path
                    name = file.getAbsolutePath();
                }
                // Any dot anywhere in the full path, including in a folder name, counts as having
                // an extension, so no extension is added in that case.
                if (name.indexOf('.') < 0) {
                    // filename is missing its extension, override
                    file = new File(name + "." + filters[0]);
                    setSelectedFile(file);
                }
            }
        }
        return file;
    }

    @Override
    public void resetChoosableFileFilters() {
        // remove all options from the combined list
        d_allSupportedTypesFilter.resetFilters();
        super.resetChoosableFileFilters();
    }

    @Override
    public void addChoosableFileFilter(FileFilter filter) {
        super.addChoosableFileFilter(filter);
        // The null check is needed because the JFileChooser super constructor can call this before
        // the field initializer has run. The accept-all filter is left out of the combined filter
        // so the combined filter does not accept every file.
        if (d_allSupportedTypesFilter != null && filter != getAcceptAllFileFilter()) {
            d_allSupportedTypesFilter.addFilter(filter);
        }
    }

    @Override
    public boolean removeChoosableFileFilter(FileFilter f) {
        boolean result = super.removeChoosableFileFilter(f);
        if (d_allSupportedTypesFilter != null) {
            d_allSupportedTypesFilter.removeFilter(f);
        }
        return result;
    }

    /**
     * Get the filter which will accept all types that are supported.
     */
    public CompositeFileFilter getAllSupportedTypesFilter() {
        return d_allSupportedTypesFilter;
    }

    public void setAllSupportedTypesFilterEnabled(boolean enabled) {
        // use the super methods so the combined filter is not added to itself
        if (enabled) {
            // The super method is called so the combined filter is not added to itself.
            super.addChoosableFileFilter(d_allSupportedTypesFilter);
            setFileFilter(d_allSupportedTypesFilter);
        } else {
            super.removeChoosableFileFilter(d_allSupportedTypesFilter);
        }
    }

    public void selectFirstAppropriateFilter(File f) {
        // select the first appropriate filter for the selected file
        FileFilter[] filters = getChoosableFileFilters();
        if (f == null || f.getName().isEmpty()) {
            // With no file name, a chooser still on the accept-all filter moves to the first
            // filter in the list; any other selection is kept.
            if (filters.length > 0 && getFileFilter().equals(getAcceptAllFileFilter())) {
                setFileFilter(filters[0]);
            }
            return;
        }
        for (int i = 0; i < filters.length; i++) {
            // The first filter in list order that accepts the file wins.
            if (filters[i].accept(f)) {
                setFileFilter(filters[i]);
                break;
            }
        }
    }

    private void prepareFilters() {
        if (isAcceptAllFileFilterUsed()) {
            setAcceptAllFileFilterUsed(true);
        }

        // pick a filter matching the selected file
        selectFirstAppropriateFilter(getSelectedFile());
    }

    @Override
    public int showOpenDialog(Component parent) throws HeadlessException {
        prepareFilters();

        return super.showOpenDialog(parent);
    }

    @Override
    public int showSaveDialog(Component parent) throws HeadlessException {
        prepareFilters();

        int result = super.showSaveDialog(parent);

        if (result == APPROVE_OPTION) {
            File selectedFile = super.getSelectedFile();
            FileFilter filter = getFileFilter();
            if (filter instanceof ExampleFileFilter) {
                ExampleFileFilter eff = (ExampleFileFilter) filter;
                // The save dialog fixes the extension a second time here, after closing, because
                // approveSelection's dot test can leave the name without one.
                setSelectedFile(eff.appendExtension(selectedFile));
            }
        }

        return result;
    }

    public static boolean isFilenameLegal(String filename) {
        // only allow the : character within the first two characters (drive
        // letter)
        if ((filename.lastIndexOf(':') < 2) && (filename.indexOf('*') < 0) && (filename.indexOf('?') < 0)
                && (filename.indexOf('"') < 0) && (filename.indexOf('<') < 0) && (filename.indexOf('>') < 0)
                && (filename.indexOf('|') < 0)) {
            return true;
        }
        return false;
    }

}
