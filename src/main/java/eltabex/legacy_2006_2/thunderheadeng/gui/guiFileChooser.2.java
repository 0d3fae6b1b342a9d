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
 * File chooser that remembers the application's working directory, checks save and open selections
 * before approving them, and keeps an "All Supported Types" filter built from every filter added.
 */
public class guiFileChooser extends JFileChooser {
    private static final long serialVersionUID = 5774484316535891628L;
    private boolean d_mustExist;
    private boolean d_promptOverwrite;
    private boolean d_allowPathCreate;
    /**
     * Built at field initialisation, so it is already non-null when the constructor's own filter
     * additions reach addChoosableFileFilter.
     */
    private final CompositeFileFilter d_allSupportedTypesFilter = new CompositeFileFilter("All Supported Types");

    public guiFileChooser() {
        d_mustExist = true;
        d_promptOverwrite = true;
        d_allowPathCreate = true;
        // Opens in the application's last working directory; a null directory leaves the Swing
        // default.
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
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(extension);
        filter.setDescription(description);
        addChoosableFileFilter(filter);
    }

    @Override
    public void setCurrentDirectory(File f) {
        super.setCurrentDirectory(f);
        if (f != null) {
            // Every directory change, including navigation inside the dialog, is written back as
            // the application's working directory.
            Application.getApp().setWorkingDir(f.getPath());
        }
    }
    public void setMustExist(boolean mustExist) { d_mustExist = mustExist; }
    public boolean getMustExist() { return d_mustExist; }
    public void setPromptOverwrite(boolean promptOverwrite) { d_promptOverwrite = promptOverwrite; }
    public boolean getPromptOverwrite() { return d_promptOverwrite; }
    public void setAllowPathCreate(boolean allowPathCreate) { d_allowPathCreate = allowPathCreate; }
    public boolean getAllowPathCreate() { return d_allowPathCreate; }

    /**
     * Falls back to the absolute path when the canonical path cannot be resolved, so an I/O error
     * never escapes to the caller.
     */
    public String getFilename() {
        try { return getSelectedFile().getCanonicalPath(); }
        catch (IOException e) { return getSelectedFile().getAbsolutePath(); }
    }

    public int showDialog(Component parent, String approveButtonText) {
        int option = super.showDialog(parent, approveButtonText);
        if (option == JFileChooser.APPROVE_OPTION) {
            // Save the last directory so that we can start in the same directory
            // next time user wants to browse.
            Application.getApp().setWorkingDir(getSelectedFile().getParent());
        }
        return option;
    }

    /**
     * Returning without calling super.approveSelection keeps the dialog open, so each rejected
     * case lets the user pick again.
     */
    public void approveSelection() {
        File file = getSelectedFile();

        if (getDialogType() == JFileChooser.SAVE_DIALOG) {
            // Save dialog
            file = addExtension(file);

            if (file.exists()) {
                // Selected file already exists; check if it is a read-only file
                if (!file.canWrite()) {
                    JOptionPane.showMessageDialog(
                            this,
                            "File is read-only. Please choose another file name.",
                            "Read-only",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Check if we should prompt the user about overwritting an
                // existing file
                if (d_promptOverwrite) {
                    int option =
                    JOptionPane.showOptionDialog(
                            this,
                            "File already exists. Overwrite?",
                            "Overwrite existing file?",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            null,
                            null);

                    // Closing the prompt or choosing No both count as a refusal and keep the
                    // dialog open.
                    if (option != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
            }
            else {
                // Selected file does not exist yet (it will be created when
                // the caller stores something in it).

                // First, check for illegal filename characters.
                if (!isFilenameLegal(file.getAbsolutePath())) {
                    JOptionPane.showMessageDialog(
                            this,
                            "Cannot create the specified path because it contains any of the following illegal characters:\n: * ? \" < > |",
                            "Illegal characters",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // Handle directories that don't already exist.
                File path = file.getParentFile();

                // Only one missing level is created: mkdir fails if more than the immediate parent
                // is absent, which shows the "could not create" message.
                if (!path.exists()) {
                    if (!getAllowPathCreate()) {
                        JOptionPane.showMessageDialog(
                                this,
                                "The specified path does not exist. Please create the directory or save to an existing directory.",
                                "Directory does not exist",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    else if (!path.mkdir()) {
                        JOptionPane.showMessageDialog(
                                this,
                                "Could not create the specified path. Please enter a valid pathname where you have write access.",
                                "Could not create path",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }
            }
        }
        else if (getDialogType() == JFileChooser.OPEN_DIALOG) {
            // Open dialog
            file = addExtension(file);

            // With setMustExist(false) an open dialog accepts names that do not exist yet.
            if (d_mustExist && !file.exists()) {
                JOptionPane.showMessageDialog(
                        this,
                        "Can't find selected file. Please select an existing file.",
                        "Can't find file", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }

        super.approveSelection();
    }

    /**
     * Appends the current filter's first extension when the path has no dot at all; other filter
     * types leave the file unchanged.
     */
    private File addExtension(File file) {
        FileFilter curFilter = getFileFilter();
        if (curFilter instanceof ExampleFileFilter) {
            String[] filters = ((ExampleFileFilter) curFilter).getFilters();
            if (filters != null && filters.length > 0) {
                String name = null;
                try { name = file.getCanonicalPath(); }
                catch (IOException e) { name = file.getAbsolutePath(); }
                // The dot test covers the whole path, so a dot in any directory name (e.g.
                // "C:\my.dir\model") also suppresses the extension.
                if (name.indexOf('.') < 0) {
                    file = new File(name + "." + filters[0]);
                    setSelectedFile(file);
                }
            }
        }
        return file;
    }

    @Override
    public void addChoosableFileFilter(FileFilter filter) {
        super.addChoosableFileFilter(filter);
        // The null check covers calls made during JFileChooser's own construction, which happen
        // before this field is initialised.
        if (d_allSupportedTypesFilter != null) {
            // The accept-all filter is kept out of the composite, since including it would make
            // "All Supported Types" accept every file.
            if (filter != getAcceptAllFileFilter()) {
                d_allSupportedTypesFilter.addFilter(filter);
            }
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

    public CompositeFileFilter getAllSupportedTypesFilter() {
        return d_allSupportedTypesFilter;
    }

    public void setAllSupportedTypesFilterEnabled(boolean enabled) {
        if (enabled) {
            // super is used so the composite is not added into itself through the overriding
            // addChoosableFileFilter.
            super.addChoosableFileFilter(d_allSupportedTypesFilter);
            setFileFilter(d_allSupportedTypesFilter);
        }
        else {
            super.removeChoosableFileFilter(d_allSupportedTypesFilter);
        }
    }

    /**
     * Picks the first choosable filter in list order that accepts the file; if none does, or f is
     * null, the current filter stays.
     */
    public void selectFirstAppropriateFilter(File f) {
        if (f != null) {
            FileFilter[] filters = getChoosableFileFilters();
            for (int m = 0; m < filters.length; m++) {
                if (filters[m].accept(f)) {
                    setFileFilter(filters[m]);
                    return;
                }
            }
        }

        // No appropriate filter found.
    }

    @Override
    public int showOpenDialog(Component parent) throws HeadlessException {
        selectFirstAppropriateFilter(getSelectedFile());
        return super.showOpenDialog(parent);
    }

    @Override
    public int showSaveDialog (Component parent) throws HeadlessException {
        selectFirstAppropriateFilter(getSelectedFile());
        int result = super.showSaveDialog(parent);
        // After approval, the active ExampleFileFilter may append its extension again to the
        // selected file.
        if (result == APPROVE_OPTION) {
            File selectedFile = super.getSelectedFile();
            FileFilter filter = getFileFilter();
            if (filter instanceof ExampleFileFilter) {
                ExampleFileFilter eff = (ExampleFileFilter) filter;
                setSelectedFile(eff.appendExtension(selectedFile));
            }
        }
        return result;
    }

    /**
     * @return <code>true</code> if filename does not contain any illegal file name characters.
     */
    public static boolean isFilenameLegal(String filename) {
        // Check for illegal file name characters.
        // The following characters are illegal in a file name:
        //   < > : " / \ | ? *
        if (filename.lastIndexOf(':') >= 2                                          // : in the wrong place
                || filename.indexOf('*') >= 0                   // *
                || filename.indexOf('?') >= 0                   // ?
                || filename.indexOf('"') >= 0                   // "
                || filename.indexOf('<') >= 0                   // <
                || filename.indexOf('>') >= 0                   // >
                || filename.indexOf('|') >= 0)                  // |
            return false;

        // No illegal characters were found.
        return true;
    }
}
