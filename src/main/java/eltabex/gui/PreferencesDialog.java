/*
 * Presents the application preferences as a tabbed dialog of five panels, each of which copies
 * current values from the preference stores and the application into its controls in loadData and
 * writes them back in saveData. The constructor builds the panels in a fixed order into an
 * insertion-ordered map and calls loadValues once, after every panel exists. saveData pauses
 * mediator updates, lets each panel write its values and optionally hand back (description, Task)
 * pairs through a callback, calls superSavePreferences, runs any collected tasks as one task or
 * one composite, then resumes updates. ExeFileChooserPanel manages executable paths and detects
 * the FDS version on a worker thread, posting label changes back to the event thread.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;

import eltabex.FDSVersion;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.Version;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.tasks.ReplaceRefTask;
import eltabex.gui.actions.PyroActionMap;
import eltabex.io.fds.FDSRenderProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.gui.ToolPrefsPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Dialog providing access to the application preferences, grouped into tabs.
 * Includes the ability to modify the locations of the FDS and Smokeview
 * executables.
 */
public class PreferencesDialog extends guiDialog {
    private static final long serialVersionUID = -6104217703945371899L;

    /**
     * Panels keyed by tab. The LinkedHashMap keeps insertion order, so loadValues and saveData
     * visit panels in the order they were added: EltaBex, Record View, FDS, Results, Rendering.
     */
    private final Map<Tabs, PrefsPanel> d_tabPanels;

    /**
     * Mediator taken from the running application; saveData uses it to pause and resume updates
     * and to run collected tasks, and FDSPanel receives it to read and change the model's raster
     * options.
     */
    private final PyroMod d_pyroMod;

    /**
     * Sets up the dialog.
     */
    public PreferencesDialog(Supplier<IPropertySet> getRenderDefault, Supplier<IPropertySet> getRenderPref,
            Supplier<IPropertySet> getRenderComp) {
        // Delegates to the full constructor with the ELTABEX tab selected initially.
        this(getRenderDefault, getRenderPref, getRenderComp, Tabs.ELTABEX);
    }

    /**
     * Sets up the dialog, allowing a specific tab to be chosen at construction
     * time.
     */
    public PreferencesDialog(Supplier<IPropertySet> getRenderDefault, Supplier<IPropertySet> getRenderPref,
            Supplier<IPropertySet> getRenderComp, Tabs defTab) {
        super(Application.getApp().getActiveFrame(), Intl.intl("Preferences"), 9);
        // The cast requires the running Application to be an EltaBex instance; any other type
        // throws ClassCastException here, before any panel is built.
        EltaBex pySim = (EltaBex) Application.getApp();

        d_pyroMod = pySim.getMediator();

        JTabbedPane tabs = new JTabbedPane();
        // Records each tab's index as it is added so the constructor can select defTab by enum
        // value without knowing the insertion order. Every Tabs constant is added below, so the
        // lookup at the end of the constructor always finds an entry.
        Map<Tabs, Integer> tabMap = new HashMap<>();

        d_tabPanels = new LinkedHashMap<>();

        // Registers a panel in d_tabPanels, gives it a 12-pixel empty border on every side and
        // adds it to the tabbed pane. The index is read before the add, so the first tab gets 0,
        // the second 1, and so on.
        BiConsumer<Tabs, PrefsPanel> addTab = (tab, panel) -> {
            d_tabPanels.put(tab, panel);
            panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            int tabIx = tabs.getTabCount();
            tabs.add(tab.desc, panel);
            tabMap.put(tab, tabIx);
        };
        // The order of these calls fixes both the visible tab order and the order in which panels
        // load and save.
        addTab.accept(Tabs.ELTABEX, new EltaBexPanel());
        addTab.accept(Tabs.RECORDVIEW, new RecordViewPanel());
        addTab.accept(Tabs.FDS, new FDSPanel(d_pyroMod));
        addTab.accept(Tabs.RESULTS, new ResultsPanel());

        final EltaBex app = EltaBex.getApp();
        // The OpenGL info is fetched through the 3D view each time the supplier is called, not
        // captured now, so GPUInfoPnl sees whatever the render component reports when it asks.
        Supplier<IRenderSurface.OpenGLInfo> getRenderInfo = () -> app.get3DView().getRenderComp().getOpenGLInfo();
        addTab.accept(Tabs.RENDERING,
                new DisplayPanel(getRenderDefault, getRenderPref, getRenderComp, getRenderInfo));

        guiPanel dlgPanel = getDialogPane();
        dlgPanel.add(tabs, BorderLayout.CENTER);

        // Fills every panel's controls from the stored preferences before the initial tab is
        // selected and the dialog is shown.
        loadValues();

        // pick appropriate tab
        tabs.setSelectedIndex(tabMap.get(defTab));
    }

    @Override
    public void loadValues() {
        // Each panel rereads its own sources; panels share no state, so order matters only for any
        // side effects of their load methods.
        for (PrefsPanel p : d_tabPanels.values())
            p.loadData();
    }

    /**
     * Writes every panel's values, then executes the undoable tasks panels offered. Updates are
     * paused across the whole sequence and resumed only at the end.
     */
    public void saveData() {
        d_pyroMod.pauseUpdates();
        // Collects (description, task) pairs offered through tasks::add. Of the five panels, only
        // FDSPanel ever offers one, and only when FDS GEOM is switched on for a model that has it
        // off.
        ArrayList<Pair<String, Task>> tasks = new ArrayList<>();
        for (PrefsPanel p : d_tabPanels.values())
            p.saveData(tasks::add);

        // Called once, after every panel has written its values through setPref and setPrefs.
        EltaBex.getApp().superSavePreferences();

        // One task runs directly under its own description. With several, all are wrapped in a
        // single CompositeTask run under the first pair's description; e.g. pairs ("A", t1) and
        // ("B", t2) run as one composite labelled "A".
        if (!tasks.isEmpty()) {
            if (tasks.size() == 1)
                d_pyroMod.getTaskManager().exec(tasks.get(0).v2, tasks.get(0).v1);
            else {
                CompositeTask<PyroMod> ctask = new CompositeTask<>(d_pyroMod);
                tasks.forEach(task -> ctask.addTask(task.v2));
                d_pyroMod.getTaskManager().exec(ctask, tasks.get(0).v1);
            }
        }

        // Resumed only after the tasks have been handed to the task manager.
        d_pyroMod.resumeUpdates();
    }

    /**
     * The false argument is passed through to EltaBex.setPref unchanged. The boolean result is
     * used by FDSPanel to tell whether the stored value changed.
     */
    public static <T> boolean setPref(TypedProp<T> prop, T value) {
        return EltaBex.setPref(prop, value, false);
    }

    /**
     * Converts the unit value into the property's storage unit before storing, so the stored
     * number does not depend on the unit shown in the field. The boolean from EltaBex.setPref is
     * passed back.
     */
    public static boolean setPref(PyroPrefs.UDProp prop, UnitDouble value) {
        return EltaBex.setPref(prop, value.getValue(prop.d_storeUnit), false);
    }

    /**
     * Identifies the preference tabs; the constructor uses it to pick the initially selected tab.
     */
    public static enum Tabs {
        ELTABEX(Intl.intl("EltaBex")), RECORDVIEW(Intl.intl("Record View")), FDS(Intl.intl("FDS")),
        RESULTS(Intl.intl("Results")), RENDERING(Intl.intl("Rendering"));
        /**
         * Localized tab title, computed once through Intl.intl when the enum is initialized.
         */
        public final String desc;

        private Tabs(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Contract for each tab: loadData copies stored values into the controls; saveData writes them
     * back and may pass (description, Task) pairs to the consumer, which the dialog runs after
     * every panel has saved.
     */
    private static abstract class PrefsPanel extends guiPanel {
        private static final long serialVersionUID = 1906931603730818333L;

        public PrefsPanel(LayoutManager lmgr) {
            super(lmgr);
        }

        public abstract void loadData();

        public abstract void saveData(Consumer<Pair<String, Task>> tasks);
    }

    /**
     * Rendering tab: GPU information, buttons to load default, preferred or component render
     * settings, two hardware-acceleration check boxes and the RenderPrefs controls.
     */
    private static class DisplayPanel extends PrefsPanel {
        private static final long serialVersionUID = -1830210112889756964L;

        /**
         * Starts unselected; loadData sets it from PREF_DRAWCOLORBUFFER.
         */
        private final guiCheckBox d_useFastColorRedraws = new guiCheckBox(Intl.intl("Hardware accelerated cursor"),
                false);
        private final guiCheckBox d_useFastDepthRedraws;

        /**
         * Render preference controls; loading, saving and validation are all forwarded to it.
         */
        private final RenderPrefs.PrefsUI d_rprefs;

        public DisplayPanel(Supplier<IPropertySet> getRenderDef, Supplier<IPropertySet> getRenderPref,
                Supplier<IPropertySet> getRenderComp, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo) {
            super(new GridBagLayout());

            d_useFastColorRedraws
                    .setToolTipText(Intl.intl("Accelerates drawing and editing objects in complex models."));
            d_useFastDepthRedraws = new guiCheckBox(
                    Intl.intl("Hardware accelerated 3D editing (only available on some hardware)"), false);

            d_rprefs = new RenderPrefs.PrefsUI("EltaBex");

            LinkStatus.link(d_useFastColorRedraws, d_useFastDepthRedraws);
            // Only the unchecking direction is enforced: selecting color acceleration leaves the
            // depth box unchanged.
            d_useFastColorRedraws.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // depth acceleration depends on color acceleration
                    if (!d_useFastColorRedraws.isSelected())
                        d_useFastDepthRedraws.setSelected(false);
                }
            });

            // Used by the render preference buttons to load a property set with onlyIfDefined true
            // and clearRestart false, whereas loadData() passes false and true for the stored
            // preferences.
            Consumer<IPropertySet> loadPrefs = prefs -> loadData(prefs, true, false);

            // Layout: GPU info, separator, the centred render buttons, then the indented check
            // boxes followed by the RenderPrefs rows.
            GridBagHelper gb = new GridBagHelper(this);
            gb.addTitle(Intl.intl("GPU Information"));
            gb.addIdentRow(new Object[] { new GPUInfoPnl(getRenderInfo, true), 1.0, 0 });
            gb.addSeparator();
            gb.addRow(new Object[] {
                    RenderPrefs.getRenderPrefsBtns(getRenderDef, getRenderPref, getRenderComp, loadPrefs), 1.0, 0,
                    GridBagHelper.Anchor.CENTER });
            gb.indent();
            gb.addRow(new Object[] { d_useFastColorRedraws, 0 });
            gb.addRow(new Object[] { d_useFastDepthRedraws, 0 });
            d_rprefs.addTo(gb);
            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            // Loads from the stored preferences with onlyIfDefined false and clearRestart true.
            loadData(PyroPrefs.instance(), false, true);
        }

        /**
         * Shared by loadData() and the render buttons' callback; both flags are forwarded
         * unchanged to guiUtil.loadPref and d_rprefs.loadData.
         */
        private void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart) {
            guiUtil.loadPref(props, onlyIfDefined, d_useFastColorRedraws, PyroPrefs.PREF_DRAWCOLORBUFFER);
            guiUtil.loadPref(props, onlyIfDefined, d_useFastDepthRedraws, PyroPrefs.PREF_DRAWDEPTHBUFFER);
            d_rprefs.loadData(props, onlyIfDefined, clearRestart);
        }

        @Override
        public void saveData(Consumer<Pair<String, Task>> tasks) {
            // Both booleans are stored regardless of the other's value; only the listener above
            // couples the check boxes.
            setPref(PyroPrefs.PREF_DRAWCOLORBUFFER, d_useFastColorRedraws.isSelected());
            setPref(PyroPrefs.PREF_DRAWDEPTHBUFFER, d_useFastDepthRedraws.isSelected());

            // Render settings are first gathered into a fresh TeciProps and then applied with one
            // EltaBex.setPrefs call, passing false as for setPref.
            TeciProps tprops = new TeciProps();
            d_rprefs.saveData(tprops);
            EltaBex.setPrefs(tprops, false);
        }

        /**
         * Runs the base validation first and returns false at once if it fails, so render
         * preference validation runs only when the base check passes.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;
            return d_rprefs.validateData(showWarn, allowModify);
        }
    }

    /**
     * General tab: FDS output number format, recent-file count, autosave, backup, preview, splash,
     * crash prompt, keyboard shortcuts and tool preferences.
     */
    private static class EltaBexPanel extends PrefsPanel {
        private static final long serialVersionUID = 2460256735511807191L;

        private final guiCheckBox d_easyReadFormatBox;
        private final ValueField<Integer> d_easyReadPrecision;

        private final ValueField<Integer> d_numMRUFiles;

        private final guiCheckBox d_autosave;

        private final ValueField<UnitDouble> d_autosaveInterval;

        private final guiCheckBox d_createBackupOnOpen;

        private final guiCheckBox d_recordPreview;

        private final guiCheckBox d_showSplash;

        private final ToolPrefsPnl d_toolPrefs;

        private final guiCheckBox d_crashCatcherNag;

        public EltaBexPanel() {
            super(new GridBagLayout());

            TitleSeparator fileFormatLabel = new TitleSeparator(Intl.intl("FDS File Format"));
            d_easyReadFormatBox = new guiCheckBox(Intl.intl("Format FDS file for easy reading"));
            // Precision field limited by IntVR.above(2, true); it is only used when the easy-read
            // box is checked.
            d_easyReadPrecision = ValueFields.intFld(IntVR.above(2, true));
            guiLabel precisionLbl = new guiLabel(Intl.intl("Max precision:"));
            LinkStatus.link(d_easyReadFormatBox, d_easyReadPrecision, precisionLbl);

            TitleSeparator autosaveLabel = new TitleSeparator(Intl.intl("Options"));
            // Recent-file count limited to 1 through 30.
            d_numMRUFiles = ValueFields.intFld(IntVR.between(1, 30, true, true));

            d_autosave = new guiCheckBox(Intl.intl("Autosave:"));
            // Autosave interval defaults to 10 minutes; the range is built by UnitDoubleVR.above
            // from a zero-minute bound, and the field displays time in the unit system's TIME
            // source.
            UnitDouble tenMin = new UnitDouble(10, NonSI.MINUTE);
            UnitDoubleVR aboveOneMin = UnitDoubleVR.above(new UnitDouble(0, NonSI.MINUTE), false);
            d_autosaveInterval = ValueFields.udFld(tenMin, aboveOneMin, UnitSystem.getSource(UnitSystem.TIME));
            LinkStatus.link(d_autosave, d_autosaveInterval);

            d_createBackupOnOpen = new guiCheckBox(Intl.intl("Create Backup on Open"));
            d_recordPreview = new guiCheckBox(Intl.intl("Record Preview"));

            d_showSplash = new guiCheckBox(Intl.intl("Show Splash Screen on Startup"));
            d_crashCatcherNag = new guiCheckBox(Intl.intl("Always Prompt for Additional Info on Crash"));

            guiLabel editHotkeyLbl = new guiLabel(Intl.intl("Keyboard Shortcuts:"));
            JButton editHotkeys = new JButton(Intl.intl("Edit..."));
            // Opens the shortcut editor modally; its changes are saved only when it closes with
            // OK, and they are saved right then, independent of whether this dialog is later
            // confirmed or cancelled.
            editHotkeys.addActionListener(e -> {
                CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(Application.getApp().getActiveFrame(),
                        new PyroActionMap.PyroShortcutUIHelper());
                if (dlg.doModal() == guiDialog.OK) {
                    dlg.saveData();
                }
            });

            d_toolPrefs = new ToolPrefsPnl();

            GridBagHelper gb = new GridBagHelper(this);
            gb.addFilledRow(fileFormatLabel);
            gb.addIdentRow(new Object[] { d_easyReadFormatBox, 0 });
            gb.indent();
            gb.addIdentRow(new Object[] { precisionLbl, d_easyReadPrecision });
            gb.unindent();
            gb.addFilledRow(autosaveLabel);
            gb.addIdentRow(new Object[] { new guiLabel(Intl.intl("Number of Recent Files:")), d_numMRUFiles });
            gb.addIdentRow(new Object[] { d_autosave, d_autosaveInterval });
            gb.addIdentRow(new Object[] { d_createBackupOnOpen, 0 });
            gb.addIdentRow(new Object[] { d_recordPreview, 0 });
            gb.addIdentRow(new Object[] { d_showSplash, 0 });
            gb.addIdentRow(new Object[] { d_crashCatcherNag, 0 });
            gb.addIdentRow(new Object[] { editHotkeyLbl, editHotkeys });
            gb.addFilledRow(d_toolPrefs);
            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            EltaBex pySim = EltaBex.getApp();

            // The format is read from the current FDS render properties, not from preferences. A
            // GeneralFormatter means easy-read is on and supplies the precision; otherwise the box
            // is off and precision comes from FDSFormatGenPrecision, so the field still shows a
            // value if the user turns it on.
            FDSRenderProps props = pySim.getFDSRenderProps();
            FDSRenderProps.IDecimalFormatter formatter = props.getDecimalFormatter();
            d_easyReadFormatBox.setSelected(formatter instanceof FDSRenderProps.GeneralFormatter);
            if (formatter instanceof FDSRenderProps.GeneralFormatter)
                d_easyReadPrecision.setValue(((FDSRenderProps.GeneralFormatter) formatter).precision);
            else
                d_easyReadPrecision.setValue(PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision));

            // The recent-file count is read from the MRU menu itself.
            d_numMRUFiles.setValue(pySim.getMRUMenu().getNumMenuItems());

            d_autosave.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));

            d_autosaveInterval.setValue(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL));

            d_createBackupOnOpen.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
            d_recordPreview.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW));

            // Splash and crash-prompt flags come from the Application preference object rather
            // than PyroPrefs.
            d_showSplash.setSelected(pySim.getPrefs().getBoolean(Application.PROP_SHOWSPLASH));
            d_crashCatcherNag.setSelected(Application.getApp().getPrefs().getBoolean(CrashCatcher.PROP_INFO_NAG));

            d_toolPrefs.load(PyroPrefs.instance());
        }

        @Override
        public void saveData(Consumer<Pair<String, Task>> tasks) {
            EltaBex pySim = EltaBex.getApp();

            // Receives only the tool preferences and is applied in one setPrefs call at the end.
            TeciProps tempPrefs = new TeciProps();

            FDSRenderProps props = pySim.getFDSRenderProps();
            FDSRenderProps.IDecimalFormatter formatter;
            // Checked gives a GeneralFormatter with the entered precision; unchecked gives a
            // ScientificFormatter and the precision is ignored. The precision is set on the
            // formatter only, not written to FDSFormatGenPrecision.
            if (d_easyReadFormatBox.isSelected())
                formatter = new FDSRenderProps.GeneralFormatter(d_easyReadPrecision.getValue());
            else
                formatter = new FDSRenderProps.ScientificFormatter();
            props.setDecimalFormatter(formatter);

            // Applied directly to the menu, mirroring loadData, which read it from there.
            pySim.getMRUMenu().setNumMenuItems(d_numMRUFiles.getValue());

            setPref(PyroPrefs.PREF_USEAUTOSAVE, d_autosave.isSelected());
            // Uses the UnitDouble overload, which converts to the property's storage unit.
            setPref(PyroPrefs.PREF_AUTOSAVE_INTERVAL, d_autosaveInterval.getValue());

            setPref(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, d_createBackupOnOpen.isSelected());
            setPref(PyroPrefs.PREF_RECORD_PREVIEW, d_recordPreview.isSelected());

            // Application-level properties go through the generic TypedProp overload like the
            // PyroPrefs flags.
            setPref(Application.PROP_SHOWSPLASH, d_showSplash.isSelected());
            setPref(CrashCatcher.PROP_INFO_NAG, d_crashCatcherNag.isSelected());

            d_toolPrefs.save(tempPrefs);
            EltaBex.setPrefs(tempPrefs, false);
        }
    }

    /**
     * Panel for editing EltaBex preferences. This panel provides the ability to
     * change the appearance of the Record View.
     */
    private static class RecordViewPanel extends PrefsPanel {
        private static final long serialVersionUID = -6926992930099772676L;

        /**
         * Editable font size choice; the text is parsed as a float on validation and on save.
         */
        private guiComboBox d_fontSizeCombo;

        private guiCheckBox d_enableSyntaxHi;

        /**
         * Limit for highlighting HOLE and OBST records, default 4000.
         */
        private ValueField<Integer> d_obstSyntaxLimit;

        public RecordViewPanel() {
            super(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);

            guiLabel fontSizeLabel = new guiLabel(Intl.intl("Font Size:"));
            guiLabel obstSyntaxLimitLabel = new guiLabel(
                    Intl.intl("Set Limit for Highlighting HOLE and OBST records:"));

            // Preset sizes; because the combo is made editable below, other values can be typed
            // and are checked by validateData.
            String[] sizes = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36" };

            d_fontSizeCombo = new guiComboBox(Arrays.asList(sizes)) {
                private static final long serialVersionUID = -3857544167298911010L;

                // The base result is ignored; acceptance depends only on parsing the item as a
                // float of at least 1.0. E.g. "13" passes, "0.5" fails the range check, "abc"
                // fails parsing. On failure a message is shown and focus requested only when
                // showWarn is true, and false is returned.
                @Override
                public boolean validateData(boolean showWarn, boolean allowModify) {
                    super.validateData(showWarn, allowModify);

                    try {
                        // Concatenating with "" turns the item into text, including a null item
                        // into "null", which then fails parsing.
                        float f = Float.parseFloat("" + getSelectedItem());
                        if (f < 1.0)
                            throw new Exception("Invalid font size.");
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (showWarn) {
                            String msg = String.format(Intl.intl("Invalid font size."));
                            showMessageBox(msg);
                            requestFocusHack();
                        }
                        return false;
                    }
                }
            };
            d_fontSizeCombo.setEditable(true);
            gbh.addRow(new Object[] { fontSizeLabel, 2, d_fontSizeCombo });

            d_enableSyntaxHi = new guiCheckBox(Intl.intl("Enable Syntax Highlighting"));
            gbh.addRow(new Object[] { d_enableSyntaxHi, 3 });

            // Integer field whose initial value is 4000 until loadData sets the stored limit.
            d_obstSyntaxLimit = ValueFields.intFld(Integer.valueOf(4000));
            gbh.addRow(new Object[] { obstSyntaxLimitLabel, 2, d_obstSyntaxLimit });

            gbh.finalizeRows();
        }

        @Override
        public void loadData() {
            // The stored float is set as the selected item; saveData reads it back through its
            // string form and parses it again.
            float fontSize = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
            d_fontSizeCombo.setSelectedItem(fontSize);

            boolean enableSyntaxHiFlag = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
            d_enableSyntaxHi.setSelected(enableSyntaxHiFlag);

            int obstLimit = PyroPrefs.getInt(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT);
            d_obstSyntaxLimit.setValue(obstLimit);
        }

        @Override
        public void saveData(Consumer<Pair<String, Task>> tasks) {

            // Float.parseFloat throws NumberFormatException for non-numeric text; the combo's
            // validateData rejects such text.
            setPref(PyroPrefs.RECORD_VIEW_FONTSIZE, Float.parseFloat("" + d_fontSizeCombo.getSelectedItem()));
            setPref(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE, d_enableSyntaxHi.isSelected());
            setPref(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT, d_obstSyntaxLimit.getValue());
        }
    }

    /**
     * FDS tab: executable locations, execution options, parallel process rules and FDS GEOM
     * settings.
     */
    private static class FDSPanel extends PrefsPanel {
        /**
         * Localized combo labels. Their text is also what gets stored under
         * PREF_OPTIMIZE_FDS_PROCS and parsed by GridProcessUtil.getPrefForString.
         */
        private static final String GRID_OPTIMIZE_PREF_NONE = Intl.intl("None"),
                GRID_OPTIMIZE_PREF_BASIC = Intl.intl("Basic");

        private static final long serialVersionUID = 2220889344058346621L;

        /**
         * Supported FDS versions; the row is only added to the layout when more than one version
         * is listed.
         */
        private final guiComboBox<FDSVersion> d_fdsCompCB;

        private final ExeFileChooserPanel d_svExe, d_fdsExe;

        private final guiCheckBox d_autosaveFileOnRun;
        private final guiCheckBox d_runSV;

        private final guiComboBox<String> d_optimizeProcessorsCB;
        private final guiRadioButton d_procPerMeshRB;
        private final guiRadioButton d_procPerLogicalRB;

        private final guiCheckBox d_validateGEOM;

        private final guiCheckBox d_enableFDSGEOM;

        /**
         * Mediator used to compare and change the model's raster options when GEOM is enabled.
         */
        private final PyroMod d_pyroMod;

        public FDSPanel(PyroMod pyroMod) {
            super(new GridBagLayout());

            d_pyroMod = pyroMod;

            guiLabel fdsCompLbl = new guiLabel("FDS Compability:");
            d_fdsCompCB = new guiComboBox<>(FDSVersion.getSupported());

            // On a 64-bit build the executables title gets " (x64)" appended.
            final boolean x64 = EltaBex.is64Bit();

            TitleSeparator fdsExecutablesLbl = new TitleSeparator(
                    Intl.intl("Executable Locations") + (x64 ? " (x64)" : ""));
            TitleSeparator fdsExecutionLbl = new TitleSeparator(Intl.intl("Execution"));
            TitleSeparator fdsGeomLbl = new TitleSeparator(Intl.intl("FDS GEOM"));

            guiLabel parallelSettingsLbl = new guiLabel(Intl.intl("Parallel Execution Settings"));

            d_autosaveFileOnRun = new guiCheckBox(Intl.intl("Auto-Save EltaBex Model Before Running FDS"), false);
            d_runSV = new guiCheckBox(Intl.intl("Run Results When FDS Simulation Completes"), true);

            guiLabel optimizeLabel = new guiLabel(Intl.intl("Optimize Processor Utilization:"));
            d_optimizeProcessorsCB = new guiComboBox<>(
                    new String[] { GRID_OPTIMIZE_PREF_NONE, GRID_OPTIMIZE_PREF_BASIC });

            guiLabel compatibilityLbl = new guiLabel(
                    String.format(Intl.intl("NOTE: EltaBex is designed to work with FDS %s and later."),
                            Version.FDS_DESIGN));
            compatibilityLbl.setFont(compatibilityLbl.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addFilledRow(fdsExecutablesLbl);
            // Smokeview uses preference key "sv.location"; FDS uses "location" and turns on
            // version detection. The FDS row is added first even though Smokeview's chooser is
            // created first.
            d_svExe = new ExeFileChooserPanel(this, "sv.location", Intl.intl("Smokeview:"));
            d_fdsExe = new ExeFileChooserPanel(this, "location", Intl.intl("FDS:"), true);

            d_fdsExe.addToPanel(gb);
            d_svExe.addToPanel(gb);

            d_procPerLogicalRB = new guiRadioButton(Intl.intl("Limit Processes Based on Logical Processor Count"));
            d_procPerMeshRB = new guiRadioButton(Intl.intl("Create Process for Each Mesh"));

            d_enableFDSGEOM = new guiCheckBox(Intl.intl("Enable FDS GEOM"));
            d_enableFDSGEOM.setToolTipText(Intl.intl("Enables the ability to write obstructions using GEOM records."));

            d_validateGEOM = new guiCheckBox(Intl.intl("Validate GEOM obstructions"));
            d_validateGEOM.setToolTipText(Intl.intl(
                    "Controls whether obstructions marked with the \"Write as GEOM\" flag should be validated to ensure they are solids."));

            guiUtil.link(d_enableFDSGEOM, d_validateGEOM);

            guiUtil.group(d_procPerLogicalRB, d_procPerMeshRB);

            gb.addIdentRow(new Object[] { compatibilityLbl, GridBagHelper.REMAINING });

            gb.addFilledRow(fdsExecutionLbl);
            gb.addIdentRow(new Object[] { optimizeLabel, d_optimizeProcessorsCB });
            gb.addIdentRow(new Object[] { d_autosaveFileOnRun, 0 });
            if (d_fdsCompCB.getModel().getSize() > 1) {
                gb.addIdentRow(new Object[] { fdsCompLbl, d_fdsCompCB });
            }
            gb.addIdentRow(new Object[] { d_runSV, 0 });
            gb.addIdentRow(new Object[] { parallelSettingsLbl });
            gb.indent();
            gb.addIdentRow(new Object[] { d_procPerMeshRB, 2 });
            gb.addIdentRow(new Object[] { d_procPerLogicalRB, 2 });
            gb.unindent();

            gb.addFilledRow(fdsGeomLbl);
            gb.addIdentRow(new Object[] { d_enableFDSGEOM, 0 });
            gb.addIdentRow(new Object[] { d_validateGEOM, 0 });

            gb.finalizeRows();
        }

        @Override
        public void loadData() {
            EltaBex pySim = EltaBex.getApp();

            // Selects the stored FDS compatibility in the version combo.
            d_fdsCompCB.setSelectedItem(pySim.getFDSCompability());

            d_fdsExe.load(pySim);
            d_svExe.load(pySim);

            d_autosaveFileOnRun.setSelected(PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS));
            boolean runSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
            d_runSV.setSelected(runSV);

            // The stored string is mapped to an enum and only NONE and BASIC select a combo entry;
            // any other value leaves the combo's current selection as it is.
            GridProcessUtil.PREF mpiOptimize = GridProcessUtil
                    .getPrefForString(PyroPrefs.getString(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS));
            if (mpiOptimize.equals(GridProcessUtil.PREF.NONE)) {
                d_optimizeProcessorsCB.setSelectedItem(GRID_OPTIMIZE_PREF_NONE);
            } else if (mpiOptimize.equals(GridProcessUtil.PREF.BASIC)) {
                d_optimizeProcessorsCB.setSelectedItem(GRID_OPTIMIZE_PREF_BASIC);
            }

            // Likewise only PER_CORE and PER_MESH select a radio button; other values select
            // neither.
            GridProcessUtil.PROC_COUNT processes = GridProcessUtil
                    .getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));
            if (processes.equals(GridProcessUtil.PROC_COUNT.PER_CORE)) {
                d_procPerLogicalRB.setSelected(true);
            } else if (processes.equals(GridProcessUtil.PROC_COUNT.PER_MESH)) {
                d_procPerMeshRB.setSelected(true);
            }

            // The GEOM box reflects EltaBex.isFDSGeomEnabled, while the validate box reads
            // VALIDATE_GEOM directly.
            d_enableFDSGEOM.setSelected(EltaBex.isFDSGeomEnabled());
            d_validateGEOM.setSelected(PyroPrefs.getBoolean(PyroPrefs.VALIDATE_GEOM));
        }

        @Override
        public void saveData(Consumer<Pair<String, Task>> tasks) {
            EltaBex pySim = EltaBex.getApp();
            // Compatibility is applied on the application object, not through setPref.
            pySim.setFDSCompability(d_fdsCompCB.getSelectedItem());

            d_fdsExe.save(pySim);
            d_svExe.save(pySim);

            // The combo label is stored as text and also converted to an enum for the FDS render
            // properties, so both stay in step.
            setPref(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS, d_optimizeProcessorsCB.getSelectedItem());
            pySim.getFDSRenderProps().setGridProcessSetting(
                    GridProcessUtil.getPrefForString(d_optimizeProcessorsCB.getSelectedItem()));

            setPref(PyroPrefs.AUTOSAVE_ON_RUN_FDS, d_autosaveFileOnRun.isSelected());
            setPref(PyroPrefs.PREF_RUNSV, d_runSV.isSelected());

            // If neither radio button is selected, neither the preference nor the render
            // properties change.
            if (d_procPerMeshRB.isSelected()) {
                setPref(PyroPrefs.PREF_MPI_PROC_COUNT, GridProcessUtil.PROC_COUNT.PER_MESH.getPropName());
                pySim.getFDSRenderProps().setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_MESH);
            } else if (d_procPerLogicalRB.isSelected()) {
                setPref(PyroPrefs.PREF_MPI_PROC_COUNT, GridProcessUtil.PROC_COUNT.PER_CORE.getPropName());
                pySim.getFDSRenderProps().setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_CORE);
            }

            // setPref always runs first because && evaluates left to right. A task is queued only
            // when the stored value changed, the box is now checked and the model's raster options
            // have GEOM off. E.g. off to on with the model off queues a task; on to off stores the
            // preference but queues nothing and leaves the model's options alone.
            if (setPref(PyroPrefs.PROP_ENABLE_FDS_GEOM, d_enableFDSGEOM.isSelected()) && d_enableFDSGEOM.isSelected()
                    && !d_pyroMod.getRastOptions().isFdsGeomEnabled()) {
                // ReplaceRefTask gets the model's old and new GEOM flag and a setter that rebuilds
                // the raster options with setFdsGeomEnabled and applies them through setRastProps.
                tasks.accept(new Pair<>(Intl.intl("Change Simulation Parameters"),
                        new ReplaceRefTask<>(d_pyroMod.getRastOptions().isFdsGeomEnabled(), d_enableFDSGEOM.isSelected(),
                                v -> d_pyroMod.setRastProps(d_pyroMod.getRastOptions().setFdsGeomEnabled(v)))));
            }

            // Checked after the GEOM preference has been written above; when GEOM is not enabled,
            // VALIDATE_GEOM keeps its previous stored value.
            if (EltaBex.isFDSGeomEnabled()) {
                setPref(PyroPrefs.VALIDATE_GEOM, d_validateGEOM.isSelected());
            }
        }

    }

    /**
     * Results tab: six check boxes, each loaded from and saved to exactly one RESULTS_ preference.
     */
    private static class ResultsPanel extends PrefsPanel {
        private static final long serialVersionUID = 3807312583474227091L;
        private final guiCheckBox d_showInCad, d_showMesh, d_writePyroGeom, d_writeGE1, d_writeIni, d_writeViews;

        public ResultsPanel() {
            super(new GridBagLayout());

            TitleSeparator initTitle = new TitleSeparator(Intl.intl("Initialization"));
            d_showInCad = new guiCheckBox(Intl.intl("Show GE1 file by default"));
            d_showInCad.setToolTipText(Intl.intl("Shows the GE1 file immediately when Smokeview is launched"));

            d_showMesh = new guiCheckBox(Intl.intl("Include mesh boundaries in CAD files"));
            d_showMesh.setToolTipText(
                    Intl.intl("Whether to include the mesh boundaries in exported CAD files (GE1, PyroGeom)"));

            d_writePyroGeom = new guiCheckBox(Intl.intl("Output PyroGeom file"));
            d_writePyroGeom.setToolTipText("<html>" + Intl.intl("Outputs a CAD data file for the EltaBex 3D Results"));

            d_writeGE1 = new guiCheckBox(Intl.intl("Output GE1 file"));
            d_writeGE1.setToolTipText(
                    "<html>" + Intl.intl("Outputs a CAD data file for Smokeview (also viewable in the EltaBex 3D Results)."));

            d_writeIni = new guiCheckBox(Intl.intl("Output INI file"));
            d_writeIni.setToolTipText("<html>" + Intl.intl(
                    "Writes the Smokeview INI file (NOTE: view information is only<br>included if the Views file is turned off)."));

            d_writeViews = new guiCheckBox(Intl.intl("Output Views file"));
            d_writeViews.setToolTipText(
                    Intl.intl("Writes the Views file for EltaBex 3D Results, containing view information."));

            // GE1 output and showing GE1 by default are linked through guiUtil.link.
            guiUtil.link(d_writeGE1, d_showInCad);

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addFilledRow(initTitle);
            // Layout: mesh bounds under Initialization, then Views and PyroGeom under the 3D
            // Results title, then INI, GE1 and the GE1 display option under the Smokeview title.
            gbh.addIdentRow(new Object[] { d_showMesh });
            gbh.addFilledRow(new TitleSeparator(Intl.intl("EltaBex 3D Results Files")));
            gbh.indent();
            gbh.addRow(new Object[] { d_writeViews });
            gbh.addRow(new Object[] { d_writePyroGeom });
            gbh.unindent();
            gbh.addFilledRow(new TitleSeparator(Intl.intl("Smokeview Files")));
            gbh.indent();
            gbh.addRow(new Object[] { d_writeIni });
            gbh.addRow(new Object[] { d_writeGE1 });
            gbh.addIdentRow(new Object[] { d_showInCad });
            gbh.unindent();
            gbh.finalizeRows();
        }

        @Override
        public void loadData() {
            d_showInCad.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1));
            d_showMesh.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_MESHBOUNDS));
            d_writePyroGeom.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM));
            d_writeGE1.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEGE1));
            d_writeIni.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITESMVINI));
            d_writeViews.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS));
        }

        @Override
        public void saveData(Consumer<Pair<String, Task>> tasks) {
            setPref(PyroPrefs.RESULTS_DISPLAYGE1, d_showInCad.isSelected());
            setPref(PyroPrefs.RESULTS_MESHBOUNDS, d_showMesh.isSelected());
            setPref(PyroPrefs.RESULTS_WRITEPYROGEOM, d_writePyroGeom.isSelected());
            setPref(PyroPrefs.RESULTS_WRITEGE1, d_writeGE1.isSelected());
            setPref(PyroPrefs.RESULTS_WRITESMVINI, d_writeIni.isSelected());
            setPref(PyroPrefs.RESULTS_WRITEVIEWS, d_writeViews.isSelected());
        }
    }

    /**
     * Not a component itself: it owns a label, read-only path field, browse button and optional
     * version label that addToPanel places in one row of the parent's layout.
     */
    private static class ExeFileChooserPanel {
        private static final Icon OPEN_ICON = PyroGuiUtil.loadTeciIcon("Open16.gif");

        /**
         * Key passed to PyroPrefs.getFDSLoc and setFDSLoc to read and store this executable's
         * path.
         */
        private final String d_preferenceKey;

        private final guiLabel d_label;

        private final guiTextField d_locationTF;
        private final JButton d_locationBtn;
        private final guiLabel d_versionLbl;
        /**
         * When true, the version label exists and detection runs after loading and after each
         * browse.
         */
        private final boolean d_detectVersionComp;

        public ExeFileChooserPanel(guiPanel parent, String locKey, String desc) {
            this(parent, locKey, desc, false);
        }

        public ExeFileChooserPanel(guiPanel parent, String locKey, String desc, boolean detectFDSComp) {
            d_preferenceKey = locKey;
            d_detectVersionComp = detectFDSComp;

            d_label = new guiLabel(desc);

            d_locationTF = new guiTextField();
            // Read-only, so the path changes only through the chooser or load().
            d_locationTF.setEditable(false);
            d_locationTF.setColumns(35);

            d_locationBtn = new JButton(OPEN_ICON);
            // Detection runs on the field text after every browse, including a cancelled one,
            // which leaves the text and so the detected path unchanged.
            d_locationBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    getFile(parent);
                    if (d_detectVersionComp)
                        detectFDSVersion(d_locationTF.getText());
                }
            });

            // The label is sized from the FDS_DESIGN text widened by a tenth, e.g. a 50-pixel
            // width becomes 50*11/10 = 55 with integer division. That text is then moved to the
            // tooltip and cleared, so the row keeps its width while empty until detection fills
            // it.
            if (d_detectVersionComp) {
                d_versionLbl = new guiLabel(Version.FDS_DESIGN.toString());
                Dimension prototype = d_versionLbl.getPreferredSize();
                d_versionLbl.setPreferredSize(new Dimension(prototype.width * 11 / 10, prototype.height));

                d_versionLbl.setToolTipText(d_versionLbl.getText());
                d_versionLbl.setText("");
            } else {
                // Without detection there is no version label; addToPanel passes this null in its
                // row.
                d_versionLbl = null;
            }
        }

        /**
         * Starts a new thread for each call. On success the label shows the detected version and
         * its tooltip is set to the text the label had when read on this worker thread; on any
         * Throwable it shows "Version: ?" with the exception class and message as tooltip.
         */
        private void detectFDSVersion(String fdsExeLoc) {
            new Thread(() -> {
                try {
                    FDSVersion version = FDSVersion.detectCompability(new File(fdsExeLoc));
                    updateLabel(d_versionLbl, version.toString(), d_versionLbl.getText());
                } catch (Throwable t) {
                    t.printStackTrace();
                    updateLabel(d_versionLbl, Intl.intl("Version: ?"),
                            t.getClass().getSimpleName() + ": " + t.getLocalizedMessage());
                }
            }).start();
        }

        /**
         * Posts the change with EventQueue.invokeLater so the Swing label is modified on the event
         * dispatch thread, not the worker.
         */
        private static void updateLabel(guiLabel label, String text, String tooltip) {
            EventQueue.invokeLater(() -> {
                label.setText(text);
                label.setToolTipText(tooltip);
            });
        }

        /**
         * One row: label, path field with weight 1.0, browse button, then the version label (null
         * for Smokeview).
         */
        public void addToPanel(GridBagHelper gb) {
            gb.addIdentRow(new Object[] { d_label, d_locationTF, 1.0, d_locationBtn, d_versionLbl });
        }

        public void load(EltaBex app) {
            // A null stored location becomes an empty string, which is shown and, when detection
            // is on, passed to detectFDSVersion.
            String loc = PyroPrefs.getFDSLoc(d_preferenceKey, true);
            if (loc == null)
                loc = "";
            d_locationTF.setText(loc);

            if (d_detectVersionComp)
                detectFDSVersion(loc);
        }

        /**
         * Stores the field text under this chooser's key and fires EVT_PREFS_CHANGED; the FDS
         * panel saves two choosers, so each dialog save fires the event twice.
         */
        public void save(EltaBex app) {
            String loc = d_locationTF.getText();
            PyroPrefs.setFDSLoc(d_preferenceKey, loc);
            EltaBex.getApp().getMediator().changedEvt(PyroMod.EVT_PREFS_CHANGED);
        }

        /**
         * The chooser starts from the current path. A null result (dialog cancelled) leaves the
         * field unchanged; otherwise the absolute path of the chosen file replaces it.
         */
        public void getFile(guiPanel parent) {
            guiJFXFileChooser chooser = new guiJFXFileChooser(d_locationTF.getText(), d_locationTF.getText(), null,
                    false, false, false, FileFilters.EXT_FILTER_EXE);
            File f = chooser.showOpenDialog();
            if (f == null)
                return;

            d_locationTF.setText(f.getAbsolutePath());
        }
    }
}
