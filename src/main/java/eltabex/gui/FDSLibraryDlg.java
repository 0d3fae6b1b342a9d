package eltabex.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.stage.FileChooser;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.ALibraryDlg;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Dialog that allows users to create, load, and save libraries of objects and copy them to and from a model.
 */
public class FDSLibraryDlg extends ALibraryDlg<IPyroObject> {
    private static final long serialVersionUID = 6394989489998116704L;

    /** Composite retrievers for each type of object in the library. */
    private static final Map<Class<? extends IPyroObject>, IMgrRetriever<? extends IPyroObject>> s_retrievers =
            new HashMap<Class<? extends IPyroObject>, IMgrRetriever<? extends IPyroObject>>();

    private final PyroMod d_mediator;
    private final guiComboBox<IMgrRetriever<? extends IPyroObject>> d_libCB;

    // The full path to the current library
    private String d_currentLib = "";
    private PyroMod d_libModel = null;

    /**
     * Tells the dialog, for one category, which manager of a model holds the objects, the object
     * type, and an optional filter.
     */
    public static interface IMgrRetriever<T extends IPyroObject> {

        String getDescription();

        Composite<T> getManager(PyroMod model);

        Class<T> getType();

        Predicate<T> getFilter();
    }

    /**
     * Base for retrievers. Subclasses supply only getManager.
     */
    public static abstract class AMgrRetriever<T extends IPyroObject> implements IMgrRetriever<T> {

        private final Class<T> d_type;
        private final String d_desc;
        private final Predicate<T> d_filter;

        /**
         * @param desc The description to display in the menu
         * @param type The type of objects
         */
        public AMgrRetriever(String desc, Class<T> type) {
            // A null filter means every object of the type is listed and exported.
            this(desc, type, null);
        }

        /**
         * @param desc   The description to display in the menu
         * @param type   The type of objects
         * @param filter Filter applied to the objects, or null for none
         */
        public AMgrRetriever(String desc, Class<T> type, Predicate<T> filter) {
            this.d_desc = desc;
            this.d_filter = filter;

            this.d_type = type;
        }

        @Override
        public String getDescription() {
            return this.d_desc;
        }

        @Override
        public Class<T> getType() {
            return this.d_type;
        }

        @Override
        public Predicate<T> getFilter() {
            return this.d_filter;
        }
    }

    private static <T extends IPyroObject> void registerRetriever(IMgrRetriever<T> retriever) {
        // Retrievers are keyed by object type. Registering a second retriever for the same type
        // replaces the first.
        s_retrievers.put(retriever.getType(), retriever);
    }

    static {
        // Register materials
        registerRetriever(new AMgrRetriever<Material>(Intl.intl("Materials"), Material.class) {
            @Override
            public Composite getManager(PyroMod model) {
                return model.getMaterialMgr();
            }
        });
        // Register surfaces
        Predicate<Surface> surfFilter = new Predicate<Surface>() {
            @Override
            public boolean test(Surface o) {
                // Predefined surfaces are left out of both lists and of saved libraries.
                return !o.isPredefined();
            }
        };
        registerRetriever(new AMgrRetriever<Surface>(Intl.intl("Surfaces"), Surface.class, surfFilter) {
            @Override
            public Composite getManager(PyroMod model) {
                return model.getSurfaceMgr();
            }
        });
        // Register reactions
        registerRetriever(new AMgrRetriever<Reaction>(Intl.intl("Gas-phase Reactions"), Reaction.class) {
            @Override
            public Composite getManager(PyroMod model) {
                return model.getReactions();
            }
        });
        // Register smoke linking models
        registerRetriever(new AMgrRetriever<SmokeLinkModel>(Intl.intl("Smoke Detector Models"), SmokeLinkModel.class) {
            @Override
            public Composite getManager(PyroMod model) {
                return model.getSmokeLinkModels();
            }
        });
        // Register heat linking models
        registerRetriever(new AMgrRetriever<HeatLinkModel>(Intl.intl("Heat Detector Models"), HeatLinkModel.class) {
            @Override
            public Composite getManager(PyroMod model) {
                return model.getHeatLinkModels();
            }
        });
        // Register sprinkler linking models
        registerRetriever(
                new AMgrRetriever<SprinklerLinkModel>(Intl.intl("Sprinkler Link Models"), SprinklerLinkModel.class) {
                    @Override
                    public Composite getManager(PyroMod model) {
                        return model.getSprinklerLinkModels();
                    }
                });
        // Register spray models
        registerRetriever(new AMgrRetriever<SprayModel>(Intl.intl("Spray Models"), SprayModel.class) {
            @Override
            public Composite getManager(PyroMod model) {
                return model.getSprayModels();
            }
        });
        // Register particles
        registerRetriever(new AMgrRetriever<Particle>(Intl.intl("Particles"), Particle.class) {
            @Override
            public Composite getManager(PyroMod model) {
                return model.getPartList();
            }
        });
        // Register species
        registerRetriever(new AMgrRetriever<ExSpec>(Intl.intl("Species"), ExSpec.class) {
            @Override
            public Composite getManager(PyroMod model) {
                return model.getExSpecList();
            }
        });
    }

    /**
     * Constructs a new dialog with the passed owner.
     */
    public FDSLibraryDlg(JFrame owner, Class<? extends IPyroObject> defLibType) {
        super(owner, Intl.intl("EltaBex Libraries"));

        /* Connect to the mediator */
        this.d_mediator = EltaBex.getApp().getMediator();

        /* Replace window listeners with one specific to this dialog */
        WindowListener listeners[] = this.getWindowListeners();
        // Drop the listeners the base dialog installed, so that closing the window goes only
        // through CloseListener.
        for (int i = 0; i < listeners.length; i++) {
            this.removeWindowListener(listeners[i]);
        }
        this.addWindowListener(new CloseListener());

        // Create the library combobox
        this.d_libCB = new guiComboBox<IMgrRetriever<? extends IPyroObject>>();
        this.d_libCB.setRenderer(new RetrieverRenderer());
        this.d_libCB.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                updateLibSelection();
            }
        });

        // Create the category selector for this dialog
        guiPanel mainPanel = this.getDialogPane();
        GridBagUtil.add(mainPanel, new guiLabel(Intl.intl("Category:")), 0, 0, 1, 1, 0, 0, 6, 6, 0, 0, 0, 17);
        GridBagUtil.add(mainPanel, this.d_libCB, 1, 0, 1, 1, 0, 0, 6, 0, 0, 0, 0, 17);
        GridBagUtil.add(mainPanel, new JSeparator(SwingConstants.HORIZONTAL), 0, 1, 10, 1, 0, 0, 6, 0, 2, 1, 0, 17);

        /* Finish constructing GUI */
        init();

        // Set the library combobox
        Collection<IMgrRetriever<? extends IPyroObject>> retrievers =
                theUtil.sort(new ANameSorter<IMgrRetriever<? extends IPyroObject>>() {
                    @Override
                    protected String getName(IMgrRetriever<? extends IPyroObject> o) {
                        return o.getDescription();
                    }
                }, s_retrievers.values());
        this.d_libCB.setItems(retrievers);
        if (defLibType != null) {
            this.d_libCB.setSelectedItem(s_retrievers.get(defLibType));
        } else {
            // With no requested type, the first category in description order is shown.
            this.d_libCB.setSelectedIndex(0);
        }
        // Refresh explicitly, so both lists are filled even when setting the selection fires no
        // item event.
        updateLibSelection();
    }

    private void updateLibSelection() {
        loadList(this.d_mediator, this.d_modelObjs);
        loadList(this.d_libModel, this.d_libObjs);
    }

    /**
     * Resolves the manager for the category currently selected in the combo box, so its result
     * changes when the selection changes.
     */
    private Composite getManager(PyroMod model) {
        return ((IMgrRetriever) this.d_libCB.getSelectedItem()).getManager(model);
    }

    private Predicate<? extends IPyroObject> getFilter() {
        return ((IMgrRetriever) this.d_libCB.getSelectedItem()).getFilter();
    }

    private class CloseListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            FDSLibraryDlg.this.d_status = 8;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (!visible) { // Closing library
            // If the user cancels the save prompt, the dialog stays open and the hide is not
            // passed on.
            if (!checkSaveNewLib()) {
                return;
            }

            /* Reset the last library information */
            PyroPrefs.set(PyroPrefs.PREF_LASTLIBRARY, this.d_currentLib, true);
        }
        super.setVisible(visible);
    }

    /*****************************************************************************************
     * METHODS
     ****************************************************************************************/

    /* UI */
    /** Initialize the users interface */
    private boolean init() {
        String prefLib = PyroPrefs.getString(PyroPrefs.PREF_LASTLIBRARY);
        List<String> libsToTry = new ArrayList<String>();
        libsToTry.add(prefLib);
        // Skip the default when it is the same path, so it is not tried twice.
        if (!prefLib.equals(PyroPrefs.PREF_LASTLIBRARY.defVal)) {
            libsToTry.add(PyroPrefs.PREF_LASTLIBRARY.defVal);
        }
        for (String lib : libsToTry) {
            if (loadLibraryModelFromFile(lib, false)) {
                setCurrentLibrary(lib);
                return true;
            }
        }

        // Couldn't open a library, so create an empty one and don't prompt to save
        createLibrary();
        // A fresh empty library made at startup has no changes worth saving, so closing does not
        // prompt.
        this.d_libUnsaved = false;
        return true;
    }

    /**
     * Sets the current library to be the given path and updates the UI accordingly.
     * 
     * @param lib The path to the new library.
     */
    private void setCurrentLibrary(String lib) {
        this.d_currentLib = lib;
        File f = new File(this.d_currentLib);
        EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), f);
        String libLabel = String.format(Intl.intl("Library: ...%s"), f.getName());
        String fullLabel = String.format(Intl.intl("Library: %s"), f.getAbsolutePath());
        this.d_libLbl.setText(libLabel);
        this.d_libLbl.setToolTipText(fullLabel);
    }

    /**
     * Creates a new empty library model, after offering to save unsaved changes to the current one.
     */
    public void createLibrary() {
        // If the user cancels saving the current library, it is kept unchanged.
        if (!checkSaveNewLib()) {
            return;
        }

        // Create a new model
        this.d_libModel = new PyroMod();
        // A library created by the user starts unsaved, so it is offered for saving before it is
        // replaced or closed.
        this.d_libUnsaved = true;

        // Set the current library
        setCurrentLibrary("untitled.fds");

        // Load the objects into the UI
        if (this.d_libCB.getSelectedItem() != null) {
            loadList(this.d_libModel, this.d_libObjs);
        }
    }

    /** Reloads the library objects list from the library model */
    protected void loadLibraryUI() {
        loadList(this.d_libModel, this.d_libObjs);
    }

    protected boolean loadLibraryModel() {
        // Check to save before loading a new file in, and return false if we are cancelling
        if (!checkSaveNewLib()) {
            return false;
        }

        guiJFXFileChooser chooser =
                new guiJFXFileChooser(this.d_currentLib != null ? this.d_currentLib : null,
                        this.d_currentLib != null ? this.d_currentLib : PyroPrefs.get(PyroPrefs.LastFDSDatabaseDirProp), null,
                        false, false, true,
                        new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_FDS6_DATABASE });
        File f = chooser.showOpenDialog();
        if (f == null) { // User cancelled
            return false;
        }

        // Save last directory
        PyroPrefs.set(PyroPrefs.LastFDSDatabaseDirProp, f.getParent());
        if (loadLibraryModelFromFile(f.getAbsolutePath(), true)) {
            setCurrentLibrary(f.getAbsolutePath());
        } else {
            JOptionPane.showMessageDialog(this, String.format(Intl.intl("The file \"%s\" could not be read."),
                    f.getAbsolutePath()));
            return false;
        }

        return true;
    }

    /**
     * Returns true only if the file parsed without an exception. Warnings are shown only when
     * requested, which keeps the silent startup load quiet.
     */
    public boolean loadLibraryModelFromFile(String filename, boolean showWarnings) {
        // Save the directory of the file for later
        EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), new File(filename));

        try {
            // Parse into a new model, so objects from the previously loaded library are not mixed
            // in.
            PyroMod libModel = new PyroMod();

            // Read in the library file object list
            FDSParser parser = FDS.newParser(6);
            FDSParseResult result = parser.parseFile(filename, libModel);
            this.d_libModel = libModel;

            if (showWarnings) {
                result.warningReport.showWarnings(this, false);
            }
            // A freshly read library matches its file, so it needs no save prompt.
            this.d_libUnsaved = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Save the current library to file.
     * 
     * @return True iff the library was successfully saved.
     */
    public boolean saveLibrary() {
        // Save the library to file
        Collection<IPyroObject> toExport = new ArrayList<IPyroObject>();
        // Every category is exported, not just the one shown, each with its own filter applied. A
        // library saved while viewing one category therefore keeps all the others.
        for (IMgrRetriever retriever : s_retrievers.values()) {
            toExport.addAll(getObjects(this.d_libModel, retriever));
        }
        File newLibFile = Actions.exportToFile(this, new File(this.d_currentLib), this.d_libModel, toExport,
                PyroPrefs.LastFDSDatabaseDirProp.key.toString());
        // A null file means the export was cancelled or failed. The current path and unsaved flag
        // are then left untouched.
        if (newLibFile == null) {
            return false;
        }
        // The export may have been written under a new name, so the label and remembered path
        // follow the returned file.
        setCurrentLibrary(newLibFile.getAbsolutePath());
        this.d_libUnsaved = false;
        return true;
    }

    /* MODEL/DATA ACCESS */

    /** Copies selected library objects to model */
    protected void loadFromLibrary() {
        Application.getApp().beginWaitCursor();
        // Copying into the model does not touch the library's unsaved flag.
        copyListSelection(this.d_libObjs, this.d_modelObjs, this.d_libModel, this.d_mediator);
        Application.getApp().endWaitCursor();
    }

    /** Copies selected model objects to library */
    protected void saveToLibrary() {
        Application.getApp().beginWaitCursor();
        // The library is marked unsaved only when the copy reports success. The model side is
        // never tracked here.
        boolean changed = copyListSelection(this.d_modelObjs, this.d_libObjs, this.d_mediator, this.d_libModel);
        if (changed) {
            this.d_libUnsaved = true;
        }
        Application.getApp().endWaitCursor();
    }

    /** Removes selected model objects */
    protected void deleteModObjs() {
        deleteObjs(this.d_modelObjs, this.d_mediator);
    }

    /** Remove selected library objects */
    protected void deleteLibObjs() {
        if (deleteObjs(this.d_libObjs, this.d_libModel)) {
            this.d_libUnsaved = true;
        }
    }

    /**
     * Deletes the selected objects in the passed JList from the passed domain.
     * 
     * @param jlist  The JList whose selected values will be deleted.
     * @param domain The domain whose objects will be deleted.
     */
    private boolean deleteObjs(JList<IPyroObject> jlist, PyroMod domain) {
        // Grab the selected objects to delete
        List<IPyroObject> objs = jlist.getSelectedValuesList();
        if (objs.isEmpty()) {
            return false;
        }

        // Delete them
        Task t = Actions.getDeleteTask(domain, objs);
        // No delete task means nothing was removed. The list is then left as is and the caller
        // does not mark the library unsaved.
        if (t == null) {
            return false;
        }
        // The delete runs through the domain's own task manager rather than by editing the manager
        // directly.
        domain.getTaskManager().exec(t, Intl.intl("Delete Objects"));

        // Refresh the list
        loadList(domain, jlist);

        // Preserve the selection
        preserveSelection(objs, jlist, getManager(domain));
        return true;
    }

    /**
     * Preserve the selection after a list load
     * 
     * @param lastSelectedObjs Objects that should be selected after this operation
     * @param jlist            The UI list being modified
     * @param mgr              Manager containing these objects
     */
    private void preserveSelection(Collection<? extends IPyroObject> lastSelectedObjs, JList<IPyroObject> jlist,
            Composite<? extends IPyroObject> mgr) {
        List<Integer> selIxes = new ArrayList<Integer>();
        // Clear first, so that nothing from the previous selection remains alongside the new
        // indices.
        jlist.clearSelection();
        // Only objects still held in the manager, at any depth, are reselected. After a delete
        // this leaves out the removed ones.
        for (IPyroObject lastSelected : lastSelectedObjs) {
            if (mgr.containsDeep(lastSelected)) {
                selIxes.add(indexOf(jlist, lastSelected));
            }
        }
        jlist.setSelectedIndices(theUtil.toIntArray(selIxes));
    }

    /** Returns the index of the passed object in the jlist, or -1. */
    private int indexOf(JList<IPyroObject> jlist, IPyroObject obj) {
        for (int i = 0; i < jlist.getModel().getSize(); i++) {
            // Compares by reference, because the selection must point at the exact instance held
            // by the manager.
            if (jlist.getModel().getElementAt(i) == obj) {
                return i;
            }
        }
        return -1;
    }

    private static <T extends IPyroObject> Collection<T> getObjects(PyroMod domain, IMgrRetriever<T> retriever) {
        Composite<T> mgr = retriever.getManager(domain);
        Predicate<T> filter = retriever.getFilter();
        // Apply the retriever's filter when it has one; otherwise take every object of the type
        // found at any depth.
        Collection<T> objs = filter != null ? mgr.flatten(retriever.getType(), filter) : mgr.flatten(retriever.getType());
        // Lists are shown in sorted order, whatever order the manager holds them in.
        return Util.sort(objs);
    }

    /**
     * Always uses the category currently selected in the combo box.
     */
    private void loadList(PyroMod domain, JList<IPyroObject> list) {
        list.setListData(theUtil
                .toArray(getObjects(domain, (IMgrRetriever) this.d_libCB.getSelectedItem()), IPyroObject.class));
    }

    /**
     * Uses an identity-based linked set, so list order is kept and objects are told apart by
     * reference rather than equals().
     */
    private Set<? extends IPyroObject> getListContents(JList<IPyroObject> list) {
        Set<IPyroObject> objs = new LinkedIdentityHashSet<IPyroObject>();

        // Grab the objects
        ListModel model = list.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            objs.add((IPyroObject) model.getElementAt(i));
        }

        return objs;
    }

    /**
     * Copies selected objects in the source list to the target list.
     * 
     * @return False iff the transfer failed.
     */
    public boolean copyListSelection(JList<IPyroObject> jlistBeingCopied, JList<IPyroObject> jlistCopiedTo,
            PyroMod containerBeingCopied, PyroMod containerCopiedTo) {

        // Record the previous state (before the copy) of the target list
        Set<? extends IPyroObject> oldListVals = getListContents(jlistCopiedTo);

        // Do the actual copy and re-load the list
        List<IPyroObject> objsToCopy = jlistBeingCopied.getSelectedValuesList();
        // An empty selection counts as success, and nothing is transferred or reloaded.
        if (objsToCopy.isEmpty()) {
            return true;
        }
        try {
            Actions.doTransfer(containerBeingCopied, containerCopiedTo, objsToCopy);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        loadList(containerCopiedTo, jlistCopiedTo);

        // Now select the objects that were just copied
        Set<? extends IPyroObject> newListVals = getListContents(jlistCopiedTo);
        // Drop everything that was already in the target list before the transfer, so only the
        // newly created copies get selected. The set compares by identity, so an existing object
        // with an equal name or value is still treated as old.
        newListVals.removeAll(oldListVals);
        preserveSelection(newListVals, jlistCopiedTo, getManager(containerCopiedTo));

        return true;
    }

    /*****************************************************************************************
     * RENDERING
     ****************************************************************************************
     * 
     * The following classes are used to render the GUI.
     */

    // RENDERERS
    private class RetrieverRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = -4364493595770278351L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Items in the category combo box are always retrievers, shown by their description.
            IMgrRetriever obj = (IMgrRetriever) value;
            this.setText(obj.getDescription());

            return this;
        }
    }

    /**
     * Library and model objects are shown by their names.
     */
    protected void decorateCells(ALibraryDlg.ManagerRenderer r, JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        IPyroObject obj = (IPyroObject) value;
        r.setText(Util.getName(obj));
    }
}
