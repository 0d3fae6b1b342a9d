/*
 * Edits a project's simulation parameters in a tabbed dialog. The constructor builds one sub-panel
 * per topic and has each copy its section of the mediator's SimParams into its widgets; the public
 * saveData() writes every section back, together with the angled-geometry rasterization options,
 * between pauseUpdates() and resumeUpdates(). Most sub-panels follow one convention: a check box
 * means "use a non-default value", loadData() ticks it only when the stored value differs from a
 * freshly built SimParams, and saveData() writes that default whenever the box is clear. When the
 * record-preview preference is set, each change notification from the dialog pane later saves the
 * widgets into a cloned SimParams and re-renders the preview. Wind settings are edited in a nested
 * modal dialog whose WindPanel switches between a custom page and a Monin-Obukhov similarity page,
 * and an Obukhov length of zero marks the custom page.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.SimParams.Calculations.BaroclinicState;
import eltabex.domain.SimParams.Calculations.SimulationMode;
import eltabex.domain.SimParams.Misc.SUPPRESSION;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.variant.Variant;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.geom.RastOptionsPnl;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;

/**
 * Dialog for specifying the simulation parameters.
 */

public class SimulationPropertiesDlg extends guiDialog
{
    private static final long serialVersionUID = 888724414754473579L;
    /**
     * The mediator is taken from the running application once, when the dialog is built. Every
     * sub-panel is handed this same object and reads its SimParams, surface manager and
     * rasterization options through it.
     */
    private final PyroMod d_mediator = ((EltaBex) Application.getApp())
            .getMediator();
    /**
     * Content pane of the dialog. It holds the title row, the tab pane and the optional preview;
     * its observers drive the preview refresh, and the wind editor marks it modified after an OK.
     */
    private final guiPanel d_dlgPanel;
    private final TimePanel d_timePanel;
    private final EnvironmentPanel d_envPanel;
    private final ParticlePanel d_particlePanel;
    private final SimulatorPanel d_simPanel;
    private final RadPanel d_radPanel;
    private final ZonesPanel d_zonesPanel;
    private final OutputPanel d_outputPanel;
    private final MiscPanel d_miscPanel;
    private final guiTextField d_tfSimTitle;
    private final AngledGeomPanel d_angledGeomPnl;
    /**
     * Null unless the record-preview preference was on when the dialog was built; every later use
     * checks for null first.
     */
    private final FDSRecordPreviewPanel d_preview;
    /**
     * True while the constructor fills the widgets, so change notifications caused by the
     * loadData() calls are ignored by the preview observer instead of rendering half-loaded
     * values.
     */
    private boolean d_previewLock;
    /**
     * Clone of the project's SimParams that the preview renders. The preview observer saves the
     * widgets into this clone, not into the mediator's own parameters, so only the public
     * saveData() changes the project.
     */
    private SimParams d_tempParams;

    /**
     * Constructor for dialog.
     */

    public SimulationPropertiesDlg(JFrame owner)
    {
        super(owner, Intl.intl("Simulation Parameters"), 9);
        // The pane is laid out as a grid: row 0 holds the title label and field, row 1 the tab
        // pane across both columns, and row 2 the preview when it is enabled.
        d_dlgPanel = super.getDialogPane();
        d_dlgPanel.setLayout(new GridBagLayout());

        // Every sub-panel is constructed before any data is loaded. Some constructors already read
        // the mediator's current SimParams to seed their fields, while others seed from a freshly
        // built SimParams of defaults.
        d_timePanel = new TimePanel(d_mediator);
        d_envPanel = new EnvironmentPanel(d_mediator);
        d_particlePanel = new ParticlePanel(d_mediator);
        d_simPanel = new SimulatorPanel(d_mediator);
        d_radPanel = new RadPanel(d_mediator);
        d_outputPanel = new OutputPanel(d_mediator);
        d_miscPanel = new MiscPanel(d_mediator);
        d_tfSimTitle = new guiTextField();
        d_angledGeomPnl = new AngledGeomPanel();
        d_zonesPanel = new ZonesPanel(d_mediator);
        // The preference is read once per dialog, so changing it while the dialog is open does not
        // add or remove the preview.
        if (PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW)) {
            // The renderer is built from the application's mediator and render properties with the
            // default origin; the preview panel uses it to render the SimParams passed to
            // setRecord().
            d_preview = new FDSRecordPreviewPanel(FDS.newRenderer(
                    EltaBex.getApp().getMediator(),
                    EltaBex.getApp().getFDSRenderProps(),
                    FDSRenderer.RENDER_ORIGIN.DEFAULT));
        } else {
            d_preview = null;
        }
        //
        // Assemble sub-panels in a tabbed pane.
        //
        JTabbedPane tabPane = new JTabbedPane();
        // Tabs appear in addTab order. The angled-geometry and zones panels are added as
        // themselves, while the other entries are the panels returned by getPanel().
        tabPane.addTab(Intl.intl("Time"), d_timePanel.getPanel());
        tabPane.addTab(Intl.intl("Output"), d_outputPanel.getPanel());
        tabPane.addTab(Intl.intl("Environment"), d_envPanel.getPanel());
        tabPane.addTab(Intl.intl("Particles"), d_particlePanel.getPanel());
        tabPane.addTab(Intl.intl("Simulator"), d_simPanel.getPanel());
        tabPane.addTab(Intl.intl("Radiation"), d_radPanel.getPanel());
        tabPane.addTab(Intl.intl("Angled Geometry"), d_angledGeomPnl);
        tabPane.addTab(Intl.intl("Zones"), d_zonesPanel);
        tabPane.addTab(Intl.intl("Misc."), d_miscPanel.getPanel());

        //
        // Assemble sub-panels in dialog.
        //
        Dimension sz = d_tfSimTitle.getPreferredSize();
        // Only the width is fixed, at 280 pixels; the height is taken from the field's own
        // preferred size, so it follows the font.
        d_tfSimTitle.setPreferredSize(new Dimension(280, sz.height));

        guiLabel labTitle = new guiLabel(Intl.intl("Simulation Title") + ":");
        // The label keeps its natural size in column 0, while the title field in column 1 gets
        // horizontal weight 1.0 and absorbs any extra width.
        GridBagUtil.add(d_dlgPanel, labTitle, 0, 0, 1, 1, 0, 0, 6, 12,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(d_dlgPanel, d_tfSimTitle, 1, 0, 1, 1, 0, 0, 6, 0,
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

        // The tab pane spans both columns and takes all extra space in both directions, so
        // resizing the dialog grows the tabs.
        GridBagUtil.add(d_dlgPanel, tabPane, 0, 1, 2, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
        if (d_preview != null) {
            // The preview sits below the tabs with a 12-pixel top gap and stretches only
            // horizontally.
            GridBagUtil.add(d_dlgPanel, d_preview, 0, 2, 2, 1, 12, 0, 0, 0,
                    GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.WEST);
        }

        //
        // Load data from simParams
        //
        d_previewLock = true; // no updates
        // Each sub-panel reads its own section of the mediator's SimParams, so the order of these
        // calls does not matter. All of them must finish before the lock below is cleared.
        d_timePanel.loadData();
        d_envPanel.loadData();
        d_particlePanel.loadData();
        d_simPanel.loadData();
        d_radPanel.loadData();
        d_outputPanel.loadData();
        d_miscPanel.loadData();
        d_zonesPanel.loadData();
        // Angled-geometry settings come from the mediator's rasterization options rather than from
        // SimParams, and they are written back through setRastProps() in saveData().
        d_angledGeomPnl.load(d_mediator.getRastOptions());
        loadData();
        d_previewLock = false; // updates allowed
        //
        // Make preview responsive to changes.
        //
        if (d_preview != null) {
            // The first render uses the stored parameters as they are, not the widget values,
            // which at this point were just loaded from those same parameters.
            d_tempParams = (SimParams) d_mediator.getSimParams().clone();
            // The domain is attached to the clone only while it is being rendered and is detached
            // afterwards, with mediator updates paused around that span.
            d_mediator.pauseUpdates(false);
            d_tempParams.setDomain(d_mediator, d_mediator);
            // A failing first render is reported on standard error and otherwise ignored, so the
            // dialog still opens. Because the catch takes any Throwable, the detach and
            // resumeUpdates() below run in either case.
            try {
                d_preview.setRecord(d_tempParams, false);
            } catch (Throwable t) {
                System.err.println("[0x923843] FDS Preview Failed: "
                        + t.getMessage());
                t.printStackTrace();
            }
            d_tempParams.setDomain(null, null);
            d_mediator.resumeUpdates();

            // Each change notification from the dialog pane triggers a refresh. Notifications that
            // arrive while the lock is set, during construction, are dropped.
            d_dlgPanel.addObserver((o,arg) -> {
                if (d_previewLock) {
                    return;
                }
                // The work is deferred to a later event on the Swing thread, so it runs after the
                // change that caused the notification has finished updating the widgets.
                SwingUtilities.invokeLater(() -> {
                    try {
                        // Validation runs with warnings and modification turned off, so an invalid
                        // half-typed value silently skips this refresh instead of opening message
                        // boxes while the user types.
                        if (validateData(false, false)) {
                            // The widgets are written into the clone by the same saveData()
                            // overload used for the real parameters, so the preview is built from
                            // the same conversions and default substitutions that saving uses.
                            saveData(d_tempParams);
                            d_mediator.pauseUpdates(false);
                            d_tempParams.setDomain(d_mediator, d_mediator);
                            // The finally block detaches the domain and resumes updates even when
                            // rendering throws; the outer catch then prints the error, so the
                            // exception does not leave this event.
                            try {
                                d_preview.setRecord(d_tempParams, true);
                            } finally {
                                d_tempParams.setDomain(null, null);
                                d_mediator.resumeUpdates();
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            });
        }
    }

    /**
     * Stores data values into the mediator object.
     */

    public void saveData()
    {
        // Both the section writes and the rasterization options change happen between
        // pauseUpdates() and resumeUpdates().
        d_mediator.pauseUpdates();

        // The mediator's SimParams object is modified in place by the overload below.
        saveData(d_mediator.getSimParams());
        d_mediator.setRastProps(d_angledGeomPnl.save());

        d_mediator.resumeUpdates();
    }

    /**
     * Copies every widget into the given SimParams: the title first, then one call per section,
     * each panel receiving the section objects it fills. It serves both the mediator's parameters
     * and the preview clone, and it writes only into sp and its sections.
     */
    public void saveData(SimParams sp)
    {
        String headTitle = d_tfSimTitle.getText();

        // The title is trimmed, and a null or blank result is stored as null. Example: "  Room A
        // " is stored as "Room A", while "   " trims to an empty string and clears the title.
        if (headTitle != null) {
            headTitle = headTitle.trim();
            if (!headTitle.equals("")) // no whitespace chars
                sp.setJobTitle(headTitle);
            else
                sp.setJobTitle(null);
        } else
            sp.setJobTitle(null);

        d_timePanel.saveData(sp.getTime(), sp.getOpenMp());
        d_envPanel.saveData(sp.getEnvironment(), sp.getWind());
        d_particlePanel.saveData(sp.getParticles());
        d_zonesPanel.saveData(sp.getZones());
        d_simPanel.saveData(sp.getCalculations());
        d_radPanel.saveData(sp.getRadiTransport());
        d_outputPanel.saveData(sp.getFileOutput());
        // The misc panel receives the whole SimParams as well as its Misc section because its
        // custom panel saves into a collection of SimParams.
        d_miscPanel.saveData(sp, sp.getMisc());
    }

    /**
     * AN AUTOMATIC METHOD. This method copies values from the mediating object
     * ({@link SimParams}) into the dialog.
     */

    private void loadData()
    {
        // Only a non-null title is copied; otherwise the field keeps the empty text it was created
        // with.
        String headTitle = d_mediator.getSimParams().getJobTitle();

        if (headTitle != null)
            d_tfSimTitle.setText(headTitle);
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // The dialog's own checks run first, then the simulator panel's min/max checks and the
        // environment panel's gravity checks, in that order. The && stops at the first failure, so
        // later panels are not checked once one has failed.
        if (!super.validateData(showWarn, allowModify))
            return false;
        return d_simPanel.validateData(showWarn, allowModify)
                && d_envPanel.validateData(showWarn, allowModify);
    }

    // ----------------------------------------------------------------------------------------

    private void addDefault()
    {

    }

    /**
     * SubPanel for specifying time-related simulation parameters.
     */

    private class TimePanel extends guiPanel
    {
        private static final long serialVersionUID = -6852541345028055481L;
        /**
         * d_cbSpecTimeStep decides whether the typed initial time step is used; the other two
         * boxes are stored together as the pair of time-step locks.
         */
        private final guiCheckBox d_cbSpecTimeStep, d_lockTimeStep,
                d_restrictTimeStep;
        /**
         * Start, end and initial step are unit values taken from the time unit source of the unit
         * system.
         */
        private final ValueField<UnitDouble> d_dfStartTime, d_dfEndTime, d_dfTimeStep;
        private final ValueField<Integer> d_wallIncFld;
        private final UnitSystem d_system;
        // variable to hold the default unit
        private final Unit d_timeUnit;
        private final PyroMod d_pyroMod;
        private final guiPanel d_timePanel;

        /**
         * Constructor for subpanel.
         */

        public TimePanel(PyroMod mod)
        {
            super();
            d_pyroMod = mod;
            d_system = ((EltaBex) Application.getApp()).getUnitSystem();
            d_timeUnit = d_system.getTimeUnit();
            // temporary use to hold the default value;
            SimParams.Time tempTime = (new SimParams.Time());
            // create the dialog
            d_timePanel = new guiPanel();

            d_lockTimeStep = new guiCheckBox(
                    Intl.intl("Do not allow time step changes"));
            d_restrictTimeStep = new guiCheckBox(
                    Intl.intl("Do not allow time step to exceed initial"));
            d_cbSpecTimeStep = new guiCheckBox(
                    Intl.intl("Initial Time Step:"));

            // Start and end fields are seeded from a fresh SimParams.Time; loadData() replaces
            // them with the project's values.
            d_dfEndTime = ValueFields.udFld(tempTime.getStopTime(),
                    UnitSystem.getSource(UnitSystem.TIME));

            d_dfStartTime = ValueFields.udFld(tempTime.getStartTime(),
                    UnitSystem.getSource(UnitSystem.TIME));

            // The time step field starts empty and is bounded by TIME_STEP_RANGE; loadData() fills
            // it from the project.
            d_dfTimeStep = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.Time.TIME_STEP_RANGE);

            // Integer field for a count of time steps, created with the value 2 and limited to
            // WALL_INC_RANGE.
            d_wallIncFld = ValueFields.intFld(2,
                    SimParams.Time.WALL_INC_RANGE);

            // Clicking the check box moves keyboard focus into the time step field, whether the
            // click ticks or clears it.
            d_cbSpecTimeStep.addActionListener(new CheckedListener<>(d_dfTimeStep));

            buildTimePanel();
        }

        private void buildTimePanel()
        {
            d_timePanel.setLayout(new GridBagLayout());
            guiLabel startTimeLbl = new guiLabel(Intl.intl("Start Time:"));
            guiLabel endTimeLbl = new guiLabel(Intl.intl("End Time:"));
            guiLabel wallIncLbl = new guiLabel(
                    Intl.intl("Wall Update Increment:"));
            guiLabel wallLbl2 = new guiLabel(Intl.intl("time steps"));

            final int NONE = GridBagConstraints.NONE;
            final int WEST = GridBagConstraints.WEST;
            int row = 0;

            // Each row places a label or check box in column 0 and its field in column 1. row is
            // advanced on the last component of a row, and only the first row carries the 12-pixel
            // top inset.
            GridBagUtil.add(d_timePanel, startTimeLbl, 0, row, 1, 1, 12, 12, 6,
                    6, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_timePanel, d_dfStartTime, 1, row++, 1, 1, 12, 0, 6,
                    6, NONE, 0.0, 0.0, WEST);
            // (gbl, comp, x, y, w, h, top, left, bottom,
            // right, fill, wx, wy, anchor)
            GridBagUtil.add(d_timePanel, endTimeLbl, 0, row, 1, 1, 0, 12, 6, 6,
                    NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_timePanel, d_dfEndTime, 1, row++, 1, 1, 0, 0, 6, 6,
                    NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_timePanel, d_cbSpecTimeStep, 0, row, 1, 1, 0, 12, 6,
                    6, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_timePanel, d_dfTimeStep, 1, row++, 1, 1, 0, 0, 6, 6,
                    NONE, 0.0, 0.0, WEST);
            // The two lock check boxes take rows of their own with no field beside them.
            GridBagUtil.add(d_timePanel, d_lockTimeStep, 0, row++, 1, 1, 0, 12, 6,
                    6, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_timePanel, d_restrictTimeStep, 0, row++, 1, 1, 0, 12,
                    6, 6, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_timePanel, wallIncLbl, 0, row, 1, 1, 0, 12, 6, 6,
                    GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_timePanel, d_wallIncFld, 1, row, 1, 1, 0, 0, 6, 6,
                    NONE, 0.0, 0.0, WEST);
            // The "time steps" text goes in column 2 of the wall increment row, after the field.
            GridBagUtil.add(d_timePanel, wallLbl2, 2, row++, 1, 1, 0, 0, 6, 6, NONE,
                    0.0, 0.0, WEST);

            GridBagUtil.addGlue(d_timePanel);

            // LinkStatus ties the time step field to the state of its check box.
            LinkStatus.link(d_cbSpecTimeStep, new Component[]{d_dfTimeStep});

        }

        /**
         * Writes the widgets into time. A freshly built SimParams supplies the default initial
         * time step, which replaces the typed value whenever the check box is clear; the lock
         * flags, start, stop and wall increment are copied unconditionally.
         */
        public void saveData(SimParams.Time time, SimParams.OpenMp openMp)
        {

            SimParams.Time tempTime = (new SimParams(
                    d_pyroMod.getSurfaceMgr())).getTime();

            time.setTimeStepLocks(d_lockTimeStep.isSelected(),
                    d_restrictTimeStep.isSelected());
            time.setStartTime(d_dfStartTime.getValue());
            time.setStopTime(d_dfEndTime.getValue());

            // Example: with the box ticked and 0.05 typed, 0.05 is stored; with the box clear,
            // whatever is typed is discarded and the default step is stored instead.
            if (d_cbSpecTimeStep.isSelected())
                time.setInitTimeStep(d_dfTimeStep.getValue());
            else
                time.setInitTimeStep(tempTime.getInitTimeStep());

            time.setWallIncrement(d_wallIncFld.getValue());
        }

        /**
         * Fills the widgets from the project. The check box is ticked only when a stored initial
         * step exists and differs from the default, so a step equal to the default loads unticked
         * and is saved back unchanged.
         */
        public void loadData()
        {
            SimParams.Time time = d_pyroMod.getSimParams().getTime();
            SimParams.Time tempTime = (new SimParams(
                    d_pyroMod.getSurfaceMgr())).getTime();

            d_lockTimeStep.setSelected(time.lockTimeSteps());
            d_restrictTimeStep.setSelected(time.restrictTimeSteps());

            d_dfStartTime.setValue(time.getStartTime());
            d_dfEndTime.setValue(time.getStopTime());

            UnitDouble timeStep = time.getInitTimeStep();

            // The field shows the stored step even when the box ends up clear, so ticking it later
            // starts from that value rather than from an empty field.
            d_dfTimeStep.setValue(timeStep);

            // Example: with default step d, a stored d loads unticked, a stored 2d loads ticked,
            // and a null step loads unticked.
            if (timeStep != null
                    && !timeStep.equals(tempTime.getInitTimeStep()))
                d_cbSpecTimeStep.setSelected(true);
            else
                d_cbSpecTimeStep.setSelected(false);

            d_wallIncFld.setValue(time.getWallIncrement());
        }

        public guiPanel getPanel()
        {
            return d_timePanel;
        }
    } // end TimePanel

    /**
     * Panel for specifying environmental parameters.
     */

    private class EnvironmentPanel extends guiPanel
    {
        // serial UID to avoid a compiler warning.
        private static final long serialVersionUID = -6127356283272895039L;
        /**
         * Each check box gates one value field, except wind, which gates the Edit button, and
         * gravity, which gates the three gravity editors. A clear box means the default value is
         * saved.
         */
        private final guiCheckBox d_cbSpecTMPA, d_cbSpecPRESSAMB, d_cbAmbMFO2, d_cbAmbMFCO2,
                d_cbRelHum, d_cbMaxVis, d_cbVisFactor,
                d_cbSpecGravity, d_cbWind;
        private final ValueField<UnitDouble> d_vfTMPA, d_vfPRESSAMB, d_vfAmbMFO2, d_vfAmbMFCO2,
                d_vfRelHum, d_vfMaxVis;
        /**
         * The visibility factor is a plain number without a unit.
         */
        private final ValueField<Double> d_dfVisFactor;

        private final UnitSystem d_system;
        private final PyroMod d_pyroMod;
        private final guiPanel d_envPanel;
        private final guiPanel d_gravpan;
        /**
         * Gravity components are Variant values, edited one per axis.
         */
        private final VariantEditor d_veX, d_veY, d_veZ;
        private final JButton d_editWindBtn;
        private final String d_gravString = Intl.intl("Gravity");
        /**
         * Working copy of the wind settings: loadData() copies the project's wind into it, the
         * Edit dialog modifies it, and saveData() copies it into the project only when the wind
         * box is ticked.
         */
        private SimParams.Wind d_tempWind;

        public EnvironmentPanel(PyroMod mod)
        {
            super();
            d_pyroMod = mod;

            d_system = ((EltaBex) Application.getApp()).getUnitSystem();

            d_gravpan = new guiPanel(new GridBagLayout());
            d_envPanel = new guiPanel();
            d_cbSpecTMPA = new guiCheckBox(Intl.intl("Ambient Temperature:"));

            d_cbSpecPRESSAMB = new guiCheckBox(
                    Intl.intl("Ambient Pressure:"));
            d_cbAmbMFO2 = new guiCheckBox(Intl.intl("Ambient Oxygen Mass Fraction:"));
            d_cbAmbMFCO2 = new guiCheckBox(Intl.intl("Ambient Carbon Dioxide Mass Fraction:"));

            d_cbRelHum = new guiCheckBox(Intl.intl("Relative Humidity:"));
            d_cbMaxVis = new guiCheckBox(Intl.intl("Maximum Visibility:"));
            d_cbVisFactor = new guiCheckBox(Intl.intl("Visibility Factor:"));
            d_cbSpecGravity = new guiCheckBox(Intl.intl("Specify Gravity"));
            d_cbWind = new guiCheckBox(Intl.intl("Configure Wind"));

            // Unlike the time panel, these fields are seeded with the project's current
            // environment rather than with defaults.
            SimParams.Environment env = d_pyroMod.getSimParams()
                    .getEnvironment();

            //
            // Value fields
            //
            d_vfTMPA = ValueFields.udFld(env.getAmbTemp(),
                    SimParams.Environment.TEMPERATURE_RANGE,
                    UnitSystem.getSource(UnitSystem.TEMP));
            d_vfPRESSAMB = ValueFields.udFld(env.getAmbPressure(),
                    SimParams.Environment.AMBIENT_PRESSURE_RANGE,
                    UnitSystem.getSource(UnitSystem.PRESSURE));
            d_vfAmbMFO2 = ValueFields.udFld(env.getAmbMFO2(),
                    UnitSystem.getSource(UnitSystem.MASS_FRACTION));
            d_vfAmbMFCO2 = ValueFields.udFld(env.getAmbMFCO2(),
                    UnitSystem.getSource(UnitSystem.MASS_FRACTION));
            d_vfRelHum = ValueFields.udFld(env.getRelHumidity(),
                    SimParams.Environment.RELATIVE_HUMIDITY_RANGE,
                    UnitSystem.getSource(UnitSystem.RELATIVE_HUMIDITY));
            d_vfMaxVis = ValueFields.udFld(env.getMaxVisibility(),
                    UnitSystem.getSource(UnitSystem.LENGTH));
            d_dfVisFactor = ValueFields
                    .doubleFld(env.getVisibilityFactor());

            d_editWindBtn = new JButton(Intl.intl("Edit..."));
            // The working wind copy starts from a default Wind until loadData() copies the
            // project's wind into it.
            d_tempWind = new SimParams.Wind();

            //
            // Focus value fields when their check boxes are clicked.
            //
            d_cbSpecTMPA.addActionListener(new CheckedListener<>(d_vfTMPA));
            d_cbSpecPRESSAMB.addActionListener(new CheckedListener<>(d_vfPRESSAMB));
            d_cbRelHum.addActionListener(new CheckedListener<>(d_vfRelHum));

            // Each gravity editor takes a short axis label, a longer descriptive label and the
            // profile constant for its axis.
            d_veX = new VariantEditor(Intl.intl("X"),
                    Intl.intl("Gravity[X]"),
                    SimParams.Environment.GRAVX_PROFILE);
            d_veY = new VariantEditor(Intl.intl("Y"),
                    Intl.intl("Gravity[Y]"),
                    SimParams.Environment.GRAVY_PROFILE);
            d_veZ = new VariantEditor(Intl.intl("Z"),
                    Intl.intl("Gravity[Z]"),
                    SimParams.Environment.GRAVZ_PROFILE);

            // Opens a modal wind dialog with a new WindPanel loaded from the working copy. On OK
            // the panel saves back into the working copy and the dialog pane is marked modified;
            // on any other result the working copy is left as it was.
            d_editWindBtn.addActionListener(e -> {
                guiDialog wDlg = new guiDialog(SimulationPropertiesDlg.this,
                        Intl.intl("Wind Parameters"), 9);
                WindPanel wPanel = new WindPanel(d_pyroMod);
                wDlg.getDialogPane().add(wPanel);
                wPanel.load(d_tempWind);
                if (wDlg.doModal() == guiDialog.OK) {
                    wPanel.save(d_tempWind);
                    SimulationPropertiesDlg.this.d_dlgPanel.setModified(true);
                }
            });

            buildEnvironmentPanel();
        }

        /**
         * Checks the three gravity editors in X, Y, Z order with validateVariant(), stopping at
         * the first one that holds an empty ramp; the axis name is put into the warning text.
         */
        public boolean validateGravity(VariantEditor veX, VariantEditor veY, VariantEditor veZ, boolean showWarn)
        {
            return validateVariant(getParent(),
                    veX, showWarn, Intl.intl("Specify Gravity (X)"))
                    && validateVariant(getParent(),
                            veY, showWarn, Intl.intl("Specify Gravity (Y)"))
                    && validateVariant(getParent(),
                    veZ, showWarn, Intl.intl("Specify Gravity (Z)"));
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
                return false;

            // The gravity editors are checked whether or not Specify Gravity is ticked.
            if (!validateGravity(d_veX, d_veY, d_veZ, showWarn))
                return false;

            return true;
        }

        private void buildEnvironmentPanel()
        {
            d_envPanel.setLayout(new GridBagLayout());

            final int NONE = GridBagConstraints.NONE;
            final int HORIZ = GridBagConstraints.HORIZONTAL;
            final int WEST = GridBagConstraints.WEST;
            final int NORTHWEST = GridBagConstraints.NORTHWEST;
            int row = 0;
            // Rows pair a check box in column 0 with its field in column 1; the value fields get a
            // 3-pixel right inset.
            GridBagUtil.add(d_envPanel, d_cbSpecTMPA, 0, row, 1, 1, 12, 12, 6, 12,
                    NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_envPanel, d_vfTMPA, 1, row++, 1, 1, 12, 0, 6, 3,
                    NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_envPanel, d_cbSpecPRESSAMB, 0, row, 1, 1, 0, 12, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_envPanel, d_vfPRESSAMB, 1, row++, 1, 1, 0, 0, 6, 3,
                    NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_envPanel, d_cbAmbMFO2, 0, row, 1, 1, 0, 12, 6, 12,
                    NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_envPanel, d_vfAmbMFO2, 1, row++, 1, 1, 0, 0, 6, 3,
                    NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_envPanel, d_cbAmbMFCO2, 0, row, 1, 1, 0, 12, 6, 12,
                    NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_envPanel, d_vfAmbMFCO2, 1, row++, 1, 1, 0, 0, 6, 3,
                    NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_envPanel, d_cbWind, 0, row, 1, 1, 0, 12, 6, 12,
                    NONE, 0.0, 0.0, WEST);
            // The Edit button fills its cell horizontally, so it lines up with the width of the
            // value fields above it.
            GridBagUtil.add(d_envPanel, d_editWindBtn, 1, row++, 1, 1, 0, 0, 6, 3,
                    HORIZ, 0.0, 0.0, WEST);

            GridBagUtil.add(d_envPanel, d_cbRelHum, 0, row, 1, 1, 0, 12, 6, 12,
                    NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_envPanel, d_vfRelHum, 1, row++, 1, 1, 0, 0, 6, 3,
                    NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_envPanel, d_cbMaxVis, 0, row, 1, 1, 0, 12, 6, 12,
                    NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_envPanel, d_vfMaxVis, 1, row++, 1, 1, 0, 0, 6, 3,
                    NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_envPanel, d_cbVisFactor, 0, row, 1, 1, 0, 12, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_envPanel, d_dfVisFactor, 1, row++, 1, 1, 0, 0, 6, 3,
                    NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_envPanel, d_cbSpecGravity, 0, row, 1, 1, 0, 12, 12,
                    12, NONE, 0.0, 0.0, WEST);
            // The three gravity editors stack in rows 0 to 2 of their own grid.
            d_veX.addToPanel(d_gravpan, 0, 0, 0, 0, 0, 0);
            d_veY.addToPanel(d_gravpan, 0, 1, 0, 0, 0, 0);
            d_veZ.addToPanel(d_gravpan, 0, 2, 0, 0, 0, 0);
            // The gravity grid sits beside its check box, spanning two columns and three rows,
            // anchored top-left.
            GridBagUtil.add(d_envPanel, d_gravpan, 1, row, 2, 3, 0, 5, 12, 6,
                    NONE, 0.0, 0.0, NORTHWEST);

            GridBagUtil.addGlue(d_envPanel);

            LinkStatus.link(d_cbSpecTMPA, new Component[]{d_vfTMPA});
            LinkStatus.link(d_cbSpecPRESSAMB, new Component[]{d_vfPRESSAMB});
            LinkStatus.link(d_cbAmbMFO2, new Component[]{d_vfAmbMFO2});
            LinkStatus.link(d_cbAmbMFCO2, new Component[]{d_vfAmbMFCO2});
            LinkStatus.link(d_cbRelHum, new Component[]{d_vfRelHum});
            LinkStatus.link(d_cbMaxVis, new Component[]{d_vfMaxVis});
            LinkStatus.link(d_cbVisFactor, new Component[]{d_dfVisFactor});
            // Linking the whole gravity grid lets the one check box govern all three editors.
            LinkStatus.link(d_cbSpecGravity, new Component[]{d_gravpan});
            LinkStatus.link(d_cbWind, new Component[]{d_editWindBtn});

        }

        /**
         * Writes the widgets into env and wind. A freshly built SimParams provides the defaults:
         * every field whose check box is clear is replaced by that default, so clearing a box
         * discards what was typed.
         */
        public void saveData(SimParams.Environment env, SimParams.Wind wind)
        {
            // temp is used to hold the default SimParams values
            SimParams tempParams = new SimParams(d_pyroMod.getSurfaceMgr());
            SimParams.Environment tempEnv = tempParams.getEnvironment();

            if (d_cbSpecTMPA.isSelected())
                env.setAmbTemp(d_vfTMPA.getValue());
            else
                env.setAmbTemp(tempEnv.getAmbTemp());

            if (d_cbSpecPRESSAMB.isSelected())
                env.setAmbPressure(d_vfPRESSAMB.getValue());
            else
                env.setAmbPressure(tempEnv.getAmbPressure());

            if (d_cbAmbMFO2.isSelected())
                env.setAmbMFO2(d_vfAmbMFO2.getValue());
            else
                env.setAmbMFO2(tempEnv.getAmbMFO2());

            if (d_cbAmbMFCO2.isSelected())
                env.setAmbMFCO2(d_vfAmbMFCO2.getValue());
            else
                env.setAmbMFCO2(tempEnv.getAmbMFCO2());

            if (d_cbRelHum.isSelected())
                env.setRelHumidity(d_vfRelHum.getValue());
            else
                env.setRelHumidity(tempEnv.getRelHumidity());

            if (d_cbMaxVis.isSelected())
                env.setMaxVisibility(d_vfMaxVis.getValue());
            else
                env.setMaxVisibility(tempEnv.getMaxVisibility());

            if (d_cbVisFactor.isSelected())
                env.setVisibilityFactor(d_dfVisFactor.getValue());
            else
                env.setVisibilityFactor(tempEnv.getVisibilityFactor());

            // Gravity is written as three Variants together, either all from the editors or all
            // from the defaults.
            if (d_cbSpecGravity.isSelected())
                env.setGravityAccel(d_veX.getValue(),
                        d_veY.getValue(),
                        d_veZ.getValue());
            else
                env.setGravityAccel(tempEnv.getGravityX(),
                        tempEnv.getGravityY(),
                        tempEnv.getGravityZ());

            // Clearing Configure Wind resets the stored wind to defaults but leaves the working
            // copy as edited, so ticking the box again before saving restores the edits.
            if (d_cbWind.isSelected())
                wind.copyVals(d_tempWind);
            else
                wind.copyVals(tempParams.getWind());
        }

        /**
         * Fills the widgets from the project. Each check box is ticked when the stored value is
         * present and differs from the default of a freshly built SimParams.
         */
        public void loadData()
        {
            SimParams.Environment env = d_pyroMod.getSimParams()
                    .getEnvironment();

            SimParams.Wind wind = d_pyroMod.getSimParams()
                    .getWind();

            SimParams tempParams = new SimParams(d_pyroMod.getSurfaceMgr());

            SimParams.Environment tempEnv = tempParams.getEnvironment();

            Variant xGravVar = env.getGravityX();
            Variant yGravVar = env.getGravityY();
            Variant zGravVar = env.getGravityZ();
            // Since && binds tighter than ||, each axis is tested as "present and different", and
            // any one axis is enough. Example: only Z differs from the default, so all three
            // editors are loaded, X and Y with their stored default values.
            if ((xGravVar != null) && (!xGravVar.equals(tempEnv.getGravityX()))
                    || (yGravVar != null)
                            && (!yGravVar.equals(tempEnv.getGravityY()))
                    || (zGravVar != null)
                            && (!zGravVar.equals(tempEnv.getGravityZ()))) {

                d_veX.init(xGravVar);
                d_veY.init(yGravVar);
                d_veZ.init(zGravVar);

                // The editors are loaded only in this branch; otherwise they keep the state they
                // were created with.
                d_cbSpecGravity.setSelected(true);
            } else {
                d_cbSpecGravity.setSelected(false);
            }

            UnitDouble tmpa = env.getAmbTemp();

            // Example: a stored ambient temperature equal to the default leaves the box clear and
            // the field at its seeded value, while a different one ticks the box and shows that
            // temperature.
            if ((tmpa != null) && (!tmpa.equals(tempEnv.getAmbTemp()))) {
                d_cbSpecTMPA.setSelected(true);
                d_vfTMPA.setValue(tmpa);

            } else {
                d_cbSpecTMPA.setSelected(false);
            }

            UnitDouble pressAmb = env.getAmbPressure();

            if ((pressAmb != null)
                    && (!pressAmb.equals(tempEnv.getAmbPressure()))) {
                d_cbSpecPRESSAMB.setSelected(true);
                d_vfPRESSAMB.setValue(pressAmb);

            } else {
                d_cbSpecPRESSAMB.setSelected(false);
            }

            UnitDouble o2Amb = env.getAmbMFO2();

            if ((o2Amb != null) && (!o2Amb.equals(tempEnv.getAmbMFO2()))) {
                d_cbAmbMFO2.setSelected(true);
                d_vfAmbMFO2.setValue(o2Amb);
            } else {
                d_cbAmbMFO2.setSelected(false);
            }

            UnitDouble co2Amb = env.getAmbMFCO2();

            if ((co2Amb != null) && (!co2Amb.equals(tempEnv.getAmbMFCO2()))) {
                d_cbAmbMFCO2.setSelected(true);
                d_vfAmbMFCO2.setValue(co2Amb);
            }

            UnitDouble relHum = env.getRelHumidity();

            if (!relHum.equals(tempEnv.getRelHumidity())) {
                d_cbRelHum.setSelected(true);
                d_vfRelHum.setValue(relHum);
            } else {
                d_cbRelHum.setSelected(false);
            }

            UnitDouble maxVis = env.getMaxVisibility();

            if ((maxVis != null)
                    && (!maxVis.equals(tempEnv.getMaxVisibility()))) {
                d_cbMaxVis.setSelected(true);
                d_vfMaxVis.setValue(maxVis);
            } else {
                d_cbMaxVis.setSelected(false);
            }

            // The visibility factor is compared as an exact double, with no tolerance.
            double visFactor = env.getVisibilityFactor();

            if (visFactor != tempEnv.getVisibilityFactor()) {
                d_cbVisFactor.setSelected(true);
                d_dfVisFactor.setValue(visFactor);
            }

            // The wind box follows Wind.isDefault(), and the working copy receives the stored wind
            // either way, so the Edit dialog opens with the project's values.
            if (wind.isDefault()) {
                d_cbWind.setSelected(false);
            } else {
                d_cbWind.setSelected(true);
            }
            d_tempWind.copyVals(wind);
        }

        /**
         * This method of the class returns a guiPanel for specifying
         * environmental values.
         */
        public guiPanel getPanel()
        {
            return d_envPanel;
        }
    } // end EnvironmentPanel

    /**
     * Panel for specifying particle parameters.
     */

    private class ParticlePanel extends guiPanel
    {
        private static final long serialVersionUID = -3492088206321508526L;

        /**
         * The porous floor and underside flags are stored directly; only the particle limit is
         * gated by a check box.
         */
        private final guiCheckBox d_cbPorousFloor, d_cbMaxPartPerMesh, d_cbAllowUndersideDroplets;
        private final ValueField<Integer> d_ifMaxPartPerMesh;
        private final PyroMod d_pyroMod;
        private final guiPanel d_partPanel;

        public ParticlePanel(PyroMod mod)
        {
            super();
            d_pyroMod = mod;

            d_partPanel = new guiPanel();

            d_cbMaxPartPerMesh = new guiCheckBox(
                    Intl.intl("Max Particles per Mesh") + ":");
            d_cbPorousFloor = new guiCheckBox(
                    Intl.intl("Particles Disappear at Floor"));
            d_cbAllowUndersideDroplets = new guiCheckBox(
                    Intl.intl("Allow Underside Particles"));
            //
            // Value fields
            //
            d_ifMaxPartPerMesh = ValueFields.intFld(
                    new SimParams(d_pyroMod.getSurfaceMgr())
                            .getParticles()
                            .getMaxParticlesPerMesh(),
                    SimParams.Particles.MAX_PARTICLES_PER_MESH);
            // Clicking the limit check box moves keyboard focus into the limit field.
            d_cbMaxPartPerMesh
                    .addActionListener(new CheckedListener<>(d_ifMaxPartPerMesh));

            buildParticlePanel();
        }

        private void buildParticlePanel()
        {
            // setting up the panel
            d_partPanel.setLayout(new GridBagLayout());

            final int NONE = GridBagConstraints.NONE;
            final int WEST = GridBagConstraints.WEST;
            final int NORTHWEST = GridBagConstraints.NORTHWEST;

            int row = 0; // to identify the components row location
            // (gbl, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy,
            // anchor)
            // putting all the fields into the panel
            GridBagUtil.add(d_partPanel, d_cbPorousFloor, 0, row++, 1, 1, 12, 12,
                    6, 12, NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_partPanel, d_cbAllowUndersideDroplets, 0, row++, 1,
                    1, 0, 12, 6, 12, NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_partPanel, d_cbMaxPartPerMesh, 0, row, 1, 1, 0, 12, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_partPanel, d_ifMaxPartPerMesh, 1, row++, 1, 1, 0, 0,
                    6, 3, NONE, 0.0, 0.0, NORTHWEST);

            GridBagUtil.addGlue(d_partPanel);

            LinkStatus
                    .link(d_cbMaxPartPerMesh, new Component[]{d_ifMaxPartPerMesh});
        }

        /**
         * This method exposes a guiPanel where the user can specify the
         * particle details.
         * 
         * @return guiPanel d_partPanel
         */
        public guiPanel getPanel()
        {
            return d_partPanel;
        }

        /**
         * Both flags are written unconditionally; a clear limit box stores the default limit from
         * a freshly built SimParams instead of the typed one.
         */
        public void saveData(SimParams.Particles part)
        {
            part.setPourousFloor(d_cbPorousFloor.isSelected());

            part.setAllowUndersideDroplets(
                d_cbAllowUndersideDroplets.isSelected());

            if (d_cbMaxPartPerMesh.isSelected())
                part.setMaxParticlesPerMesh(d_ifMaxPartPerMesh.getValue());
            else
                part.setMaxParticlesPerMesh(
                        (new SimParams(d_pyroMod.getSurfaceMgr()))
                                .getParticles().getMaxParticlesPerMesh());

        }

        public void loadData()
        {
            SimParams.Particles part = d_pyroMod.getSimParams().getParticles();

            d_cbPorousFloor.setSelected(part.isPourousFloor());

            d_cbAllowUndersideDroplets.setSelected(
                part.getAllowUndersideDroplets());

            // Example: with default limit n, a stored n loads with the box clear and the field
            // still at its seeded default; any other stored limit ticks the box and shows that
            // number.
            int maxPart = part.getMaxParticlesPerMesh();

            if (maxPart != (new SimParams(d_pyroMod.getSurfaceMgr()))
                    .getParticles().getMaxParticlesPerMesh()) {
                d_cbMaxPartPerMesh.setSelected(true);
                d_ifMaxPartPerMesh.setValue(maxPart);

            } else {
                d_cbMaxPartPerMesh.setSelected(false);
            }
        }
    }

    /**
     * Zones tab. The panel itself is placed in the tab pane, so it has no getPanel() and builds
     * its rows directly into this.
     */
    private class ZonesPanel extends guiPanel
    {
        private static final long serialVersionUID = 1L;
        private final guiCheckBox d_noPressureZonesCB;
        private final ValueField<UnitDouble> d_minZoneVolField;
        private final PyroMod d_pyroMod;

        public ZonesPanel(PyroMod mod)
        {
            super();
            d_pyroMod = mod;
            d_noPressureZonesCB = new guiCheckBox(
                    Intl.intl("Disable Automatic Zone Detection"));
            // The volume field starts empty and is limited by MINIMUM_ZONE_VOLUME; loadData()
            // fills it.
            d_minZoneVolField = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.VOLUME),
                    SimParams.Zones.MINIMUM_ZONE_VOLUME);

            buildZonePanel();
        }

        private void buildZonePanel()
        {
            // GridBagHelper builds the panel as rows of components; the check box gets a row of
            // its own, and the volume label and field share the next.
            GridBagHelper gbh = new GridBagHelper(this, true);
            gbh.addRow(new Object[]{d_noPressureZonesCB, 1.0});
            gbh.addRow(new Object[]{new guiLabel(Intl.intl("Minimum Zone Volume:")),
                                    d_minZoneVolField, 1.0});
            gbh.finalizeRows();
        }

        /**
         * Both values are written as they are, with no default substitution, and loadData() reads
         * them back the same way.
         */
        public void saveData(SimParams.Zones zones)
        {
            zones.setNoPressureZones(d_noPressureZonesCB.isSelected());
            zones.setMinimumZoneVolume(d_minZoneVolField.getValue());
        }

        public void loadData()
        {
            SimParams.Zones zones = d_pyroMod.getSimParams().getZones();
            d_noPressureZonesCB.setSelected(zones.getNoPressureZones());
            d_minZoneVolField.setValue(zones.getMinimumZoneVolume());
        }
    }

    /**
     * Panel for specifying simulator parameters.
     */

    private class SimulatorPanel extends guiPanel
    {
        private static final long serialVersionUID = -8192826770145073049L;
        private final PyroMod d_pyroMod;

        /**
         * Each check box gates one field, or for CFL and Von Neumann a min/max pair; a clear box
         * means the default is saved.
         */
        private final guiCheckBox d_cbSmag, d_cbCFLStability,
                d_cbVNStability, d_cbSchmidt,
                d_cbPrandtl, d_cbInitUnmixedFraction;
        private final ValueField<Double> d_dfSmag, d_dfCFLMin, d_dfCFLMax, d_dfVNMin, d_dfVNMax,
                d_dfSchmidt, d_dfInitUnmixedFraction, d_dfPrandtl;
        private final guiComboBox<SimulationMode> d_cbSimulations;
        private final guiComboBox<BaroclinicState> d_cbBaroclinic;
        /**
         * The card panel swaps between the LES parameter card and the DNS card according to the
         * simulation type.
         */
        private final guiPanel d_simPanel, d_cardPanel, d_lesParamCard, d_dnsParamCard;
        private final JPanel d_cflPanel, d_vonNeumannPanel;
        private final CardLayout d_cards;
        private final String LES, DNS;
        /**
         * Maps each simulation mode to a card name: LES, VLES and SVLES share the LES card, while
         * DNS has its own.
         */
        private final Map<SimulationMode, String> d_simKeyLookup;

        /**
         * Constructor for class
         * 
         */

        public SimulatorPanel(PyroMod mod)
        {
            super();
            d_pyroMod = mod;
            LES = "LES";
            DNS = "DNS";
            d_simKeyLookup = new HashMap<>();
            d_simKeyLookup.put(SimulationMode.LES, LES);
            d_simKeyLookup.put(SimulationMode.VLES, LES);
            d_simKeyLookup.put(SimulationMode.SVLES, LES);
            d_simKeyLookup.put(SimulationMode.DNS, DNS);
            d_cards = new CardLayout();
            d_lesParamCard = new guiPanel(new GridBagLayout());
            // The DNS card is an empty panel, so the LES-card settings are hidden in DNS mode.
            d_dnsParamCard = new guiPanel();
            d_simPanel = new guiPanel();
            d_cflPanel = new JPanel(new GridBagLayout());
            d_vonNeumannPanel = new JPanel(new GridBagLayout());
            d_cardPanel = new guiPanel(d_cards);
            d_cbSmag = new guiCheckBox(
                    Intl.intl("Specify Smagorinsky Constant") + ":");
            d_cbCFLStability = new guiCheckBox(
                    Intl.intl("Specify CFL Region"));
            d_cbVNStability = new guiCheckBox(
                    Intl.intl("Specify Von Neumann Region"));
            d_cbSchmidt = new guiCheckBox(Intl.intl("Specify Schmidt Number:"));
            d_cbPrandtl = new guiCheckBox(
                    Intl.intl("Specify Prandtl Number:"));
            d_cbInitUnmixedFraction = new guiCheckBox(
                    Intl.intl("Initial Unmixed Fraction:"));

            // The baroclinic combo lists AUTO, TRUE and FALSE, shown by their display names
            // through the renderer.
            d_cbBaroclinic = new guiComboBox();
            d_cbBaroclinic.setRenderer(getBaroclinicRenderer());
            d_cbBaroclinic.add(BaroclinicState.AUTO);
            d_cbBaroclinic.add(BaroclinicState.TRUE);
            d_cbBaroclinic.add(BaroclinicState.FALSE);

            // Defaults from a freshly built SimParams seed every simulator field, so an unticked
            // field shows the value that would be saved.
            SimParams.Calculations tempCalc = (new SimParams(d_pyroMod
                    .getSurfaceMgr())).getCalculations();

            d_dfSmag = ValueFields.doubleFld(
                    tempCalc.getCsmag(),
                    SimParams.Calculations.CSMAG_RANGE);

            // Index 0 of a range array is the minimum and index 1 the maximum, matching the Min
            // and Max rows built later.
            d_dfCFLMin = ValueFields.doubleFld(
                    tempCalc.getCflRange()[0]);

            d_dfCFLMax = ValueFields.doubleFld(
                    tempCalc.getCflRange()[1]);

            d_dfVNMin = ValueFields.doubleFld(
                    tempCalc.getVnRange()[0]);

            d_dfVNMax = ValueFields.doubleFld(
                    tempCalc.getVnRange()[1]);

            d_dfSchmidt = ValueFields.doubleFld(
                    tempCalc.getSchmidtNum(),
                    SimParams.Calculations.SC_RANGE);

            d_dfPrandtl = ValueFields.doubleFld(
                    tempCalc.getPrandtlNum(),
                    SimParams.Calculations.PR_RANGE);
            // The unmixed fraction field starts at 1.0 and accepts values from 0.0 to 1.0.
            d_dfInitUnmixedFraction = ValueFields.doubleFld(
                    1.0,
                    DoubleVR.between(0.0, 1.0, true, true));
            // A six-column text field is created only to borrow its preferred size for the four
            // range fields, so they line up in their grids.
            JTextField temp = new JTextField(6);

            d_dfCFLMin.setPreferredSize(temp.getPreferredSize());
            d_dfCFLMax.setPreferredSize(temp.getPreferredSize());
            d_dfVNMin.setPreferredSize(temp.getPreferredSize());
            d_dfVNMax.setPreferredSize(temp.getPreferredSize());

            d_cbSimulations = new guiComboBox();
            d_cbSimulations.setRenderer(getSimulationTypeRenderer());
            d_cbSimulations.addItem(SimulationMode.LES);
            d_cbSimulations.addItem(SimulationMode.VLES);
            d_cbSimulations.addItem(SimulationMode.SVLES);
            d_cbSimulations.addItem(SimulationMode.DNS);

            // Changing the simulation type shows the card for the selected mode; for example SVLES
            // maps to the LES card and DNS to the empty card. The listener runs for the deselect
            // and select events alike, and each run shows the currently selected mode's card.
            d_cbSimulations.addItemListener(e -> {
                SimulationMode comboSelection = d_cbSimulations.getSelectedItem();
                d_cards.show(d_cardPanel, d_simKeyLookup.get(comboSelection));
            });

            // Clicking a check box moves focus into its field; for the CFL and Von Neumann boxes
            // focus goes to the Min field.
            d_cbSmag.addActionListener(new CheckedListener<>(d_dfSmag));

            d_cbCFLStability
                    .addActionListener(new CheckedListener<>(d_dfCFLMin));
            d_cbVNStability
                    .addActionListener(new CheckedListener<>(d_dfVNMin));
            d_cbSchmidt
                    .addActionListener(new CheckedListener<>(d_dfSchmidt));
            d_cbPrandtl
                    .addActionListener(new CheckedListener<>(d_dfPrandtl));
            d_cbInitUnmixedFraction
                    .addActionListener(new CheckedListener<>(d_dfInitUnmixedFraction));

            buildSimPanel();
        }

        /**
         * Renders SimulationMode values by getDisplayName(); any other value keeps the text set by
         * the superclass.
         */
        private ListCellRenderer getSimulationTypeRenderer()
        {
            return new DefaultListCellRenderer() {
                /**
                 * Default Serial ID
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index,
                            isSelected, cellHasFocus);
                    if (value instanceof SimulationMode) {
                        setText(((SimulationMode) value).getDisplayName());
                    }
                    return this;
                }
            };
        }

        /**
         * Renders BaroclinicState values by their displayName field; any other value keeps the
         * superclass text.
         */
        private ListCellRenderer getBaroclinicRenderer()
        {
            return new DefaultListCellRenderer() {
                /**
                 * Default Serial ID
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index,
                            isSelected, cellHasFocus);
                    if (value instanceof BaroclinicState) {
                        setText(((BaroclinicState) value).displayName);
                    }
                    return this;
                }
            };
        }

        private void buildSimPanel()
        {
            d_simPanel.setLayout(new GridBagLayout());
            final int NONE = GridBagConstraints.NONE;
            final int WEST = GridBagConstraints.WEST;
            final int EAST = GridBagConstraints.EAST;
            final int CENTER = GridBagConstraints.CENTER;
            final int NORTHWEST = GridBagConstraints.NORTHWEST;

            int row = 0; // holds the row
            // Placing all the components on the screen

            GridBagUtil.add(d_simPanel, d_cbSmag, 0, row, 2, 1, 12, 12, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0, WEST);
            // The Smagorinsky check box spans columns 0 and 1, so its field sits in column 2.
            GridBagUtil.add(d_simPanel, d_dfSmag, 2, row++, 1, 1, 12, 0, 6, 12,
                    NONE, 0.0, 0.0, WEST);
            // (gbl, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy,
            // anchor)
            GridBagUtil.add(d_simPanel, d_cbCFLStability, 0, row, 1, 1, 0, 12, 12,
                    12, NONE, 0.0, 0.0, WEST);

            // The CFL min/max labels and fields form their own two-by-two grid, labels
            // right-aligned in column 0.
            GridBagUtil.add(d_cflPanel, new guiLabel(Intl.intl("Min:")), 0, 0, 1,
                    1,
                    3, 6, 3, 6, NONE, 0.0, 0.0, EAST);
            GridBagUtil.add(d_cflPanel, d_dfCFLMin, 1, 0, 1, 1, 3, 6, 3, 6,
                    GridBagConstraints.NONE, 0.0, 0.0, CENTER);
            GridBagUtil.add(d_cflPanel, new guiLabel(Intl.intl("Max:")), 0, 1, 1,
                    1,
                    3, 6, 3, 6, NONE, 0.0, 0.0, EAST);
            GridBagUtil.add(d_cflPanel, d_dfCFLMax, 1, 1, 1, 1, 3, 6, 3, 6,
                    GridBagConstraints.NONE, 0.0, 0.0, CENTER);

            // The CFL grid spans columns 1 and 2 over two rows next to its check box, anchored
            // top-left.
            GridBagUtil.add(d_simPanel, d_cflPanel, 1, row, 2, 2, 0, -1, 12, 6,
                    NONE, 0.0, 0.0, NORTHWEST);
            row += 2; // the CFL panel spans two rows.

            GridBagUtil.add(d_simPanel, d_cbVNStability, 0, row, 1, 1, 0, 12, 12,
                    12, NONE, 0.0, 0.0, WEST);

            GridBagUtil.add(d_vonNeumannPanel, new guiLabel(Intl.intl("Min") + ":"),
                    0, 0,
                    1, 1, 3, 6, 3, 6, NONE, 0, 0, EAST);
            GridBagUtil.add(d_vonNeumannPanel, d_dfVNMin, 1, 0, 1, 1, 3, 6, 3, 6,
                    GridBagConstraints.NONE, 0.0, 0.0, CENTER);
            GridBagUtil.add(d_vonNeumannPanel, new guiLabel(Intl.intl("Max") + ":"),
                    0, 1,
                    1, 1, 3, 6, 3, 6, NONE, 0, 0, EAST);
            GridBagUtil.add(d_vonNeumannPanel, d_dfVNMax, 1, 1, 1, 1, 3, 6, 3, 6,
                    GridBagConstraints.NONE, 0.0, 0.0, CENTER);

            // The Von Neumann grid is placed the same way as the CFL grid, two rows further down.
            GridBagUtil.add(d_simPanel, d_vonNeumannPanel, 1, row, 2, 2, 0, -1, 12,
                    6, NONE, 0.0, 0.0, NORTHWEST);
            row += 2;

            GridBagUtil.add(d_simPanel, new guiLabel(Intl.intl("Simulation Type") + ":"),
                            0, row, 1, 1, 6, 12, 6, 12, NONE, 0.0, 0.0, WEST);

            // The type combo spans columns 1 and 2 and is anchored to the right.
            GridBagUtil.add(d_simPanel, d_cbSimulations, 1, row++, 2, 1, 6, 0, 6,
                    12, NONE, 0.0, 0.0, EAST);

            // A separator across all three columns divides the common settings from the
            // mode-specific card.
            GridBagUtil.add(d_simPanel, new JSeparator(SwingConstants.HORIZONTAL),
                    0, row++, 3, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0.0,
                    0.0, CENTER);

           // The LES card has its own grid but keeps using the running row counter as gridy; rows
           // with no components have zero height in GridBagLayout, so the card still starts at its
           // top.
           GridBagUtil.add(d_lesParamCard, new guiLabel(Intl.intl("Include Baroclinic Torque:")),
                    0, row, 2, 1, 0, 30, 6, 12, NONE, 0.0,
                    0.0, WEST);
            GridBagUtil.add(d_lesParamCard, d_cbBaroclinic, 2, row++, 1, 1, 0, 12, 6, 12,
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0, EAST);

           GridBagUtil.add(d_lesParamCard, d_cbSchmidt, 0, row, 2, 1, 0, 30, 6, 12, NONE, 0.0,
                    0.0, WEST);
            GridBagUtil.add(d_lesParamCard, d_dfSchmidt, 2, row++, 1, 1, 0, 12, 6, 12,
                    NONE, 0.0, 0.0, EAST);
            
            GridBagUtil.add(d_lesParamCard, d_cbPrandtl, 0, row, 2, 1, 0, 30, 6, 12, NONE, 0.0,
                    0.0, WEST);
            GridBagUtil.add(d_lesParamCard, d_dfPrandtl, 2, row++, 1, 1, 0, 12, 6, 12,
                    NONE, 0.0, 0.0, EAST);

           GridBagUtil.add(d_lesParamCard, d_cbInitUnmixedFraction, 0, row, 2, 1, 0, 30, 6, 12, NONE, 0.0,
                    0.0, WEST);
            GridBagUtil.add(d_lesParamCard, d_dfInitUnmixedFraction, 2, row++, 1, 1, 0, 12, 6, 12,
                    NONE, 0.0, 0.0, EAST);

            // These card names must match the values in the mode lookup, since the item listener
            // shows cards by those names.
            d_cardPanel.add(d_lesParamCard, LES);
            d_cardPanel.add(d_dnsParamCard, DNS);
            // The card panel spans three columns and three rows below the separator.
            GridBagUtil.add(d_simPanel, d_cardPanel, 0, row, 3, 3, 0, 0, 0, 0, NONE, 0.0, 0.0, NORTHWEST);
                    
            GridBagUtil.addGlue(d_simPanel);

            // Each check box is linked to its field; the CFL and Von Neumann boxes are linked to
            // their whole min/max grids.
            LinkStatus.link(d_cbSmag, new Component[]{d_dfSmag});
            LinkStatus.link(d_cbSchmidt, new Component[]{d_dfSchmidt});
            LinkStatus.link(d_cbPrandtl, new Component[]{d_dfPrandtl});
            LinkStatus.link(d_cbInitUnmixedFraction, new Component[]{ d_dfInitUnmixedFraction});
            LinkStatus.link(d_cbCFLStability, new Component[]{d_cflPanel});
            LinkStatus.link(d_cbVNStability, new Component[]{d_vonNeumannPanel});
        }

        /**
         * Writes the widgets into calc, replacing every unticked value with the default from a
         * freshly built SimParams; the CFL and Von Neumann pairs are written or defaulted as whole
         * pairs.
         */
        public void saveData(SimParams.Calculations calc)
        {

            // Class to hold the default values
            SimParams.Calculations defaultCalcs = (new SimParams(d_pyroMod
                    .getSurfaceMgr())).getCalculations();

            if (d_cbSmag.isSelected())
                calc.setCsmag(d_dfSmag.getValue());
            else
                calc.setCsmag(defaultCalcs.getCsmag());

       if (d_cbCFLStability.isSelected())
                calc.setCflRange(d_dfCFLMin.getValue(), d_dfCFLMax.getValue());
            else
                calc.setCflRange(defaultCalcs.getCflRange()[0], defaultCalcs
                        .getCflRange()[1]);

 if (d_cbVNStability.isSelected())
                calc.setVnRange(d_dfVNMin.getValue(), d_dfVNMax.getValue());
            else
                calc.setVnRange(defaultCalcs.getVnRange()[0], defaultCalcs
                        .getVnRange()[1]);

  // The Schmidt, Prandtl and unmixed-fraction values also require their check box to report itself
  // visible; otherwise the default is written.
  if (d_cbSchmidt.isVisible() && d_cbSchmidt.isSelected())
                calc.setSchmidtNum(d_dfSchmidt.getValue());
            else
                calc.setSchmidtNum(defaultCalcs.getSchmidtNum());

            if (d_cbPrandtl.isVisible() && d_cbPrandtl.isSelected())
                calc.setPrandtlNum(d_dfPrandtl.getValue());
            else
                calc.setPrandtlNum(defaultCalcs.getPrandtlNum());

            if (d_cbInitUnmixedFraction.isVisible() && d_cbInitUnmixedFraction.isSelected())
                calc.setInitUnmixedFraction(d_dfInitUnmixedFraction.getValue());
            else
                calc.setInitUnmixedFraction(defaultCalcs.getInitUnmixedFraction());

            // Mode and baroclinic state come from the combos with no default substitution.
            calc.setSimMode(d_cbSimulations.getSelectedItem());

            calc.setBaroclinicState(d_cbBaroclinic.getSelectedItem());
        }

        /**
         * Fills the widgets from the project, ticking each box only when the stored value differs
         * from the default; doubles are compared exactly.
         */
        public void loadData()
        {

            // Class to hold the default values
            SimParams.Calculations defaultCalcs = (new SimParams(d_pyroMod
                    .getSurfaceMgr())).getCalculations();

            SimParams.Calculations calc = d_pyroMod.getSimParams()
                    .getCalculations();

            // Selecting the stored mode fires the item listener, which shows the matching card.
            d_cbSimulations.setSelectedItem(calc.getSimMode());
            d_cbBaroclinic.setSelectedItem(calc.getBaroclinicState());

            double smag = calc.getCsmag();
            if (smag != defaultCalcs.getCsmag()) {
                d_cbSmag.setSelected(true);
                d_dfSmag.setValue(smag);
            } else {
                d_cbSmag.setSelected(false);
            }

            // Now for Stability

            double cfl[] = calc.getCflRange();
           // A range is ticked when either bound differs. Example: a stored minimum equal to the
           // default with a maximum differing by 0.1 ticks the box and shows both stored bounds.
           if (cfl[0] == defaultCalcs.getCflRange()[0]
                    && cfl[1] == defaultCalcs.getCflRange()[1]) {
                d_cbCFLStability.setSelected(false);
            } else {
                d_cbCFLStability.setSelected(true);
                d_dfCFLMin.setValue(cfl[0]);
                d_dfCFLMax.setValue(cfl[1]);

            }

            double vn[] = calc.getVnRange();
            if (vn[0] == defaultCalcs.getVnRange()[0]
                    && vn[1] == defaultCalcs.getVnRange()[1]) {
                d_cbVNStability.setSelected(false);
            } else {
                d_cbVNStability.setSelected(true);
                d_dfVNMin.setValue(vn[0]);
                d_dfVNMax.setValue(vn[1]);
            }

            double prandtl = calc.getPrandtlNum();
            if (prandtl == defaultCalcs.getPrandtlNum()) {
                d_cbPrandtl.setSelected(false);
            } else {
                d_cbPrandtl.setSelected(true);
                d_dfPrandtl.setValue(prandtl);
            }

            // The unmixed fraction follows the same rule: equal to the default leaves the field at
            // its seed of 1.0 and the box clear.
            double initUnmixedFraction = calc.getInitUnmixedFraction();
            if (initUnmixedFraction == defaultCalcs.getInitUnmixedFraction()) {
                d_cbInitUnmixedFraction.setSelected(false);
            } else {
                d_cbInitUnmixedFraction.setSelected(true);
                d_dfInitUnmixedFraction.setValue(initUnmixedFraction);
            }

            double schmidt = calc.getSchmidtNum();
            if (schmidt == defaultCalcs.getSchmidtNum()) {
                d_cbSchmidt.setSelected(false);
            } else {
                d_cbSchmidt.setSelected(true);
                d_dfSchmidt.setValue(schmidt);
            }
        }

        /**
         * Rejects a CFL or Von Neumann minimum larger than its maximum, checking CFL first and
         * reporting only the first failing pair through the dialog's invalidateFormattedFld() on
         * the Min field. Empty fields skip the check, which runs whether or not the range box is
         * ticked. Example: min 1.0 with max 0.8 fails; 0.8 with 0.8 passes.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!d_dfCFLMax.isEmpty() && !d_dfCFLMin.isEmpty()
                    && (d_dfCFLMin.getValue() > d_dfCFLMax.getValue())) {
                return SimulationPropertiesDlg.this.invalidateFormattedFld(showWarn,
                        allowModify, d_dfCFLMin,
                        Intl.intl("Min must be less than or equal to Max")
                                + ".");
            }
            else if (!d_dfVNMax.isEmpty() && !d_dfVNMin.isEmpty()
                    && (d_dfVNMin.getValue() > d_dfVNMax.getValue())) {
                return SimulationPropertiesDlg.this.invalidateFormattedFld(showWarn,
                        allowModify, d_dfVNMin,
                        Intl.intl("Min must be less than or equal to Max")
                                + ".");
            }
            return true;
        }

        /**
         * This method returns a guiPanel to be inserted into the dialog that
         * specify simulation details
         * 
         * @return guiPanel d_simPanel
         */
        public guiPanel getPanel()
        {
            return d_simPanel;
        }
    }

    /**
     * Radiation tab. It does not extend guiPanel; it builds and keeps its own panel, returned by
     * getPanel().
     */
    private class RadPanel
    {

        private final PyroMod d_pyroMod;
        private final UnitSystem d_uSys;
        private final guiPanel d_panel;
        private final guiCheckBox d_radi, d_wideBand;
        private final ValueField<Integer> d_radSolidAngs, d_radPolarAngs, d_tsInc, d_angInc;
        private final ValueField<Double> d_srcTemp, d_absorbC;
        private final ValueField<UnitDouble> d_dfPathLen;

        public RadPanel(PyroMod pyMod)
        {
            d_pyroMod = pyMod;
            d_uSys = EltaBex.getApp().getUnitSystem();
            d_radi = new guiCheckBox(Intl
                    .intl("Enable Radiation Transport Solver"));
            d_wideBand = new guiCheckBox(
                    Intl.intl("Use Wide Band Model (slower)"));

            // Defaults from a freshly built SimParams seed the fields before loadData() replaces
            // them.
            SimParams.RadiationTransport tempRad = (new SimParams(d_pyroMod.
                    getSurfaceMgr())).getRadiTransport();

            d_tsInc = ValueFields.intFld(
                    tempRad.getTimeStepInc(),
                    SimParams.RadiationTransport.TIME_STEP_RANGE);
            d_radSolidAngs = ValueFields.intFld(
                    tempRad.getNumSolidAngles(),
                    SimParams.RadiationTransport.ANGLE_NUM_RANGE);
            d_radPolarAngs = ValueFields.intFld(
                    tempRad.getNumPolarAngles(),
                    SimParams.RadiationTransport.ANGLE_NUM_RANGE);
            d_angInc = ValueFields.intFld(
                    tempRad.getAngleIncrement(),
                    SimParams.RadiationTransport.ANGLE_INCREMENT_RANGE);

            // The source temperature is edited as a plain number in the unit system's temperature
            // unit, and its range is converted to that unit too; saveData() reattaches the same
            // unit.
            d_srcTemp = ValueFields.doubleFld(
                    tempRad.getAssumedRadSourceTemp().getValue(
                    d_uSys.getTempUnit()),
                    SimParams.RadiationTransport.TEMPERATURE_RANGE
                            .getDoubleRange(d_uSys.getTempUnit()));
            // The absorption coefficient is likewise edited as a plain number, seeded in a unit
            // taken from the unit system.
            d_absorbC = ValueFields.doubleFld(
                    tempRad.getConstAbsorptionCoef().getValue(
                            d_uSys.getAbsorptionCoefficientUnit()));

            d_dfPathLen = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
            // The path length may be left empty; null is an accepted value for this field.
            d_dfPathLen.setNullAllowed(true);
            
            guiLabel labTsInc = new guiLabel(Intl.intl("Time Step Increment") + ":");
            
            guiLabel labAngSkip = new guiLabel(Intl.intl("Angle Increment") + ":");
            
            guiLabel labRadAngs = new guiLabel(
                    Intl.intl("Number of Solid Angles") + ":");
            
            guiLabel labPolarAngs = new guiLabel(
                    Intl.intl("Number of Polar Angles") + ":");
            
            guiLabel labSrcTemp = new guiLabel(
                    Intl.intl("Assumed Radiative Source Temp.")
                            + ":");
            
            guiLabel labAbsorbC = new guiLabel(
                    Intl.intl("Constant Absorption Coefficient") + ":");
            
            guiLabel labPathLen = new guiLabel(
                    Intl.intl("Path Length")
                            + ":");

            // Every radiation field and label is linked to the enable check box.
            LinkStatus.link(d_radi, new Component[]{
                    d_wideBand, d_tsInc, d_angInc, d_radSolidAngs, d_radPolarAngs, 
                    d_srcTemp, d_absorbC, d_dfPathLen,
                    labTsInc, labAngSkip, labRadAngs, labPolarAngs, labSrcTemp,
                    labAbsorbC, labPathLen
            });

            final int NONE = GridBagConstraints.NONE;
            final int WEST = GridBagConstraints.WEST;
            
            d_panel = new guiPanel(new GridBagLayout());
            int row = 0;
            // (gbl, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy, anchor)
            GridBagUtil.add(d_panel, d_radi, 0, row++, 2, 1, 12, 12, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_wideBand, 0, row++, 2, 1, 0, 12, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labTsInc, 0, row, 1, 1, 0, 12, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_tsInc, 1, row++, 1, 1, 0, 0, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labAngSkip, 0, row, 1, 1, 0, 12, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_angInc, 1, row++, 1, 1, 0, 0, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labRadAngs, 0, row, 1, 1, 0, 12, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_radSolidAngs, 1, row++, 1, 1, 0, 0, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labPolarAngs, 0, row, 1, 1, 0, 12, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_radPolarAngs, 1, row++, 1, 1, 0, 0, 6, 12,
                            NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labSrcTemp, 0, row, 1, 1, 0, 12, 6, 12, NONE,
                            0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_srcTemp, 1, row++, 1, 1, 0, 0, 6, 12,
                            NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labAbsorbC, 0, row, 1, 1, 0, 12, 6, 12,
                            NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_absorbC, 1, row++, 1, 1, 0, 0, 6, 12,
                            NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, labPathLen, 0, row, 1, 1, 0, 12, 6, 12,
                            NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_panel, d_dfPathLen, 1, row++, 1, 1, 0, 0, 6, 12,
                            NONE, 0.0, 0.0, WEST);
            GridBagUtil.addGlue(d_panel);
        }

        public guiPanel getPanel()
        {
            return d_panel;
        }

        /**
         * Every field is written whether or not radiation is enabled; this panel does no default
         * substitution.
         */
        public void saveData(SimParams.RadiationTransport radi)
        {
            Unit uTemp = d_uSys.getTempUnit();
            Unit uKappa = d_uSys.getKappa0Unit();

            radi.setRadiationOn(d_radi.isSelected());
            radi.setNonGrayGasAssumption(d_wideBand.isSelected());
            radi.setNumSolidAngles(d_radSolidAngs.getValue());
            radi.setTimeStepInc(d_tsInc.getValue());
            radi.setAngleIncrement(d_angInc.getValue());
            radi.setAssumedRadSourceTemp(ud(d_srcTemp, uTemp));
            radi.setNumPolarAngles(d_radPolarAngs.getValue());
            radi.setConstAbsorptionCoef(ud(d_absorbC, uKappa));
            radi.setRadCalcPathLen(d_dfPathLen.getValue());

        }

        /**
         * Wraps a plain number with a unit: 900 in the temperature unit becomes a UnitDouble of
         * 900 in that unit.
         */
        private UnitDouble ud(ValueField<Double> field, Unit u)
        {
            return new UnitDouble(field.getValue(), u);
        }

        /**
         * Stored unit values are converted into the unit system's units for the plain number
         * fields, the inverse of saveData().
         */
        public void loadData()
        {
            Unit uTemp = d_uSys.getTempUnit();
            Unit uKappa = d_uSys.getKappa0Unit();

            SimParams.RadiationTransport radi = d_pyroMod.getSimParams().getRadiTransport();

            d_radi.setSelected(radi.isRadiationOn());

            d_wideBand.setSelected(radi.isNonGrayGasAssumption());
            d_radSolidAngs.setValue(radi.getNumSolidAngles());
            d_tsInc.setValue(radi.getTimeStepInc());
            d_angInc.setValue(radi.getAngleIncrement());

            d_srcTemp.setValue(radi.getAssumedRadSourceTemp().getValue(uTemp));

            d_radPolarAngs.setValue(radi.getNumPolarAngles());

            d_absorbC.setValue(radi.getConstAbsorptionCoef().getValue(uKappa));
            
            d_dfPathLen.setValue(radi.getRadCalcPathLen());
        }
    }

    /**
     * Panel for specifying output parameters.
     */

    private class OutputPanel extends guiPanel
    {
        // serial UID
        private static final long serialVersionUID = 3432198331510818638L;
        /**
         * Boolean options plus one check box per output interval, each gating the time field of
         * the same name.
         */
        private final guiCheckBox d_cbBoundaryFile, d_cbDeviceFiles,
                d_cbHeatReleaseRateFiles, d_cbIsofFiles,
                d_cbParticleFiles, d_cbProfileDumpInterval,
                d_cbHvacFiles, d_cbRestartFile, d_cbSliceFiles,
                d_cbSlice3dFiles, d_cbMassFiles, d_cbSmokeView,
                d_cbSpeciesMassFile;
        private final guiCheckBox d_cbColDumpLimit, d_cbSuppressDiagnostics,
                d_cbNumFrames, d_cbHrrGasOnly;
        private final ValueField<UnitDouble> d_dfBoundaryFile, d_dfDeviceFiles,
                d_dfHeatReleaseRateFiles, d_dfIsofFiles, d_dfParticleFiles,
                d_dfProfileDumpInterval, d_dfHvacFiles, d_dfRestartFile,
                d_dfSliceFiles, d_dfSlice3dFiles, d_dfMassFiles;
        /**
         * Number of output frames, gated by its own check box.
         */
        private final ValueField<Integer> d_ifNumFrames;
        private final guiLabel d_timeLabel1, d_timeLabel2;
        private final TitleSeparator d_fileWriteInterval;
        private final UnitSystem d_system;
        private final Unit d_timeUnit;
        private final PyroMod d_pyroMod;
        private final guiPanel d_outputPanel, d_massPanel, d_plotPanel;
        private final QuantityComboBox d_smokeQuantity;

        public OutputPanel(PyroMod mod)
        {
            super();
            d_pyroMod = mod;
            d_system = ((EltaBex) Application.getApp()).getUnitSystem();
            d_outputPanel = new guiPanel();
            d_massPanel = new guiPanel();
            d_plotPanel = new guiPanel();

            d_timeUnit = d_system.getTimeUnit();

            // Concatenating with an empty string turns the time Unit into its text form for the
            // label.
            d_timeLabel1 = new guiLabel("" + d_timeUnit);
            d_timeLabel2 = new guiLabel("" + d_timeUnit);

            d_cbSmokeView = new guiCheckBox(Intl.intl("Enable 3D Smoke Visualization"));

            d_cbColDumpLimit = new guiCheckBox(Intl.intl("Limit Text Output to 255 Columns"));
            
            d_cbSuppressDiagnostics = new guiCheckBox(Intl.intl("Suppress Diagnostics"));
            
            d_cbNumFrames = new guiCheckBox(Intl.intl("Number of Output Data Frames") + ":");

            d_cbSpeciesMassFile = new guiCheckBox(Intl.intl("Write Gas Species Mass File"));

            d_fileWriteInterval = new TitleSeparator(Intl.intl("Output File Write Intervals"));

            d_cbHrrGasOnly = new guiCheckBox(Intl.intl("Limit HRR Measurement to Gas-Phase Combustion"));
            
            d_cbBoundaryFile = new guiCheckBox(Intl.intl("Boundary") + ":");
            
            d_cbDeviceFiles = new guiCheckBox(Intl.intl("Device") + ":");
            
            d_cbHeatReleaseRateFiles = new guiCheckBox(
                    Intl.intl("Heat Release Rate") + ":");
            
            d_cbIsofFiles = new guiCheckBox(Intl.intl("Isosurface") + ":");
            
            d_cbParticleFiles = new guiCheckBox(Intl.intl("Particles") + ":");
            
            d_cbProfileDumpInterval = new guiCheckBox(Intl.intl("Profile") + ":");
            
            d_cbRestartFile = new guiCheckBox(Intl.intl("Restart") + ":");
            
            d_cbSliceFiles = new guiCheckBox(Intl.intl("2D Slice") + ":");
            
            d_cbSlice3dFiles = new guiCheckBox(Intl.intl("3D Slice") + ":");
            
            d_cbHvacFiles = new guiCheckBox(Intl.intl("HVAC") + ":");
            
            d_cbMassFiles = new guiCheckBox(
                    Intl.intl("Specify Write Interval") + ":");

            // The frame count field is seeded from the project's current file output rather than
            // from defaults.
            SimParams.FileOutput tempFo = d_pyroMod.getSimParams()
                    .getFileOutput();

            // value fields.

            d_ifNumFrames = ValueFields.intFld(
                    tempFo.getNumOutputFrames(),
                    SimParams.FileOutput.NUM_FRAMES_RANGE);
            
            // Interval fields start empty and share TIME_RANGE_FILE_OUT; loadData() fills them.
            d_dfBoundaryFile = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);
            
            d_dfDeviceFiles = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);

            d_dfHeatReleaseRateFiles = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);
            
            d_dfIsofFiles = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);
            
            d_dfParticleFiles = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);
            
            d_dfProfileDumpInterval = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);

            d_dfRestartFile = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);
            
            d_dfSliceFiles = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);
            
            d_dfSlice3dFiles = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);
            
            d_dfHvacFiles = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);
            
            d_dfMassFiles = ValueFields.udFld(
                    UnitSystem.getSource(UnitSystem.TIME),
                    SimParams.FileOutput.TIME_RANGE_FILE_OUT);

            // The write-interval box is enabled only while the species mass file box is ticked,
            // and its field only while both are ticked. Example: species ticked with the interval
            // box clear enables the box but not the field.
            d_cbSpeciesMassFile.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    d_cbMassFiles.setEnabled(d_cbSpeciesMassFile.isSelected());
                    d_dfMassFiles.setEnabled(d_cbMassFiles.isSelected() &&
                                             d_cbSpeciesMassFile.isSelected());
                }
            });

            // Each check box moves keyboard focus to its field when clicked.
            d_cbNumFrames.addActionListener(
                new CheckedListener<>(d_ifNumFrames));

            d_cbMassFiles.addActionListener(
                new CheckedListener<>(d_dfMassFiles));

            d_cbBoundaryFile.addActionListener(
                new CheckedListener<>(d_dfBoundaryFile));

            d_cbDeviceFiles.addActionListener(
                new CheckedListener<>(d_dfDeviceFiles));

            d_cbHeatReleaseRateFiles.addActionListener(
                new CheckedListener<>(d_dfHeatReleaseRateFiles));

            d_cbIsofFiles.addActionListener(
                new CheckedListener<>(d_dfIsofFiles));

            d_cbParticleFiles.addActionListener(
                new CheckedListener<>(d_dfParticleFiles));

            d_cbProfileDumpInterval.addActionListener(
                new CheckedListener<>(d_dfProfileDumpInterval));

            d_cbHvacFiles.addActionListener(
                new CheckedListener<>(d_dfHvacFiles));

            d_cbRestartFile.addActionListener(
                new CheckedListener<>(d_dfRestartFile));

            d_cbSliceFiles.addActionListener(
                new CheckedListener<>(d_dfSliceFiles));

            d_cbSlice3dFiles.addActionListener(
                new CheckedListener<>(d_dfSlice3dFiles));

            // The smoke quantity combo's default entry reads "Soot Density (Default)", and its
            // list is restricted by the file-output filter.
            d_smokeQuantity = new QuantityComboBox(
                    Intl.intl("Soot Density") + " (" + Intl.intl("Default") + ")",
                    SimParams.FileOutput.getSmokeQuantityFilter());

            buildOutputPanel();
            // end of OutputPanel constructor
        }

        private void buildOutputPanel()
        {
            d_outputPanel.setLayout(new GridBagLayout());
            final int NONE = GridBagConstraints.NONE;

            final int WEST = GridBagConstraints.WEST;

            int row = 0;

            guiLabel smokeQuantLbl = new guiLabel(
                    Intl.intl("Smoke Quantity:"));

            // (gbl, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy,
            // anchor)
            GridBagUtil.add(d_outputPanel, d_cbSmokeView, 0, row++, 1, 1, 12, 12, 6,
                    0, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, smokeQuantLbl, 0, row, 1, 1, 0, 30, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_smokeQuantity, 1, row++, 2, 1, 0, 0,
                    6, 12, NONE, 0.0, 0.0, WEST);
            
            GridBagUtil.add(d_outputPanel, d_cbSuppressDiagnostics, 0, row++, 1, 1, 
                    0, 12, 6, 0, NONE, 0.0, 0.0, WEST);
            
            GridBagUtil.add(d_outputPanel, d_cbColDumpLimit, 0, row++, 1, 1, 0, 12, 6,
                    0, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbNumFrames, 0, row, 1, 1, 0, 12, 6, 
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_ifNumFrames, 1, row++, 1, 1, 0, 0, 6, 
                    0, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbSpeciesMassFile, 0, row++, 1, 1, 
                            0, 12, 6, 0, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbMassFiles, 0, row, 1, 1, 
                            0, 30, 6, 12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfMassFiles, 1, row++, 1, 1, 
                            0, 0, 6, 3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbHrrGasOnly, 0, row++, 1, 1,
                    0, 12, 6, 0, NONE, 0.0, 0.0, WEST);

            // The title separator spans all three columns and takes the horizontal weight.
            GridBagUtil.add(d_outputPanel, d_fileWriteInterval, 0, row++, 3, 1, 0,
                    12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbBoundaryFile, 0, row, 1, 1, 0, 30, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfBoundaryFile, 1, row++, 1, 1, 0, 0, 6,
                    3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbDeviceFiles, 0, row, 1, 1, 0, 30, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfDeviceFiles, 1, row++, 1, 1, 0, 0, 6,
                    3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbHeatReleaseRateFiles, 0, row, 1, 1, 0, 30, 6, 12, NONE, 0.0,
                    0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfHeatReleaseRateFiles, 1, row++, 1, 1, 0, 0, 6, 3, NONE, 0.0,
                    0.0, WEST);

            GridBagUtil.add(d_outputPanel, d_cbIsofFiles, 0, row, 1, 1, 0, 30, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfIsofFiles, 1, row++, 1, 1, 0, 0, 6,
                    3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbParticleFiles, 0, row, 1, 1, 0, 30,
                    6, 12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfParticleFiles, 1, row++, 1, 1, 0, 0,
                    6, 3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbProfileDumpInterval, 0, row, 1, 1, 0,
                    30, 6, 12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfProfileDumpInterval, 1, row++, 1, 1,
                    0, 0, 6, 3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbRestartFile, 0, row, 1, 1, 0, 30, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfRestartFile, 1, row++, 1, 1, 0, 0, 6,
                    3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbSliceFiles, 0, row, 1, 1, 0, 30, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfSliceFiles, 1, row++, 1, 1, 0, 0, 6,
                    3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbSlice3dFiles, 0, row, 1, 1, 0, 30, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfSlice3dFiles, 1, row++, 1, 1, 0, 0, 6,
                    3, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_cbHvacFiles, 0, row, 1, 1, 0, 30, 6,
                    12, NONE, 0.0, 0.0, WEST);
            GridBagUtil.add(d_outputPanel, d_dfHvacFiles, 1, row++, 1, 1, 0, 0, 6,
                    3, NONE, 0.0, 0.0, WEST);

            GridBagUtil.addGlue(d_outputPanel);

            LinkStatus.link(d_cbNumFrames, new Component[]{d_ifNumFrames});
            LinkStatus.link(d_cbBoundaryFile, new Component[]{d_dfBoundaryFile});
            LinkStatus.link(d_cbDeviceFiles, new Component[]{d_dfDeviceFiles});
            LinkStatus.link(d_cbHeatReleaseRateFiles, new Component[]{d_dfHeatReleaseRateFiles});
            LinkStatus.link(d_cbIsofFiles, new Component[]{d_dfIsofFiles});
            LinkStatus.link(d_cbMassFiles, new Component[]{d_dfMassFiles});
            LinkStatus.link(d_cbParticleFiles, new Component[]{d_dfParticleFiles});
            LinkStatus.link(d_cbProfileDumpInterval, new Component[]{d_dfProfileDumpInterval});
            LinkStatus.link(d_cbRestartFile, new Component[]{d_dfRestartFile});
            LinkStatus.link(d_cbSliceFiles, new Component[]{d_dfSliceFiles});
            LinkStatus.link(d_cbSlice3dFiles, new Component[]{d_dfSlice3dFiles});
            LinkStatus.link(d_cbHvacFiles, new Component[]{d_dfHvacFiles});
            // The species mass box is linked to the write-interval box, in addition to the item
            // listener in the constructor.
            LinkStatus.link(d_cbSpeciesMassFile, new Component[]{d_cbMassFiles});
            
            // The smoke quantity label and combo follow the 3D smoke check box.
            LinkStatus.link(d_cbSmokeView, new Component[]{ smokeQuantLbl, d_smokeQuantity});  
        } // end of buildoutput panel

        /**
         * Stores the panel's values into the given file output parameters.
         * 
         * @param fo the file output parameters to fill in
         */

        private void saveData(SimParams.FileOutput fo)
        {
            // A freshly built SimParams supplies the defaults. The smoke quantity and boolean
            // options are copied as they are; most intervals fall back to the default when
            // unticked, while the 3D slice, restart and HVAC intervals are stored as null.
            SimParams.FileOutput tempfo = (new SimParams(
                    d_pyroMod.getSurfaceMgr())).getFileOutput();

            fo.setSmokeQuantity(d_smokeQuantity.getSelectedItem());

            if (d_cbBoundaryFile.isSelected())
                fo.setDtBoundaryFile(d_dfBoundaryFile.getValue());
            else
                fo.setDtBoundaryFile(tempfo.getDtBoundaryFile());

            if (d_cbDeviceFiles.isSelected())
                fo.setDtDeviceFiles(d_dfDeviceFiles.getValue());
            else
                fo.setDtDeviceFiles(tempfo.getDtDeviceFiles());

            if (d_cbHeatReleaseRateFiles.isSelected())
                fo.setDtHeatReleaseRateFiles(d_dfHeatReleaseRateFiles.getValue());
            else
                fo.setDtHeatReleaseRateFiles(tempfo.getDtHeatReleaseRateFiles());
            if (d_cbIsofFiles.isSelected())
                fo.setDtIsofFiles(d_dfIsofFiles.getValue());
            else
                fo.setDtIsofFiles(tempfo.getDtIsofFiles());

            if (d_cbParticleFiles.isSelected())
                fo.setDtParticleFiles(d_dfParticleFiles.getValue());
            else
                fo.setDtParticleFiles(tempfo.getDtParticleFiles());
            if (d_cbSliceFiles.isSelected())
                fo.setDtSliceFiles(d_dfSliceFiles.getValue());
            else
                fo.setDtSliceFiles(tempfo.getDtSliceFiles());

            // An unticked 3D slice interval is stored as null rather than as a default.
            if (d_cbSlice3dFiles.isSelected())
                fo.setDtSlice3dFiles(d_dfSlice3dFiles.getValue());
            else
                fo.setDtSlice3dFiles(null);
            if (d_cbProfileDumpInterval.isSelected())
                fo.setDtProfileDumpInterval(
                        d_dfProfileDumpInterval.getValue());
            else
                fo.setDtProfileDumpInterval(tempfo.getDtProfileDumpInterval());

            if (d_cbRestartFile.isSelected())
                fo.setDtRestartFile(d_dfRestartFile.getValue());
            else
                fo.setDtRestartFile(null);

            if (d_cbHvacFiles.isSelected())
                fo.setDtHvacOutFile(d_dfHvacFiles.getValue());
            else
                fo.setDtHvacOutFile(null);

            fo.setVisualize3dSmoke(d_cbSmokeView.isSelected());
            fo.setSuppressDiagnostics(d_cbSuppressDiagnostics.isSelected());
            fo.setLimitCSVColumns(d_cbColDumpLimit.isSelected());
            fo.setHrrGasOnly(d_cbHrrGasOnly.isSelected());
            if (d_cbNumFrames.isSelected())
                fo.setNumOutputFrames(d_ifNumFrames.getValue());
            else
                fo.setNumOutputFrames(tempfo.getNumOutputFrames());

            fo.setWriteSpeciesMassFile(d_cbSpeciesMassFile.isSelected());
            // The mass interval needs both boxes ticked; otherwise the default is stored.
            if (d_cbSpeciesMassFile.isSelected() && d_cbMassFiles.isSelected())
                fo.setDtMassFiles(d_dfMassFiles.getValue());
            else
                fo.setDtMassFiles(tempfo.getDtMassFiles());
        }

        /**
         * Fills the widgets from the project. Intervals that save as a default are ticked only
         * when present and different from it, while the three that save as null are ticked
         * whenever present, matching the two save rules.
         */
        private void loadData()
        {
            SimParams.FileOutput fo = d_pyroMod.getSimParams().getFileOutput();
            SimParams.FileOutput tempfo = (new SimParams(d_pyroMod.getSurfaceMgr()))
                    .getFileOutput();

            d_cbSmokeView.setSelected(fo.isVisualize3dSmoke());
            d_smokeQuantity.setSelectedItem(fo.getSmokeQuantity());

            d_cbSuppressDiagnostics.setSelected(fo.isSuppressDiagnostics());
            d_cbColDumpLimit.setSelected(fo.isLimitCSVColumns());
            d_cbHrrGasOnly.setSelected(fo.isHrrGasOnly());
            
            int numFrames = fo.getNumOutputFrames();
            if (numFrames != tempfo.getNumOutputFrames()) {
                d_cbNumFrames.setSelected(true);
                d_ifNumFrames.setValue(numFrames);
            } else {
                d_cbNumFrames.setSelected(false);
            }

            // The species flag is restored and the enabled state of the interval box and field is
            // recomputed from it.
            d_cbSpeciesMassFile.setSelected(fo.isWriteSpeciesMassFile());
            d_cbMassFiles.setEnabled(d_cbSpeciesMassFile.isSelected());
            d_dfMassFiles.setEnabled(d_cbMassFiles.isSelected() && 
                                       d_cbSpeciesMassFile.isSelected());


            UnitDouble dtBoundaryFile = fo.getDtBoundaryFile();
            // Each interval field shows its stored value even when its box ends up clear.
            d_dfBoundaryFile.setValue(dtBoundaryFile);
            if (dtBoundaryFile != null &&
                !dtBoundaryFile.equals(tempfo.getDtBoundaryFile()))
                d_cbBoundaryFile.setSelected(true);
            else
                d_cbBoundaryFile.setSelected(false);

            UnitDouble dtDeviceFiles = fo.getDtDeviceFiles();
            d_dfDeviceFiles.setValue(dtDeviceFiles);
            if (dtDeviceFiles != null &&
                !dtDeviceFiles.equals(tempfo.getDtDeviceFiles()))
                d_cbDeviceFiles.setSelected(true);
            else
                d_cbDeviceFiles.setSelected(false);

            UnitDouble dtHeatReleaseRateFiles = fo.getDtHeatReleaseRateFiles();
            d_dfHeatReleaseRateFiles.setValue(dtHeatReleaseRateFiles);

            if (dtHeatReleaseRateFiles != null &&
                !dtHeatReleaseRateFiles.equals(tempfo.getDtHeatReleaseRateFiles())) {
                d_cbHeatReleaseRateFiles.setSelected(true);
            } else
                d_cbHeatReleaseRateFiles.setSelected(false);

            UnitDouble dtIsofFiles = fo.getDtIsofFiles();
            d_dfIsofFiles.setValue(dtIsofFiles);
            if (dtIsofFiles != null &&
                !dtIsofFiles.equals(tempfo.getDtIsofFiles()))
                d_cbIsofFiles.setSelected(true);
            else
                d_cbIsofFiles.setSelected(false);

            UnitDouble dtMassFiles = fo.getDtMassFiles();
            d_dfMassFiles.setValue(dtMassFiles);
            if (dtMassFiles != null &&
                !dtMassFiles.equals(tempfo.getDtMassFiles()))
                d_cbMassFiles.setSelected(true);
            else
                d_cbMassFiles.setSelected(false);

            UnitDouble dtParticleFiles = fo.getDtParticleFiles();
            d_dfParticleFiles.setValue(dtParticleFiles);
            if (dtParticleFiles != null &&
                !dtParticleFiles.equals(tempfo.getDtParticleFiles()))
                d_cbParticleFiles.setSelected(true);
            else d_cbParticleFiles.setSelected(false);

            UnitDouble dtProfileDumpInterval = fo.getDtProfileDumpInterval();
            d_dfProfileDumpInterval.setValue(dtProfileDumpInterval);

            if (dtProfileDumpInterval != null &&
                !dtProfileDumpInterval.equals(tempfo.getDtProfileDumpInterval()))
                d_cbProfileDumpInterval.setSelected(true);
            else d_cbProfileDumpInterval.setSelected(false);

            UnitDouble dtRestartFile = fo.getDtRestartFile();
            d_dfRestartFile.setValue(dtRestartFile);
            // The restart interval is ticked whenever one is stored, matching saveData(), which
            // stores null when it is unticked.
            if (dtRestartFile != null)
                d_cbRestartFile.setSelected(true);
            else
                d_cbRestartFile.setSelected(false);

            UnitDouble dtSliceFiles = fo.getDtSliceFiles();
            d_dfSliceFiles.setValue(dtSliceFiles);
            if (dtSliceFiles != null &&
                !dtSliceFiles.equals(tempfo.getDtSliceFiles()))
                d_cbSliceFiles.setSelected(true);
            else
                d_cbSliceFiles.setSelected(false);

            UnitDouble dtSlice3dFiles = fo.getDtSlice3dFiles();
            d_dfSlice3dFiles.setValue(dtSlice3dFiles);
            if (dtSlice3dFiles != null)
                d_cbSlice3dFiles.setSelected(true);
            else d_cbSlice3dFiles.setSelected(false);

            UnitDouble dtHvacFiles = fo.getDtHvacOutFile();
            d_dfHvacFiles.setValue(dtHvacFiles);
            if (dtHvacFiles != null)
                d_cbHvacFiles.setSelected(true);
            else d_cbHvacFiles.setSelected(false);
        }

        /**
         * Returns the panel holding the output controls.
         * 
         * @return d_outputPanel
         */

        private guiPanel getPanel()
        {
            return d_outputPanel;
        }
    }

    /**
     * Misc tab for the default surface, reaction suppression, neighbor separation distance,
     * texture origin and custom text; its fields are seeded from the project's current Misc
     * section.
     */
    private class MiscPanel extends guiPanel
    {
        // serial UID
        private static final long serialVersionUID = 6305527014838058481L;
        private final PyroMod d_pyroMod;
        private final guiCheckBox d_cbTexOrigin;
        private final guiComboBox<Surface> d_surfCombo;
        private final guiComboBox<SUPPRESSION> d_suppressionCombo;

        private final ValueField<UnitDouble> d_dfNeighborSepDist;
        private final ValueField<UnitDouble> d_dfTexOriginX;
        private final ValueField<UnitDouble> d_dfTexOriginY;
        private final ValueField<UnitDouble> d_dfTexOriginZ;
        private final CustomFDSPanel d_customPnl;

        public MiscPanel(PyroMod mod)
        {
            super();
            d_pyroMod = mod;

            SimParams.Misc tempMisc = d_pyroMod.getSimParams().getMisc();

            d_cbTexOrigin = new guiCheckBox(Intl.intl("Specify Texture Origin"));

            // Candidate default surfaces: every surface from the manager except DefaultSurface
            // instances, keeping only those that report isValidDefault().
            List<Surface> surfs = new ArrayList<>();
            for (Surface surf: d_pyroMod.getSurfaceMgr().flatten(
                    s -> !(s instanceof DefaultSurface))) {
                if (!surf.isValidDefault())
                    continue;
                surfs.add(surf);
            }

            // A SurfaceComboBox is built only to lend its renderer to the filtered combo below.
            @SuppressWarnings("unchecked")
            guiComboBox<Surface> defCombo = new SurfaceComboBox(d_pyroMod.getSurfaceMgr(),
                                                                tempMisc.getSurfDefault());
            d_surfCombo = new guiComboBox(surfs);
            d_surfCombo.setRenderer(defCombo.getRenderer());

            d_suppressionCombo = new guiComboBox();
            d_suppressionCombo.addItem(SUPPRESSION.AUTO);
            d_suppressionCombo.addItem(SUPPRESSION.TRUE);
            d_suppressionCombo.addItem(SUPPRESSION.FALSE);
            d_suppressionCombo.setRenderer(getSuppressionRenderer());

            // As in the simulator panel, a six-column text field only provides a preferred size
            // for the four length fields.
            JTextField temp = new JTextField(6);

            IUnitSrc lu = UnitSystem.getSource(UnitSystem.LENGTH);

            // The neighbor separation and texture origin fields use the length unit source and
            // start from the project's current values.
            d_dfNeighborSepDist = ValueFields.udFld(
                    tempMisc.getNeighborSeparationDistance(), lu);

            d_dfTexOriginX = ValueFields.udFld(
                    tempMisc.getTextureOrigin().xu(), lu);

            d_dfTexOriginY = ValueFields.udFld(
                    tempMisc.getTextureOrigin().yu(), lu);

            d_dfTexOriginZ = ValueFields.udFld(
                    tempMisc.getTextureOrigin().zu(), lu);

            d_dfNeighborSepDist.setPreferredSize(temp.getPreferredSize());
            d_dfTexOriginX.setPreferredSize(temp.getPreferredSize());
            d_dfTexOriginY.setPreferredSize(temp.getPreferredSize());
            d_dfTexOriginZ.setPreferredSize(temp.getPreferredSize());

            // Clicking Specify Texture Origin moves focus to the X field.
            d_cbTexOrigin.addActionListener(new CheckedListener<>(d_dfTexOriginX));

            d_customPnl = new CustomFDSPanel(CustomFDSPanel.DISPLAY_TITLE);

            guiLabel xlbl = new guiLabel(Intl.intl("X dir") + ":");
            guiLabel ylbl = new guiLabel(Intl.intl("Y dir") + ":");
            guiLabel zlbl = new guiLabel(Intl.intl("Z dir") + ":");

            // The axis labels and fields are all linked to the texture origin box.
            LinkStatus.link(d_cbTexOrigin, new Component[]{
                    xlbl, ylbl, zlbl,
                    d_dfTexOriginX, d_dfTexOriginY, d_dfTexOriginZ
            });

            guiLabel nbrSepDistLbl = new guiLabel(Intl.intl("Neighbor Separation Distance:"));
            // The tooltip is HTML so that the <br> splits the text into two lines.
            nbrSepDistLbl.setToolTipText(
            "<html>" +
            Intl.intl("Any mesh within this distance of another mesh will share geometry<br>" +
                      "information for use in the 3D heat conduction calculation.")+ "</html>");
            // Rows are built top to bottom; the texture axes are indented under their check box,
            // and the custom panel comes last.
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(new Object[] {Intl.intl("Default Surface Type:"), d_surfCombo, 0});
            gb.addRow(new Object[] {Intl.intl("Reaction Suppression:"), d_suppressionCombo, 0});
            gb.addRow(new Object[] {nbrSepDistLbl, d_dfNeighborSepDist, 0});
            gb.addRow(new Object[] {d_cbTexOrigin, 0});
            gb.indent();
            gb.addRow(new Object[] {xlbl, d_dfTexOriginX});
            gb.addRow(new Object[] {ylbl, d_dfTexOriginY});
            gb.addRow(new Object[] {zlbl, d_dfTexOriginZ});
            gb.unindent();
            // The custom panel gets weights of 1 in both directions, so it takes the remaining
            // space.
            gb.addRow(new Object[] {d_customPnl, new double[]{1,1}, new int[]{0,0}});
            gb.finalizeRows();
        }

        private ListCellRenderer getSuppressionRenderer()
        {
            return new DefaultListCellRenderer() {
                /**
                 * Default Serial ID
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index,
                            isSelected, cellHasFocus);
                    if (value instanceof SUPPRESSION) {
                        setText(((SUPPRESSION)value).dispName);
                    }
                    return this;
                }
            };
        }

        /**
         * Writes the widgets into misc and lets the custom panel write into sp. Defaults come from
         * a freshly built SimParams, and a null selection in either combo stores the default.
         */
        public void saveData(SimParams sp, SimParams.Misc misc)
        {
            SimParams.Misc tempMisc = (new SimParams(d_pyroMod.getSurfaceMgr())).getMisc();

            Surface selected = d_surfCombo.getSelectedItem();
            // Example: a selected surface equal to the default takes the else branch, which stores
            // the default, that same surface; so in effect a non-null selection is stored and null
            // becomes the default.
            if ((selected != null) && !selected.equals(tempMisc.getSurfDefault()))
                misc.setSurfDefault(d_surfCombo.getSelectedItem());
            else
                misc.setSurfDefault(tempMisc.getSurfDefault());

            SUPPRESSION suppression = d_suppressionCombo.getSelectedItem();
            if ((suppression != null) && !suppression.equals(tempMisc.getSuppression()))
                misc.setSuppression(d_suppressionCombo.getSelectedItem());
            else
                misc.setSuppression(tempMisc.getSuppression());

            // The origin point is built from the three fields even when the box is clear, but it
            // is stored only when ticked and different from the default.
            UnitPoint3D texOrigin = new UnitPoint3D(d_dfTexOriginX.getValue(),
                    d_dfTexOriginY.getValue(), d_dfTexOriginZ.getValue());
            if (d_cbTexOrigin.isSelected()
                    && !texOrigin.equals(tempMisc.getTextureOrigin()))
                misc.setTextureOrigin(texOrigin);
            else
                misc.setTextureOrigin(tempMisc.getTextureOrigin());

            UnitDouble nbrSepDist = d_dfNeighborSepDist.getValue();

            // Either branch stores a distance equal to the typed one, since the else branch runs
            // only when the two are equal.
            if (!nbrSepDist.equals(tempMisc.getNeighborSeparationDistance()))
                misc.setNeighborSeparationDistance(nbrSepDist);
            else
                misc.setNeighborSeparationDistance(tempMisc.getNeighborSeparationDistance());
            d_customPnl.save(Collections.singleton(sp));
        }

        /**
         * Fills the widgets from the project; a missing default surface selects the mediator's
         * default surface instead.
         */
        public void loadData()
        {
            SimParams.Misc defMisc = (new SimParams(d_pyroMod.getSurfaceMgr())).getMisc();
            SimParams.Misc misc = d_pyroMod.getSimParams().getMisc();

            Surface selected = misc.getSurfDefault();
            if (selected != null)
                d_surfCombo.setSelectedItem(selected);
            else
                d_surfCombo.setSelectedItem(d_pyroMod.getDefaultSurface());

            SUPPRESSION suppression = misc.getSuppression();

            // The suppression combo is set only when the stored value differs from the default;
            // otherwise it keeps its current selection.
            if (!suppression.equals(defMisc.getSuppression())) {
                d_suppressionCombo.setSelectedItem(suppression);
            }

            UnitPoint3D texOrigin = misc.getTextureOrigin();

            // The texture origin box is ticked, and the three axis fields filled, only for a
            // stored origin that differs from the default.
            if (texOrigin != null
                    && !texOrigin.equals(defMisc.getTextureOrigin())) {
                d_cbTexOrigin.setSelected(true);
                d_dfTexOriginX.setValue(texOrigin.xu());
                d_dfTexOriginY.setValue(texOrigin.yu());
                d_dfTexOriginZ.setValue(texOrigin.zu());

            } else {
                d_cbTexOrigin.setSelected(false);
            }

            UnitDouble nbrSepDist = misc.getNeighborSeparationDistance();
            // A distance equal to the default leaves the field at the value seeded in the
            // constructor from the project.
            if (nbrSepDist != null &&
                !nbrSepDist.equals(defMisc.getNeighborSeparationDistance())) {
                d_dfNeighborSepDist.setValue(nbrSepDist);
            }

            d_customPnl.load(Collections.singleton(d_pyroMod.getSimParams()));
        }

        /**
         * d_miscPanel is the dialog's field holding this same instance, so this returns the panel
         * itself; the dialog calls it only after that field is assigned.
         */
        public guiPanel getPanel()
        {
            return d_miscPanel;
        }

        public void setDefaults()
        {
        }

    }

    /**
     * Action listener that only moves keyboard focus into its value field; it runs on every click
     * of the check box it is attached to, whether the click ticks or clears it.
     */
    public class CheckedListener<T> implements ActionListener
    {
        private ValueField<T> d_field;

        public CheckedListener(ValueField<T> gvf)
        {
            super();
            d_field = gvf;
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            d_field.requestFocusInWindow();
        }
    }

    /**
     * Angled Geometry tab wrapping a RastOptionsPnl; load() and save() pass rasterization options
     * straight through to it.
     */
    private static class AngledGeomPanel extends guiPanel
    {
        // Serial
        private static final long serialVersionUID = -1528674367031251720L;

        // Option Holder
        private final RastOptionsPnl d_rastOptions = new RastOptionsPnl(29);

        public AngledGeomPanel()
        {
            // Build Panels
            GridBagHelper gb = new GridBagHelper(this, true);
            // When EltaBex.isFDSGeomEnabled() is true the options appear indented under a Block
            // Conversion title; otherwise they fill a plain row.
            if (EltaBex.isFDSGeomEnabled()) {
                gb.addFilledRow(new TitleSeparator(
                        Intl.intl("Block Conversion")));
                gb.addIdentRow(new Object[]{d_rastOptions,
                        new double[]{1, 1}});
            } else {
                gb.addRow(new Object[]{d_rastOptions,
                        new double[]{1, 1}});
            }
            gb.finalizeRows();
        }

        // -------------------------------------------------------------------------------------

        public void load(RasterizationOptions options)
        {
            d_rastOptions.load(options);
        }

        // -------------------------------------------------------------------------------------

        public RasterizationOptions save()
        {
            return d_rastOptions.save();
        }
    }

    /**
     * Presets for the Obukhov length L in meters, offered by the similarity wind page; CUSTOM has
     * no range or value and leaves the L field editable. Each preset's value lies inside its
     * range, for example UNSTABLE uses -350 between -500 and -200, and NEUTRAL uses 1000000, above
     * 500.
     */
    private enum Stability
    {
        //@formatter:off
        VERY_UNSTABLE(Intl.intl("Very Unstable"), DoubleVR.between(-200,0,true,false), -100),
        UNSTABLE(Intl.intl("Unstable"), DoubleVR.between(-500,-200,true,false),-350),
        NEUTRAL(Intl.intl("Neutral"), DoubleVR.above(500,false), 1000000),
        STABLE(Intl.intl("Stable"), DoubleVR.between(200,500,false,true), 350),
        VERY_STABLE(Intl.intl("Very Stable"), DoubleVR.between(0,200,false,true), 100),
        CUSTOM(Intl.intl("<custom>"), null, null);
        //@formatter:on

        public final String desc;
        public final UnitDoubleVR range;
        public final UnitDouble value;

        /**
         * Wraps the plain range and value in meters.
         */
        private Stability(String desc, DoubleVR range, double value)
        {
            this(desc, UnitDoubleVR.from(range,SI.METER),
                 new UnitDouble(value,SI.METER));
        }

        private Stability(String desc, UnitDoubleVR range, UnitDouble value)
        {
            this.desc = desc;
            this.range = range;
            this.value = value;
        }

        /**
         * No preset has a tooltip; the combo receives null as the second element of each pair.
         */
        public String getTooltip()
        {
            return null;
        }
    }

    /**
     * Lays out a VariantEditor with the same three fill settings wherever it is used in the wind
     * panels.
     */
    private static void addVariantToPanel(GridBagHelper gbh, VariantEditor ve)
    {
        ve.addToPanel(gbh,
                             GridBagHelper.Fill.NONE,
                             GridBagHelper.Fill.BOTH,
                             GridBagHelper.Fill.NONE);
    }

    /**
     * Presets for the roughness length z0 in meters, each with a class name and a description of
     * matching landscapes; the combo shows the class name and gets the description as the second
     * element of its pair. CUSTOM has no value and leaves z0 editable.
     */
    private enum LandscapeClass
    {
        //@formatter:off
        SEA(0.0002, Intl.intl("Sea"), Intl.intl("Sea, paved areas, snow-covered flat plain, tidal flats, smooth desert")),
        SMOOTH(0.005, Intl.intl("Smooth"), Intl.intl("Beaches, pack ice, snow-covered fields")),
        OPEN(0.03, Intl.intl("Open"), Intl.intl("Grass prairie, farm fields, tundra, airports, heather")),
        ROUGHLY_OPEN(0.1,Intl.intl("Roughly Open"),Intl.intl("Low crops and occasional obstacles (single bushes)")),
        ROUGH(0.25,Intl.intl("Rough"),Intl.intl("High crops, scattered obstacles such as trees or hedgerows, vineyards")),
        VERY_ROUGH(0.5,Intl.intl("Very Rough"),Intl.intl("Mixed farm fields and forest clumps, orchards, scattered buildings")),
        CLOSED(1,Intl.intl("Closed"),Intl.intl("Suburbs, villages, forests")),
        CHAOTIC(2,Intl.intl("Chaotic"),Intl.intl("Large towns and cities, irregular forests")),
        CUSTOM(null, Intl.intl("<custom>"), null);
        //@formatter:on

        public final String classDesc;
        public final String landscape;
        public final UnitDouble value;

        private LandscapeClass(double value, String classDesc,
                String landscape)
        {
            this(new UnitDouble(value, SI.METER), classDesc, landscape);
        }

        private LandscapeClass(UnitDouble value, String classDesc,
                String landscape)
        {
            this.value = value;
            this.classDesc = classDesc;
            this.landscape = landscape;
        }
    }

    /**
     * One selectable wind profile page. load() receives the whole Wind and reads its keys; save()
     * writes its keys into a Wind, which WindPanel.save() and validateData() create fresh for it.
     */
    private static interface IWindProfile
    {
        public String getName();

        public guiPanel getPanel();

        public void load(SimParams.Wind wind);

        public void save(SimParams.Wind wind);
    }

    /**
     * Similarity wind page: stability and landscape presets fill L and z0, one of speed or
     * friction velocity sets the horizontal wind, and theta-star, vertical velocity and
     * temperature settings complete it. A non-zero L is what marks a Wind as using this page.
     */
    private static class SimilarityWindProfile extends guiPanel
            implements IWindProfile
    {
        /** Serial */
        private static final long serialVersionUID = 1L;

        private final guiComboBox<Stability> d_stability;
        private final guiComboBox<LandscapeClass> d_landscape;
        private final ValueField<UnitDouble> d_l, d_z0, d_zref;
        private final ValueField<UnitDouble> d_uStar;
        private final guiCheckBox d_thetaStarCB;
        private final ValueField<UnitDouble> d_thetaStar;
        /**
         * Ground level and lapse rate fields have no initial value or range.
         */
        private final ValueField<UnitDouble> d_groundLevel = ValueFields
                .udFld(UnitSystem.getSource(UnitSystem.LENGTH));
        private final ValueField<UnitDouble> d_lapseRate = ValueFields
                .udFld(UnitSystem.getSource(UnitSystem.LAPSE_RATE));

        /**
         * The two radio buttons are grouped; whichever is selected decides whether speed or
         * friction velocity is stored.
         */
        private final guiRadioButton d_uStarRB, d_speedRB;
        private final ValueField<UnitDouble> d_speed, d_direction;

        private final ValueField<UnitDouble> d_w0;
        private final VariantEditor d_w0z;

        /**
         * Validation rule rejecting values within 1e-10 of zero in the given unit; its toString()
         * is the warning text with the quantity name substituted, for example "L must not be 0.".
         */
        private static class NotZero implements Predicate<UnitDouble>
        {
            public final String x;
            public final Unit zeroUnit;

            public NotZero(String x, Unit zeroUnit)
            {
                this.x = x;
                this.zeroUnit = zeroUnit;
            }

            @Override
            public boolean test(UnitDouble t)
            {
                // The comparison uses a tolerance, so a value such as 1e-12 m counts as zero and
                // is rejected.
                return !t.epsilonEquals(new UnitDouble(0.0, zeroUnit),
                        1e-10);
            }

            @Override
            public String toString()
            {
                return "<html>" + String.format(
                        Intl.intl("%s must not be 0."), x);
            }
        }

        public SimilarityWindProfile()
        {
            // Both combos show the enum's display text and take the second pair element as extra
            // text.
            d_stability = guiUtil.newCombo((s -> new Pair(s.desc,
                    s.getTooltip())), Stability.values());

            d_landscape = guiUtil.newCombo(
                    (s -> new Pair(s.classDesc, s.landscape)),
                    LandscapeClass.values());

            // The L field starts at 0 even though NotZero rejects it; load() at the end of the
            // constructor replaces it.
            d_l = ValueFields.udFld(
                    new UnitDouble(0.0, SI.METER),
                    new NotZero("L", SI.METER),
                    UnitSystem.getSource(UnitSystem.LENGTH));

            d_z0 = ValueFields.udFld(
                    DoubleVR.above(0.0, false),
                    SI.METER,
                    UnitSystem.getSource(UnitSystem.LENGTH));

            d_thetaStarCB = new guiCheckBox("<html>"
                                              + Intl.intl("Scaling Potential Temperature (&Theta;*):"));

            // Theta-star must not be 0 K and is stored only while its check box is ticked.
            d_thetaStar = ValueFields.udFld(
                    new UnitDouble(0.0, SI.KELVIN),
                    new NotZero("&Theta;*", SI.KELVIN),
                    UnitSystem.getSource(UnitSystem.ABSOLUTE_TEMPERATURE));

            LinkStatus.link(d_thetaStarCB, new Component[]{d_thetaStar});

            d_uStarRB = new guiRadioButton("<html>"
                                             + Intl.intl("Friction Velocity (u*):"));
            d_uStar = ValueFields.udFld(
                    DoubleVR.above(0.0, true),
                    SIUS.unit(UnitSystem.VELOCITY),
                    UnitSystem.getSource(UnitSystem.VELOCITY));

            d_speedRB = new guiRadioButton(Intl.intl("Speed:"));
            d_speed = ValueFields.udFld(
                    DoubleVR.above(0.0, false),
                    SIUS.unit(UnitSystem.VELOCITY),
                    UnitSystem.getSource(UnitSystem.VELOCITY));
            // Direction is in degrees; the label tooltip below explains the compass convention.
            d_direction = ValueFields.udFld(0.0, NonSI.DEGREE_ANGLE,
                    UnitSystem.getSource(UnitSystem.ANGLE));

            d_w0 = ValueFields.udFld(0.0,
                    SIUS.unit(UnitSystem.VELOCITY));
            // The vertical speed change with elevation is a Variant edited with the elevation
            // speed profile.
            d_w0z = new VariantEditor(Intl.intl("Z Speed Change with Elevation"),
                            Intl.intl("Speed Fraction"),
                            SimParams.Wind.SPEED_Z_RAMP_PROFILE);
            d_zref = ValueFields.udFld(
                    DoubleVR.above(0.0, false),
                    SI.METER,
                    UnitSystem.getSource(UnitSystem.LENGTH));

            guiLabel dirLbl = new guiLabel(Intl.intl("Direction:"));
            dirLbl.setToolTipText(
            "<html>" +
            Intl.intl("Specifies the speed direction.<br>0&deg; indicates a northerly wind (blows toward the south)<br>" + 
                      "90&deg; indicates an easterly wind (blows toward the west)"));

            // Builds a label carrying a tooltip; used for the L and z0 labels.
            BiFunction<String, String, guiLabel> groupToPanel = (lbl, tooltip) -> {
                guiLabel glbl = new guiLabel(lbl);
                glbl.setToolTipText(tooltip);
                return glbl;
            };

            guiLabel llbl = groupToPanel.apply(Intl.intl("L ="),
                                               Intl.intl("Obukhov Length"));

            guiLabel z0lbl = groupToPanel.apply("<html>" + Intl.intl("z<sub>0</sub> ="),
                                                Intl.intl("Aerodynamic Roughness Length"));

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addSeparator();
            gbh.addRow(new Object[] { Intl.intl("Thermal Stability:"), d_stability, llbl, d_l, 1.0});
            gbh.addRow(new Object[] { Intl.intl("Landscape"), d_landscape, z0lbl, d_z0, 1.0});
            gbh.addRow(new Object[] { "<html>" + Intl.intl("Reference Height (z<sub>ref</sub>):"), d_zref, 1.0});
            gbh.addRow(new Object[] {d_thetaStarCB, d_thetaStar, 1.0});

            gbh.addTitle(Intl.intl("Initial Horizontal Velocity"));
            gbh.indent();
            gbh.addRow(new Object[] { d_speedRB, d_speed, 1.0});
            gbh.addRow(new Object[] { d_uStarRB, d_uStar, 1.0});
            gbh.addRow(new Object[] { dirLbl, d_direction, 1.0});
            gbh.unindent();
            gbh.addRow(new Object[] { Intl.intl("Initial Z Velocity:"), d_w0, 1.0});
            addVariantToPanel(gbh, d_w0z);

            gbh.addTitle(Intl.intl("Temperature Profile"));
            gbh.indent();
            gbh.addRow(new Object[] {Intl.intl("Ground Level:"), d_groundLevel, 1.0});
            gbh.addRow(new Object[] {Intl.intl("Lapse Rate:"), d_lapseRate, 1.0});
            gbh.unindent();
            gbh.finalizeRows();

            // L is editable only with the CUSTOM stability and z0 only with the CUSTOM landscape,
            // since the presets supply those values.
            Runnable updateState = () -> {
                d_l.setEnabled(d_stability
                                       .getSelectedItem() == Stability.CUSTOM);
                d_z0.setEnabled(d_landscape
                                        .getSelectedItem() == LandscapeClass.CUSTOM);
            };

            // Only selection events are handled, so one combo change runs this once rather than
            // also for the deselected item. A preset writes its value into the field before the
            // enable state is refreshed; CUSTOM keeps whatever the field holds.
            d_stability.addItemListener(e -> {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                if (d_stability.getSelectedItem() != Stability.CUSTOM) {
                    d_l.setValue(d_stability.getSelectedItem().value);
                }
                updateState.run();
            });

            d_landscape.addItemListener(e -> {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                if (d_landscape
                            .getSelectedItem() != LandscapeClass.CUSTOM) {
                    d_z0.setValue(d_landscape.getSelectedItem().value);
                }
                updateState.run();
            });

            // The two radio buttons are grouped, and each is linked to its own field.
            guiUtil.group(d_uStarRB, d_speedRB);
            guiUtil.link(d_uStarRB, d_uStar);
            guiUtil.link(d_speedRB, d_speed);

            // Loading a default Wind at the end of construction sets the combos, fields and radio
            // buttons to a starting state.
            load(new SimParams.Wind());
        }

        @Override
        public String getName()
        {
            return Intl.intl("Monin-Obukhov Similarity");
        }

        @Override
        public guiPanel getPanel()
        {
            return this;
        }

        @Override
        public void load(SimParams.Wind wind)
        {
            // An L of 0 marks the custom page, so it is replaced by the STABLE preset, 350 m, to
            // give this page a valid starting value.
            UnitDouble l = wind.get(SimParams.Wind.L);
            if (l.epsilonEquals(new UnitDouble(0.0, SI.METER), 1e-10)) {
                l = Stability.STABLE.value;
            }
            // The first preset within 1e-6 of L is selected, else CUSTOM. Example: -350 selects
            // UNSTABLE and -120 selects CUSTOM. Selecting a preset makes the listener write its
            // value, and the following line then sets the field to L itself.
            Stability stab = Stability.CUSTOM;
            for (Stability s : Stability.values()) {
                if (s == Stability.CUSTOM) {
                    continue;
                }
                if (s.value.epsilonEquals(l, 1e-6)) {
                    stab = s;
                    break;
                }
            }
            d_stability.setSelectedItem(stab);
            d_l.setValue(l);

            // z0 is matched the same way within 1e-9; for example 0.03 selects OPEN and 0.04
            // selects CUSTOM.
            LandscapeClass landscape = LandscapeClass.CUSTOM;
            for (LandscapeClass ls : LandscapeClass.values()) {
                if (ls == LandscapeClass.CUSTOM) {
                    continue;
                }
                if (ls.value.epsilonEquals(wind.get(SimParams.Wind.Z0),
                                           1e-9)) {
                    landscape = ls;
                    break;
                }
            }
            d_landscape.setSelectedItem(landscape);
            d_z0.setValue(wind.get(SimParams.Wind.Z0));

            // A stored friction velocity selects the u* radio button and fills its field; a null
            // one leaves the field as it was.
            UnitDouble ustar = wind.get(SimParams.Wind.USTAR);
            d_uStarRB.setSelected(ustar != null);
            if (ustar != null) {
                d_uStar.setValue(ustar);
            }

            UnitDouble thetaStar = wind.get(SimParams.Wind.THETASTAR);
            d_thetaStarCB.setSelected(thetaStar != null);
            if (thetaStar != null) {
                d_thetaStar.setValue(thetaStar);
            }

            // The radio buttons are set again as a pair, u* when USTAR is present and speed
            // otherwise.
            d_uStarRB.setSelected(wind.get(SimParams.Wind.USTAR) != null);
            d_speedRB.setSelected(wind.get(SimParams.Wind.USTAR) == null);

            d_groundLevel.setValue(wind.get(SimParams.Wind.GROUND_LEVEL));
            d_lapseRate.setValue(wind.get(SimParams.Wind.LAPSE_RATE));
            d_speed.setValue(wind.get(SimParams.Wind.SPEED));
            d_direction.setValue(wind.get(SimParams.Wind.DIRECTION));
            d_w0.setValue(wind.get(SimParams.Wind.W0));
            d_w0z.init(wind.get(SimParams.Wind.W0Z));
            d_zref.setValue(wind.get(SimParams.Wind.ZREF));
        }

        /**
         * L and z0 come from their fields. USTAR and THETASTAR are null unless their radio button
         * or check box is on, and SPEED is written only with the speed radio button; otherwise the
         * target keeps its own speed, the default when WindPanel passes a fresh Wind.
         */
        @Override
        public void save(SimParams.Wind wind)
        {
            wind.set(SimParams.Wind.L, d_l.getValue());
            wind.set(SimParams.Wind.Z0, d_z0.getValue());
            wind.set(SimParams.Wind.USTAR,
                     d_uStarRB.isSelected() ? d_uStar.getValue() : null);
            wind.set(SimParams.Wind.THETASTAR,
                     d_thetaStarCB.isSelected() ? d_thetaStar.getValue() : null);
            wind.set(SimParams.Wind.GROUND_LEVEL,
                     d_groundLevel.getValue());
            wind.set(SimParams.Wind.LAPSE_RATE, d_lapseRate.getValue());
            if (d_speedRB.isSelected()) {
                wind.set(SimParams.Wind.SPEED, d_speed.getValue());
            }
            wind.set(SimParams.Wind.DIRECTION, d_direction.getValue());
            wind.set(SimParams.Wind.W0, d_w0.getValue());
            wind.set(SimParams.Wind.W0Z, d_w0z.getValue());
            wind.set(SimParams.Wind.ZREF, d_zref.getValue());
        }
    }

    /**
     * Custom wind page. Three radio buttons choose how the initial horizontal velocity is given:
     * constant speed and direction, friction velocity with landscape and reference height, or X
     * and Y components. Vertical velocity and the elevation profiles are stored for every choice,
     * and save() writes an L of 0 to mark this page.
     */
    private static class CustomWindProfile extends guiPanel
            implements IWindProfile
    {
        /** Serial */
        private static final long serialVersionUID = 1L;

        private final guiComboBox<LandscapeClass> d_landscape;
        private final ValueField<UnitDouble> d_z0;
        private final ValueField<UnitDouble> d_zref;
        private final ValueField<UnitDouble> d_groundLevel = ValueFields
                .udFld(UnitSystem.getSource(UnitSystem.LENGTH));
        private final ValueField<UnitDouble> d_lapseRate = ValueFields
                .udFld(UnitSystem.getSource(UnitSystem.LAPSE_RATE));
        /**
         * Temperature change with elevation, given as a ratio of ambient temperature.
         */
        private final VariantEditor d_tmp0zRamp = new VariantEditor(Intl.intl("Z Temperature Profile"),
                            Intl.intl("Ratio of Ambient Temperature"), SimParams.Wind.TMP0_Z_RAMP_PROFILE);

        private final guiRadioButton d_initSpeedUStar = new guiRadioButton(
                "<html>"
                  + Intl.intl("Friction Velocity (u*):"));
        private final guiRadioButton d_initSpeedConstant = new guiRadioButton(
                Intl.intl("Speed:"));
        private final guiRadioButton d_initSpeedComps = new guiRadioButton(
                Intl.intl("UV Components"));
        private final ValueField<UnitDouble> d_uStar, d_directionUStar, d_speed,
                d_directionSpeed, d_u0, d_v0, d_w0;
        private final VariantEditor d_u0z, d_v0z, d_w0z;

        public CustomWindProfile()
        {
            guiUtil.group(d_initSpeedUStar, d_initSpeedConstant,
                          d_initSpeedComps);
            // Constant speed is the initial choice before load() runs.
            d_initSpeedConstant.setSelected(true);

            d_landscape = guiUtil.newCombo(
                    (s -> new Pair(s.classDesc, s.landscape)),
                    LandscapeClass.values());
            d_z0 = ValueFields.udFld(
                    DoubleVR.above(0.0, false),
                    SI.METER,
                    UnitSystem.getSource(UnitSystem.LENGTH));
            d_uStar = ValueFields.udFld(
                    DoubleVR.above(0.0, true),
                    SIUS.unit(UnitSystem.VELOCITY),
                    UnitSystem.getSource(UnitSystem.VELOCITY));

            String speedRampLbl = Intl.intl("Speed Fraction");
            // Speed is in the SI velocity unit with no range.
            d_speed = ValueFields.udFld(0.0,
                    SIUS.getInstance().getVelocityUnit());
            d_directionSpeed = ValueFields.udFld(0.0,
                    NonSI.DEGREE_ANGLE,
                    UnitSystem.getSource(UnitSystem.ANGLE));
            // Separate direction fields serve the speed and u* options; both load from, and save
            // into, the same DIRECTION key.
            d_directionUStar = ValueFields.udFld(0.0,
                    NonSI.DEGREE_ANGLE,
                    UnitSystem.getSource(UnitSystem.ANGLE));

            d_u0 = ValueFields.udFld(0.0,
                    SIUS.unit(UnitSystem.VELOCITY));
            d_v0 = ValueFields.udFld(0.0,
                    SIUS.unit(UnitSystem.VELOCITY));
            d_w0 = ValueFields.udFld(0.0,
                    SIUS.unit(UnitSystem.VELOCITY));
            guiLabel velZLbl = new guiLabel(Intl.intl("Z Velocity:"));

            d_u0z = new VariantEditor(Intl.intl("X Velocity"),
                    speedRampLbl, SimParams.Wind.SPEED_Z_RAMP_PROFILE);
            d_v0z = new VariantEditor( Intl.intl("Y Velocity"),
                    speedRampLbl, SimParams.Wind.SPEED_Z_RAMP_PROFILE);
            d_w0z = new VariantEditor( Intl.intl("Z Velocity"),
                    speedRampLbl, SimParams.Wind.SPEED_Z_RAMP_PROFILE);

            d_zref = ValueFields.udFld(
                    DoubleVR.above(0.0, false),
                    SI.METER,
                    UnitSystem.getSource(UnitSystem.LENGTH));

            // A Swing component can have only one parent, so each direction row gets a fresh label
            // from this supplier.
            Supplier<guiLabel> newDirLbl = () -> {
                guiLabel dirLbl = new guiLabel(Intl.intl("Direction:"));
                dirLbl.setToolTipText(
                "<html>" +
                Intl.intl("Specifies the speed direction.<br>0&deg; indicates a northerly wind (blows toward the south)<br>" + 
                          "90&deg; indicates an easterly wind (blows toward the west)"));
                return dirLbl;
            };

            BiFunction<String, String, guiLabel> groupToPanel = (lbl, tooltip) -> {
                guiLabel glbl = new guiLabel(lbl);
                glbl.setToolTipText(tooltip);
                return glbl;
            };

            guiLabel z0lbl = groupToPanel.apply("<html>" + Intl.intl("z<sub>0</sub> ="),
                                                Intl.intl("Aerodynamic Roughness Length"));

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addTitle(Intl.intl("Initial Wind Velocity"));
            gbh.indent();
            gbh.addRow(new Object[] { d_initSpeedConstant, d_speed, 1.0});
            gbh.indent();
            // Rows between beginGroup() and endGroup() are gathered under a key, so getGroup() can
            // enable or disable them together.
            Object SPEED_GROUP = "SPEED_GROUP";
            gbh.beginGroup(SPEED_GROUP);
            gbh.addRow(new Object[] {newDirLbl.get(), d_directionSpeed, 1.0});
            gbh.endGroup();

            gbh.unindent();
            gbh.addRow(new Object[] {d_initSpeedUStar, d_uStar, 1.0});
            gbh.indent();
            Object USTAR_GROUP = "USTAR_GROUP";
            gbh.beginGroup(USTAR_GROUP);
            gbh.addRow(new Object[] {newDirLbl.get(), d_directionUStar, 1.0});
            gbh.addRow(new Object[] {Intl.intl("Landscape:"), d_landscape, z0lbl, d_z0, 1.0});
            gbh.addRow(new Object[] {"<html>" + Intl.intl("Reference Height (z<sub>ref</sub>):"), d_zref, 1.0});
            gbh.endGroup();
            gbh.unindent();
            gbh.addRow(new Object[] {d_initSpeedComps, 0});
            gbh.indent();
            Object GROUP_VCOMPS = "VCOMPS";
            gbh.beginGroup(GROUP_VCOMPS);
            gbh.addRow(new Object[] {Intl.intl("X Velocity:"),d_u0, 1.0});
            gbh.addRow(new Object[] {Intl.intl("Y Velocity:"),d_v0, 1.0});
            gbh.endGroup();
            gbh.unindent();
            // The Z velocity row is outside every group and is not linked to any radio button.
            gbh.addRow(new Object[] {velZLbl, d_w0, 1.0});
            gbh.unindent();

            gbh.addTitle(Intl.intl("Speed Profile"));
            gbh.indent();
            addVariantToPanel(gbh, d_u0z);
            addVariantToPanel(gbh, d_v0z);
            addVariantToPanel(gbh, d_w0z);
            gbh.unindent();

            gbh.addTitle(Intl.intl("Temperature Profile"));
            gbh.indent();
            gbh.addRow(new Object[] {Intl.intl("Ground Level:"), d_groundLevel, 1.0});
            gbh.addRow(new Object[] {Intl.intl("Lapse Rate:"), d_lapseRate, 1.0});
            addVariantToPanel(gbh, d_tmp0zRamp);
            gbh.unindent();
            gbh.finalizeRows();

            // With u* chosen, its field and group are enabled, and z0 as well when the landscape
            // is CUSTOM; with another choice all of them are disabled.
            Runnable updateState = () -> {
                d_uStar.setEnabled(d_initSpeedUStar.isSelected());
                getGroup(USTAR_GROUP).setEnabled(d_initSpeedUStar.isSelected());
                d_z0.setEnabled(d_initSpeedUStar.isSelected() && (
                                d_landscape.getSelectedItem() == LandscapeClass.CUSTOM));
            };

            // As on the similarity page, only selection events are handled, and a preset writes
            // its z0 before the enable state is refreshed.
            d_landscape.addItemListener(e -> {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                if (d_landscape.getSelectedItem() != LandscapeClass.CUSTOM) {
                    d_z0.setValue(d_landscape.getSelectedItem().value);
                }
                updateState.run();
            });

            // Speed and its direction row follow the constant-speed radio button and the X and Y
            // fields follow the components button; the u* part is driven by updateState.
            guiUtil.link(d_initSpeedConstant, d_speed);
            guiUtil.link(d_initSpeedComps, getGroup(GROUP_VCOMPS));
            guiUtil.link(d_initSpeedConstant, getGroup(SPEED_GROUP));
            // Runs on selection and deselection alike, so leaving u* disables its part as well.
            d_initSpeedUStar.addItemListener(e -> {
                updateState.run();
            });
            load(new SimParams.Wind());
        }

        @Override
        public guiPanel getPanel()
        {
            return this;
        }

        @Override
        public String getName()
        {
            return Intl.intl("Custom");
        }

        @Override
        public void load(SimParams.Wind wind)
        {
            // A stored friction velocity selects u*; otherwise INITSPEEDOPT selects constant speed
            // or components, and any other option leaves the current choice.
            if (wind.get(SimParams.Wind.USTAR) != null) {
                d_initSpeedUStar.setSelected(true);
            } else {
                switch (wind.get(SimParams.Wind.INITSPEEDOPT)) {
                case SPEED:
                    d_initSpeedConstant.setSelected(true);
                    break;
                case UV:
                    d_initSpeedComps.setSelected(true);
                    break;
                default:
                    break;
                }
            }

            // z0 is matched to a landscape preset within 1e-9, else CUSTOM.
            LandscapeClass landscape = LandscapeClass.CUSTOM;
            for (LandscapeClass ls : LandscapeClass.values()) {
                if (ls == LandscapeClass.CUSTOM) {
                    continue;
                }
                if (ls.value.epsilonEquals(wind.get(SimParams.Wind.Z0),
                                           1e-9)) {
                    landscape = ls;
                    break;
                }
            }
            d_landscape.setSelectedItem(landscape);
            d_z0.setValue(wind.get(SimParams.Wind.Z0));

            UnitDouble ustar = wind.get(SimParams.Wind.USTAR);
            // The u* radio button is set again from the same USTAR test.
            d_initSpeedUStar.setSelected(ustar != null);
            if (ustar != null) {
                d_uStar.setValue(ustar);
            }
            // Both direction fields load from the one DIRECTION key.
            d_directionSpeed.setValue(wind.get(SimParams.Wind.DIRECTION));
            d_directionUStar.setValue(wind.get(SimParams.Wind.DIRECTION));

            d_groundLevel.setValue(wind.get(SimParams.Wind.GROUND_LEVEL));
            d_lapseRate.setValue(wind.get(SimParams.Wind.LAPSE_RATE));
            d_tmp0zRamp.init(wind.get(SimParams.Wind.TMP0Z_RAMP));
            d_speed.setValue(wind.get(SimParams.Wind.SPEED));
            d_u0.setValue(wind.get(SimParams.Wind.U0));
            d_v0.setValue(wind.get(SimParams.Wind.V0));
            d_w0.setValue(wind.get(SimParams.Wind.W0));
            d_u0z.init(wind.get(SimParams.Wind.U0Z));
            d_v0z.init(wind.get(SimParams.Wind.V0Z));
            d_w0z.init(wind.get(SimParams.Wind.W0Z));
            d_zref.setValue(wind.get(SimParams.Wind.ZREF));
        }

        @Override
        public void save(SimParams.Wind wind)
        {
            // An L of 0 marks this Wind as using the custom page; WindPanel.load() relies on it to
            // pick the page.
            wind.set(SimParams.Wind.L,
                     new UnitDouble(0.0, SI.METER));
            wind.set(SimParams.Wind.GROUND_LEVEL,
                     d_groundLevel.getValue());
            wind.set(SimParams.Wind.LAPSE_RATE, d_lapseRate.getValue());
            wind.set(SimParams.Wind.TMP0Z_RAMP, d_tmp0zRamp.getValue());
            // Only the chosen option's keys are written: speed writes INITSPEEDOPT, SPEED and
            // DIRECTION; u* writes USTAR, Z0, DIRECTION and ZREF but not INITSPEEDOPT; components
            // write INITSPEEDOPT, U0 and V0. Other keys keep the target's values, the defaults
            // when WindPanel passes a fresh Wind.
            if (d_initSpeedConstant.isSelected()) {
                wind.set(SimParams.Wind.INITSPEEDOPT,
                         SimParams.Wind.InitSpeedOptions.SPEED);
                wind.set(SimParams.Wind.SPEED, d_speed.getValue());
                wind.set(SimParams.Wind.DIRECTION,
                         d_directionSpeed.getValue());
            } else if (d_initSpeedUStar.isSelected()) {
                wind.set(SimParams.Wind.USTAR, d_uStar.getValue());
                wind.set(SimParams.Wind.Z0, d_z0.getValue());
                wind.set(SimParams.Wind.DIRECTION,
                         d_directionUStar.getValue());
                wind.set(SimParams.Wind.ZREF, d_zref.getValue());
            } else if (d_initSpeedComps.isSelected()) {
                wind.set(SimParams.Wind.INITSPEEDOPT,
                         SimParams.Wind.InitSpeedOptions.UV);
                wind.set(SimParams.Wind.U0, d_u0.getValue());
                wind.set(SimParams.Wind.V0, d_v0.getValue());
            }
            // Vertical velocity and the three elevation profiles are written for every choice.
            wind.set(SimParams.Wind.W0, d_w0.getValue());
            wind.set(SimParams.Wind.U0Z, d_u0z.getValue());
            wind.set(SimParams.Wind.V0Z, d_v0z.getValue());
            wind.set(SimParams.Wind.W0Z, d_w0z.getValue());
        }
    }

    /**
     * Content of the nested wind dialog: a Wind Profile tab whose combo switches between the
     * custom and similarity pages, a tab for speed change over time, and a Natural Wind tab of
     * three force profiles.
     */
    private static class WindPanel extends guiPanel
    {
        /** Serial */
        private static final long serialVersionUID = 1L;

        private final PyroMod d_pyroMod;

        private final CustomWindProfile d_customProfile;
        private final SimilarityWindProfile d_simProfile;
        private final guiComboBox<IWindProfile> d_windProfile;

        private final guiRadioButton d_speedDirTRB, d_speedCompsTRB;
        private final VariantEditor d_speedRamp, d_dirRamp, d_u0t, d_v0t, d_w0t;
        private final VariantEditor d_forceX, d_forceY, d_forceZ;

        private final JTabbedPane d_tabPane;

        public WindPanel(PyroMod mod)
        {
            super();
            d_pyroMod = mod;

            d_tabPane = new JTabbedPane();

            guiPanel genTab = new guiPanel();
            d_tabPane.addTab(Intl.intl("Wind Profile"), genTab);

            guiPanel velVarianceTab = new guiPanel();
            d_tabPane.addTab(Intl.intl("Speed Change over Time"),
                             velVarianceTab);

            guiPanel forceTab = new guiPanel();
            d_tabPane.addTab(Intl.intl("Natural Wind"), forceTab);

            d_customProfile = new CustomWindProfile();
            d_simProfile = new SimilarityWindProfile();

            // The combo holds the two page instances and shows their names; the same names key the
            // card layout, so the listener can show the matching card.
            d_windProfile = guiUtil.newCombo(p -> new Pair(p.getName(), null),
                                             new IWindProfile[]{d_customProfile, d_simProfile});

            CardLayout profileCards = new CardLayout();
            guiPanel profilePnl = new guiPanel(profileCards);
            profilePnl.add(d_customProfile, d_customProfile.getName());
            profilePnl.add(d_simProfile, d_simProfile.getName());

            // Only selection events switch the card.
            d_windProfile.addItemListener(e -> {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                profileCards.show(profilePnl,
                                  d_windProfile.getSelectedItem().getName());
            });

            // Time Speed Variance
            d_speedDirTRB = new guiRadioButton(
                    Intl.intl("Horizontal Speed"));
            d_speedCompsTRB = new guiRadioButton(
                    Intl.intl("UV Components"));
            guiUtil.group(d_speedDirTRB, d_speedCompsTRB);
            // Horizontal speed over time is the initial choice before load() runs.
            d_speedDirTRB.setSelected(true);

            String speedRampLbl = Intl.intl("Speed Fraction");
            d_dirRamp = new VariantEditor(
                            Intl.intl("Direction"), Intl.intl("Direction"),
                            SimParams.Wind.DIRECTION_RAMP_PROFILE);
            d_speedRamp = new VariantEditor(
                            Intl.intl("Speed"), speedRampLbl,
                            SimParams.Wind.SPEED_TIME_RAMP_PROFILE);
            d_u0t = new VariantEditor(Intl.intl("X Velocity"),
                                speedRampLbl,
                                SimParams.Wind.SPEED_TIME_RAMP_PROFILE);
            d_v0t = new VariantEditor(Intl.intl("Y Velocity"),
                    speedRampLbl,
                    SimParams.Wind.SPEED_TIME_RAMP_PROFILE);
            d_w0t = new VariantEditor(Intl.intl("Z Velocity"),
                    speedRampLbl,
                    SimParams.Wind.SPEED_TIME_RAMP_PROFILE);

            // Natural Wind
            String forceX = Intl.intl("X Force");
            String forceY = Intl.intl("Y Force");
            String forceZ = Intl.intl("Z Force");
            d_forceX = new VariantEditor(forceX, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);
            d_forceY = new VariantEditor(forceY, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);
            d_forceZ = new VariantEditor(forceZ, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);

            GridBagHelper gbh = new GridBagHelper(genTab, true);
            gbh.addRow(new Object[] {Intl.intl("Wind Profile:"), d_windProfile});
            gbh.addFilledRow(profilePnl);
            gbh.finalizeRows();

            gbh = new GridBagHelper(velVarianceTab, true);
            gbh.addRow(new Object[] {d_speedDirTRB, 0});
            gbh.indent();
            addVariantToPanel(gbh, d_speedRamp);
            addVariantToPanel(gbh, d_dirRamp);
            gbh.unindent();
            gbh.addRow(new Object[] {d_speedCompsTRB, 0});
            gbh.indent();
            addVariantToPanel(gbh, d_u0t);
            addVariantToPanel(gbh, d_v0t);
            gbh.unindent();
            addVariantToPanel(gbh, d_w0t);
            gbh.finalizeRows();

            gbh = new GridBagHelper(forceTab, true);
            addVariantToPanel(gbh, d_forceX);
            addVariantToPanel(gbh, d_forceY);
            addVariantToPanel(gbh, d_forceZ);
            gbh.finalizeRows();

            gbh = new GridBagHelper(this);
            gbh.addFilledRow(d_tabPane);
            gbh.finalizeRows();

            // The speed and direction profiles follow the Horizontal Speed radio button and the X
            // and Y profiles the UV Components button; the Z profile is linked to neither.
            guiUtil.link(d_speedDirTRB, d_speedRamp.getComponents());
            guiUtil.link(d_speedDirTRB, d_dirRamp.getComponents());
            guiUtil.link(d_speedCompsTRB, d_u0t.getComponents());
            guiUtil.link(d_speedCompsTRB, d_v0t.getComponents());

            // Load Data
            load(new SimParams.Wind());
        }

        /**
         * The page is chosen from L: within 1e-10 of 0 selects the custom page, anything else the
         * similarity page. Both pages are loaded, so switching the combo shows filled-in values.
         */
        public void load(SimParams.Wind wind)
        {
            UnitDouble l = wind.get(SimParams.Wind.L);
            boolean simEnabled = !l.epsilonEquals(
                    new UnitDouble(0.0, SI.METER), 1e-10);
            if (simEnabled) {
                d_windProfile.setSelectedItem(d_simProfile);
            } else {
                d_windProfile.setSelectedItem(d_customProfile);
            }

            d_simProfile.load(wind);
            d_customProfile.load(wind);

            d_speedRamp.init(wind.get(SimParams.Wind.SPEED_RAMP_T));
            d_dirRamp.init(wind.get(SimParams.Wind.DIRECTION_RAMP_T));

            Variant u0t = wind.get(SimParams.Wind.U0T);
            Variant v0t = wind.get(SimParams.Wind.V0T);
            // UV components are chosen when either U0T or V0T differs from its default; for
            // example a non-default V0T alone selects components.
            if (u0t.equals(SimParams.Wind.U0T.defVal)
                    && v0t.equals(SimParams.Wind.V0T.defVal)) {
                d_speedDirTRB.setSelected(true);
            } else {
                d_speedCompsTRB.setSelected(true);
            }
            d_u0t.init(u0t);
            d_v0t.init(v0t);
            d_w0t.init(wind.get(SimParams.Wind.W0T));

            d_forceX.init(wind.get(SimParams.Wind.FORCEX));
            d_forceY.init(wind.get(SimParams.Wind.FORCEY));
            d_forceZ.init(wind.get(SimParams.Wind.FORCEZ));
        }

        /**
         * Builds the result in a fresh Wind and copies it into the caller's object at the end, so
         * keys the selected page does not write come from a fresh Wind rather than from the old
         * settings. Example: after switching from similarity to custom, a THETASTAR set earlier is
         * replaced by the fresh Wind's value.
         */
        public void save(SimParams.Wind wind)
        {
            SimParams.Wind result = wind;
            wind = new SimParams.Wind();

            d_windProfile.getSelectedItem().save(wind);

            // The unchosen pair is reset to its defaults, which is what load() tests to pick the
            // radio button again.
            if (d_speedDirTRB.isSelected()) {
                wind.set(SimParams.Wind.SPEED_RAMP_T,
                                    d_speedRamp.getValue());
                wind.set(SimParams.Wind.DIRECTION_RAMP_T,
                                    d_dirRamp.getValue());
                wind.set(SimParams.Wind.U0T,
                                    SimParams.Wind.U0T.defVal);
                wind.set(SimParams.Wind.V0T,
                                    SimParams.Wind.V0T.defVal);
            } else {
                wind.set(SimParams.Wind.SPEED_RAMP_T,
                                    SimParams.Wind.SPEED_RAMP_T.defVal);
                wind.set(SimParams.Wind.DIRECTION_RAMP_T,
                                    SimParams.Wind.DIRECTION_RAMP_T.defVal);
                wind.set(SimParams.Wind.U0T,
                                    d_u0t.getValue());
                wind.set(SimParams.Wind.V0T,
                                    d_v0t.getValue());
            }
            // Z over time and the natural wind forces are written for both choices.
            wind.set(SimParams.Wind.W0T,
                                d_w0t.getValue());

            wind.set(SimParams.Wind.FORCEX, d_forceX.getValue());
            wind.set(SimParams.Wind.FORCEY, d_forceY.getValue());
            wind.set(SimParams.Wind.FORCEZ, d_forceZ.getValue());
            result.copyVals(wind);
        }

        /**
         * Saves the selected page into a scratch Wind and compares its ground level with the
         * origin of each blower or inflow surface whose air flow uses an atmospheric profile. A
         * surface whose origin udZ0.lt() reports below the ground level, with tolerance 1e-6,
         * raises an OK/Cancel warning naming it; Cancel fails validation at once, OK moves on.
         * Example: ground level 10 m with an origin of 4 m warns.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            SimParams.Wind wind = new SimParams.Wind();
            d_windProfile.getSelectedItem().save(wind);
            SurfaceManager surfs = d_pyroMod.getSurfaceMgr();
            // Every surface in the manager is inspected; only blower and inflow descriptions yield
            // an air flow here.
            for (Surface s: surfs.flatten()) {
                ISurfDesc surfDesc = s.getSurfDesc();
                AirFlow airFlow = null;
                if (surfDesc instanceof BlowerSurfDesc) {
                    airFlow = ((BlowerSurfDesc) surfDesc).d_airFlow;
                } else if (surfDesc instanceof InFlowSurfDesc) {
                    airFlow = ((InFlowSurfDesc) surfDesc).d_airFlow;
                }
                if (airFlow != null &&
                    (airFlow.d_profile instanceof AirFlow.AtmosphericProf)) {
                    UnitDouble udZ0 = ((AirFlow.AtmosphericProf)airFlow.d_profile).d_origin;
                    if (udZ0.lt(wind.get(SimParams.Wind.GROUND_LEVEL), 1e-6)) {
                        String msg = String.format(
                           Intl.intl("Warning: Ground Level above lowest atmospheric\n" +
                                     "velocity profile (%1$s, %2$s)."), s.getName(), udZ0.toString());
                        int choice = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Warning"),
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                        if (choice == JOptionPane.CANCEL_OPTION) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Fails only for a Variant whose value is a Ramp with no entries; other Variants pass. The
     * warning, naming warnName, is shown only when showWarn is true, with parent as its owner.
     */
    public static boolean validateVariant(Component parent, VariantEditor ve, boolean showWarn, String warnName)
    {
        if (ve.getValue().isRamp() && ((Ramp) ve.getValue().val).isEmpty()) {
            if (showWarn) {
                String msg = String.format(Intl.intl("Ramp, %s, is empty."), warnName);
                showInvalidEntryMessage(parent, msg);
            }
            return false;
        }
        return true;
    }
}
