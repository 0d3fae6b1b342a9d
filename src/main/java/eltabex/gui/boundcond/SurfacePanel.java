/*
 * Edits one surface boundary condition. init loads a Surface into the ID, description, color and
 * appearance controls, picks a surface type in a combo box, and fills a tab set with reusable
 * sub-panels for that type; preview and commit write the controls back into a new surface
 * description through saveSurface. The type combo's item listener rebuilds the tabs and
 * reconfigures shared sub-panels, while loadSurface builds the same tabs straight from the stored
 * description and then selects the type. Each inner panel owns one part of the description, with a
 * loadData that resets to defaults before applying data and a saveData that builds fresh domain
 * objects. Several panels share outer state, such as the selected type, the unit system and the
 * species-injection panel, so the order of calls during load matters, and validateData runs before
 * any save.
 */
package eltabex.gui.boundcond;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.appearance.MaterialBtn;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import java.awt.Font;
import java.awt.event.ItemEvent;
import javax.swing.event.ChangeEvent;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.gui.PyroGuiUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import java.util.Collections;
import java.util.List;
import org.jscience.physics.units.SI;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import org.jscience.physics.units.Unit;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.EventObject;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTextField;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.particle.Particle;
import eltabex.gui.comboboxes.ParticleComboBox;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.table.guiDefaultTableModel;
import javax.swing.AbstractButton;
import eltabex.domain.boundcond.surf.TempRegulation;
import thunderheadeng.gui.guiButtonGroup;
import java.awt.Dimension;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.AirFlow;
import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.format.UnitDoubleFormat;
import java.awt.CardLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.variant.Variant;
import thunderheadeng.gui.guiSeparator;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.VariantEditor;
import eltabex.gui.comboboxes.ZoneComboBox;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.DoubleVR;
import java.awt.Color;
import java.util.Set;
import net.miginfocom.swing.MigLayout;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent;
import eltabex.geom.Geometry;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;
import java.awt.Window;
import java.util.Iterator;
import javax.swing.SwingUtilities;

/**
 * Editor for a surface: identity and appearance controls, a surface-type
 * selector, and a tab set that changes with the chosen surface type.
 */
public class SurfacePanel extends guiPanel implements IEditor<Surface>
{
    /**
     * Wraps a single heat-release editor so that the Burner and General surface types can show
     * heat release as a tab of its own; it holds no state beyond that editor.
     */
    private class BurnerPanel extends guiPanel
    {
        private static final long serialVersionUID = 1193142382148046525L;
        /**
         * Sole child; both methods below delegate to it, so this panel keeps no copy of the heat
         * release.
         */
        private final HRPanel d_hrPanel;

        public BurnerPanel()
        {
            setLayout(new GridBagLayout());

            // Create heat release (heat output) panel
            d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
            GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

            // Add glue.
            GridBagUtil.addGlue(this);
        }

        /**
         * Returns heat release for surface.
         * 
         * @return heat release
         */
        public HeatRelease getHeatRelease()
        {
            // Builds a new HeatRelease from the current fields on each call and runs no validation
            // itself, so callers validate before saving.
            return d_hrPanel.saveData();
        }

        /**
         * Loads a heat release object.
         * 
         * @param hr heat release to load
         */
        public void loadData(HeatRelease hr)
        {
            // Passing null resets the editor to the default HRR values, which clearPanels relies
            // on.
            d_hrPanel.loadData(hr);
        }
    }

    private static final long serialVersionUID = -5319937567981882745L;

    /**
     * Shows the surface name; it is made read-only in the constructor and saveSurface never reads
     * it back, so the name cannot be changed from this editor.
     */
    private final guiTextField d_surfID;
    /**
     * Free-text description, copied to Surface.setFYI on save.
     */
    private final guiTextField d_fyi;

    /**
     * Observed by d_comm in the constructor, so picking a color counts as a change of the editor.
     */
    private final ColorButton d_color;
    private final MaterialBtn d_appearance;
    /**
     * Surface-type selector. Its items are the String constants declared below and saveSurface
     * compares the selection with ==, so every item must be one of those exact instances;
     * loadSurface swaps the item list between the editable types and the static types.
     */
    private final guiComboBox<String> d_profileListBox;
    /**
     * Emptied and refilled whenever the type changes or a surface is loaded. The validators call
     * indexOfComponent to learn whether a sub-panel is shown, so only panels present as tabs take
     * part in the cross-panel checks.
     */
    private final JTabbedPane d_tabs;

    private final guiDialog d_parent;
    /**
     * Alias of this, used by inner classes such as SpecInjPanel to reach outer fields.
     */
    private final SurfacePanel d_surfPanel;

    /**
     * Each sub-panel is created once and reused across surface types; the type listener only moves
     * them in and out of d_tabs, so values typed under one type remain until clearPanels or a load
     * resets them.
     */
    private final BurnerPanel d_burnerPanel;
    private final SpecInjPanel d_specInjPanel;
    private final PartInjPanel d_partInjPanel;
    private final ThermalPanel d_thermalPanel;
    private final GeomPanel d_geomPanel;
    private final GeomPanelLayered d_GeomPanelLayered;
    private final AirFlowPanel d_airFlowPanel;
    private final ReactionPanel d_reactionPanel;
    private final LayersPanel d_layersPanel;
    private final LayersPropPanel d_layerPropPanel;
    private final ItemListener d_surfTypeItemListener;
    private final LeakPanel d_leakPanel;
    /**
     * Appended as the last tab for every type; loadSurface reloads it for the current surface
     * together with its force-write flag, and saveSurface saves it for every type.
     */
    private final CustomFDSPanel d_advancedPanel;

    /**
     * Read-only description panels, one per static surface type, each holding a single italic text
     * label.
     */
    private final guiPanel d_inertDescPanel;
    private final guiPanel d_mirroredDescPanel;
    private final guiPanel d_hvacDescPanel;
    private final guiPanel d_openDescPanel;
    private final guiPanel d_adiabaticDescPanel;
    private final guiPanel d_periodicDescPanel;
    private final guiPanel d_periodicFlowOnlyDescPanel;

    /**
     * Resolved once per panel from the running application, so this field assumes the application
     * object is a EltaBex instance; a different app type fails with a ClassCastException during
     * construction.
     */
    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
    /**
     * Added to d_tabs only while the Layered type is shown and removed on every type change, so
     * the thickness refresh runs only for layered surfaces.
     */
    private final ChangeListener d_layeredGeomListener;
    /**
     * Both managers come from the mediator at construction; LayersPanel reads d_matMgr when it is
     * built and its composition editor uses both.
     */
    private final SurfaceManager d_surfMgr;
    private final MaterialManager d_matMgr;

    /**
     * Set by loadSurface before any tab is built. The type listener dereferences it to decide
     * whether the chosen type matches the stored description, so a surface must be loaded before
     * the type can change; the editor stays disabled until init supplies one.
     */
    private Surface d_currentSurf;
    /**
     * Species list that fills one row per species in the species-injection table on every load.
     */
    private ExSpecList d_exSpecList;

    /**
     * Display labels for the type combo and tab titles, localized once when the class loads. Code
     * compares them both with equals and with ==, so combo items and tab titles must come from
     * these constants.
     */
    public static final String INERT = Intl.intl("Inert");
    public static final String BASIC = Intl.intl("Basic");
    public static final String ADIABATIC = Intl.intl("Adiabatic");
    public static final String MIRROR = Intl.intl("Mirror");
    public static final String OPEN = Intl.intl("Open");
    public static final String HVAC = Intl.intl("HVAC");
    public static final String PERIODIC = Intl.intl("Periodic");
    public static final String PERIODIC_FLOW_ONLY = Intl.intl("Periodic Flow Only");

    public static final String BURNER = Intl.intl("Burner");
    public static final String CONSTANT_TEMP = Intl.intl("Heater / Cooler");

    public static final String GENERAL = Intl.intl("General Surface");
    public static final String LAYERED = Intl.intl("Layered");

    /**
     * SUPPLY is saved and loaded as BlowerSurfDesc and EXHAUST as InFlowSurfDesc.
     */
    public static final String SUPPLY = Intl.intl("Supply");
    public static final String EXHAUST = Intl.intl("Exhaust");
    public static final String AIR_FLOW = Intl.intl("Air Flow");
    public static final String AIR_DUCT = Intl.intl("Air Duct");
    public static final String LEAK = Intl.intl("Air Leak");

    /**
     * SPECIES_INJECTION and FUEL_COMPOSITION title the same SpecInjPanel; only the Burner type
     * uses the fuel title.
     */
    public static final String SPECIES_INJECTION = Intl.intl("Species Injection");
    public static final String FUEL_COMPOSITION = Intl.intl("Fuel Composition");
    public static final String PARTICLE_INJECTION = Intl.intl("Particle Injection");

    public static final String HEAT_RELEASE = Intl.intl("Heat Release");
    public static final String GEOMETRY = Intl.intl("Geometry");
    public static final String TEMPERATURE = Intl.intl("Temperature");
    public static final String THERMAL = Intl.intl("Thermal");
    public static final String ADVANCED = Intl.intl("Advanced");
    public static final String LAYERS = Intl.intl("Material Layers");
    /**
     * Options for the thermal boundary-condition combo: CALC_TEMP_OPT is offered only for Layered,
     * the four others for the remaining editable types.
     */
    public static final String CALC_TEMP_OPT = Intl.intl("Temperature Calculated");
    public static final String ADIABATIC_OPT = Intl.intl("Adiabatic");
    public static final String FIXED_TEMP_OPT = Intl.intl("Fixed Temperature");
    public static final String NETFLUX_OPT = Intl.intl("Net Heat Flux");
    public static final String TOTALFLUX_OPT = Intl.intl("Total Heat Flux");

    /**
     * Builds every sub-panel once, lays out the identity rows, the type combo and the tab pane,
     * and leaves the editor disabled and unmodified until init supplies a surface.
     */
    public SurfacePanel(guiDialog parent) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();

        // The managers are assigned before the sub-panels are built because the LayersPanel
        // constructor reads d_matMgr and d_surfMgr.
        d_surfMgr = pyMod.getSurfaceMgr();
        d_matMgr = pyMod.getMaterialMgr();
        d_exSpecList = pyMod.getExSpecList();

        d_surfPanel = this;

        setLayout(new GridBagLayout());

        d_parent = parent;
        guiLabel labSurfID = new guiLabel(Intl.intl("Surface ID:"));
        labSurfID.setToolTipText("ID");
        d_surfID = new guiTextField();
        // Read-only: the ID is displayed but saveSurface does not write it back.
        d_surfID.setEditable(false);

        guiLabel labFYI = new guiLabel(Intl.intl("Description:"));
        labFYI.setToolTipText("FYI");
        d_fyi = new guiTextField();

        guiLabel labColor = new guiLabel(Intl.intl("Color:"));
        final String colortt = "<html>"
                + Intl.intl("Specifies the color of objects using this surface in the absense"
                + "<br>"
                + "of an appearance and object color.") + "</html>";
        labColor.setToolTipText(colortt);

        d_color = new ColorButton();
        d_color.setMinimumSize(d_color.getPreferredSize());
        // Color changes go to d_comm, the same object the appearance observer touches below, so
        // either control marks the editor changed.
        d_color.addObserver(d_comm);

        guiLabel labAppearance = new guiLabel(Intl.intl("Appearance:"));
        final String apptt = "<html>"
                + Intl.intl("Controls how objects using this surface appear in the 3D and 2D"
                + "<br>"
                + "views when appearances are enabled.") + "</html>";
        labAppearance.setToolTipText(apptt);

        d_appearance = new MaterialBtn(true);
        d_appearance.setMinimumSize(d_appearance.getPreferredSize());
        // Appearance changes are forwarded by touching d_comm with the observer's argument.
        d_appearance.addObserver(new IObserver() {
            public void update(IObservable source, Object arg) {
                d_comm.touch(arg);
            }
        }, false);

        // Sub-panels whose constructors read outer fields (SpecInjPanel reads d_currentUS,
        // LayersPanel reads the managers) rely on those fields being set above; d_currentUS is a
        // field initializer, so it is ready before this constructor body runs.
        d_burnerPanel = new BurnerPanel();
        d_specInjPanel = new SpecInjPanel();
        d_partInjPanel = new PartInjPanel();

        d_airFlowPanel = new AirFlowPanel();
        d_reactionPanel = new ReactionPanel();
        d_layersPanel = new LayersPanel(pyMod);
        d_layerPropPanel = new LayersPropPanel();
        d_leakPanel = new LeakPanel();

        d_thermalPanel = new ThermalPanel();
        d_geomPanel = new GeomPanel();
        d_GeomPanelLayered = new GeomPanelLayered();

        d_advancedPanel = new CustomFDSPanel(7);

        // Each static-type description panel is a single italic MultiLineLabel with a preferred
        // width of 400 laid out by GridBagHelper; the locals gbh and lbl are reused for every one
        // of them.
        d_inertDescPanel = new guiPanel();
        GridBagHelper gbh = new GridBagHelper(d_inertDescPanel, true);
        MultiLineLabel lbl = new MultiLineLabel(
                Intl.intl("The default FDS boundary condition representing a smooth wall with fixed "
                        + "temperature, TMPA, and emissivity, 0.9. Radiative and convective heat transfer is calculated."));
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
        lbl.setPreferredWidth(400);
        gbh.addRow(new Object[] { lbl });
        gbh.finalizeRows();

        d_openDescPanel = new guiPanel();
        gbh = new GridBagHelper(d_openDescPanel, true);
        lbl = new MultiLineLabel(
                Intl.intl("An FDS surface representing an opening on the boundary of the computational domain."));
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
        lbl.setPreferredWidth(400);
        gbh.addRow(new Object[] { lbl });
        gbh.finalizeRows();

        d_mirroredDescPanel = new guiPanel();
        gbh = new GridBagHelper(d_mirroredDescPanel, true);
        lbl = new MultiLineLabel(
                Intl.intl("An FDS surface used to denote a symmetry plane across which the flow is exactly opposite on the other side."));
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
        lbl.setPreferredWidth(400);
        gbh.addRow(new Object[] { lbl });
        gbh.finalizeRows();

        d_hvacDescPanel = new guiPanel();
        gbh = new GridBagHelper(d_hvacDescPanel, true);
        lbl = new MultiLineLabel(
                Intl.intl("An FDS surface used to denote vents that connect an HVAC system to the computational mesh."));
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
        lbl.setPreferredWidth(400);
        gbh.addRow(new Object[] { lbl });
        gbh.finalizeRows();

        d_adiabaticDescPanel = new guiPanel();
        gbh = new GridBagHelper(d_adiabaticDescPanel, true);
        lbl = new MultiLineLabel(
                Intl.intl("A surface where there is no net heat transfer. FDS internally calculates the "
                        + "wall temperature to assure the sum of the radiative and convective heat flux is zero."));
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
        lbl.setPreferredWidth(400);
        gbh.addRow(new Object[] { lbl });
        gbh.finalizeRows();

        d_periodicDescPanel = new guiPanel();
        gbh = new GridBagHelper(d_periodicDescPanel, true);
        lbl = new MultiLineLabel(
                Intl.intl("An FDS surface which can be used with vents on the boundary of the domain to define a "
                        + "periodic boundary condition."));
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
        lbl.setPreferredWidth(400);
        gbh.addRow(new Object[] { lbl });
        gbh.finalizeRows();

        d_periodicFlowOnlyDescPanel = new guiPanel();
        gbh = new GridBagHelper(d_periodicFlowOnlyDescPanel, true);
        lbl = new MultiLineLabel(
                Intl.intl("An FDS surface which can be used with vents to enable wind."));
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
        lbl.setPreferredWidth(400);
        gbh.addRow(new Object[] { lbl });
        gbh.finalizeRows();

        // r counts layout rows and each r++ closes a row after its last cell: ID, description,
        // color with appearance, surface type, then the tab pane.
        int r = 0;
        GridBagUtil.add(this, labSurfID, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_surfID, 1, r++, 3, 1, 0, 0, 6, 1,
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, labFYI, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fyi, 1, r++, 3, 1, 0, 0, 6, 1,
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

        GridBagUtil.add(this, labColor, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        // Color and appearance share one row; only the appearance button takes horizontal weight.
        GridBagUtil.add(this, d_color, 1, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0);
        GridBagUtil.add(this, labAppearance, 2, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_appearance, 3, r++, 1, 1, 0, 0, 6, 12, 0, 1.0, 0.0);

        // Refreshes the layered geometry's thickness label each time the Geometry tab is selected,
        // since the total depends on layer thicknesses edited on another tab.
        d_layeredGeomListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // An empty tab pane reports -1, which happens while removeAll clears it during a
                // rebuild.
                if (d_tabs.getSelectedIndex() == -1) {
                    return;
                }

                // Matches by tab title; only the Layered type installs this listener and it titles
                // its geometry tab GEOMETRY.
                if (d_tabs.getTitleAt(d_tabs.getSelectedIndex()).equals(GEOMETRY)) {
                    d_GeomPanelLayered.updateThicknessLbl();
                }
            }
        };

        // It does not filter on getStateChange, so a selection change runs it first for the
        // deselected item and then for the selected one; the second run leaves the tabs for the
        // new type. Each run empties the tabs, rebuilds them for the event's item and reconfigures
        // the shared panels.
        d_surfTypeItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                String choice = e.getItem().toString();
                // Tabs are cleared and the layered listener removed before rebuilding, so no tab
                // or listener from the previous type survives.
                d_tabs.removeAll();
                d_tabs.removeChangeListener(d_layeredGeomListener);
                // Any type change counts as a modification; each editable-type branch clears the
                // flag again when the stored description already has the matching class, so
                // reselecting the surface's own type does not mark it changed.
                setModified(true);
                // Layered shows material layers, surface properties, thermal, layered geometry,
                // reaction and both injection tabs, and offers the burn-away checkbox.
                if (LAYERED.equals(choice)) {
                    d_tabs.addTab(LAYERS, d_layersPanel);
                    d_tabs.addTab(Intl.intl("Surface Props"), d_layerPropPanel);
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    d_tabs.addTab(GEOMETRY, d_GeomPanelLayered);
                    // Attached right after the geometry tab is added, so the thickness label
                    // updates whenever that tab is selected.
                    d_tabs.addChangeListener(d_layeredGeomListener);
                    d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel);
                    d_reactionPanel.allowBurnAway(true);
                    d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    // Layered allows both mass-flux and mass-fraction injection, so both radio
                    // buttons stay visible.
                    d_specInjPanel.setInjectionOptions(true, true);
                    if (d_currentSurf.getSurfDesc() instanceof LayeredSurfDesc) {
                        setModified(false);
                    }
                } else if (EXHAUST.equals(choice)) {
                    // Exhaust shows only air flow and thermal. Per-species mass flux is hidden
                    // (falling back to velocity if it was selected) and the rate fields accept
                    // only values above zero.
                    d_tabs.add(AIR_FLOW, d_airFlowPanel);
                    d_airFlowPanel.enableExSpecMassFlux(false);
                    d_airFlowPanel.setVelAboveZeroOnly(true);
                    d_airFlowPanel.setSurfaceDescription(choice);
                    d_tabs.add(THERMAL, d_thermalPanel);
                    if (d_currentSurf.getSurfDesc() instanceof InFlowSurfDesc) {
                        setModified(false);
                    }
                } else if (SUPPLY.equals(choice)) {
                    // Supply adds geometry and both injection tabs; updateBlower syncs the species
                    // panel's injection mode with the air-flow choice, and setSurfaceDescription
                    // then hides total mass flux for this type.
                    d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    d_tabs.addTab(GEOMETRY, d_geomPanel);
                    d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    d_airFlowPanel.updateBlower();
                    d_airFlowPanel.enableExSpecMassFlux(true);
                    d_airFlowPanel.setVelAboveZeroOnly(true);
                    d_airFlowPanel.setSurfaceDescription(choice);
                    if (d_currentSurf.getSurfDesc() instanceof BlowerSurfDesc) {
                        setModified(false);
                    }
                } else if (CONSTANT_TEMP.equals(choice)) {
                    // Heater / Cooler shows thermal, geometry and particle injection only.
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    d_tabs.addTab(GEOMETRY, d_geomPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    if (d_currentSurf.getSurfDesc() instanceof ConstantTempSurfDesc) {
                        setModified(false);
                    }
                } else if (GENERAL.equals(choice)) {
                    // General shows every flow and injection tab plus heat release. It keeps the
                    // total-mass-flux option and does not call enableExSpecMassFlux, so the
                    // per-species option keeps whatever visibility the last type gave it.
                    d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    d_tabs.addTab(GEOMETRY, d_geomPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
                    d_airFlowPanel.updateBlower();
                    d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
                    d_airFlowPanel.setVelAboveZeroOnly(true);
                    d_airFlowPanel.setSurfaceDescription(choice);
                    if (d_currentSurf.getSurfDesc() instanceof GeneralSurfDesc) {
                        setModified(false);
                    }
                } else if (BURNER.equals(choice)) {
                    // Burner titles the species panel Fuel Composition and restricts it to mass
                    // fraction, which hides both of its injection radio buttons.
                    d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    d_tabs.addTab(FUEL_COMPOSITION, d_specInjPanel);
                    d_tabs.addTab(GEOMETRY, d_geomPanel);
                    d_specInjPanel.setInjectionOptions(false, true);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    if (d_currentSurf.getSurfDesc() instanceof BurnerSurfDesc) {
                        setModified(false);
                    }
                } else if (LEAK.equals(choice)) {
                    // Air Leak shows only the leak-path panel.
                    d_tabs.addTab(LEAK, d_leakPanel);
                    if (d_currentSurf.getSurfDesc() instanceof LeakSurfDesc) {
                        setModified(false);
                    }
                } else if (INERT.equals(choice) || BASIC.equals(choice)) {
                    // Static types show a read-only description; Inert and Basic share the inert
                    // text.
                    d_tabs.addTab(Intl.intl("Properties"), d_inertDescPanel);
                } else if (OPEN.equals(choice)) {
                    d_tabs.addTab(Intl.intl("Properties"), d_openDescPanel);
                } else if (HVAC.equals(choice)) {
                    d_tabs.addTab(Intl.intl("Properties"), d_hvacDescPanel);
                } else if (MIRROR.equals(choice)) {
                    d_tabs.addTab(Intl.intl("Properties"), d_mirroredDescPanel);
                } else if (ADIABATIC.equals(choice)) {
                    d_tabs.addTab(Intl.intl("Properties"), d_adiabaticDescPanel);
                } else if (PERIODIC.equals(choice)) {
                    d_tabs.addTab(Intl.intl("Properties"), d_periodicDescPanel);
                } else if (PERIODIC_FLOW_ONLY.equals(choice)) {
                    d_tabs.addTab(Intl.intl("Properties"), d_periodicFlowOnlyDescPanel);
                } else {
                    // Any other item gets a blank Properties tab built from a fresh empty panel.
                    d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
                }

                // Advanced is appended last for every type.
                d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
                // setSurfDesc narrows the thermal options for the editable types and resets the
                // thermal values to that list's default, so switching type discards edited thermal
                // settings; static type names leave the thermal panel unchanged.
                d_thermalPanel.setSurfDesc(choice);
            }
        };
        // The initial list holds only the editable types; loadSurface replaces it with the static
        // list when a static surface is loaded.
        d_profileListBox = new guiComboBox(new Object[] { BASIC, BURNER, GENERAL,
                CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK });
        // The listener is attached after the items exist, so building the combo does not run it.
        d_profileListBox.addItemListener(d_surfTypeItemListener);
        guiLabel surfTypeLab = new guiLabel(Intl.intl("Surface Type") + ":");
        GridBagUtil.add(this, surfTypeLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_profileListBox, 1, r++, 3, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        // Assigned after the listeners that use it were built; this works because they read the
        // field only when they run.
        d_tabs = new JTabbedPane();
        d_tabs.add(getEmptyPanel(), Intl.intl("Properties"));
        // The minimum size is taken from PyroGuiUtil over the listed sub-panels rather than from
        // whichever tabs happen to be present.
        d_tabs.setMinimumSize(PyroGuiUtil.determineMinimumTabbedPaneSize(d_burnerPanel, d_specInjPanel,
                d_partInjPanel, d_airFlowPanel, d_reactionPanel, d_layersPanel,
                d_layerPropPanel, d_leakPanel, d_thermalPanel));
        // Given weights of 1.0 in both directions, so the tab area absorbs any extra space in the
        // dialog.
        GridBagUtil.add(this, d_tabs, 0, r++, 100, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1.0, 1.0);

        // Don't allow any changes until a surface is specified.
        setEnabled(false);
        setModified(false);
    }

	//----------------------------------------------------------------------------------------
	@Override
	public void init(Surface d) {
		// A null surface leaves the editor disabled and only clears the modified flag; nothing
		// else is reset.
		setEnabled(d != null);
		d_tabs.setEnabled(d != null);
		if(d != null) {
			// loadSurface runs first: it rebuilds the tabs and reloads the sub-panels, and its
			// combo changes can run the type listener, which sets the modified flag that the last
			// line clears.
			loadSurface(d);
			d_surfID.setText(d.getName());
			d_fyi.setText(d.getFYI());
			d_color.setColor(d.getColor());
			d_appearance.setMaterial(d.getAppearance());
			// Predefined surfaces are shown but disabled; commit asserts that the surface is not
			// predefined.
			boolean readOnly = d.isPredefined();
			if(readOnly) {
				setEnabled(false);
			}
		}
		// Cleared last so that everything done while loading counts as unmodified.
		setModified(false);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
	}

	@Override
	public Surface preview(Surface s) {
		// Validates silently without switching tabs; on failure returns null instead of a surface,
		// otherwise writes the controls into the given surface directly.
		if(!validateData(false, false)) {
			return null;
		}
		// The mediator is null here, so the air-flow panel's saveData receives a null domain.
		saveSurface(null, s);
		return s;
	}

	@Override
	public Surface commit(Surface s) {
		assert !s.isPredefined();
		final PyroMod m = EltaBex.getApp().getMediator();
		// The save runs inside a one-time task handed to the mediator's task manager under the
		// Edit Surface title, instead of being applied to the surface directly.
		Task t = new AOneTimeTask() {
			@Override
			public void run() {
				saveSurface(m, s);
			}
		};
		m.getTaskManager().exec(t, Intl.intl("Edit Surface"));
		// Marks the editor clean once the edit has been handed to the task manager.
		setModified(false);
		return s;
	}

	/**
	 * Copies description, color and appearance, then builds a new surface description for the
	 * selected type from the sub-panels that hold its data, and finally saves the Advanced panel.
	 * Values are read straight from the controls, so callers validate first, as preview does.
	 */
	public void saveSurface(PyroMod m, Surface surf) {
		surf.setFYI(d_fyi.getText());
		surf.setColor(d_color.getColor());
		surf.setAppearance( d_appearance.getMaterial() );
		
		// Compared with == against the constants, which holds because the combo items are those
		// exact String instances. Types without a branch below (Adiabatic, Mirror, HVAC, Open,
		// Periodic, Periodic Flow Only) keep the surface's existing description, so only the
		// fields above and Advanced change for them.
		String choice = d_profileListBox.getSelectedItem();
		
		if(choice == INERT) {
			surf.setSurfDesc(new SurfDescStatic.Inert());
		} else if(choice == BASIC) {
			surf.setSurfDesc(Surface.newBasicDesc());
		} else if(choice == EXHAUST) {
			// Exhaust: air flow plus thermal; the air-flow save leaves out species injection for
			// this type.
			surf.setSurfDesc(new InFlowSurfDesc(d_airFlowPanel.saveData(m), d_thermalPanel.saveData() ));
		} else if(choice == LAYERED) {
			  // layerData returns the layer list in v1 and the optional layer divide in v2;
			  // SurfComposition takes the internal temperature variant, backing, divide and layers
			  // in that order.
			  Pair<List<SurfComposition.SurfLayer>, Double> layerData = d_layersPanel.layerData();
			  final SurfComposition sc = new SurfComposition(d_layerPropPanel.tempRampInternal(), d_layerPropPanel.backing(), layerData.v2, layerData.v1);
			  // Gathers every Layered tab: geometry, reaction, composition, species and particle
			  // injection, burn-away flag, leak path, thermal regulation and the 3D heat-transfer
			  // settings, which are null under the Default model.
			  surf.setSurfDesc(new LayeredSurfDesc(
					  d_GeomPanelLayered.saveData(),
					  d_reactionPanel.saveData(),
					  sc,
					  d_specInjPanel.saveData(), 
					  d_partInjPanel.saveData(), 
					  d_reactionPanel.burnAway(), 
					  d_layerPropPanel.leakPath(), 
					  d_thermalPanel.saveData(),
					  d_layersPanel.ht3d()				  
					  ));
		} else if (choice == LEAK) {
			surf.setSurfDesc(d_leakPanel.save());
		} else if (choice == SUPPLY) {
			// Supply has no separate species argument; its species injection travels inside the
			// air-flow rate, which AirFlowPanel.saveData fills from the species panel.
			surf.setSurfDesc(new BlowerSurfDesc(d_thermalPanel.saveData(), d_airFlowPanel.saveData(m), d_partInjPanel.saveData(), d_geomPanel.saveData()));
		} else if (choice == CONSTANT_TEMP) {
			 surf.setSurfDesc(new ConstantTempSurfDesc(d_thermalPanel.saveData(), d_partInjPanel.saveData(), d_geomPanel.saveData()));
		} else if (choice == GENERAL) {
			// General stores species injection twice, directly and inside the air-flow rate,
			// because AirFlowPanel.saveData also reads d_specInjPanel whenever the type is not
			// Exhaust.
			surf.setSurfDesc(new GeneralSurfDesc(
					d_thermalPanel.saveData(),
					d_partInjPanel.saveData(),
					d_specInjPanel.saveData(),
					d_burnerPanel.getHeatRelease(),
					d_airFlowPanel.saveData(m),
					d_geomPanel.saveData()
					));
			
		} else if (choice == BURNER) {
			// Burner stores the species table as its fuel composition.
			surf.setSurfDesc(new BurnerSurfDesc(
					d_burnerPanel.getHeatRelease(),
					d_partInjPanel.saveData(),
					d_specInjPanel.saveData(),
					d_thermalPanel.saveData(),
					d_geomPanel.saveData()
					));
			
		}
		
		// The Advanced panel saves into a one-element collection holding this surface, for every
		// type.
		d_advancedPanel.save(Collections.singleton(surf));
	}

	/**
	 * Rebuilds the tabs for the stored description's class, loads each tab's sub-panel, selects
	 * the matching type, then appends Advanced and tries to reselect the kind of tab that was
	 * showing before.
	 */
	private void loadSurface(Surface s) {
		// Remembered before removeAll so the user stays on the same sub-panel when moving between
		// surfaces; the cast holds because every tab added in this class is a guiPanel.
		guiPanel selectedPanel = (guiPanel) d_tabs.getSelectedComponent();
		d_tabs.removeAll();
		d_currentSurf = s;
		// Resets the reused sub-panels so nothing from the previous surface remains in tabs the
		// new type shows.
		clearPanels();
	
		ISurfDesc surfDesc = s.getSurfDesc();
		// Restores the editable-type list first; the static branches below replace it with the
		// static list.
		d_profileListBox.setItems(BASIC, BURNER, GENERAL, CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK);

		if(surfDesc instanceof SurfDescStatic) {
			getEmptyPanel();

			// Static descriptions get the static-type list so the combo can show their type; each
			// branch sets the list before making its selection.
			if (surfDesc instanceof SurfDescStatic.Adiabatic) {
				final guiPanel d_adiabaticDescPanel2 = d_adiabaticDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_adiabaticDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(ADIABATIC);
			} else if (surfDesc instanceof SurfDescStatic.Hvac) {
				final guiPanel d_hvacDescPanel2 = d_hvacDescPanel;
			    d_tabs.addTab(Intl.intl("Properties"), d_hvacDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(HVAC);
			} else if (surfDesc instanceof SurfDescStatic.Mirror) {
				final guiPanel d_mirroredDescPanel2 = d_mirroredDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_mirroredDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(MIRROR);
			} else if (surfDesc instanceof SurfDescStatic.Open) {
				final guiPanel d_openDescPanel2 = d_openDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_openDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(OPEN);
			} else if (surfDesc instanceof SurfDescStatic.Periodic) {
				final guiPanel d_periodicDescPanel2 = d_periodicDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_periodicDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(PERIODIC);

			} else if (surfDesc instanceof SurfDescStatic.PeriodicFlowOnly) {
				final guiPanel d_periodicFlowOnlyDescPanel2 = d_periodicFlowOnlyDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_periodicFlowOnlyDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(PERIODIC_FLOW_ONLY);
			} else {
				
				// Any other static description shows the inert description text.
				final guiPanel d_inertDescPanel2 = d_inertDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_inertDescPanel2);
				if(s.getName().equals("INERT")) {
					d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
					d_profileListBox.setSelectedItem(INERT);
				}
				d_profileListBox.setSelectedItem(BASIC);
			}
	   } else if (surfDesc instanceof LayeredSurfDesc) {
		   // Layered: the layer and property panels are loaded as soon as their tabs are added,
		   // and the remaining tabs follow with their data.
		   final LayeredSurfDesc desc = (LayeredSurfDesc) surfDesc;
		   final guiPanel d_layersPanel2 = d_layersPanel;
		   d_tabs.addTab(LAYERS, d_layersPanel2);
		   d_tabs.addTab(Intl.intl("Surface Props"), d_layerPropPanel);
		   d_layersPanel.loadData(desc);
		   d_layerPropPanel.loadData(desc);

		   final guiPanel d_thermalPanel2 = d_thermalPanel;
		   d_tabs.addTab(THERMAL, d_thermalPanel2);
		   
		   final guiPanel d_reactionPanel2 = d_reactionPanel;
		   d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel2);
		   d_reactionPanel.loadData(desc.d_iReac, desc.d_burnAway);
		   d_reactionPanel.allowBurnAway(true);
		   
		   final guiPanel d_geomPanel2 = d_GeomPanelLayered;
		   d_tabs.addTab(GEOMETRY, d_geomPanel2);
		   d_GeomPanelLayered.loadData(desc.d_geometry);
		 
		   final guiPanel d_specInjPanel2 = d_specInjPanel;
		   d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel2);
		   d_specInjPanel.loadData(desc.d_specInj);
		   
		   final guiPanel d_partInjPanel2 = d_partInjPanel;
		   d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel2);
		   d_partInjPanel.loadData(desc.d_partInj);
		   
		   // Thermal data is loaded after setSelectedItem in every branch: a selection change runs
		   // the type listener, which calls setSurfDesc and resets the thermal panel to defaults,
		   // so loading it earlier would be lost.
		   d_profileListBox.setSelectedItem(LAYERED);
		   d_thermalPanel.loadData(desc.d_temperature);
		   
	   } else if(surfDesc instanceof LeakSurfDesc) {
		   // Air Leak shows only the leak-path tab.
		   final guiPanel d_leakPanel2 = d_leakPanel;
		   d_tabs.addTab(LEAK, d_leakPanel2);
		   d_leakPanel.loadData( (LeakSurfDesc) surfDesc );
		   d_profileListBox.setSelectedItem(LEAK);
	   } else if( surfDesc instanceof InFlowSurfDesc ) {
		   final guiPanel d_airFlowPanel2 = d_airFlowPanel;
		   d_tabs.add(AIR_FLOW, d_airFlowPanel2);
		   // Exhaust is loaded with velocity above zero required, matching the filter the type
		   // listener sets for this type.
		   d_airFlowPanel.loadData(((InFlowSurfDesc)s.getSurfDesc()).d_airFlow, true);
		   
		   final guiPanel d_thermalPanel2 = d_thermalPanel;
		   d_tabs.add(THERMAL, d_thermalPanel2);
		   d_profileListBox.setSelectedItem(EXHAUST);
		   d_thermalPanel.loadData(((InFlowSurfDesc) s.getSurfDesc()).d_temperature);
	   } else if( surfDesc instanceof BlowerSurfDesc ) {
		   // The species table is not loaded from a field of its own here; AirFlowPanel.loadData
		   // fills it from the rate's specInj, which it does only while the combo's current
		   // selection is not Exhaust.
		   final BlowerSurfDesc sd = (BlowerSurfDesc) surfDesc;
		   
		   final guiPanel d_airFlowPanel2 = d_airFlowPanel;
		   d_tabs.addTab(AIR_FLOW, d_airFlowPanel2);
		   
		   final guiPanel d_thermalPanel2 = d_thermalPanel;
		   d_tabs.addTab(THERMAL, d_thermalPanel2);
		   
		   final guiPanel d_specInjPanel2 = d_specInjPanel;
		   d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel2);
		   
		   final guiPanel d_partInjPanel2 = d_partInjPanel;
		   d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel2);
		   
		   final guiPanel d_geomPanel2 = d_geomPanel;
		   d_tabs.addTab(GEOMETRY, d_geomPanel2);
		   
		  d_partInjPanel.loadData(sd.d_partInj);
		  // Loaded with velocity above zero required, as the type listener also sets for Supply.
		  d_airFlowPanel.loadData(sd.d_airFlow, true);
		  d_profileListBox.setSelectedItem(SUPPLY);
		  d_thermalPanel.loadData(sd.d_tempReg);
		  d_geomPanel.loadData(sd.d_geometry);
		  
	   } else if ( surfDesc instanceof BurnerSurfDesc) {
	     // Burner: heat release, thermal, fuel composition, geometry and particle injection.
	     final guiPanel d_burnerPanel2 = d_burnerPanel; 
		 d_tabs.addTab(HEAT_RELEASE, d_burnerPanel2);
		 final BurnerSurfDesc burnerSurf = (BurnerSurfDesc) s.getSurfDesc();
		 d_burnerPanel.loadData(burnerSurf.d_heatRelease);
		   
		 final guiPanel d_thermalPanel2 = d_thermalPanel;
		 d_tabs.addTab(THERMAL, d_thermalPanel2);
		 
		 final guiPanel d_specInjPanel2 = d_specInjPanel;
		 d_tabs.addTab(FUEL_COMPOSITION, d_specInjPanel2);
		 final guiPanel d_geomPanel2 = d_geomPanel;
		 d_tabs.addTab(GEOMETRY, d_geomPanel2);
		 final guiPanel d_partInjPanel2 = d_partInjPanel;
		 d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel2);
		 d_partInjPanel.loadData(burnerSurf.d_partInj);
		   
	     // The fuel components fill the shared species table.
	     d_specInjPanel.loadData(burnerSurf.d_fuelComps);
		 d_profileListBox.setSelectedItem(BURNER);
		 d_thermalPanel.loadData(burnerSurf.d_temperature);
		 d_geomPanel.loadData(burnerSurf.d_geometry);
		 
	   } else if (surfDesc instanceof GeneralSurfDesc) {
		   // General shows the same tab set the type listener builds for it.
		   d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
		   d_tabs.addTab(THERMAL, d_thermalPanel);
		   d_tabs.addTab(GEOMETRY, d_geomPanel);
		   d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
		   d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
		   d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
           
		   // Loaded with the velocity filter off; the type listener sets the positive-only filter
		   // again when it runs for General.
		   d_airFlowPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_airflow, false);
		   d_geomPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_geometry);
		   // Loaded after the air flow, so the description's own species list overrides whatever
		   // the air-flow rate put in the shared table.
		   d_specInjPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_specInj);
		   d_partInjPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_partInj);
		   d_burnerPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_heatRelease);
		   d_profileListBox.setSelectedItem(GENERAL);
		   d_thermalPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_tempReg);
	   } else if (surfDesc instanceof ConstantTempSurfDesc) {
		   // Heater / Cooler shows thermal, particle injection and geometry.
		   d_tabs.addTab(THERMAL, d_thermalPanel);
		   d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
		   d_tabs.addTab(GEOMETRY, d_geomPanel);
		   d_partInjPanel.loadData(((ConstantTempSurfDesc) s.getSurfDesc()).d_partInj);
		   d_geomPanel.loadData(((ConstantTempSurfDesc) s.getSurfDesc()).d_geometry);
		   d_profileListBox.setSelectedItem(CONSTANT_TEMP);
		   d_thermalPanel.loadData(((ConstantTempSurfDesc) s.getSurfDesc()).d_tempReg);
	   } else {
		// Unknown description classes get a blank tab and the first type in the list.
		d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
		d_profileListBox.setSelectedIndex(0);
	  }
		
	  final guiPanel advPanel = d_advancedPanel;
	  d_tabs.addTab(Intl.intl("Advanced"), advPanel);
	  // Advanced is cleared and reloaded for this one surface, with the surface's force-write flag
	  // wrapped as an extra property.
	  d_advancedPanel.clear();
	  d_advancedPanel.load(Collections.singleton(s), new CustomFDSPanel.AdvPropWrapper(s.isForceWrite(), CustomFDSPanel.FORCE_WRITE));
	  // setSelectedComponent throws IllegalArgumentException when the remembered panel is not
	  // among the new tabs, including when it is null because no tab was selected.
	  try {
	    d_tabs.setSelectedComponent(selectedPanel);
	  } catch(IllegalArgumentException e  ) {
		  // previously selected tab is not shown for this surface type
	  }
	  d_profileListBox.revalidate();
	 }

	/**
	 * Resets the reused sub-panels by loading null. ThermalPanel and GeomPanelLayered are not in
	 * this list; every loadSurface branch that shows them loads them itself.
	 */
	private void clearPanels() {
		// The air-flow reset also switches the velocity filter to positive-only.
		d_airFlowPanel.loadData(null, true);
		d_specInjPanel.loadData(null);
		d_partInjPanel.loadData(null);
		d_reactionPanel.loadData(null, false);
		d_layerPropPanel.loadData(null);
		d_layersPanel.loadData(null);
		d_burnerPanel.loadData(null);
		d_leakPanel.loadData(null);
		d_geomPanel.loadData(null);
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * Tangential boundary-condition selector with a roughness field shown only for the default
	 * (rough) slip; a panel adds it as one row through add(GridBagHelper).
	 */
	private static class SlipData {
		/**
		 * Labels are instance fields and the selection is compared with ==, so the combo items
		 * must be these same instances.
		 */
		private final String FREE_SLIP = Intl.intl("Free Slip");
		private final String NO_SLIP = Intl.intl("No Slip");
		private final String ROUGH_SLIP = Intl.intl("Default Slip");
		
		private final guiComboBox<String> d_slipCB = new guiComboBox<String>(ROUGH_SLIP, FREE_SLIP, NO_SLIP);
		private final guiLabel d_roughnessLbl = new guiLabel(Intl.intl("Roughness:"));
		/**
		 * Roughness in the length unit of the current unit system.
		 */
		private final ValueField<UnitDouble> d_roughnessFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
		
		public SlipData() {
			d_slipCB.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only SELECTED events update visibility, so each change refreshes it once.
					if(e.getStateChange() == ItemEvent.SELECTED) {
						updateRoughVis();
					}
				}
			});
			// Called once so the visibility matches the initial selection, the default slip.
			updateRoughVis();
		}
		
		private void updateRoughVis() {
			// Identity comparison against the label instance held by this object.
			boolean vis = d_slipCB.getSelectedItem() == ROUGH_SLIP;
			d_roughnessLbl.setVisible(vis);
			d_roughnessFld.setVisible(vis);
		}
		
		public void add(GridBagHelper gb) {
			gb.addRow(Intl.intl("Tangential Boundary Condition:"), d_slipCB, d_roughnessLbl, d_roughnessFld, 1.0);
		}
		
		public void loadData(ISlip slip) {
			// Roughness is reset to 0 m first, so free and no slip keep a zero roughness; a null
			// or unknown slip leaves the combo unchanged.
			d_roughnessFld.setValue(new UnitDouble(0, SI.METER));
			if(slip instanceof ISlip.FreeSlip) {
				d_slipCB.setSelectedItem(FREE_SLIP);
			} else if(slip instanceof ISlip.NoSlip) {
				d_slipCB.setSelectedItem(NO_SLIP);
			} else if(slip instanceof ISlip.RoughSlip) {
				d_slipCB.setSelectedItem(ROUGH_SLIP);
				final ISlip.RoughSlip rs = (ISlip.RoughSlip) slip;
				d_roughnessFld.setValue(rs.roughness);
			}
		}
		
		/**
		 * Maps the selection back to the shared FREE_SLIP or NO_SLIP instances, or to a new
		 * RoughSlip carrying the entered roughness; the final branch cannot be reached while the
		 * combo holds only these three items.
		 */
		public ISlip saveData() {
			String selItem = d_slipCB.getSelectedItem();
			if(selItem == FREE_SLIP) {
				return ISlip.FREE_SLIP;
			} else if(selItem == NO_SLIP) {
				return ISlip.NO_SLIP;
			} else if(selItem == ROUGH_SLIP) {
				return new ISlip.RoughSlip(d_roughnessFld.getValue());
			} else {
				assert false;
				return null;
			}
		}
	}

    /**
     * Edits a HeatRelease: either a heat release rate per area or a mass loss rate, chosen by two
     * radio buttons, plus a ramp-up time function and an extinguishing coefficient. BurnerPanel
     * and ReactionPanel each own one.
     */
    private class HRPanel extends guiPanel {

        private static final long serialVersionUID = -6586194214395766727L;

        private JRadioButton d_hrrpuaRB;
        private JRadioButton d_mlrpuaRB;
        private ValueField<UnitDouble> d_hrrpua;
        private ValueField<UnitDouble> d_mlrpua;
        private ValueField<UnitDouble> d_extCoeff;
        private final TimeFunctionEditor d_RampTimeEditor;

        public HRPanel(String title) {

            /* Layout panel */
            setLayout(new GridBagLayout());
            int row = 0;

            /* Title */
            TitleSeparator velocityTitle = new TitleSeparator(title);
            GridBagUtil.add(this, velocityTitle, 0, row++, 0, 1, 12, 12, 6, 0, 2, 1.0, 0.0,
                    GridBagConstraints.WEST);

            /* HRRPUA */
            d_hrrpuaRB = new JRadioButton(Intl.intl("Heat Release Rate Per Area (HRRPUA)") + ":");
            d_hrrpuaRB.setToolTipText("HRRPUA");
            d_hrrpua = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HRRPUA));
            GridBagUtil.add(this, d_hrrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hrrpua, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0,
                    GridBagConstraints.WEST);

            /* MLRPUA */
            d_mlrpuaRB = new JRadioButton(Intl.intl("Mass Loss Rate") + ":");
            d_mlrpuaRB.setToolTipText("MLRPUA");
            d_mlrpua = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MLRPUA));
            GridBagUtil.add(this, d_mlrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_mlrpua, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0,
                    GridBagConstraints.WEST);

            /* RampTime */
            d_RampTimeEditor = newTimeFuncEditor();
            d_RampTimeEditor.addToPanel(this, 0, row, 0, 30, 6, 12);
            row++;

            guiLabel extCoeffLab = new guiLabel(Intl.intl("Extinguishing Coefficient") + ":");
            extCoeffLab.setToolTipText("E_COEFFICIENT");
            d_extCoeff = ValueFields.udFld(UnitSystem.getSource(UnitSystem.EXTINGUISHING_COEFFICIENT));
            GridBagUtil.add(this, extCoeffLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_extCoeff, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0,
                    GridBagConstraints.WEST);

            /* Glue */
            GridBagUtil.addGlue(this);

            /* Default: HRRPUA */
            d_hrrpuaRB.setSelected(true);
            // HRRPUA starts selected with the mass-loss field disabled; the LinkStatus links below
            // then keep each field enabled only with its own radio button.
            d_mlrpua.setEnabled(false);

            /* Link radio buttons */
            ButtonGroup group = new ButtonGroup();
            group.add(d_hrrpuaRB);
            group.add(d_mlrpuaRB);

            /* Listen for selection changes */
            ItemListener rbChangeListener = new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Either radio button marks this panel modified and forwards the event to its
                    // communication object, so switching rate type counts as a change.
                    setModified(true);
                    getComm().touch(e);
                }
            };
            d_hrrpuaRB.addItemListener(rbChangeListener);
            d_mlrpuaRB.addItemListener(rbChangeListener);

            /* Link status field */
            LinkStatus.link(d_mlrpuaRB, new Component[] { d_mlrpua });
            // Each value field is enabled only while its radio button is selected.
            LinkStatus.link(d_hrrpuaRB, new Component[] { d_hrrpua });
        }

        /**
         * Resets every field to the values of freshly constructed HeatRelease objects, then for a
         * non-null hr selects the stored rate type and loads its value, ramp and coefficient. Both
         * rate fields always hold a value, so switching type later shows the default instead of a
         * blank.
         */
        public void loadData(HeatRelease hr) {
            /* Default */
            d_hrrpuaRB.setSelected(true);
            d_hrrpua.setValue(new HeatRelease.HRRType().val);
            d_mlrpua.setValue(new HeatRelease.MLRType().val);
            d_extCoeff.setValue(new HeatRelease().d_extingCoeff);
            d_RampTimeEditor.loadFunction(new HeatRelease.HRRType().func);

            if (hr == null) {
                return;
            }

            // Any rate type other than HRRType is treated as mass loss.
            if (hr.d_type instanceof HeatRelease.HRRType) {
                d_hrrpuaRB.setSelected(true);
                d_hrrpua.setValue(hr.d_type.val);
            } else {
                d_mlrpuaRB.setSelected(true);
                d_mlrpua.setValue(hr.d_type.val);
            }
            // The ramp editor starts from the default ramp above and is then loaded from hr.
            d_RampTimeEditor.loadFunction(hr.d_type.func);
            d_extCoeff.setValue(hr.d_extingCoeff);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            // Adds the ramp editor's own check to the inherited validation.
            return super.validateData(showWarn, allowModify)
                    && d_RampTimeEditor.validateData(showWarn, allowModify);
        }

        public HeatRelease saveData() {
            // One ramp serves both rate types; only the selected radio's value is saved, so the
            // other field's value is dropped.
            TimeFunction rateRampup = d_RampTimeEditor.saveFunction();

            if (d_hrrpuaRB.isSelected()) {
                return new HeatRelease(new HeatRelease.HRRType(d_hrrpua.getValue(), rateRampup),
                        d_extCoeff.getValue());
            } else {
                return new HeatRelease(new HeatRelease.MLRType(d_mlrpua.getValue(), rateRampup),
                        d_extCoeff.getValue());
            }
        }
    }

    /**
     * Table with one row per species: column 0 the species, 1 the amount (mass fraction or mass
     * flux per the radio buttons), 2 the ramp-up type name, 3 the ramp value, a time for tanh and
     * t-squared or a Ramp for custom. A model listener keeps columns 2 and 3 consistent, and
     * saveData turns the non-trivial rows into a SpecInjList.
     */
    private class SpecInjPanel extends guiPanel {

        /**
         * Shows the species' name; it casts every column-0 value to ExSpec, which loadData puts in
         * each row.
         */
        private class ExSpecRenderer extends DefaultTableCellRenderer {

            private static final long serialVersionUID = -9106653071693324395L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setText(((ExSpec) value).getName());
                return comp;
            }
        }

        private static final long serialVersionUID = 8326897486652703918L;

        private final guiTableEditor d_editor;
        private final guiTable d_table;

        private final guiRadioButton d_massFracRB;
        private final guiRadioButton d_massFluxRB;

        /**
         * Ramp type names taken from TimeFunctionEditor; cells are compared with them both by
         * equals and by ==, so the drop-down supplies these exact instances.
         */
        private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
        private final String TANH = TimeFunctionEditor.STR_TANH;
        private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
        private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;

        private final String MASSFRAC = Intl.intl("Mass Fraction");
        private final String MASSFLUX = Intl.intl("Mass Flux");

        /* All ES's, mapped to row number */
        private Map<ExSpec, Integer> d_esMap;
        /**
         * d_esMap maps each species to its row and is rebuilt on every load; as an identity map it
         * needs the same ExSpec objects as d_exSpecList. Row i of the table holds
         * d_availExSpec[i].
         */
        private ExSpec[] d_availExSpec;

        public SpecInjPanel() {
            setLayout(new GridBagLayout());
            d_esMap = null;
            d_availExSpec = null;

            /* Inject by mass fraction/flux options */
            d_massFracRB = new guiRadioButton(String.format(Intl.intl("Inject by Mass Fraction (%1$s)"),
                    d_currentUS.getMassFractionUnit().toString()));
            // Both labels embed the unit from the current unit system at construction.
            d_massFluxRB = new guiRadioButton(String.format(Intl.intl("Inject by Mass Flux (%1$s)"),
                    d_currentUS.getMLRPUA().toString()));

            d_massFracRB.setSelected(true);

            /* Link radio buttons */
            ButtonGroup group = new ButtonGroup();
            group.add(d_massFluxRB);
            group.add(d_massFracRB);
            // Retitles column 1 with the chosen mode and its unit and forces a header refresh; the
            // amounts themselves are not converted when the mode changes.
            ItemListener rbListener = new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (d_massFracRB.isSelected()) {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(
                                MASSFRAC + " (" + d_currentUS.getMassFractionUnit().toString() + ")");
                    } else {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFLUX + " ("
                                + d_currentUS.getMLRPUA().toString() + ")");
                    }
                    d_table.forceColumnUpdate();
                }
            };
            d_massFluxRB.addItemListener(rbListener);
            d_massFracRB.addItemListener(rbListener);

            /* The ES Table */
            guiTable.UnitDoubleEditor udEditor = new guiTable.UnitDoubleEditor(
                    UnitSystem.getSource(UnitSystem.TIME).getUnit(), UnitDoubleVR.above(0.0, SI.SECOND, true), false);
            // Non-ramp rows in column 3 use this renderer and the time editor above, which bounds
            // values at zero seconds in the current time unit.
            guiTable.UnitDoubleRenderer udRenderer = new guiTable.UnitDoubleRenderer();

            // One RampTableCell instance serves as both renderer and editor for custom-ramp cells.
            final RampTableCell rampCell = new RampTableCell(this);
            // Column 3 picks its renderer and editor per row: the ramp cell when the row holds a
            // Ramp or is set to Custom with no value yet, otherwise the time editor and renderer.
            d_table = new guiTable(new SpecInjTable(), 0) {

                private static final long serialVersionUID = 4751308018369244416L;

                @Override
                public TableCellRenderer getCellRenderer(int row, int column) {
                    if (column == 3) {
                        if (isRampType(row, column)) {
                            return rampCell;
                        } else {
                            return udRenderer;
                        }
                    }

                    /* All other cells */
                    return super.getCellRenderer(row, column);
                }

                @Override
                public TableCellEditor getCellEditor(int row, int column) {
                    if (column == 3) {
                        if (isRampType(row, column)) {
                            return rampCell;
                        } else {
                            return udEditor;
                        }
                    }

                    /* All other cells */
                    return super.getCellEditor(row, column);
                }

                // A null value counts as a ramp only when column 2 already says Custom.
                private boolean isRampType(int row, int column) {
                    Object val = getValueAt(row, column);

                    if (val instanceof Ramp) {
                        return true;
                    }

                    if (val == null && CUSTOM.equals(getValueAt(row, 2))) {
                        return true;
                    }

                    return false;
                }
            };
            // Species cells render by name; column 1 uses plain double editing and rendering.
            d_table.getColumnModel().getColumn(0).setCellRenderer(new ExSpecRenderer());
            d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.guiDoubleEditor());
            d_table.getColumnModel().getColumn(1).setCellRenderer(new guiTable.guiDoubleRenderer());
            // Column 2 offers the four ramp type names as a drop-down.
            d_table.setColumnOptions(2, new String[] { DEFAULT, TANH, TSQUARED, CUSTOM });
            // Pasting into column 3 goes through RampUpValueClipboard.
            d_table.setClipboard(3, new RampUpValueClipboard());

            d_table.getColumnModel().getColumn(0).setPreferredWidth(120);
            d_table.getColumnModel().getColumn(1).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(2).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(3).setPreferredWidth(100);

            // If the ramp function type changes or value type changes, we
            // ensure sanity
            d_table.getModel().addTableModelListener(e -> {

                // Only type (2) and value (3) edits are handled. The setValueAt calls below fire
                // this listener again for the other column; the checks leave a consistent pair
                // unchanged, which ends that chain.
                if ((e.getColumn() != 2) && (e.getColumn() != 3)) {
                    return;
                }

                // A single event can span several rows, for example after a paste.
                for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
                    String currType = (String) d_table.getValueAt(row, 2);
                    Object currVal = d_table.getValueAt(row, 3);

                    if (e.getColumn() == 2) {
                        // Changing the function type for a table entry.
                        // Make sure the value is appropriate for the name
                        Object newVal = currVal;
                        // Example: switching a row from Tanh with 1 s to Custom replaces the value
                        // with an empty time ramp; switching from Custom back to Tanh replaces the
                        // ramp with 1 s.
                        if (currType == CUSTOM && !(currVal instanceof Ramp)) {
                            newVal = new Ramp(Collections.emptyList(),
                                    RampInputs.TIME, UnitSystem.UNITLESS);
                        } else if (currType == DEFAULT) {
                            // Default always resets the value to the default time function's
                            // value, whatever was typed.
                            newVal = TimeFunction.newDefault().val;
                        } else if (currType != null && currType != CUSTOM && !(currVal instanceof UnitDouble)) {
                            newVal = SIUS.newud(1.0, UnitSystem.TIME);
                        }

                        // Writes only on a real change, so no extra event is fired.
                        if (!Objects.equals(newVal, currVal)) {
                            d_table.setValueAt(newVal, row, 3);
                        }
                    } else if (e.getColumn() == 3) {
                        // Changing the function value for a table entry.
                        // Make sure the name is appropriate for the value.
                        String newType = currType;
                        // A pasted or edited Ramp forces the type to Custom; a plain time value in
                        // a Custom row switches it to Tanh.
                        if (currVal instanceof Ramp) {
                            newType = CUSTOM;
                        } else if ((currVal instanceof UnitDouble) && (CUSTOM.equals(currType))) {
                            newType = TANH;// Default
                        }

                        if (!Objects.equals(newType, currType)) {
                            d_table.setValueAt(newType, row, 2);
                        }
                    }
                }
            });

            // The table editor wraps the table with the option flags given as its second argument.
            d_editor = new guiTableEditor(d_table, 0);

            /* Final cell size update */
            d_table.autoSizeColumns(100);

            /* Add components */
            GridBagUtil.add(this, d_massFracRB, 0, 0, 2, 1, 12, 12, 6, 0, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxRB, 0, 1, 2, 1, 0, 12, 0, 0, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_editor, 0, 4, 10, 1, 12, 12, 12, 12, 1, 1.0,
                    1.0);
        }

        /**
         * Paste handler for column 3. Time values paste normally and other non-ramp data is parsed
         * as a time string; a Ramp from another model is pasted only after the objects it depends
         * on are imported into this model and the ramp is rewired to the imported copies.
         */
        private class RampUpValueClipboard extends DefaultTableClipboard {

            @Override
            public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol) {
                // Nothing to paste
                if (data == null) {
                    return false;
                }

                // UD works like normal
                if (data instanceof UnitDouble) {
                    return super.pasteObject(table, data, pasteRow, pasteCol);
                }

                // Ramp objects copy over.
                if (!(data instanceof Ramp)) {
                    // Will try to parse things like "0.1 secs" into UD.
                    String strRep = data.toString();
                    try {
                        // Any exception or error while parsing is swallowed, and the paste is then
                        // refused.
                        UnitDouble ud = Global.parseUnitDouble(strRep, UnitSystem.getSource(UnitSystem.TIME).getUnit());
                        return super.pasteObject(table, ud, pasteRow, pasteCol);
                    } catch (Throwable t) {
                    }

                    // Can't paste into this cell
                    return false;
                }

                // If the ramp is referencing objects in another domain, we
                // must replicate
                // the objects into this domain so that it can be referenced
                // from within the ramp.
                PyroMod domain = EltaBex.getApp().getMediator();
                // taskReplaceDep below changes this ramp object, the one passed in as data.
                Ramp ramp = (Ramp) data;

                // The snapshot records every object the ramp depends on; only those whose domain
                // differs from the current model are imported.
                DepSnapshot dsnapshot = new DepSnapshot(Collections.singleton(ramp));
                dsnapshot.takeSnapshot(ramp);

                List<IPyroObject> toPaste = new ArrayList<>();
                for (IPyroObject dep : dsnapshot.getAllDependedOn()) {
                    if (dep.getDomain() != domain) {
                        toPaste.add(dep);
                    }
                }

                // Name clashes with existing objects keep the existing model object instead of
                // overwriting it.
                Actions.IPasteCallback pasteCallback = new Actions.UIPasteCallback(domain) {
                    @Override
                    public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj)
                            throws CancellationException {
                        return Actions.PasteOverwrite.KEEP_EXISTING;
                    }
                };

                // Plans the insertion without running it: pinfo.commands holds one command per
                // pasted object and pinfo.task performs the insert.
                Actions.PasteInfo pinfo = Actions.taskInsertObjects(domain, toPaste, pasteCallback, Actions.PASTEOPT_INSERT_ALL_AS_IMPLICIT);

                // The paste is refused unless every command substitutes an object, so nothing is
                // inserted when any dependency cannot be mapped.
                for (Actions.PasteCommand cmd : pinfo.commands.values()) {
                    if (cmd.command != Actions.PasteCommand.SUBSTITUTE || !(cmd.param instanceof IPyroObject)) {
                        return false;
                    }
                }

                // Runs the insertion only after every command has passed the check.
                pinfo.task.run();

                // For each imported object, the ramp's references to it are replaced by the
                // substitute the insertion produced; dependents other than the ramp itself are
                // left alone.
                for (IPyroObject pasteObj : toPaste) {
                    Actions.PasteCommand cmd = pinfo.commands.get(pasteObj);
                    IPyroObject replacement = (IPyroObject) cmd.param;

                    for (Dependency dependent : dsnapshot.getDependents(pasteObj)) {
                        if (dependent.source == ramp) {
                            ramp.taskReplaceDep(pasteObj, replacement).run();
                        }
                    }
                }

                // Finally pastes the rewired ramp into the cell.
                return super.pasteObject(table, ramp, pasteRow, pasteCol);
            }
        }

        /**
         * Enables the allowed modes. When exactly one is allowed it is selected and both radio
         * buttons are hidden; when both are allowed both stay visible and the current choice is
         * kept. Example: (false, true), used for Burner, selects mass fraction and hides the pair.
         */
        public void setInjectionOptions(boolean massFlux, boolean massFraction) {
            assert (massFlux || massFraction);
            d_massFluxRB.setEnabled(massFlux);
            d_massFracRB.setEnabled(massFraction);

            boolean vis = true;
            if (massFlux && !massFraction) {
                d_massFluxRB.setSelected(true);
                vis = false;
            } else if (!massFlux && massFraction) {
                d_massFracRB.setSelected(true);
                vis = false;
            }
            d_massFluxRB.setVisible(vis);
            d_massFracRB.setVisible(vis);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            // The ramp check applies only while this panel is a tab, so a table hidden under
            // another type does not block saving.
            if (d_tabs.indexOfComponent(d_specInjPanel) > -1 && !isRampTableSet()) {
                if (allowModify) {
                    // allowModify lets validation switch to this tab to show the problem.
                    d_tabs.setSelectedComponent(d_specInjPanel);
                }
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this,
                            Intl.intl("Included species cannot have empty ramp value tables."));
                }
                return false;
            }

            // Ensure no empty cells
            for (int m = 0; m < d_table.getRowCount(); m++) {
                // A row with an empty amount, type or value fails as a whole.
                if (d_table.getValueAt(m, 1) == null ||
                        d_table.getValueAt(m, 2) == null ||
                        d_table.getValueAt(m, 3) == null) {
                    d_table.flagInvalidCell(m, -1, showWarn, allowModify, Intl.intl("Empty cells are not allowed"));
                    return false;
                }
            }

            /*
             * Check for negative numbers
             */
            Double d;
            // Column 1 holds Double values; any negative amount fails, for example -0.1, while 0
            // passes.
            for (int m = 0; m < d_table.getRowCount(); m++) {
                d = (Double) d_table.getValueAt(m, 1);

                if (d != null && d < 0.0) {
                    if (allowModify) {
                        d_surfPanel.d_tabs.setSelectedComponent(d_surfPanel.d_specInjPanel);
                        d_table.setRowSelectionInterval(m, m);
                        d_table.setColumnSelectionInterval(1, 1);
                    }

                    if (showWarn) {
                        guiDialog.showInvalidEntryMessage(d_surfPanel, Intl.intl("The value must be positive."));
                    }
                    return false;
                }
            }

            return true;
        }

        /**
         * Rebuilds the table from scratch: one row per species in sorted order, each with amount
         * 0, type Default and the default value, then overwrites the rows of species present in
         * sil. A null sil leaves every row at that default, which saveData later drops.
         */
        public void loadData(SpecInjList sil) {
            /* Reset table */
            d_table.selectAll();
            // Select-all then remove empties the table regardless of prior edits.
            d_table.removeSelectedRows();

            /* Default */
            d_massFracRB.setSelected(true);

            /* Add all ES */
            Collection<ExSpec> sortedSpecs = Util.sort(d_exSpecList);
            // Sorting fixes the row order, so a species keeps its position across loads of the
            // same model.
            d_availExSpec = sortedSpecs.toArray(new ExSpec[sortedSpecs.size()]);
            d_esMap = new IdentityHashMap<>();
            int es = 0;
            for (ExSpec e : d_availExSpec) {
                d_table.setValueAt(e, es, 0);
                d_table.setValueAt(0.0, es, 1);
                d_table.setValueAt(DEFAULT, es, 2);
                d_table.setValueAt(TimeFunction.newDefault().val, es, 3);
                d_esMap.put(e, es++);
            }

            // Load ES info (if present)
            Unit massFracUnit = d_currentUS.getMassFractionUnit();
            // Units come from the current unit system; the mass-flux unit also converts stored
            // UnitDouble amounts into the plain numbers the table shows.
            Unit massFluxUnit = d_currentUS.getUnit(UnitSystem.MASS_FLUX);
            if (sil != null && sil.getInjections() != null) {
                /* Load type of injection */
                if (sil.injType == SpecInjList.MASS_FRACTION) {
                    // The injection type decides both the selected radio button and the column-1
                    // header.
                    d_table.getColumnModel().getColumn(1)
                            .setHeaderValue(MASSFRAC + " (" + massFracUnit + ")");
                    d_massFracRB.setSelected(true);
                } else {
                    d_massFluxRB.setSelected(true);
                    d_table.getColumnModel().getColumn(1)
                            .setHeaderValue(MASSFLUX + " (" + massFluxUnit + ")");
                }

                for (SpeciesInjection si : sil.getInjections()) {
                    // Unboxed to int, so every injected species must appear in d_exSpecList.
                    int row = d_esMap.get(si.species);

                    /* Set value */
                    double dval = si.val instanceof UnitDouble
                            ? ((UnitDouble) si.val).getValue(massFluxUnit)
                            : ((Double) si.val).doubleValue();
                    // Mass-flux amounts are stored as UnitDouble and shown in the current
                    // mass-flux unit; mass-fraction amounts are plain Double.
                    d_table.setValueAt(dval, row, 1);

                    /* Set timefunc */
                    TimeFunction func = si.func;
                    String type = null;
                    Object val = func.val;

                    // A function equal to the default maps to Default with the default value
                    // whatever its class; otherwise the class picks the type name. Other classes
                    // leave the type null, which validateData reports as an empty cell.
                    if (TimeFunction.newDefault().equals(func)) {
                        type = DEFAULT;
                        val = TimeFunction.newDefault().val;
                    } else if (func instanceof TimeFunction.Custom) {
                        type = CUSTOM;
                    } else if (func instanceof TimeFunction.TanH) {
                        type = TANH;
                    } else if (func instanceof TimeFunction.TSquared) {
                        type = TSQUARED;
                    }

                    d_table.setValueAt(type, row, 2);
                    d_table.setValueAt(val, row, 3);
                }
            }
        }

		/**
		 * Builds one SpeciesInjection per meaningful row; rows left at amount 0 with the default
		 * function are dropped.
		 */
		public SpecInjList saveData() {
			// extract data from the table, convert each row to an injection object, add them to
			// the spec inject list
			ArrayList<SpeciesInjection> specsInjs = new ArrayList<SpeciesInjection>(d_table.getRowCount());
			
			int type = 0;
			if (d_massFracRB.isSelected()) type = 1;  // 0: mass flux fluid inject., 1: mass frac inject.
			
			// if user wants mass-flux-type injection, grab those units
			Unit massFluxUnit = d_currentUS.getUnit(UnitSystem.MASS_FLUX);
			
			for (int index = 0; index < d_table.getRowCount(); index++) {
				// Unboxed without a null check; validateData rejects empty cells first.
				double dval = (Double) d_table.getValueAt(index, 1);  // the current row's mass frac or flux value
				Object val = d_table.getValueAt(index, 3);
				
				// create the appropriate time function
				TimeFunction tf;
				// The value's class, not the type column, decides Custom.
				if (val instanceof Ramp) { // custom
					tf = new TimeFunction.Custom( (Ramp)val );
					
				} else if (val instanceof UnitDouble) { 
					// For time values the type column picks t-squared or tanh; anything else,
					// Default included, becomes the default function and the time value is
					// dropped.
					Object stype = d_table.getValueAt(index, 2);  // the current row's ramp type selection
					if (TSQUARED.equals(stype))
						tf = new TimeFunction.TSquared( (UnitDouble)val );
					else if (TANH.equals(stype))
						tf = new TimeFunction.TanH( (UnitDouble)val );
					else
						tf = TimeFunction.newDefault(); // constant
					
				} else { // any other value, the row is skipped
					continue;
				}
				
				// don't save back values that won't have any effect
				if (dval == 0 && tf.equals(TimeFunction.newDefault()))
					continue;
				
				// add the current row's info, converting the mass flux into UnitDoubles if necessary
				ExSpec species = (ExSpec) d_table.getValueAt(index, 0);
				// Type 0 wraps the number in the mass-flux unit, type 1 keeps it as a plain
				// fraction; for example 0.2 in flux mode becomes UnitDouble(0.2, current mass-flux
				// unit).
				Object ival = (type == 0) ? new UnitDouble(dval, massFluxUnit) : dval;
				specsInjs.add( new SpeciesInjection(species, ival, tf) );
			}
			
			// return null instead of an empty list
			return specsInjs.isEmpty() ? null : new SpecInjList(type, specsInjs);
		}

		/** Determines if every ramp has had at least one point defined. */
		public boolean isRampTableSet() {
			// Fails for a Ramp with no records or for a Custom row whose value is still null;
			// non-ramp rows always pass.
			for (int i = 0; i < d_table.getRowCount(); i++) {
				Object obj = d_table.getValueAt(i, 3);
				if (obj instanceof Ramp) {
					Ramp r = (Ramp) obj;
					if (r.getRecords().isEmpty())
						return false;
				}
				else if (CUSTOM.equals(d_table.getValueAt(i, 2)) && obj == null)
					return false;
			}
			return true;
		}

		/** Only applies in mass fraction mode, checks that sum <= 1. */
		public boolean isMassFracOK() {
			// Sums column 1 with a 1e-8 tolerance: a sum under 1e-8 passes and so does one up to
			// 1.00000001. Example: 0.6 + 0.4 passes, 0.7 + 0.4 = 1.1 fails. In mass-flux mode it
			// always passes.
			if (d_massFracRB.isSelected()) { // only for mass frac mode						
				double sum = 0;
				for (int row = 0; row < d_table.getRowCount(); row++)
					sum += (Double) d_table.getValueAt(row, 1);
				if (sum < 0.00000001)
					// zero is always ok
					return true;
				else if (sum > 1.00000001)
					// too high a sum
					return false;
			}
			return true;
		}

		/**
		 * Fixed four-column model; column classes drive the default renderers and editors, and
		 * column 3 is Object because it holds either a time value or a Ramp.
		 */
		private class SpecInjTable extends guiDefaultTableModel {
			private static final long serialVersionUID = -6046344371348853951L;

			@Override
			public String getColumnName(int col) {
				switch (col) {
				case 0: return Intl.intl("Species");
				case 1:
					// The header follows the radio button each time it is asked for.
					if (d_massFluxRB.isSelected())
						return MASSFLUX + " (" + d_currentUS.getMLRPUA().toString() + ")";
					else
						return MASSFRAC + " (" + d_currentUS.getMassFractionUnit() + ")";
				case 2: return Intl.intl("Ramp-Up Type");
				case 3: return Intl.intl("Ramp Value");
				default: return null;
				}
			}


			@Override
			public Class getColumnClass(int c) {
				switch(c) {
				case 0: return ExSpec.class;
				case 1: return Double.class;
				case 2: return String.class;
				case 3: return Object.class;
				default: assert(false); return null;
				}
			}


			@Override
			public int getColumnCount() {
				return 4;
			}

			/**
			 * Species cells are never editable; the value cell is locked while the row's type is
			 * Default, empty or unset, so a default row's value changes only by picking another
			 * type.
			 */
			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == 0)
					return false; // species not editable
				
				if (column == 3) { // The ramp value column is only editable if a non-default ramp-up type is selected
					String selection = (String) d_table.getValueAt(row,2);
					if (selection == null || selection.equals(DEFAULT) || selection.equals(""))
						return false;					
				}
				return true;
			}
		}

		/** Returns representation for display by table. */
		private String renderUD(JTable table, int row, int col, UnitDouble value, Unit u) {
			// Plain decimal of the value in unit u, or an empty string for null.
			if (value != null)
				return "" + value.getValue(u);
			else
				return "";
		}

		/** Parses the string and returns a UnitDouble, or null on error. */
		private UnitDouble parseUD(String text, Unit u) {
			// Returns null instead of throwing when the text does not parse.
			try {
				double value = Global.parseDouble(text);
				return new UnitDouble(value, u);
			} catch (ParseException e) {
				return null;
			}
		}

		/** Extracts the value from the time function and returns it, or null. */
		private UnitDouble getUDVal(TimeFunction value) {
			// Null for any function other than tanh and t-squared.
			UnitDouble udVal = null;
			if (value instanceof TimeFunction.TanH)
				udVal = ((TimeFunction.TanH) value).val;
			else if (value instanceof TimeFunction.TSquared)
				udVal = ((TimeFunction.TSquared) value).val;
			return udVal;
		}

		/** Always returns a new object. */
		private TimeFunction getDefaultValue(String type) {
			// A fresh default function for a type name; unrecognized names give the default
			// function.
			if (type.equals(CUSTOM))
				return new TimeFunction.Custom(new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, UnitSystem.UNITLESS));
			else if (type.equals(TSQUARED))
				return new TimeFunction.TSquared();
			else if (type.equals(TANH))
				return new TimeFunction.TanH();
			else
				return TimeFunction.newDefault();
		}

		/** Used as the editor and renderer for the ramp table cell. */
		private class RampTableCell extends DefaultCellEditor implements TableCellEditor, TableCellRenderer {			
			/**
			 * Renderer and editor for custom-ramp cells: rendering shows an Edit Values button,
			 * editing hands the cell's ramp to a RampAction opened by the button, and the edited
			 * ramp becomes the cell value.
			 */
			private static final long serialVersionUID = -8038458482938900162L;
			private final TimeFunctionEditor.RampAction d_rampAction;
			private final JButton d_editButton = new JButton(Intl.intl("Edit Values...")); 
			private final DefaultTableCellRenderer d_defRend = new DefaultTableCellRenderer();
			private final JButton d_renderButton = new JButton(Intl.intl("Edit Values..."));

			public RampTableCell(Modifiable parent) {
				// dummy field as container
				super(new JTextField());
				
				// When the ramp dialog closes, a commit stops editing so the table stores the
				// ramp, and a cancel drops the edit.
				d_rampAction = new TimeFunctionEditor.RampAction(parent) {
					@Override
					protected void rampEdited(boolean committed) {
						super.rampEdited(committed);
						if (committed)
							RampTableCell.this.stopCellEditing();
						else
							RampTableCell.this.cancelCellEditing();										
					}
				};
				d_editButton.addActionListener(d_rampAction);
			}

			/**
			 * Any event, a single click included, starts editing so the button can be reached.
			 */
			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}
			
			@Override
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				// The default component is built only to copy its background onto the button.
				Component defComp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
				
				Ramp ramp = (Ramp)value;
				// A null cell, a Custom row with no ramp yet, edits a new empty time ramp.
				if (ramp == null)
					ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, UnitSystem.UNITLESS);
				d_rampAction.setRamp(ramp);
				
				d_editButton.setBackground(defComp.getBackground());
				return d_editButton;
			}
			
			@Override
			public Object getCellEditorValue() {
				// Returns the ramp held by the action after editing.
				return d_rampAction.getRamp();
			}
			
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				// Renders one shared button in every ramp cell, colored like a normal cell in the
				// same selection state.
				Component defComp = d_defRend.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				d_renderButton.setBackground(defComp.getBackground());
				return d_renderButton;
			}			
		}
    }

	/** Panel controlling particle insertion settings. */
	private class PartInjPanel extends guiPanel {
		/**
		 * All controls follow the Emit checkbox through LinkStatus, and the mass flux with its
		 * ramp is further limited to non-tracer particles.
		 */
		private static final long serialVersionUID = 1785549285173004487L;
		
		private guiCheckBox d_emitPartCB;
		private ValueField<Integer> d_nppc;
		private final ValueField<UnitDouble> d_dtInsert;
		private final guiLabel d_massFluxLab;
		private final ValueField<UnitDouble> d_massFlux;
		private final TimeFunctionEditor d_mfFuncEditor;
		
		private final ParticleComboBox d_particleCombo;
		
		public PartInjPanel() {
			setLayout(new GridBagLayout());
			
			int row = 0;
			
			d_emitPartCB = new guiCheckBox(Intl.intl("Emit Particles"));
			guiLabel partTypeLab = new guiLabel(Intl.intl("Particle Type") + ":");
			d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList(), null, null);
			JButton editParticles = new JButton(Intl.intl("Edit Particles") + "...");
			guiLabel nppcLab = new guiLabel(Intl.intl("Number of Particles Per Cell") + ":");
			d_nppc = ValueFields.intFld(1);
			guiLabel dtInsertLab = new guiLabel(Intl.intl("Insertion Interval:") );
			// Insertion interval defaults to 0.01 s.
			d_dtInsert = ValueFields.udFld(0.01, SI.SECOND, UnitSystem.getSource(UnitSystem.TIME));
			
			d_mfFuncEditor = newTimeFuncEditor();
			d_massFluxLab = new guiLabel(Intl.intl("Mass Flux") + ":");
			d_massFluxLab.setToolTipText("PARTICLE_MASS_FLUX");
			d_massFlux = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MLRPUA));
			d_massFluxLab.setEnabled(false);
			d_massFlux.setEnabled(false);
			
			// Shared by the checkbox, particle combo and edit button: only the button opens the
			// particle editor, and every source then recomputes whether mass flux applies.
			ActionListener massAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// if the edit button was clicked, launch the particle edit dialog
					if (arg0.getSource() instanceof JButton) {
						Actions.editParticles(d_particleCombo.getSelectedItem());
						
						// If editing left nothing selected while particles exist, the first one is
						// selected so the combo is not empty.
						if (d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount() > 0)
							d_particleCombo.setSelectedIndex(0);
					}
					
					updateMassFluxStatus();
				}
			};
			
			GridBagUtil.add(this, d_emitPartCB, 0, row++, 2, 1, 12, 12, 6, 12, 0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, partTypeLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_particleCombo, 2, row, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);
			GridBagUtil.add(this, editParticles, 3, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, nppcLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_nppc, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, dtInsertLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_dtInsert, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, d_massFluxLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_massFlux, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);
			
			d_mfFuncEditor.addToPanel(this, 0, row++, 0, 48, 6, 12);
			
			GridBagUtil.addGlue(this);
			
			// link it all
			LinkStatus.link(d_emitPartCB, 
					new Component[] { partTypeLab, d_particleCombo, editParticles, nppcLab, d_nppc, 
							dtInsertLab, d_dtInsert, d_massFluxLab, d_massFlux });
			// The ramp editor's components follow the checkbox too; updateMassFluxStatus disables
			// them again for tracer particles.
			LinkStatus.link(d_emitPartCB, d_mfFuncEditor.getComponents());
			
			// listen to changes
			d_emitPartCB.addActionListener(massAction);
			d_particleCombo.addActionListener(massAction);
			editParticles.addActionListener(massAction);
		}

		private void updateMassFluxStatus() {
			// the mass flux component should only be enabled when particles are set to be emitted AND
			// when the particle type is not a tracer
			Particle part = d_particleCombo.getSelectedItem();
			// Example: emitting with a tracer particle selected disables mass flux, emitting with
			// a non-tracer enables it, and a null particle disables it.
			boolean enabled = d_emitPartCB.isSelected() && part != null && !part.isType(Particle.Type.TRACER);
			
			// set enables
			d_massFluxLab.setEnabled(enabled);
			d_massFlux.setEnabled(enabled);
			for (Component c : d_mfFuncEditor.getComponents())
				c.setEnabled(enabled);
		}
		
		/**
		 * Resets particle count and mass flux to the values of a new ParticleInjection, then
		 * either unchecks emission and preselects the first tracer particle, or loads the stored
		 * injection.
		 */
		public void loadData(ParticleInjection pInj) {			
			
			// set a default mass flux
			d_nppc.setValue(new ParticleInjection().d_numPartsPerCell );				
			TimeBasedValue<UnitDouble> defMF = new ParticleInjection().getMassFlux();
			d_massFlux.setValue(defMF != null ? defMF.val : null);
			d_mfFuncEditor.loadFunction(defMF != null ? defMF.func : TimeFunction.newDefault() );
			
			// The insertion interval is not reset on this path, so it keeps its previous value.
			if (pInj == null || pInj.getParticle() == null) {
				d_emitPartCB.setSelected(false);
				// set to a tracer type, just to have something in there
				for (int m = 0; m < d_particleCombo.getItemCount(); m++)
					if ( d_particleCombo.getItemAt(m).isType(Particle.Type.TRACER) ) {
						d_particleCombo.setSelectedIndex(m);
						break;
					}
			} else {
				d_emitPartCB.setSelected(true);
				d_particleCombo.setSelectedItem(pInj.getParticle());
				d_nppc.setValue(pInj.d_numPartsPerCell);
				d_dtInsert.setValue(pInj.d_dtInsert);
				TimeBasedValue<UnitDouble> mf = pInj.getMassFlux();
				// A stored null mass flux keeps the defaults set above.
				if (mf != null) {
					d_massFlux.setValue(mf.val);
					d_mfFuncEditor.loadFunction(mf.func);
				}
				
				updateMassFluxStatus();
			}
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			return super.validateData(showWarn, allowModify) && d_mfFuncEditor.validateData(showWarn, allowModify);
		}

		/**
		 * Returns null when emission is off. The mass flux is saved only while its field is
		 * enabled, so tracer particles always save a null mass flux.
		 */
		public ParticleInjection saveData() {
			if (d_emitPartCB.isSelected()) {
				TimeBasedValue<UnitDouble> massFlux = null;
				if (d_massFlux.isEnabled()) {
					UnitDouble mf = d_massFlux.getValue();
					massFlux = new TimeBasedValue<UnitDouble>(mf, d_mfFuncEditor.saveFunction());
				}
				
				return new ParticleInjection(d_particleCombo.getSelectedItem(), 
						d_nppc.getValue(), massFlux, d_dtInsert.getValue() );
			}

			return null;
		}
		
	}

    /**
     * Edits a TempRegulation: a convective model (default, logarithmic or a user coefficient) and
     * a thermal boundary condition chosen from a combo whose options depend on the surface type.
     * The combo listener enables only the fields that condition uses, and loading resets to the
     * default for the available options before applying the stored regulation.
     */
    private class ThermalPanel extends guiPanel {
        
        private static final long serialVersionUID = 1360048921292861572L;

        private final guiRadioButton d_defaultHTModelRb, d_logHTModelRb, d_userHTModelRb;

        private final ValueField<UnitDouble> d_heatTransCoef;

        private final guiComboBox<String> d_bcOptCombo;

        private final ValueField<UnitDouble> d_surfaceTemp, d_netFlux, d_convFlux;

        private final ValueField<Double> d_emissivity;

        private final TimeFunctionEditor d_tempRampEditor, d_netRampEditor, d_convRampEditor;

        public ThermalPanel() {

            setLayout(new GridBagLayout());

            d_defaultHTModelRb = new guiRadioButton(Intl.intl("Default"));

            d_logHTModelRb = new guiRadioButton(Intl.intl("Logarithmic"));

            d_userHTModelRb = new guiRadioButton(Intl.intl("Specify Heat Transfer Coefficient"));

            // Groups the three model buttons so exactly one stays selected.
            new guiButtonGroup(
                        new AbstractButton[] { d_defaultHTModelRb, d_logHTModelRb,
                                    d_userHTModelRb });

            d_defaultHTModelRb.setSelected(true);

            d_heatTransCoef = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONVECTION));

            LinkStatus.link(d_userHTModelRb, new Component[] { d_heatTransCoef });

            // Choosing a user coefficient fills an empty field with 0 in the convection unit and
            // moves focus to it.
            d_userHTModelRb.addActionListener(e -> {
                if (d_heatTransCoef.isEmpty()) {
                    d_heatTransCoef.setValue(SIUS.newud(0.0, UnitSystem.CONVECTION));
                }

                d_heatTransCoef.requestFocusInWindow();
            });

            final guiLabel bcModelLbl = new guiLabel(Intl.intl("Boundary Condition Model:"));

            d_bcOptCombo = new guiComboBox<String>(new String[] { ADIABATIC_OPT, FIXED_TEMP_OPT,
                        NETFLUX_OPT, TOTALFLUX_OPT });

            final guiLabel surfTempLbl = new guiLabel(Intl.intl("Surface Temperature:"));

            final guiLabel emissivityLbl = new guiLabel(Intl.intl("Emissivity:"));

            final guiLabel netFluxLbl = new guiLabel(Intl.intl("Net Heat Flux:"));

            final guiLabel convFluxLbl = new guiLabel(Intl.intl("Convective Heat Flux:"));

            d_surfaceTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));

            d_surfaceTemp.setNullAllowed(true);

            // A null temperature is allowed and is written or read as an empty field or the text
            // TMPA.
            ValueFields.getFormat(d_surfaceTemp).alias(null, new String[] { "", "TMPA" });

            d_netFlux = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_FLUX));

            d_convFlux = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_FLUX));

            d_emissivity = ValueFields.doubleFld();

            d_tempRampEditor = newTimeFuncEditor(Intl.intl("Temperature Ramp-Up Time"));

            d_netRampEditor = newTimeFuncEditor(Intl.intl("Net Flux Ramp-Up Time"));

            d_convRampEditor = newTimeFuncEditor((Intl.intl("Convective Flux Ramp-Up Time")));

            // Disables every condition field, then enables the ones the selected option uses:
            // fixed temperature uses temperature, its ramp and emissivity; net flux uses net flux,
            // its ramp and emissivity; total flux uses temperature, convective flux, both ramps
            // and emissivity. Adiabatic sets emissivity to 1.0 and enables nothing; calculated
            // temperature has no branch, so everything stays disabled.
            d_bcOptCombo.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    surfTempLbl.setEnabled(false);
                    emissivityLbl.setEnabled(false);
                    netFluxLbl.setEnabled(false);
                    convFluxLbl.setEnabled(false);

                    d_surfaceTemp.setEnabled(false);
                    d_emissivity.setEnabled(false);
                    d_netFlux.setEnabled(false);
                    d_convFlux.setEnabled(false);

                    d_tempRampEditor.setEnabled(false);
                    d_netRampEditor.setEnabled(false);
                    d_convRampEditor.setEnabled(false);

                    if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                        d_emissivity.setValue(1.0);
                    } else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                        surfTempLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);

                        d_surfaceTemp.setEnabled(true);

                        d_tempRampEditor.setEnabled(true);

                        d_emissivity.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                        netFluxLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);

                        d_netFlux.setEnabled(true);

                        d_netRampEditor.setEnabled(true);

                        d_emissivity.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
                        convFluxLbl.setEnabled(true);
                        surfTempLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);

                        d_convFlux.setEnabled(true);

                        d_convRampEditor.setEnabled(true);

                        d_surfaceTemp.setEnabled(true);

                        d_tempRampEditor.setEnabled(true);

                        d_emissivity.setEnabled(true);
                    }
                }

            });

            // Runs before any type narrows the options, so the default is the fixed-temperature
            // regulation, the first match in loadData's order.
            loadData(null);

            int row = 0;

            final TitleSeparator convTitle = new TitleSeparator(Intl.intl("Convective Heat Transfer Model"));

            GridBagUtil.add(this, convTitle, 0, row++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, d_defaultHTModelRb, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_logHTModelRb, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, d_userHTModelRb, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatTransCoef, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            final TitleSeparator bcTitle = new TitleSeparator(Intl.intl("Thermal Boundary Conditions"));

            GridBagUtil.add(this, bcTitle, 0, row++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, bcModelLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_bcOptCombo, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, emissivityLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivity, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, surfTempLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_surfaceTemp, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            d_tempRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);

            GridBagUtil.add(this, convFluxLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_convFlux, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            d_convRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);

            GridBagUtil.add(this, netFluxLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_netFlux, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            d_netRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);

            GridBagUtil.addGlue(this);

        }

        /**
         * Layered offers only calculated temperature; the other editable types get four options
         * led by fixed temperature, and other names leave the options as they were. Each call also
         * resets the panel's values to that list's default.
         */
        public void setSurfDesc(final String surfType) {
            if (surfType.equals(LAYERED)) {
                setBCComboOptions(CALC_TEMP_OPT);
            } else if (surfType.equals(EXHAUST)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            } else if (surfType.equals(SUPPLY)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            } else if (surfType.equals(CONSTANT_TEMP)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            } else if (surfType.equals(GENERAL)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            } else if (surfType.equals(BURNER)) {
                setBCComboOptions(new String[] { FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT,
                            TOTALFLUX_OPT });
            }
        }

        private void setBCComboOptions(final String... options) {
            d_bcOptCombo.setItems(options);
            loadData(null);
        }

        public void loadData(final TempRegulation tr) {
            // Load the default for the available options first, then apply the given regulation
            TempRegulation defTempReg = null;
            // Checked in this order, so any list containing FIXED_TEMP_OPT defaults to fixed
            // temperature and the layered list gives calculated temperature.
            if (d_bcOptCombo.contains(FIXED_TEMP_OPT)) {
                defTempReg = TempRegulation.defaultFixedTempTR();
            } else if (d_bcOptCombo.contains(CALC_TEMP_OPT)) {
                defTempReg = TempRegulation.defaultCalcTempTR();
            } else if (d_bcOptCombo.contains(NETFLUX_OPT)) {
                defTempReg = TempRegulation.defaultNetHeatFluxTR();
            } else if (d_bcOptCombo.contains(ADIABATIC_OPT)) {
                defTempReg = TempRegulation.defaultAdiabaticTR();
            } else if (d_bcOptCombo.contains(TOTALFLUX_OPT)) {
                defTempReg = TempRegulation.defaultFixedHeatFluxTR();
            } else {
                assert false;
            }

            // Loading the default first makes any field the stored regulation does not set fall
            // back to a default instead of keeping another surface's value.
            forceLoad(defTempReg);

            if (tr == null) {
                return;
            }

            forceLoad(tr);
        }

        /**
         * Logarithmic takes precedence over a user coefficient; the regulation's kind then picks
         * the combo option and fills only that option's fields.
         */
        private void forceLoad(final TempRegulation tr) {
            if (tr.d_logarithmic) {
                d_logHTModelRb.setSelected(true);
            } else if (tr.d_htCoef != null) {
                d_userHTModelRb.setSelected(true);
                d_heatTransCoef.setValue(tr.d_htCoef);
            } else {
                d_defaultHTModelRb.setSelected(true);
            }

            // Selecting an option changes which fields the combo listener enables; adiabatic
            // leaves emissivity to that listener.
            if (tr.isAdiabaticTR()) {
                d_bcOptCombo.setSelectedItem(ADIABATIC_OPT);
            } else if (tr.isNetHeatFluxTR()) {
                d_bcOptCombo.setSelectedItem(NETFLUX_OPT);

                d_netFlux.setValue(tr.d_thermalBCs.d_netHeatFlux);

                d_netRampEditor.loadFunction(tr.d_thermalBCs.d_netFluxRamp);

                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isGrossFluxTR()) {
                d_bcOptCombo.setSelectedItem(TOTALFLUX_OPT);

                d_surfaceTemp.setValue(tr.d_thermalBCs.d_temp);

                d_tempRampEditor.loadFunction(tr.d_thermalBCs.d_tempRamp);

                d_convFlux.setValue(tr.d_thermalBCs.d_convHeatFlux);

                d_convRampEditor.loadFunction(tr.d_thermalBCs.d_convFluxRamp);

                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isCalcTempTR()) {
                d_bcOptCombo.setSelectedItem(CALC_TEMP_OPT);

                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isFixedTempTR()) {
                d_bcOptCombo.setSelectedItem(FIXED_TEMP_OPT);

                d_surfaceTemp.setValue(tr.d_thermalBCs.d_temp);

                d_tempRampEditor.loadFunction(tr.d_thermalBCs.d_tempRamp);

                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            }
        }

        @Override
        public boolean validateData(final boolean showWarn, final boolean allowModify) {

            return super.validateData(showWarn, allowModify);

        }

        /**
         * Builds a regulation from the selected option, reading only that option's fields; the
         * coefficient is passed only for the user model, and the logarithmic flag separately.
         * Returns null when no option matches.
         */
        public TempRegulation saveData() {

            UnitDouble htCoef = null;
            if (d_userHTModelRb.isSelected()) {
                htCoef = d_heatTransCoef.getValue();
            }

            if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                return TempRegulation.newAdiabaticTR(htCoef, d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                return TempRegulation.newFixedTempTR(d_surfaceTemp.getValue(),
                            d_tempRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                            d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(CALC_TEMP_OPT)) {
                return TempRegulation.newCalcTempTR(d_emissivity.getValue(), htCoef,
                            d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                return TempRegulation.newNetHeatFluxTR(d_netFlux.getValue(),
                            d_netRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                            d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
                return TempRegulation.newFixedHeatFluxTR(d_surfaceTemp.getValue(),
                            d_tempRampEditor.saveFunction(), d_convFlux.getValue(),
                            d_convRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                            d_logHTModelRb.isSelected());
            }

            return null;

        }

    }

    /**
     * Extends the empty IPanelConfig marker with a flag for total-mass-flux support.
     */
    private interface IAirflowConfig extends IPanelConfig<AirFlowPanel>
    {
        boolean supportTotalMassFlux();
    }

    /**
     * Edits an AirFlow: a normal rate chosen by four radio buttons (velocity, volume flow, total
     * mass flux, per-species mass flux), tangential velocities, a ramp-up function and a wind
     * profile. It also drives the species panel: the per-species option switches it to mass flux,
     * and load and save move the species table through the rate's specInj except for Exhaust.
     */
    private class AirFlowPanel extends guiPanel
    {
    	private static final long serialVersionUID = -2598076021382714315L;
    	private guiRadioButton d_velRB;
        private guiRadioButton d_volumeFluxRB;
        private guiRadioButton d_massFluxTotalRB;
        private guiRadioButton d_exSpecMassFluxRB;
        private final ValueField<UnitDouble> d_vel;
        private final ValueField<UnitDouble> d_volumeFlux;
        private final ValueField<UnitDouble> d_massFluxTotal;
        private final ValueField<UnitDouble> d_velT;
        private final ValueField<UnitDouble> d_velBT;
        private final ValueField<UnitDouble> d_atmProfOrig;
        private ValueField<Double> d_atmProfExp;
        private guiComboBox  d_windCombo;
        final private ComponentGroup d_windGroup;
        final private TimeFunctionEditor d_RampTimeEditor;
        private IAirflowConfig d_typeConfig;

        public AirFlowPanel()
        {
            setLayout(new GridBagLayout());
            d_velRB    = new guiRadioButton(Intl.intl("Specify Velocity") 	      + ":");
            
            d_vel       = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VELOCITY));
            d_volumeFluxRB    = new guiRadioButton(Intl.intl("Specify Volume Flow")      + ":");
            
            d_volumeFlux      = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VOLUME_FLUX));
            d_massFluxTotalRB = new guiRadioButton(Intl.intl("Specify Total Mass Flux")  + ":");
            
            d_massFluxTotal   = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MLRPUA));
            d_massFluxTotal.setPreferredSize(new Dimension(150, 20));
            d_exSpecMassFluxRB = new guiRadioButton(Intl.intl("Specify Mass Flux of Individual Species"));            
            d_velT  = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VELOCITY));
            d_velBT = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VELOCITY));            
            // Narrowed to 6 columns so both tangential fields fit on one row.
            setColumns(6, d_velT, d_velBT);
            d_RampTimeEditor  = newTimeFuncEditor();
                         
            final guiLabel atmProfExpLab = new guiLabel(Intl.intl("Atmospheric Profile Exponent") + ":");
            // Atmospheric profile exponent defaults to 0.3.
            d_atmProfExp   = ValueFields.doubleFld(new Double(.3));
            final guiLabel atmProfOrigLab = new guiLabel(Intl.intl("Atmospheric Profile Origin")   + ":");
            d_atmProfOrig  = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
            
            // the atmospheric profile fields are only shown for the atmospheric wind profile
            d_windGroup = new ComponentGroup();            
            d_windGroup.add(atmProfExpLab);
            d_windGroup.add(d_atmProfExp);
            d_windGroup.add(atmProfOrigLab);
            d_windGroup.add(d_atmProfOrig);
            d_windGroup.setVisible(false);
            
            final guiLabel windLab = new guiLabel(Intl.intl("Wind Profile") + ":");            
            final String topHatID      = Intl.intl("Top Hat (Default)");
            final String parabolicID   = Intl.intl("Parabolic");
            final String atmosphericID = Intl.intl("Atmospheric");            
            final String[]  windOpts   = new String[] {topHatID, parabolicID, atmosphericID}; 
            d_windCombo  = new guiComboBox(windOpts);
                        
            // Shows the atmospheric fields only when the atmospheric profile is chosen, comparing
            // by equals with its localized label.
            d_windCombo.addItemListener(new ItemListener(){

                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    String choice = e.getItem().toString();
                    if(atmosphericID.equals(choice))
                    {
                        d_windGroup.setVisible(true);
                    }
                    else
                    {
                        d_windGroup.setVisible(false);
                    }
                        
                }});
                        
            int row = 0;
            TitleSeparator velocityTitle = new TitleSeparator(Intl.intl("Normal Flow Rate"));
            GridBagUtil.add(this, velocityTitle,  0,   row++, 10, 1, 12, 12,  6, 0, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_volumeFluxRB,  0,   row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_volumeFlux, 2,   row++, 2, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, d_velRB,        0,   row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_vel,       2,   row++, 2, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxTotalRB, 0,   row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxTotal, 2,   row++, 2, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_exSpecMassFluxRB, 0,   row++, 10, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            guiPanel tanVelPanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(tanVelPanel, d_velT,  0, 0, 1, 1, 0, 0,  0, 12, 2, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(tanVelPanel, d_velBT, 1, 0, 1, 1, 0, 0,  0, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, new guiLabel(Intl.intl("Tangential Velocity:")), 0, row, 2, 1, 0, 12,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, tanVelPanel, 2, row++, 2, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            
            d_RampTimeEditor.addToPanel(this, 0, row++, 0, 12, 6, 12);
            
            
            GridBagUtil.add(this, windLab , 0, row, 1, 1, 0, 12,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_windCombo , 1, row++, 1, 1, 0, 0,  6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, new JSeparator(SwingConstants.HORIZONTAL), 0, row++, 10, 1, 0, 12,  6, 0, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, atmProfExpLab, 0, row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_atmProfExp, 2, row++, 1, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, atmProfOrigLab, 0, row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_atmProfOrig, 2, row++, 1, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
           
            GridBagUtil.addGlue(this);
                        
            ButtonGroup bg = new ButtonGroup();
            bg.add(d_velRB);
            bg.add(d_volumeFluxRB);
            bg.add(d_massFluxTotalRB);
            bg.add(d_exSpecMassFluxRB);
            
            d_velRB.setSelected(true);
            
            LinkStatus.link(d_velRB,    new Component[]{d_vel});
            LinkStatus.link(d_volumeFluxRB, new Component[]{d_volumeFlux});
            LinkStatus.link(d_massFluxTotalRB, new Component[]{d_massFluxTotal});
            
            // Every rate change re-syncs the species panel's injection mode and enables the ramp
            // editor unless per-species mass flux is chosen.
            ActionListener blowerMassFluxListener = new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    updateBlower();
                    updateRampEditorEnabled();
                }};
            
           
           d_volumeFluxRB.addActionListener(blowerMassFluxListener);
           d_velRB.addActionListener(blowerMassFluxListener);
           d_massFluxTotalRB.addActionListener(blowerMassFluxListener);
           d_exSpecMassFluxRB.addActionListener(blowerMassFluxListener);
        }

        
        /**
         * After the inherited and ramp checks, and only when warnings are shown, compares the
         * atmospheric profile origin with the simulation's ground level; a lower origin asks the
         * user, and Cancel fails validation. The comparison runs for every wind profile, not only
         * atmospheric.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if(!super.validateData(showWarn, allowModify))
            {
                return false;
            }
            
            if(!d_RampTimeEditor.validateData(showWarn, allowModify))
            {
                return false;
            }
            
            if(showWarn)
            {
                PyroMod pyMod = EltaBex.getApp().getMediator();
                SimParams sp = pyMod.getSimParams();
                SimParams.Wind w = sp.getWind();
                
                UnitDouble udGroundLevel = w.get(SimParams.Wind.GROUND_LEVEL);
                UnitDouble udZ0          = d_atmProfOrig.getValue();
                // Example: an origin of -1 m with ground level 0 m prompts; OK passes, Cancel
                // returns false, and closing the dialog also passes because only CANCEL_OPTION is
                // tested.
                if(udZ0.compareTo(udGroundLevel) < 0)
                {
                    String msg = Intl.intl(
                            "Warning: Atmospheric profile origin below simulation\nparameter GROUND_LEVEL.");
                    int choice = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Warning"), 
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    if(choice == JOptionPane.CANCEL_OPTION)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        
        /**
         * Hiding the per-species option moves a selection on it back to velocity, so no hidden
         * button stays selected.
         */
        private void enableExSpecMassFlux(boolean enable)
        {
            if(!enable)
            {
                if(d_exSpecMassFluxRB.isSelected())
                {
                    d_velRB.setSelected(true);
                }
            }
            d_exSpecMassFluxRB.setVisible(enable);
        }
        
        /**
         * Supply hides total mass flux and falls back to velocity if it was selected; every other
         * type shows it again.
         */
        public void setSurfaceDescription(String surfType)
        {
            if (SUPPLY.equals(surfType))
            {
                d_massFluxTotalRB.setVisible(false);
                d_massFluxTotal.setVisible(false);
                if (d_massFluxTotalRB.isSelected())
                    d_velRB.setSelected(true);
            }
            else
            {
                d_massFluxTotalRB.setVisible(true);
                d_massFluxTotal.setVisible(true);
            }
        }

        /**
         * Components that are not text fields are skipped.
         */
        private void setColumns(int numCols, Component... components)
        {
            for(Component c : components)
            {
                if(c instanceof JTextField)
                {
                    JTextField tc = (JTextField) c;
                    tc.setColumns(numCols);
                }
            }
        }
        
        /**
         * Only for Supply and General: per-species flux forces the species panel to mass flux
         * only, any other rate to mass fraction only; other types leave the species panel's
         * options untouched.
         */
        public void updateBlower()
        {
            if (d_profileListBox.getSelectedItem().equals(SUPPLY) 
                || d_profileListBox.getSelectedItem().equals(GENERAL)){
                if(d_exSpecMassFluxRB.isSelected()){
                    d_specInjPanel.setInjectionOptions(true, false);
                }else{
                    d_specInjPanel.setInjectionOptions(false, true);
                }
            }
        }
        
        /**
         * Applies the same lower bound to velocity, volume flow and total mass flux.
         */
        private void setVelAboveZeroOnly(boolean velAboveZero)
        {
            setVelAboveZero(d_vel, velAboveZero);
            setVelAboveZero(d_volumeFlux, velAboveZero);
            setVelAboveZero(d_massFluxTotal, velAboveZero);
        }
        
        private void setVelAboveZero(ValueField<UnitDouble> field, boolean velAboveZero)
        {
            // The double cast reaches the UnitDoubleFormat behind the field to get its unit, so
            // the bound is expressed in the field's own unit.
            UnitDoubleFormat prevForm = (UnitDoubleFormat) (Object) field.getFormat();
            Unit u = prevForm.getUnitType().getUnit();
            // keep the entered text while the filter is swapped
            String text = field.getText();
            field.setFilter(velAboveZero 
                    ? UnitDoubleVR.above(0.0, u, true) 
                    : UnitDoubleVR.UNBOUNDED);
            field.setText(text);
            
        }
        
        /**
         * With per-species flux the ramp is disabled, and saveData then stores the default
         * function instead of the editor's.
         */
        public void updateRampEditorEnabled()
        {
            if(d_exSpecMassFluxRB.isSelected())
            {
                d_RampTimeEditor.setEnabled(false);
            }
            else
            {
                d_RampTimeEditor.setEnabled(true);
            }
        }

        /**
         * Resets every field to the values of newly constructed AirFlow parts, selects velocity
         * and the top-hat profile and applies the velocity filter, then applies af when given.
         */
        public void loadData(AirFlow af, boolean velAboveZero)
        {            
            AirFlow defAirFlow = new AirFlow();
            d_volumeFlux.setValue(new AirFlow.VolumeFlux().val);
            // Default tangential velocities come from the default AirFlow's rate, which this cast
            // expects to be a VolumeFlux.
            d_velT.setValue(((AirFlow.VolumeFlux)defAirFlow.d_rate).tanVelU);
            d_velBT.setValue(((AirFlow.VolumeFlux)defAirFlow.d_rate).tanVelV); 
            d_vel.setValue(new AirFlow.NormalVel().val);
            d_massFluxTotal.setValue(new AirFlow.TotalMassFlux().val);            
            d_atmProfExp.setValue(new AirFlow.AtmosphericProf().d_exponent);
            d_atmProfOrig.setValue(new AirFlow.AtmosphericProf().d_origin); 
            d_velRB.setSelected(true);
            // Runs with velocity selected, so for Supply and General the species panel is set to
            // mass fraction.
            updateBlower();
            d_windCombo.setSelectedIndex(0);
            setVelAboveZeroOnly(velAboveZero);
            
            if(af == null)
            {
                return;
            }
                        
             // Any rate class other than the three named ones selects per-species mass flux.
             if(af.d_rate instanceof AirFlow.NormalVel)
            {
                d_velRB.setSelected(true);
                d_vel.setValue(((AirFlow.NormalVel)af.d_rate).val);
            }
            else if(af.d_rate instanceof AirFlow.VolumeFlux)
            {
                d_volumeFluxRB.setSelected(true);
                d_volumeFlux.setValue(((AirFlow.VolumeFlux)af.d_rate).val);
            }
            else if(af.d_rate instanceof AirFlow.TotalMassFlux){
            	d_massFluxTotalRB.setSelected(true);
            	d_massFluxTotal.setValue(((AirFlow.TotalMassFlux)af.d_rate).val);
            }
            else
            {
                d_exSpecMassFluxRB.setSelected(true);                
            }
            
            // Compared by identity with the constant; the rate's species injection is loaded into
            // the shared species panel unless the combo currently shows Exhaust.
            if (d_profileListBox.getSelectedItem() != EXHAUST)
                d_specInjPanel.loadData(af.d_rate.specInj);
            updateRampEditorEnabled();         
            
            d_velT.setValue(af.d_rate.tanVelU);
            d_velBT.setValue(af.d_rate.tanVelV);
            d_RampTimeEditor.loadFunction(af.d_rate.func);            
            
            if(af.d_profile instanceof AirFlow.ParabolicProf)
            {
                d_windCombo.setSelectedIndex(1);
                d_windGroup.setVisible(false);
            }
            else if(af.d_profile instanceof AirFlow.AtmosphericProf)
            {
                d_windCombo.setSelectedIndex(2);
                d_windGroup.setVisible(true);
                
                AirFlow.AtmosphericProf atmProf = (AirFlow.AtmosphericProf)af.d_profile;
                d_atmProfExp.setValue(atmProf.d_exponent);
                d_atmProfOrig.setValue(atmProf.d_origin);
            }
            else
            {
                d_windCombo.setSelectedIndex(0);
                d_windGroup.setVisible(false);
            }          
        }
        
        /**
         * domain is not read here; preview passes null and commit passes the mediator.
         */
        public AirFlow saveData(PyroMod domain)
        {
            SpecInjList specInj = null;
            // Exhaust saves no species injection in its rate.
            if (d_profileListBox.getSelectedItem() != EXHAUST)
                specInj = d_specInjPanel.saveData();
            final TimeFunction rateRampup;
            // A disabled ramp editor, which happens for per-species flux, saves the default
            // function.
            if(d_RampTimeEditor.isEnabled())
            {
                rateRampup = d_RampTimeEditor.saveFunction();
            }
            else
            {
                rateRampup = TimeFunction.newDefault();
            }
            UnitDouble tanVelU = d_velT.getValue();
            UnitDouble tanVelV = d_velBT.getValue();
            
            final AirFlow.Rate rate;
            if(d_velRB.isSelected())
            {
                rate = new AirFlow.NormalVel(d_vel.getValue(), tanVelU, tanVelV, rateRampup, specInj);
            }
            else if(d_volumeFluxRB.isSelected())
            {
                rate = new AirFlow.VolumeFlux(d_volumeFlux.getValue(), tanVelU, tanVelV, rateRampup, specInj);
            }
            else if(d_massFluxTotalRB.isSelected()){
            	rate = new AirFlow.TotalMassFlux(d_massFluxTotal.getValue(), tanVelU, tanVelV, rateRampup, specInj);
            }
            else
            {
                rate = new AirFlow.ExSpecMassFlux(tanVelU, tanVelV, rateRampup, specInj);
            }
            
            final AirFlow.IProfile profile;
            // The profile is chosen by index: 1 parabolic, 2 atmospheric with exponent and origin,
            // anything else top hat.
            int index = d_windCombo.getSelectedIndex();
            if(index == 1)
            {
                profile = new AirFlow.ParabolicProf();
            }
            else if(index == 2)
            {
                profile = new AirFlow.AtmosphericProf(d_atmProfExp.getValue().doubleValue(), 
                        d_atmProfOrig.getValue());
            }
            else
            {
                profile = new AirFlow.TopHatProf();
            }            
            return new AirFlow(rate, profile); 
            
        }
    }

   /**
    * Edits a layered surface's reaction: governed by material, or manually with a heat release, an
    * ignition mode (immediate or at a temperature) and an optional heat of vaporization. It also
    * holds the burn-away checkbox, whose value is read separately through burnAway.
    */
   private class ReactionPanel extends guiPanel {
      /**
       */
      private static final long serialVersionUID = -4713295931358534790L;

      public ReactionPanel() {
         super();

         setLayout(new GridBagLayout());

         d_matRB = new guiRadioButton(Intl.intl("Governed by Material"));
         d_manualRB = new guiRadioButton(Intl.intl("Governed Manually"));

         final TitleSeparator ignitionLab = new TitleSeparator(
               Intl.intl("Ignition"));

         d_burnImRB = new guiRadioButton(Intl.intl("Burn Immediately"));
         d_igniteAtRB = new guiRadioButton(Intl.intl("Ignite at") + ":");
         d_igniteAt = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));

         d_hovCB = new guiCheckBox(Intl.intl("Heat of Vaporization") + ":");
         d_hov = ValueFields
               .udFld(UnitSystem.getSource(UnitSystem.HEAT_OF_VAPORIZATION));
         d_hrReactionPanel = new HRPanel(Intl.intl("Heat Release"));

         d_burnAwayCB = new guiCheckBox(
               Intl.intl("Allow obstruction to burn away"));

         final guiPanel extraPanel = new guiPanel();
         extraPanel.setLayout(new GridBagLayout());

         int row = 0;
         GridBagUtil.add(this, d_matRB, 0, row++, 1, 1,
               12, 12, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_manualRB, 0, row++, 1, 1,
               0, 12, 0, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_hrReactionPanel, 0, row++, 0, 1,
               0, 30, 0, 12, 1, 1.0, 0.0);

         int row2 = 0;
         GridBagUtil.add(extraPanel, ignitionLab, 0, row2++, 0, 1,
               6, 12, 6, 12, 2, 1.0, 0.0, 17);
         GridBagUtil.add(extraPanel, d_burnImRB, 0, row2++, 1, 1,
               0, 30, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(extraPanel, d_igniteAtRB, 0, row2, 1, 1,
               0, 30, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil
               .add(extraPanel, d_igniteAt, 1, row2++, 1, 1,
                     0, 0, 6, 12, 2, 0.0, 0.0, 17);
         GridBagUtil.add(extraPanel, d_hovCB, 0, row2, 1, 1,
               0, 12, 6, 52, 0, 0.0, 0.0, 17);
         GridBagUtil.add(extraPanel, d_hov, 1, row2++, 1, 1,
               0, 0, 6, 12, 2, 0.0, 0.0, 17);

         GridBagUtil.addGlue(extraPanel);
         GridBagUtil.add(this, extraPanel, 0, row++, 0, 1,
               -6, 30, 6, 12, 1, 1.0, 0.0);
         GridBagUtil.add(this, d_burnAwayCB, 0, row++, 4, 1,
               0, 12, 12, 12, 0, 0.0, 0.0);
         GridBagUtil.addGlue(this);

         ButtonGroup group = new ButtonGroup();
         group.add(d_matRB);
         group.add(d_manualRB);
         d_matRB.setSelected(true);

         group = new ButtonGroup();
         group.add(d_burnImRB);
         group.add(d_igniteAtRB);
         d_burnImRB.setSelected(true);

         // The manual button controls both the heat-release editor and the ignition panel; the
         // ignition field follows its radio button, the heat-of-vaporization field its checkbox.
         LinkStatus.link(d_manualRB, new Component[] { d_hrReactionPanel });
         LinkStatus.link(d_manualRB, new Component[] { extraPanel });
         LinkStatus.link(d_igniteAtRB, new Component[] { d_igniteAt });
         LinkStatus.link(d_hovCB, new Component[] { d_hov });
      }

      /**
       * Resets to material-governed with the default ignition temperature and heat of
       * vaporization, applies burnAway in every case, then for a reaction selects material or
       * manual and loads its parts.
       */
      public void loadData(Fuel.IReaction reac, boolean burnAway) {
         d_hrReactionPanel.loadData(null);
         d_matRB.setSelected(true);
         d_burnImRB.setSelected(true);
         d_igniteAt.setValue(new Fuel.ManualReac.TemperatureIgnite().d_temperature);
         d_hov.setValue(new Fuel.ManualReac().d_heatOfVap);
         d_burnAwayCB.setSelected(burnAway);

         if (reac == null) {
            return;
         }

         if (reac instanceof Fuel.MaterialReac) {
            d_matRB.setSelected(true);
            // A material reaction still fills the disabled heat-release editor with a manual
            // reaction's default, so switching to manual starts from that default.
            d_hrReactionPanel.loadData(new Fuel.ManualReac().d_heatRelease);
            d_burnImRB.setSelected(true);
         } else {
            // Any reaction that is not MaterialReac is cast to ManualReac.
            final Fuel.ManualReac mr = (Fuel.ManualReac) reac;
            d_manualRB.setSelected(true);
            d_hrReactionPanel.loadData(mr.d_heatRelease);

            if (mr.d_ignition instanceof Fuel.ManualReac.ImmediateIgnite) {
               d_burnImRB.setSelected(true);
            } else {
               d_igniteAtRB.setSelected(true);
               d_igniteAt
                     .setValue(((Fuel.ManualReac.TemperatureIgnite) mr.d_ignition).d_temperature);
            }

            if (mr.d_heatOfVap != null) {
               d_hovCB.setSelected(true);
               d_hov.setValue(mr.d_heatOfVap);
            } else {
               d_hovCB.setSelected(false);
            }
         }
      }

      /**
       * Material-governed saves a new MaterialReac with no values; manual saves heat release,
       * optional heat of vaporization and the chosen ignition.
       */
      public Fuel.IReaction saveData() {
         if (d_matRB.isSelected()) {
            return new Fuel.MaterialReac();
         } else {
            UnitDouble hov;

            if (d_hovCB.isSelected()) {
               hov = d_hov.getValue();
            } else {
               hov = null;
            }

            if (d_burnImRB.isSelected()) {
               return new Fuel.ManualReac(d_hrReactionPanel.saveData(), hov,
                     new Fuel.ManualReac.ImmediateIgnite());
            } else {
               return new Fuel.ManualReac(d_hrReactionPanel.saveData(), hov,
                     new Fuel.ManualReac.TemperatureIgnite(
                           d_igniteAt.getValue()));
            }
         }
      }

      public boolean burnAway() {
         return d_burnAwayCB.isSelected();
      }

      public void allowBurnAway(boolean allow) {
         d_burnAwayCB.setVisible(allow);
      }

      @Override
      public boolean validateData(boolean showWarn, boolean allowModify) {
         if (!super.validateData(showWarn, allowModify)) {
            // there is a problem with the panel itself
            return false;
         }

         // Ignition at 5000 K or above is rejected, for example 5000 K fails and 4999 K passes;
         // validation fails even when no message is shown.
         if (d_igniteAtRB.isSelected()
               && d_igniteAt.getValue()
                     .ge(new UnitDouble(5000.0, SI.KELVIN), 0.0)) {
            if (showWarn) {
               JOptionPane
                     .showMessageDialog(
                           EltaBex.getApp().getActiveFrame(),
                           Intl.intl("FDS treats an ignition temperature >= 5000 K (4726.85 \u2103) equivalent to the Burn Immediately option.\n"
                                 + "On the Reaction tab, decrease the ignition temperature under 5000 K, or select the Burn Immediately option."),
                           Intl.intl("The ignition temperature is too high"),
                           JOptionPane.OK_OPTION);
            }
            return false;
         }

         return true;
      }

      private guiRadioButton d_matRB;
      private guiRadioButton d_manualRB;
      private guiRadioButton d_burnImRB;
      private guiRadioButton d_igniteAtRB;
      private ValueField<UnitDouble> d_igniteAt;
      private ValueField<UnitDouble> d_hov;
      private guiCheckBox d_hovCB;
      private HRPanel d_hrReactionPanel;
      private guiCheckBox d_burnAwayCB;
   }

   /**
    * Geometry for layered surfaces: default, cartesian (length, width), spherical or cylindrical
    * (inner radius, optional length). Thickness is not entered here; a label shows the total
    * thickness or radius computed from the layer table plus any inner radius, and switching
    * geometry copies shared measurements between cards.
    */
   private class GeomPanelLayered extends guiPanel {
      /** @serial */
      private static final long serialVersionUID = -6304593908868597087L;

      protected final guiComboBox d_geomCombo; // the combo box that lists all
                                               // the geometries
      protected final CardLayout d_cards;
      protected final guiPanel d_cardPanel;
      protected final guiPanel d_defaultCard, d_cartesianCard, d_sphereCard,
            d_cylinderCard;
      private String d_selected; // name of the card that was last selected
      protected guiLabel d_thickLbl; // label that displays the thickness of the
                                     // part

      public GeomPanelLayered() {
         setLayout(new GridBagLayout());

         d_geomCombo = new guiComboBox(new Object[] {
               IGeometry.DEFAULT.getName(), IGeometry.CARTESIAN.getName(),
               IGeometry.SPHERICAL.getName(), IGeometry.CYLINDRICAL.getName() });

         d_thickLbl = new guiLabel();
         d_thickLbl.setFont(getFont().deriveFont(Font.ITALIC));

         d_defaultCard = new guiPanel();
         d_cartesianCard = new CartesianOptionPanel();
         d_sphereCard = new SphereOptionPanel();
         d_cylinderCard = new CylinderOptionPanel();

         d_cards = new CardLayout();
         d_cardPanel = new guiPanel(d_cards);

         // On each item event: show the matching card, copy shared values from the previously
         // selected card, then refresh the label.
         d_geomCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
               d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
               updateCardData();
               updateThicknessLbl();
            }
         });

         d_selected = IGeometry.DEFAULT.getName();
         d_geomCombo.setSelectedItem(d_selected);

         d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
         d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
         d_cardPanel.add(d_sphereCard, IGeometry.SPHERICAL.getName());
         d_cardPanel.add(d_cylinderCard, IGeometry.CYLINDRICAL.getName());

         final GridBagHelper gbh = new GridBagHelper(this, true);
         gbh.addRow(new Object[] {
               new guiLabel(Intl.intl("Geometry:")), d_geomCombo });
         gbh.addFilledRow(new guiSeparator());

         GridBagUtil.add(this, d_cardPanel, 0, 1, 2, 3,
               12, 30, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_thickLbl, 0, 4, 2, 1,
               0, 30, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.addGlue(this);
      }

      /**
       * Copies values from the card named in d_selected to the other cards, then records the
       * current selection. Example: leaving cylindrical with a constant length copies that length
       * to the cartesian card and the inner radius to the sphere card; a non-constant length is
       * not copied.
       */
      public void updateCardData() {
         if (d_selected.equals(IGeometry.CARTESIAN.getName())) {
            // move the card's length measurement to the cylindrical card
            final IGeometry cart = ((CartesianOptionPanel) d_cartesianCard)
                  .getGeometry();
            // The cartesian card's getGeometry always builds an IGeometry.Cartesian, so this cast
            // holds.
            final UnitDouble length = ((IGeometry.Cartesian) cart).length;
            ((CylinderOptionPanel) d_cylinderCard).setLength(length);
         } else if (d_selected.equals(IGeometry.SPHERICAL.getName())) {
            // move the sphere card's inner radius to the cylinder card
            final IGeometry sphere = ((SphereOptionPanel) d_sphereCard)
                  .getGeometry();
            final UnitDouble innerRad = ((IGeometry.Spherical) sphere).innerRadius;
            ((CylinderOptionPanel) d_cylinderCard).setInnerRadius(innerRad);
         } else if (d_selected.equals(IGeometry.CYLINDRICAL.getName())) {
            final IGeometry cylinder = ((CylinderOptionPanel) d_cylinderCard)
                  .getGeometry();
            final UnitDouble innerRad = ((IGeometry.Cylindrical) cylinder).innerRadius;
            final Variant lengthVar = ((IGeometry.Cylindrical) cylinder).lengthVar;
            // move the cylinder card's length measurement to the cartesian card
            if (lengthVar.isConstant()) {
               ((CartesianOptionPanel) d_cartesianCard)
                     .setLength((UnitDouble) lengthVar.val);
            }
            // move the cylinder's innerRadius to the sphere card
            ((SphereOptionPanel) d_sphereCard).setInnerRadius(innerRad);
         }
         d_selected = (String) d_geomCombo.getSelectedItem();
      }

      /**
       * Default geometry shows nothing. With a valid layer table, layer thicknesses are summed
       * from 0 in the current length unit: cartesian shows the sum as half-thickness, spherical
       * and cylindrical add the inner radius when set. Example: layers of 0.01 and 0.02 with inner
       * radius 0.1 on a cylinder give a total radius of 0.130. With an invalid table, cartesian
       * shows zero and the round shapes show the inner radius alone.
       */
      public void updateThicknessLbl() {
         UnitDouble totalThickness = new UnitDouble(0.0,
               d_currentUS.getLengthUnit());
         // Three decimals with grouping separators.
         final NumberFormat nf = new DecimalFormat("#,###,###,##0.000");

         if (d_geomCombo.getSelectedItem().equals(
               IGeometry.DEFAULT.getName())) {
            d_thickLbl.setText("");
         } else if (d_layersPanel.validateData(false, false)) {
            final Pair<List<SurfComposition.SurfLayer>, Double> layerInfo = d_layersPanel
                  .layerData();
            for (final SurfComposition.SurfLayer layer : layerInfo.v1) {
               totalThickness = totalThickness.add(layer.d_thickness);
            }

            if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.CARTESIAN.getName())) {
               d_thickLbl.setText(String.format(
                     Intl.intl("Total Half-Thickness: %s"),
                     totalThickness.format(nf)));
            } else if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.SPHERICAL.getName())) {
               final IGeometry.Spherical geom = (IGeometry.Spherical) ((SphereOptionPanel) d_sphereCard)
                     .getGeometry();
               if (geom.innerRadius != null) {
                  totalThickness = totalThickness.add(geom.innerRadius);
               }
               d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"),
                     totalThickness.format(nf)));
            } else if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.CYLINDRICAL.getName())) {
               final IGeometry.Cylindrical geom = (IGeometry.Cylindrical) ((CylinderOptionPanel) d_cylinderCard)
                     .getGeometry();
               if (geom.innerRadius != null) {
                  totalThickness = totalThickness.add(geom.innerRadius);
               }
               d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"),
                     totalThickness.format(nf)));
            }
         } else {
            if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.CARTESIAN.getName())) {
               d_thickLbl.setText(String.format(
                     Intl.intl("Total Thickness: %s"),
                     totalThickness.format(nf)));
            } else if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.SPHERICAL.getName())) {
               final IGeometry.Spherical geom = (IGeometry.Spherical) ((SphereOptionPanel) d_sphereCard)
                     .getGeometry();
               d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"),
                     geom.innerRadius.format(nf)));
            } else if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.CYLINDRICAL.getName())) {
               final IGeometry.Cylindrical geom = (IGeometry.Cylindrical) ((CylinderOptionPanel) d_cylinderCard)
                     .getGeometry();
               d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"),
                     geom.innerRadius.format(nf)));
            }
         }
         repaint();
      }

      /**
       * Loads the default geometry first, then the given one; null keeps the default.
       */
      public void loadData(final IGeometry geom) {
         final IGeometry defGeom = IGeometry.DEFAULT;
         forceLoad(defGeom);

         if (geom == null) {
            return;
         }

         forceLoad(geom);
      }

      /**
       * d_selected is set before the combo, so the copy done by the item listener starts from the
       * card being loaded rather than the card being left.
       */
      private void forceLoad(final IGeometry geom) {
         if (geom instanceof IGeometry.Cartesian) {
            d_selected = IGeometry.CARTESIAN.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((CartesianOptionPanel) d_cartesianCard)
                  .loadGeometry((IGeometry.Cartesian) geom);
         } else if (geom instanceof IGeometry.Cylindrical) {
            d_selected = IGeometry.CYLINDRICAL.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((CylinderOptionPanel) d_cylinderCard)
                  .loadGeometry((IGeometry.Cylindrical) geom);
         } else if (geom instanceof IGeometry.Spherical) {
            d_selected = IGeometry.SPHERICAL.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((SphereOptionPanel) d_sphereCard)
                  .loadGeometry((IGeometry.Spherical) geom);
         } else { // default
            d_selected = IGeometry.DEFAULT.getName();
            d_geomCombo.setSelectedItem(d_selected);
         }
      }

      @Override
      public boolean validateData(final boolean showWarn,
            final boolean allowModify) {
         return super.validateData(showWarn, allowModify);
      }

      /**
       * Each shape is built from its card's current fields; anything else gives the default
       * geometry.
       */
      public IGeometry saveData() {
         if (d_geomCombo.getSelectedItem().equals(
               IGeometry.CARTESIAN.getName())) {
            return ((CartesianOptionPanel) d_cartesianCard).getGeometry();
         }
         if (d_geomCombo.getSelectedItem().equals(
               IGeometry.CYLINDRICAL.getName())) {
            return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
         }
         if (d_geomCombo.getSelectedItem()
               .equals(IGeometry.SPHERICAL.getName())) {
            return ((SphereOptionPanel) d_sphereCard).getGeometry();
         }
         // fall back case
         return IGeometry.DEFAULT;
      }

      // displays the length and width of the shell
      private class CartesianOptionPanel extends guiPanel {
         /**
          */
         private static final long serialVersionUID = 579132339706118256L;

         /**
          * Field initializers below run before this constructor body, so d_length and d_width
          * already exist here.
          */
         public CartesianOptionPanel() {
            super(new GridBagLayout());

            final GridBagHelper gbh = new GridBagHelper(this, false);

            // labels and value fields for the length and width
            gbh.addRow(new Object[] { new guiLabel(Intl.intl("Length:")),
                  d_length });
            gbh.addRow(new Object[] { new guiLabel(Intl.intl("Width:")),
                  d_width });
            gbh.finalizeRows();
         }

         // retrieves length and width
         public IGeometry getGeometry() {
            // Built from length and width only; the thickness comes from the layers.
            return new IGeometry.Cartesian(d_length.getValue(),
                  d_width.getValue());
         }

         // sets the length and width
         public void loadGeometry(final IGeometry.Cartesian geom) {
            d_length.setValue(geom.length);
            d_width.setValue(geom.width);
         }

         // sets the length of the shell
         public void setLength(final UnitDouble length) {
            d_length.setValue(length);
         }

         private ValueField<UnitDouble> d_length = ValueFields
               .udFld(UnitSystem.getSource(UnitSystem.LENGTH));
         private ValueField<UnitDouble> d_width = ValueFields
               .udFld(UnitSystem.getSource(UnitSystem.LENGTH));
      }

      // displays the inner radius of the shell
      private class SphereOptionPanel extends guiPanel {
         /**
          */
         private static final long serialVersionUID = -6509577654014076105L;

         public SphereOptionPanel() {
            super(new GridBagLayout());

            // Leaving the inner radius field refreshes the outer panel's thickness label.
            d_innerRadius.addFocusListener(new FocusListener() {
               @Override
               public void focusGained(final FocusEvent e) {
               }

               // if the focus is lost, then the thickness needs to be updated
               @SuppressWarnings("synthetic-access")
               @Override
               public void focusLost(final FocusEvent e) {
                  d_GeomPanelLayered.updateThicknessLbl();
               }
            });

            final GridBagHelper gbh = new GridBagHelper(this, false);

            // create a value field for the shell's inner radius
            gbh.addRow(new Object[] {
                  new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius });
            gbh.finalizeRows();
         }

         // builds a spherical geometry from the inner radius
         public IGeometry getGeometry() {
            // The radius argument is null; a layered shell sets only its inner radius.
            return new IGeometry.Spherical(
                  d_innerRadius.getValue(), null);
         }

         // sets the spherical shell's inner radius
         public void loadGeometry(final IGeometry.Spherical geom) {
            d_innerRadius.setValue(geom.innerRadius);
         }

         // changes only the inner radius because thickness is calculated and
         // can not be set directly
         public void setInnerRadius(final UnitDouble rad) {
            d_innerRadius.setValue(rad);
         }

         private ValueField<UnitDouble> d_innerRadius = ValueFields
               .udFld(UnitSystem.getSource(UnitSystem.LENGTH));
      }

      // displays the inner radius and length of the shell
      private class CylinderOptionPanel extends guiPanel {
         /**
          */
         private static final long serialVersionUID = 6780542549225340270L;

         public CylinderOptionPanel() {
            super(new GridBagLayout());

            d_innerRadius.addFocusListener(new FocusListener() {
               @Override
               public void focusGained(final FocusEvent e) {
               }

               // if the innerRadius field loses focus, the thickness
               // totalThickness needs to be updated
               @SuppressWarnings("synthetic-access")
               @Override
               public void focusLost(final FocusEvent e) {
                  d_GeomPanelLayered.updateThicknessLbl();
               }
            });

            // create a value field and label for the cylinder's length
            d_length = ValueFields
                  .udFld(UnitSystem.getSource(UnitSystem.LENGTH));
            // The length field is enabled only while this checkbox is checked.
            d_lengthCB = new guiCheckBox(Intl.intl("Length"));
            LinkStatus.link(d_lengthCB, new Component[] { d_length });

            final GridBagHelper gbh = new GridBagHelper(this, false);

            // create a value field and label for the inner radius
            gbh.addRow(new Object[] {
                  new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius });
            gbh.addRow(new Object[] { d_lengthCB, d_length });
            gbh.finalizeRows();
         }

         // Retrieves values for inner radius and length
         public IGeometry getGeometry() {
            return new IGeometry.Cylindrical(
                  d_innerRadius.getValue(), null, getLength());
         }

         // finds the cylinder's length measurement
         private Variant getLength() {
            // An unchecked length saves the default variant instead of a value.
            return d_lengthCB.isSelected() ? Variant
                  .constant(d_length.getValue()) : Variant.DEFAULT;
         }

         // sets the cylinder's inner radius and length
         public void loadGeometry(final IGeometry.Cylindrical geom) {
            d_innerRadius.setValue(geom.innerRadius);

            // A default length unchecks the box and leaves the field's last value; otherwise the
            // variant's value is loaded through a raw cast because val is untyped.
            if (geom.lengthVar.isDefault()) {
               d_lengthCB.setSelected(false);
            } else {
               d_lengthCB.setSelected(true);
               ((ValueField) d_length)
                     .setValue(geom.lengthVar.val);
            }
         }

         // changes only the inner radius because thickness is calculated and
         // can not be set directly
         public void setInnerRadius(final UnitDouble rad) {
            d_innerRadius.setValue(rad);
         }

         // allows the length of the cylinder to be changed
         public void setLength(final UnitDouble length) {
            d_length.setValue(length);
         }

         private ValueField<UnitDouble> d_innerRadius = ValueFields
               .udFld(UnitSystem.getSource(UnitSystem.LENGTH));
         private ValueField<UnitDouble> d_length;
         private guiCheckBox d_lengthCB;
      }
   }

    /**
     * Geometry for non-layered surfaces: default, cartesian (length, width, half-thickness),
     * spherical (radius) or cylindrical (radius, optional length). Unlike the layered variant it
     * copies nothing between cards and shows no computed thickness.
     */
    private class GeomPanel extends guiPanel {

        private static final long serialVersionUID = -4216547888912977493L;

        protected final guiComboBox d_geomCombo;
        protected final CardLayout d_cards;
        protected final guiPanel d_cardPanel;
        protected final guiPanel d_defaultCard;
        protected final guiPanel d_cartesianCard;
        protected final guiPanel d_sphereCard;
        protected final guiPanel d_cylinderCard;

        public GeomPanel() {
            setLayout(new GridBagLayout());

            d_geomCombo = new guiComboBox(new Object[]{IGeometry.DEFAULT.getName(),
                                                       IGeometry.CARTESIAN.getName(),
                                                       IGeometry.SPHERICAL.getName(),
                                                       IGeometry.CYLINDRICAL.getName()});

            d_defaultCard = new guiPanel();
            d_cartesianCard = new CartesianOptionPanel();
            d_sphereCard = new SphereOptionPanel();
            d_cylinderCard = new CylinderOptionPanel();

            d_cards = new CardLayout();
            d_cardPanel = new guiPanel(d_cards);

            // Only switches the visible card.
            d_geomCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
                }
            });

            d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
            d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
            d_cardPanel.add(d_sphereCard, IGeometry.SPHERICAL.getName());
            d_cardPanel.add(d_cylinderCard, IGeometry.CYLINDRICAL.getName());

            GridBagHelper gbh = new GridBagHelper(this, true);
            gbh.addRow(new Object[]{new guiLabel(Intl.intl("Geometry:")), d_geomCombo});
            gbh.addFilledRow(new guiSeparator());

            GridBagUtil.add(this, d_cardPanel, 0, 2, 2, 3, 12, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        public void loadData(IGeometry geom) {
            // reset to the default geometry before loading the given one
            IGeometry defGeom = IGeometry.DEFAULT;
            forceLoad(defGeom);

            if (geom == null)
                return;

            forceLoad(geom);
        }

        private void forceLoad(IGeometry geom) {
            if (geom instanceof IGeometry.Cartesian) {
                d_geomCombo.setSelectedItem(IGeometry.CARTESIAN.getName());
                ((CartesianOptionPanel) d_cartesianCard).loadGeometry((IGeometry.Cartesian) geom);
            } else if (geom instanceof IGeometry.Cylindrical) {
                d_geomCombo.setSelectedItem(IGeometry.CYLINDRICAL.getName());
                ((CylinderOptionPanel) d_cylinderCard).loadGeometry((IGeometry.Cylindrical) geom);
            } else if (geom instanceof IGeometry.Spherical) {
                d_geomCombo.setSelectedItem(IGeometry.SPHERICAL.getName());
                ((SphereOptionPanel) d_sphereCard).loadGeometry((IGeometry.Spherical) geom);
            } else {
                d_geomCombo.setSelectedItem(IGeometry.DEFAULT.getName());
            }
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            return super.validateData(showWarn, allowModify);
        }

        public IGeometry saveData() {
            if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName()))
                return ((CartesianOptionPanel) d_cartesianCard).getGeometry();

            if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName()))
                return ((CylinderOptionPanel) d_cylinderCard).getGeometry();

            if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName()))
                return ((SphereOptionPanel) d_sphereCard).getGeometry();

            return IGeometry.DEFAULT;
        }

        private class CartesianOptionPanel extends guiPanel {

            private static final long serialVersionUID = -2887564389888201359L;

            private ValueField<UnitDouble> d_length = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
            private ValueField<UnitDouble> d_width = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
            private ValueField<UnitDouble> d_thickness = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));

            public CartesianOptionPanel() {
                super(new GridBagLayout());

                GridBagHelper gbh = new GridBagHelper(this, false);
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Length:")), d_length});
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Width:")), d_width});
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Half-Thickness:")), d_thickness});
                gbh.finalizeRows();
            }

            public IGeometry getGeometry() {
                return new IGeometry.Cartesian(d_length.getValue(),
                                               d_width.getValue(),
                                               d_thickness.getValue());
            }

            public void loadGeometry(IGeometry.Cartesian geom) {
                d_length.setValue(geom.length);
                d_width.setValue(geom.width);
                d_thickness.setValue(geom.thickness);
            }
        }

        private class SphereOptionPanel extends guiPanel {

            private static final long serialVersionUID = 6001552169751128600L;

            private ValueField<UnitDouble> d_radius = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));

            public SphereOptionPanel() {
                super(new GridBagLayout());

                GridBagHelper gbh = new GridBagHelper(this, false);
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Radius:")), d_radius});
                gbh.finalizeRows();
            }

            public IGeometry getGeometry() {
                // The inner radius is null; only the radius is set.
                return new IGeometry.Spherical(null, d_radius.getValue());
            }

            public void loadGeometry(IGeometry.Spherical geom) {
                d_radius.setValue(geom.radius);
            }
        }

        private class CylinderOptionPanel extends guiPanel {

            private static final long serialVersionUID = 80517855847721380L;

            private ValueField<UnitDouble> d_radius = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
            private ValueField<UnitDouble> d_length = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
            private guiCheckBox d_lengthCB = new guiCheckBox(Intl.intl("Length:"));

            public CylinderOptionPanel() {
                super(new GridBagLayout());

                LinkStatus.link(d_lengthCB, new Component[]{d_length});

                GridBagHelper gbh = new GridBagHelper(this, false);
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Radius:")), d_radius});
                gbh.addRow(new Object[]{d_lengthCB, d_length});
                gbh.finalizeRows();
            }

            public IGeometry getGeometry() {
                // The inner radius is null; radius and the optional length are set.
                return new IGeometry.Cylindrical(null, d_radius.getValue(), getLength());
            }

            private Variant getLength() {
                return d_lengthCB.isSelected() ? Variant.constant(d_length.getValue()) : Variant.DEFAULT;
            }

            public void loadGeometry(IGeometry.Cylindrical geom) {
                d_radius.setValue(geom.radius);

                if (geom.lengthVar.isDefault()) {
                    d_lengthCB.setSelected(false);
                } else {
                    d_lengthCB.setSelected(true);
                    ((ValueField) d_length).setValue(geom.lengthVar.val);
                }
            }
        }
    }

    /**
     * Wraps a zone-path selector that cannot be switched off for the Air Leak type; save always
     * builds a LeakSurfDesc from the chosen pair, whose zones may be null.
     */
    private static class LeakPanel extends guiPanel {

        private static final long serialVersionUID = -4136467863673605251L;
        
        private final ZonePathPanel d_leakPath;
        
        public LeakPanel() {
            super(new GridBagLayout());
            
            d_leakPath = new ZonePathPanel(Intl.intl("Leak Path:"), false);
            
            GridBagUtil.add(this, d_leakPath, 0, 0, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }
        
        public void loadData(LeakSurfDesc desc) {
            if (desc == null) {
                d_leakPath.loadData(null);
                return;
            }
            d_leakPath.loadData(desc.d_leak);
        }
         
        public LeakSurfDesc save(){
        	return new LeakSurfDesc(d_leakPath.saveData());
        }
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;

            // Adds the leakage-area check, which may ask the user to confirm.
            if (!d_leakPath.validateLeakage(showWarn, allowModify))
                return false;

            return true;
        }
        
    }

    /**
     * Two zone combos joined by a <-> label. With disableable true the label is a checkbox that
     * enables the combos and decides whether a path exists; otherwise it is plain text and a path
     * is always saved.
     */
    private static class ZonePathPanel extends guiPanel {

        private static final long serialVersionUID = 8086116205197119986L;

        private final ZoneComboBox d_zone1;
        private final ZoneComboBox d_zone2;
        private final Component d_label;

        public ZonePathPanel(String label, boolean disableable) {
            super(new GridBagLayout());

            ZoneMgr zones = EltaBex.getApp().getMediator().getZoneMgr();
            d_zone1 = new ZoneComboBox(zones);
            d_zone2 = new ZoneComboBox(zones);

            d_label = (disableable ? new guiCheckBox(label) : new guiLabel(label));
            guiLabel connectorLbl = new guiLabel("<->");
            if (disableable) 
            	LinkStatus.link((guiCheckBox) d_label, new Component[] {d_zone1, d_zone2, connectorLbl});

            GridBagUtil.add(this, d_label, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_zone1, 1, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, connectorLbl, 2, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_zone2, 3, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }

        public void loadData(ZonePath path) {
            // The checkbox mirrors whether a path was given; null clears both combos.
            if (d_label instanceof guiCheckBox) 
            	((guiCheckBox) d_label).setSelected(path != null);

            if (path == null) {
                d_zone1.setSelectedIndex(-1);
                d_zone2.setSelectedIndex(-1);
                return;
            }

            // The first two zones of the path fill the two combos.
            Zone[] zones = path.getZones();
            d_zone1.setSelectedItem(zones[0]);
            d_zone2.setSelectedItem(zones[1]);
        }

        /**
         * An unchecked checkbox saves null; otherwise the pair is saved even when a combo is
         * empty.
         */
        public ZonePath saveData() {
            if (d_label instanceof guiCheckBox && ((guiCheckBox) d_label).isSelected() == false)
                return null;

            return new ZonePath(d_zone1.getSelectedItem(), d_zone2.getSelectedItem());
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;

            // Passes when disabled, unchecked or with either zone unset; it fails only when both
            // combos name the same zone, showing an error dialog if showWarn is set.
            if (isEnabled() == false || (d_label instanceof guiCheckBox && ((guiCheckBox) d_label).isSelected() == false))
                return true; // we aren't enabled so we don't matter

            Zone zone1 = d_zone1.getSelectedItem();
            Zone zone2 = d_zone2.getSelectedItem();

            if (zone1 == null || zone2 == null)
                return true;

            if (zone1 != zone2)
                return true;

            if (showWarn)
                JOptionPane.showMessageDialog(EltaBex.getApp().getActiveFrame(),
                                              Intl.intl("The selected zones must be different."),
                                              Intl.intl("Invalid Zones"),
                                              JOptionPane.ERROR_MESSAGE);
            return false;
        }

        /**
         * Checks for a leak between the two zones only when warnings are shown; if none exists the
         * user must confirm with Yes or the check fails. Silent validation always passes this
         * check.
         */
        public boolean validateLeakage(boolean showWarn, boolean allowModify) {
            ZonePath path = saveData();
            if (path == null)
                return true; // we aren't enabled so we don't matter

            Zone[] zones = path.getZones();
            Zone zone1 = zones[0];
            Zone zone2 = zones[1];

            if (zone1 == null || zone2 == null)
                return true;

            if (showWarn == false)
                return true;

            Leak leak = LeakUtil.getLeak(EltaBex.getApp().getMediator(), zone1, zone2);
            if (leak == null) {
                int sel = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(),
                                                        String.format(Intl.intl("No leakage area has been specified between zones %1$s and %2$s.\n"
                                                                                + "Would you still like to save this leakage path?"),
                                                                      zone1.getName(),
                                                                      zone2.getName()),
                                                        Intl.intl("Warning"),
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.WARNING_MESSAGE);

                if (sel != JOptionPane.YES_OPTION)
                    return false;
            }

            return true;
        }

    }

    /**
     * Extra layered-surface properties: an optional leak path, the initial internal temperature
     * variant and the backing (air gap with temperature and ramp, exposed or insulated).
     */
    private class LayersPropPanel extends guiPanel {

        private static final long serialVersionUID = 1720376837829116774L;

        private final ZonePathPanel d_leakPath;
        private final VariantEditor d_innerTempVariantEditor;
        private final BackingEditor d_backingCombo;

        public LayersPropPanel() {

            d_leakPath = new ZonePathPanel(Intl.intl("Enable Leakage"), true);

            d_innerTempVariantEditor = new VariantEditor(Intl.intl("Initial Internal Temperature"),
                                                         Intl.intl("Initial Internal Temperature"),
                                                         SurfComposition.TEMP_RAMP_INTERNAL,
                                                         false);

            d_backingCombo = new BackingEditor(d_currentUS);

            GridBagHelper gb = new GridBagHelper(this, true);

            gb.addRow(new Object[]{d_leakPath, GridBagHelper.REMAINING});
            gb.addFilledRow(new TitleSeparator(Intl.intl("Temperature")));
            gb.addIdentRow(new Object[]{d_innerTempVariantEditor.getLabel(), d_innerTempVariantEditor.getCombo(), 1.0, d_innerTempVariantEditor.getEditor(), 1.0});
            gb.addIdentRow(new Object[]{Intl.intl("Backing") + ":", d_backingCombo, 1.0});

            gb.indent();
            // Air-gap rows are added indented under the backing combo; BackingEditor shows them
            // only for Air Gap.
            gb.addIdentRow(new Object[]{d_backingCombo.d_airTempLab, d_backingCombo.d_airTempFld, 1.0});
            gb.addIdentRow(new Object[]{d_backingCombo.d_backTempRampEditor.getLabel(), d_backingCombo.d_backTempRampEditor.getCombo(), 1.0, d_backingCombo.d_backTempRampEditor.getEditor(), 1.0});
            gb.unindent();

            gb.finalizeRows();
        }

        /**
         * Loads the defaults of a new LayeredSurfDesc and then the given description's values;
         * null keeps those defaults.
         */
        public void loadData(LayeredSurfDesc sd) {
            LayeredSurfDesc defDesc = new LayeredSurfDesc();
            SurfComposition defComp = defDesc.d_surfComp;

            d_backingCombo.setBacking(defComp.d_backing);
            d_leakPath.loadData(defDesc.d_leakPath);
            d_innerTempVariantEditor.init(defComp.d_innerTempVariant);

            if (sd == null)
                return;

            d_backingCombo.setBacking(sd.d_surfComp.d_backing);
            d_leakPath.loadData(sd.d_leakPath);
            d_innerTempVariantEditor.init(sd.d_surfComp.d_innerTempVariant);
        }

        public ZonePath leakPath() {
            return d_leakPath.saveData();
        }

        public Variant tempRampInternal() {
            return d_innerTempVariantEditor.getValue();
        }

        public Backing backing() {
            return d_backingCombo.getBacking();
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (!d_innerTempVariantEditor.validateData(showWarn, allowModify))
                return false;

            if (!d_leakPath.validateLeakage(showWarn, allowModify))
                return false;

            return true;
        }

    }

    /**
     * Edits the material layers of a layered surface: a table of thickness and composition rows,
     * an optional layer divide, and a heat-transfer model with cell size. Compositions are typed
     * as fraction and material pairs or edited in a dialog, pasting imports materials from other
     * models, and validateData enforces the per-model thickness and layer-count rules.
     */
    private class LayersPanel extends guiPanel {

        private static final long serialVersionUID = -888896091136552195L;

        private final guiTable d_table;

        private final guiCheckBox d_layerDivideCB;
        private final ValueField<Double> d_layerDivideFld;
        /**
         * Each model is shown by name with an HTML tooltip stating whether 3D heat transfer and
         * normal-only are enabled for it.
         */
        private final guiComboBox<HeatTransfer3D.HeatTransferModel> d_heatTransferModel = guiUtil.newCombo(htm -> new Pair(htm.name,
                String.format("<html>"
                              + Intl.intl("<b>Heat Transfer 3D</b> is %s<br><b>Normal Direction Only</b> is %s<br>") + "</html>",
                              getStateString(htm.ht3d), getStateString(htm.normalOnly))), HeatTransfer3D.HeatTransferModel.values());
        private final guiLabel d_messageLabel;
        private final ValueField<UnitDouble> d_cellSize;

        private final int d_rowLimit = 20;
        private final PyroMod d_mod;
         

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public LayersPanel(PyroMod mod) {
			setLayout(new MigLayout("insets 12, fillx, gap 6"));
			
			d_layerDivideCB = new guiCheckBox(Intl.intl("Layer Divide:"));
			d_layerDivideFld = ValueFields.doubleFld(DoubleVR.above(0., true));
			d_messageLabel = new guiLabel(" ");
			d_cellSize = ValueFields.udFld(DoubleVR.above(0., true), SI.METER);
			d_mod = mod;
	
			// With no materials in the model the table is built with no extra options and
			// disabled, so no layers can be entered.
			if (!d_matMgr.flatten().isEmpty()) {
				d_table = new guiTable(new SurfLayersTable(), 24);
			} else {
				d_table = new guiTable(new SurfLayersTable(), 0);
				d_table.setEnabled(false);
			}
			// The thickness editor uses the application's length unit as of construction.
			final Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
			
			d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(lu));
			
			d_table.getColumnModel().getColumn(1).setCellEditor(new SurfCompCollectionEditor(d_surfMgr, d_matMgr));
			d_table.getColumnModel().getColumn(1).setCellRenderer(new SurfCompCollectionRenderer());
			d_table.getColumnModel().getColumn(2).setCellEditor(new EditCompEditor());
			d_table.getColumnModel().getColumn(2).setCellRenderer(new EditCompRenderer());
			d_table.getColumnModel().getColumn(0).setPreferredWidth(40);  // Thickness
			d_table.getColumnModel().getColumn(1).setPreferredWidth(150); // Material comp.
			d_table.getColumnModel().getColumn(2).setPreferredWidth(40);  // Edit btns
			d_table.setClipboard(1, new SurfCompCollectionClipboard());
			d_table.setRowLimit(20);
			
			final int width = d_table.autoSizeColumns(10);
			d_table.setPreferredScrollableViewportSize(new Dimension(width, 10));
			int options = 30;
			final guiTableEditor editor = new guiTableEditor(d_table, options);

			LinkStatus.link(d_layerDivideCB, new Component[] { d_layerDivideFld });
			
			// Model changes re-run update, which enables cell size and layer divide as the model
			// requires.
			d_heatTransferModel.addItemListener(evt -> {
				if(evt.getStateChange() == ItemEvent.SELECTED) {
					this.update();
				}
			});
			
			d_messageLabel.setForeground(Color.red);

			final String htModelTT = String.format(
					"<html>" + Intl.intl("<b>%s:</b> Transfers heat into the solid in 1-dimension, normal to the surface,<br>and cannot touch objects that use 3D heat transfer.<br><b>%s:</b> Transfers heat into the solid in 1-dimension, normal to the surface,<br>and can touch objects that use 3D heat transfer.<br><b>%s:</b> Transfers heat into the solid in 3-dimensions.") + "</html>",
					HeatTransfer3D.HeatTransferModel.DEFAULT,
					HeatTransfer3D.HeatTransferModel.HT3D_NORMAL_ONLY,
					HeatTransfer3D.HeatTransferModel.HT3D);
			final guiLabel htModelLabel = new guiLabel(Intl.intl("Model:"));
			htModelLabel.setToolTipText(htModelTT);
			d_heatTransferModel.setToolTipText(htModelTT);
			
			final String cellSizeTT = "<html>" + Intl.intl("<b>Typically the same as mesh cell size.</b><br>If this surface is applied to objects spanning meshes of different cell sizes,<br>choose the smallest mesh cell size for this value.") + "</html>";
			final guiLabel cellSizeLabel = new guiLabel(Intl.intl("Cell Size:"));
			cellSizeLabel.setToolTipText(cellSizeTT);
			d_cellSize.setToolTipText(cellSizeTT);
			
			add(new TitleSeparator(Intl.intl("Heat Transfer")), "span 2, growx, wrap");
			
			add(htModelLabel, "gapleft 18");
			add(d_heatTransferModel, "wrap");
			add(cellSizeLabel, "gapleft 18");
			add(d_cellSize, "wrap");
			
			add(new TitleSeparator(LAYERS), "span 2, growx, wrap");
			
			add(d_layerDivideCB, "gapleft 18");
			add(d_layerDivideFld, "wrap");
			add(editor, "gapleft 18, span 2, growx, wrap");
			add(d_messageLabel, "gapleft 18, span 2, growx, wrap");

			// Force the heat transfer model and cell size value fields to size the same
			d_heatTransferModel.setPreferredSize(d_cellSize.getPreferredSize());

			// Adds 12 pixels of height to the computed preferred size.
			setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + 12));
			
			update();
		}

		private String getStateString(boolean state) {
			return state ? Intl.intl("enabled") : Intl.intl("disabled");
		}

		/**
		 * Smallest of one mesh's x, y and z cell sizes, in Geometry.LU.
		 */
		private double getMinCellSize(Grid grid) {
			final boolean[] axesSelected = new boolean[] { true, true, true };
			final UnitPoint3D cellSize = grid.getCellSize(axesSelected);
			
			final double[] cellSizes = new double[] {
				cellSize.xu().getValue(Geometry.LU),
				cellSize.yu().getValue(Geometry.LU),
				cellSize.zu().getValue(Geometry.LU)
			};
			
			return theUtil.parallelGetMin(cellSizes, 0.0);
		}

		/**
		 * Default and normal-only disable cell size and allow layer divide; the full 3D model
		 * enables cell size and clears and disables layer divide. A null selection counts as
		 * Default.
		 */
		private void update() {
			HeatTransfer3D.HeatTransferModel htModel = d_heatTransferModel.getSelectedItem();
			if(htModel == null)
				htModel = HeatTransfer3D.HeatTransferModel.DEFAULT;
			
			if(htModel == HeatTransfer3D.HeatTransferModel.DEFAULT) {
				d_cellSize.setEnabled(false);
				d_layerDivideCB.setEnabled(true);
				return;
			}
			
			if(htModel == HeatTransfer3D.HeatTransferModel.HT3D_NORMAL_ONLY) {
				d_cellSize.setEnabled(false);
				
				d_layerDivideCB.setEnabled(true);
				
				return;
			}
			
			if(htModel == HeatTransfer3D.HeatTransferModel.HT3D) {
				d_cellSize.setEnabled(true);
				d_layerDivideCB.setSelected(false);
				d_layerDivideCB.setEnabled(false);
			}
		}

		/**
		 * Paste for the composition column: for a collection of components, materials from other
		 * models are imported into this one and each component is rebuilt around its imported
		 * material; other data pastes normally.
		 */
		private class SurfCompCollectionClipboard extends DefaultTableClipboard {
			@Override
			public boolean pasteObject(guiTable table, Object data, final int pasteRow, final int pasteCol) {
				assert pasteCol == 1;
				if(data instanceof Collection<?> coll) {
					IFilteredCollection<SurfLayer.SurfComponent> comps = theUtil.filter(coll, SurfLayer.SurfComponent.class);
					if(!comps.isExclusive())
						return false;
					
					// Each foreign material is collected once even when several components use it.
					Set<eltabex.domain.boundcond.mat.Material> toPaste = new LinkedIdentityHashSet<>();
					for(SurfLayer.SurfComponent comp : comps) {
						if(comp.d_material.getDomain() != d_mod)
							toPaste.add(comp.d_material);
					}
					
					Actions.IPasteCallback pasteCallback = new Actions.UIPasteCallback(d_mod) {
						@Override
						public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
							return Actions.PasteOverwrite.KEEP_EXISTING;
						}
					};
					
					Actions.PasteInfo pinfo = Actions.taskInsertObjects(d_mod, toPaste, pasteCallback, Actions.PASTEOPT_INSERT_ALL_AS_IMPLICIT);
					
					// Check for errors
					for(Actions.PasteCommand cmd : pinfo.commands.values()) {
						if(!(cmd.command == Actions.PasteCommand.SUBSTITUTE && cmd.param instanceof IPyroObject)) {
							return false;
						}
					}
					
					// Replace objects
					pinfo.task.run();
					
					List<SurfLayer.SurfComponent> newComps = new ArrayList<>(comps.size());
					for(SurfLayer.SurfComponent comp : comps) {
						// Components whose material already belongs to this model have no command
						// and are kept as they are.
						Actions.PasteCommand cmd = pinfo.commands.get(comp.d_material);
						if(cmd != null) {
							if(cmd.param instanceof eltabex.domain.boundcond.mat.Material replacement) {
								comp = new SurfLayer.SurfComponent(comp.d_massFraction, replacement);
							}
							else
								return false;
						}
						
						newComps.add(comp);
					}
					
					// The rebuilt list replaces the pasted data.
					data = newComps;
				}
				
				return super.pasteObject(table, data, pasteRow, pasteCol);
			}
		}

		/**
		 * Clears the table, unchecks layer divide and presets the cell size to the smallest cell
		 * across all meshes (0 when there are none), then loads the description's heat-transfer
		 * model, layer divide and one row per layer.
		 */
		public void loadData(LayeredSurfDesc sd) {
			d_table.selectAll();
			d_table.removeSelectedRows();
			d_table.clearSelection();
			
			d_layerDivideCB.setSelected(false);
			
			final Collection<Grid> meshes = d_mod.getGridManager().flatten(Grid.class);
			// Example: meshes whose smallest cells are 0.1 and 0.05 give 0.05; values are compared
			// with a 1e-6 tolerance.
			Double minCellSize = meshes.stream()
					.map(this::getMinCellSize)
					.min((a, b) -> theUtil.compare(a, b, 1e-6))
					.orElse(0.0);
			
			d_cellSize.setValue(new UnitDouble(minCellSize, Geometry.LU));
			
			// A null description leaves the model combo and message label as they were.
			if (sd == null || sd.d_surfComp == null)
				return;
	
			SurfComposition sc = sd.d_surfComp;
			
			HeatTransfer3D ht3d = sd.d_ht3d;
			HeatTransfer3D.HeatTransferModel htModel = HeatTransfer3D.HeatTransferModel.DEFAULT;
			
			if(ht3d != null) {
				d_cellSize.setValue(ht3d.d_cellSize);
				
				if(ht3d.d_normalDirectionOnly) {
					htModel = HeatTransfer3D.HeatTransferModel.HT3D_NORMAL_ONLY;
				}
				else {
					htModel = HeatTransfer3D.HeatTransferModel.HT3D;
				}
			}
			
			d_heatTransferModel.setSelectedItem(htModel);
			
			if (sc.d_layerDivide != null) {
				d_layerDivideCB.setSelected(true);
				d_layerDivideFld.setValue(sc.d_layerDivide);
			}

			final List<SurfLayer> layerList = sc.d_layers;
			final ResizableTableModel mod = (ResizableTableModel) d_table.getModel();
			for (int i = 0; i < layerList.size(); i++) {
				Object[] row = new Object[3];
				row[0] = layerList.get(i).d_thickness;
				// Each row gets a copy of the layer's components, so table edits do not change the
				// stored layer.
				row[1] = new ArrayList<SurfComponent>(layerList.get(i).getComponents());
				row[2] = null; // "Edit..."
				mod.insertRow(i,row);
			}

			// If there are no materials, we can't define any surface properties
			if (d_mod.getMaterialMgr().flatten().isEmpty()) {
				d_messageLabel.setText(Intl.intl("No materials currently exist in the model."));
			} else {
				d_messageLabel.setText(" ");
			}
			
			update();
		}

		/**
		 * Null for models without 3D heat transfer; otherwise carries the normal-only flag and the
		 * cell size.
		 */
		public HeatTransfer3D ht3d() {
			HeatTransfer3D.HeatTransferModel htModel = d_heatTransferModel.getSelectedItem();
			if(htModel == null || !htModel.ht3d)
				return null;
			
			return new HeatTransfer3D(htModel.normalOnly, d_cellSize.getValue());
		}

		@SuppressWarnings("unchecked")
		public Pair<List<SurfLayer>,Double> layerData() {
			// Rows without a composition are skipped, and thickness may be null, as the full 3D
			// model requires. The layer divide is returned only when checked and not above the
			// number of kept layers: 1.5 with two layers is kept, 3.0 with two layers gives null.
			ArrayList<SurfLayer> layerList = new ArrayList<>(d_table.getRowCount());
			
			for (int i = 0; i < d_table.getRowCount(); i++) {
				// Make sure the row has component data
				if (d_table.getValueAt(i, 1) != null) {
					layerList.add(new SurfLayer((UnitDouble) d_table.getValueAt(i, 0),
										   (Collection<SurfLayer.SurfComponent>) d_table.getValueAt(i, 1)));
				}
			}
			
			Double layerDivide = null;
			if (d_layerDivideCB.isSelected() && d_layerDivideFld.getValue()<=layerList.size()) {
				layerDivide = d_layerDivideFld.getValue();
			}
			return new Pair<List<SurfLayer>,Double>(layerList,layerDivide);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;

			// Rows that have a thickness or a material composition
			ArrayList<Integer> nonEmptyRows = new ArrayList<>();
			
			// A row counts when either cell is set; fully blank rows are ignored.
			for(int i = 0; i < d_table.getRowCount(); i++) {
				Object thicknessObj = d_table.getValueAt(i, 0);
				Object matCompObject = d_table.getValueAt(i, 1);
				if (thicknessObj != null || matCompObject != null) {
					nonEmptyRows.add(i);
				}
			}
			
			String errorMessage = null;
			
			HeatTransfer3D.HeatTransferModel htModel = d_heatTransferModel.getSelectedItem();
			if(htModel == null)
				htModel = HeatTransfer3D.HeatTransferModel.DEFAULT;
			
			// Check if using only one layer
			if(htModel == HeatTransfer3D.HeatTransferModel.HT3D && nonEmptyRows.size() > 1) {
				// Example: two non-empty rows under the full 3D model fail here, and the row list
				// is emptied so the per-row checks add no further message.
				errorMessage = String.format(Intl.intl("Only one Material Layer is allowed for the %s Heat Transfer Model."), htModel);
				
				nonEmptyRows = new ArrayList<>();
			}
			
			for (Integer row : nonEmptyRows) {
				Object thicknessObj = d_table.getValueAt(row, 0);
				Object matCompObject = d_table.getValueAt(row, 1);
				
				// A composition is always required; the full 3D model needs an empty thickness,
				// Default and normal-only need a thickness. The first failing row ends the scan.
				if (matCompObject == null) {
					errorMessage = Intl.intl("Material Composition is required.");
					break;
				}
				
				// If using this model, thicknesses cannot be defined
				if(htModel == HeatTransfer3D.HeatTransferModel.HT3D && thicknessObj != null) {
					errorMessage = String.format(Intl.intl("Thickness should be empty for the %s Heat Transfer Model."), htModel);
					break;
				}
				
				// If using these models, thicknesses must be defined
				if((htModel == HeatTransfer3D.HeatTransferModel.DEFAULT
						|| htModel == HeatTransfer3D.HeatTransferModel.HT3D_NORMAL_ONLY) && thicknessObj == null) {
					errorMessage = String.format(Intl.intl("Thickness is required for the %s Heat Transfer Model."), htModel);
					break;
				}
			}
			
			int numLayers = nonEmptyRows.size();
			// Example: a layer divide of 3 with two layers fails.
			if (d_layerDivideCB.isSelected() && d_layerDivideFld.getValue() > numLayers) {
				errorMessage = String.format(Intl.intl("Layer Divide must be less than or equal to %d (the number of layers)."), numLayers);
			}
			
			boolean isValid = (errorMessage == null);
			if (!isValid) {
				if (allowModify)
					d_tabs.setSelectedComponent(d_layersPanel);
				
				error(showWarn, errorMessage);
			}
			
			return isValid;
		}

		private void error(boolean show, String msg) {
			if (show)
				JOptionPane.showMessageDialog(this, msg, Intl.intl("Layer Error"), JOptionPane.ERROR_MESSAGE);
		}

		/**
		 * Three columns: thickness (header in the current length unit), the component collection,
		 * and the Edit button column.
		 */
		private class SurfLayersTable extends guiDefaultTableModel {
			private static final long serialVersionUID = -8986329050233327583L;

			@Override
			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return String.format(Intl.intl("Thickness (%s)"), d_currentUS.getLengthUnit().toString());
				case 1:
					return Intl.intl("Material Composition");
				case 2:
					return Intl.intl("Edit");
				default:
					return null;
				}
			}
	
			@Override
			@SuppressWarnings({ "rawtypes" })
			public Class getColumnClass(int c) {
				switch (c) {
				case 0:
					return UnitDouble.class;
				case 1:
					return Collection.class;
				case 2:
					return String.class;
				default:
					assert false;
					return null;
				}
			}
	
			@Override
			public int getColumnCount() {
				return 3;
			}
		}

		/**
		 * Example: a material named Wall Board is written in double quotes so the parser reads it
		 * as one token.
		 */
		private String sanitizeNameIfNeeded(String name) {
			// Names containing a space, ';', or ',' should be enclosed in escaped quotes
			String nastyChars = " ;,";
			boolean hit = false;
			for (char c : nastyChars.toCharArray()) {
				if (name.indexOf(c) != -1) {
					hit = true;
					break;
				}
			}
			return hit ? "\""+name+"\"" : name;
		}

		/**
		 * Joins components as the formatted fraction, a space and the name, separated by "; "; an
		 * empty or null list gives an empty string.
		 */
		private String renderSCCollection(JTable table, int row, int col, Collection<SurfComponent> list) {
			StringBuffer buffer = new StringBuffer();
			if (list != null && list.size() > 0) {
				int m = 0;
				for (SurfComponent sc : list) {
					if (m > 0) {
						buffer.append("; ");
					}

					buffer.append(Global.format(sc.d_massFraction) + " "
									 + sanitizeNameIfNeeded(sc.d_material.getName()));
					m = 2;
				}
			}
			return buffer.toString();
		}

		/**
		 * Splits on spaces and semicolons with double quotes grouping, then reads fraction and
		 * material pairs. A single token naming a material becomes that material at fraction 1.0.
		 * Fractions must lie in (0, 1]; an unknown name or an odd token count throws
		 * ParseException.
		 */
		private Collection<SurfComponent> parseSCCollection(String text, MaterialManager matMgr) throws ParseException {
			Collection<SurfComponent> result = new ArrayList<>();
			List<String> toks = CSVLineParser.parse(text," ;","\"");
			if (toks.size()==1) { // Try assuming user just forgot to assign a mass fraction to a material
								  // which happens to exactly match a valid material name
				String matName = toks.get(0);
				eltabex.domain.boundcond.mat.Material mat = matMgr.get(matName);
				if (mat!=null) {
					result.add(new SurfComponent(1.0,mat));
					return result;
				}
			}
			// Example: "0.7 A; 0.3 B" yields two components.
			for (int i=0; i < toks.size()-1; i+=2) {
				String sVal = toks.get(i);
				String sMATL = toks.get(i+1);
				double value = Global.parseDouble(sVal);
				if (value<=0.0 || value>1.0) {
					throw new ParseException(Intl.intl("Mass fraction must range from 0 to 1."),0);
				}
				eltabex.domain.boundcond.mat.Material mat = matMgr.get(sMATL);
				if (mat==null) {
					throw new ParseException(String.format(Intl.intl("%1$s is not a valid material."), sMATL),0);
				}
				result.add(new SurfComponent(value,mat));
			}
			// Pairs are read before the odd-count check, so an earlier bad pair is reported first.
			if (toks.size() % 2 == 1) {
				String lastVal = toks.get(toks.size()-1);
				throw new ParseException(String.format(Intl.intl("A material is needed after the value %1$s."), lastVal),0);
			}
			return result;
		}

		// Renderer for ensuring right justification of material collection.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private class SurfCompCollectionRenderer extends DefaultTableCellRenderer {
			// Right-aligns the rendered composition text.
			private static final long serialVersionUID = 4314216411336090376L;

			public SurfCompCollectionRenderer() {
				setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
			}

			@Override
			public Component getTableCellRendererComponent(
					JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {

				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				Collection<SurfComponent> list = (Collection<SurfComponent>)value;
				setText(renderSCCollection(table,row,column,list));

				return comp;
			}
		}

		/**
		 * Shows the same Edit button in every row, colored like a normal cell.
		 */
		private class EditCompRenderer extends DefaultTableCellRenderer {
			private static final long serialVersionUID = 863885343655302852L;

			private final JButton d_button;

			public EditCompRenderer() {
				d_button = new JButton(Intl.intl("Edit")+"...");
			}

			@Override
			public Component getTableCellRendererComponent(
					JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {

				Component comp = super.getTableCellRendererComponent(table, value,
															 isSelected, hasFocus, row, column);
				d_button.setBackground(comp.getBackground());
				return d_button;
			}
		}

		/**
		 * Text editor for the composition column: shows the rendered text, and on stop parses it,
		 * requires fractions summing to 1 within 1e-6, merges repeated materials and allows at
		 * most 20 materials per layer.
		 */
		private class SurfCompCollectionEditor extends DefaultCellEditor implements TableCellEditor  {
			private static final long					serialVersionUID	= -5465749326982964478L;
			private Collection<SurfComposition.SurfLayer.SurfComponent>	d_list;
			private SurfaceManager						d_surfMgr;
			private MaterialManager						d_matMgr;

			public SurfCompCollectionEditor(SurfaceManager surfMgr, MaterialManager matMgr) {
				super(new JTextField());
				((JTextField) getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
				d_surfMgr = surfMgr;
				d_matMgr = matMgr;
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				JTextField c = (JTextField) getComponent();
				@SuppressWarnings("unchecked")
				Collection<SurfComposition.SurfLayer.SurfComponent> value2 = (Collection<SurfComposition.SurfLayer.SurfComponent>) value;
				d_list = value2;
				c.setText(renderSCCollection(table, row, column, d_list));
				return c;
			}

			protected void showError(String msg) {
				// Shows nothing when the panel is not inside a window.
				Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, SurfacePanel.this);
				if (parent != null) guiDialog.showInvalidEntryMessage(parent, msg);
			}

			@Override
			public boolean stopCellEditing() {
				JTextField c = (JTextField) getComponent();
				Collection<SurfComposition.SurfLayer.SurfComponent> result = null;
				// A parse error keeps the editor open with focus on the text.
				try {
					result = parseSCCollection(c.getText(), d_matMgr);
				} catch (ParseException e) {
					showError(e.getLocalizedMessage());
					c.grabFocus();
					return false;
				}
				Collection<SurfComposition.SurfLayer.SurfComponent> hold = d_list;
				// Empty text clears the cell to null, which layerData skips.
				if (result.size() < 1) {
					d_list = null;
				} else {
					// the mass fraction values must add up to 1
					double sum = 0.0;
					Iterator<SurfComposition.SurfLayer.SurfComponent> iter = result.iterator();
					while (iter.hasNext()) {
						SurfComposition.SurfLayer.SurfComponent sc = iter.next();
						sum += sc.d_massFraction;
					}
					// Example: "0.5 A; 0.4 B" sums to 0.9 and is rejected; "0.5 A; 0.3 B; 0.2 A"
					// passes and is merged into 0.7 A and 0.3 B in order of first appearance.
					if (!theUtil.eq(sum, 1.0, 1.0e-6))
					{
						showError(Intl.intl("Mass fraction values must add up to 1."));
						return false;
					}
					d_list = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(result.size());


					ArrayList<eltabex.domain.boundcond.mat.Material> mats = new ArrayList<eltabex.domain.boundcond.mat.Material>(result.size());
					iter = result.iterator();
					while (iter.hasNext()) {
						SurfComposition.SurfLayer.SurfComponent sc = iter.next();
						if (!mats.contains(sc.d_material)) mats.add(sc.d_material);
					}
					if (mats.size() != result.size()) { // someone entered
						// multiple entries
						// for a single
						// material
						Iterator<eltabex.domain.boundcond.mat.Material> iter2 = mats.iterator();
						while (iter2.hasNext()) {
							eltabex.domain.boundcond.mat.Material mat = iter2.next();
							double massFraction = 0.0;
							iter = result.iterator();
							while (iter.hasNext()) {
								SurfComposition.SurfLayer.SurfComponent sc = iter.next();
								if (mat.equals(sc.d_material)) massFraction += sc.d_massFraction;
							}
							d_list.add(new SurfComposition.SurfLayer.SurfComponent(massFraction, mat));
						}
					} else {
						d_list = result;
					}
				    // More than 20 materials restores the previous value, puts the message in the
				    // red label and keeps editing.
				    if (d_list.size() > 20)
				    {
				        d_messageLabel.setText(Intl.intl("No more than 20 materials are allowed."));
				        d_list = hold;
				        return false;
				    }
				}
				return super.stopCellEditing();
			}

			@Override
			public Object getCellEditorValue() {
				return d_list;
			}
		}

		/**
		 * Formats a thickness in the current length unit, or an empty string for null.
		 */
		private String renderUD(JTable table, int row, int col, UnitDouble value) {
			if (value != null) {
				return Global.format(value.getValue(d_currentUS.getLengthUnit()));
			} else {
				return "";
			}
		}

		/**
		 * Returns null instead of throwing when the text does not parse.
		 */
		private UnitDouble parseUD(String text) {
			Unit u = d_currentUS.getLengthUnit();
			try {
				double value = Global.parseDouble(text);
				return new UnitDouble(value, u);
			} catch (ParseException e) {
				return null;
			}
		}

		/**
		 * Button editor for the Edit column: a click opens the composition dialog for the row's
		 * current composition and, on OK, writes the result into column 1 and marks the table
		 * modified; otherwise editing is cancelled. The column's own value stays an empty string.
		 */
		private class EditCompEditor extends DefaultCellEditor implements TableCellEditor, ActionListener {
			private static final long	serialVersionUID	= -2409153443271011851L;
			private final JButton		d_button			= new JButton(Intl.intl("Edit") + "...");
			private int					d_row;

			public EditCompEditor() {
				super(new JTextField());
				d_button.addActionListener(this);
			}

			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
				// The row is remembered for the action listener.
				d_row = row;
				d_button.setBackground(comp.getBackground());
				return d_button;
			}

			@Override
			public Object getCellEditorValue() {
				return "";
			}

			@SuppressWarnings("unchecked")
			@Override
			public void actionPerformed(ActionEvent e) {
				Collection<SurfComposition.SurfLayer.SurfComponent> comp = (Collection<SurfComposition.SurfLayer.SurfComponent>)LayersPanel.this.d_table
						.getValueAt(d_row, 1);
				SurfacePanelEditCompDlg compDlg = new SurfacePanelEditCompDlg(comp, d_matMgr);
				if (compDlg.doModal() == guiDialog.OK) {
					comp = compDlg.getSurfComponent();
					// Editing of the button cell stops before the composition is written into the
					// neighbouring column.
					stopCellEditing();
					LayersPanel.this.d_table.setValueAt(comp, d_row, 1);
					LayersPanel.this.d_table.setModified(true);
				} else {
					cancelCellEditing();
				}
			}
		}
    }

	/**
	 * A new panel on each call, so every blank tab has its own component.
	 */
	private guiPanel getEmptyPanel()
	{
		return new guiPanel();
	}

	/**
	 * Runs the inherited validation, then three cross-panel checks that apply only to tabs
	 * currently shown: a particle type when emission is on, mass fractions summing to 1 or less,
	 * and no empty custom ramps. Each failure can switch to the offending tab and show a message.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		if (d_tabs.indexOfComponent(d_partInjPanel) > -1 && d_partInjPanel.d_emitPartCB.isSelected()
		        && d_partInjPanel.d_particleCombo.getSelectedItem() == null) {
			if (allowModify) {
				d_tabs.setSelectedComponent(d_partInjPanel);
			}
			if (showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("A Particle Type must be chosen if Emit Particles is selected."));
			}
			return false;
		}

		if (d_tabs.indexOfComponent(d_specInjPanel) > -1 && !d_specInjPanel.isMassFracOK()) {
			if (allowModify) {
				d_tabs.setSelectedComponent(d_specInjPanel);
			}
			if (showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("The values for mass fraction must add up to 1 or less."));
			}
			return false;
		}

		if (d_tabs.indexOfComponent(d_specInjPanel) > -1 && !d_specInjPanel.isRampTableSet()) {
			if (allowModify) {
				d_tabs.setSelectedComponent(d_specInjPanel);
			}
			if (showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Included species cannot have empty ramp value tables."));
			}
			return false;
		}
		return true;
	}

	/**
	 * Empty marker interface parameterized by the panel type.
	 */
	private interface IPanelConfig<T> {
	}

	/**
	 * Combo for the layer backing that also owns the air-gap temperature field and ramp editor;
	 * those are shown only while Air Gap is selected, and LayersPropPanel lays them out.
	 */
	private static class BackingEditor extends guiComboBox<String> {
		private static final long	serialVersionUID	= 1275890324314380067L;

		private static final String	AIR_GAP				= Intl.intl("Air Gap");
		private static final String	EXPOSED				= Intl.intl("Exposed");
		private static final String	INSULATED			= Intl.intl("Insulated");

		public final guiLabel		d_airTempLab;
		public final ValueField<UnitDouble>	d_airTempFld;
		public final TimeFunctionEditor	d_backTempRampEditor;

		private int					d_timeFuncOpts		= 17;

		public BackingEditor(UnitSystem currentUS) {
			super(new String[] { AIR_GAP, EXPOSED, INSULATED });

			// fix ui size
			setMinimumSize(getPreferredSize());

			// create air gap temperature
			d_airTempLab = new guiLabel(Intl.intl("Gap Temperature:"));
			d_airTempFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
			d_airTempFld.setMinimumSize(d_airTempFld.getPreferredSize());

			// create air gap ramp
			d_backTempRampEditor = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), d_timeFuncOpts);

			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					updateVisibility();
				}
			});
		}

		/**
		 * Showing or hiding the combo also re-applies the air-gap rule, so the companion fields
		 * follow the selection rather than aFlag.
		 */
		@Override
		public void setVisible(boolean aFlag)
		{
			super.setVisible(aFlag);
			updateVisibility();
		}

		public void updateVisibility() {
			// Identity comparison with the constant, as the combo holds those instances.
			boolean visible = getSelectedItem() == AIR_GAP;
			d_airTempLab.setVisible(visible);
			d_airTempFld.setVisible(visible);
			d_backTempRampEditor.setVisible(visible);
		}

		/**
		 * Air gap builds a new AirGap from the temperature and ramp; exposed and insulated return
		 * shared instances.
		 */
		public Backing getBacking() {
			String sel = getSelectedItem();
			if (sel == AIR_GAP) {
				TimeFunction rateRampup = d_backTempRampEditor.saveFunction();
				return new Backing.AirGap(d_airTempFld.getValue(), rateRampup);
			} else if (sel == EXPOSED) {
				return Backing.EXPOSED;
			} else {
				return Backing.INSULATED;
			}
		}

		/**
		 * Null keeps the current selection and values; an air gap loads its stored temperature and
		 * ramp, and any backing that is neither air gap nor exposed selects Insulated.
		 */
		public void setBacking(Backing backing) {
			if (backing == null) {
				return;
			} else if (backing instanceof Backing.AirGap) {
				setSelectedItem(AIR_GAP);
				// start from the default air gap temperature
				d_airTempFld.setValue(new Backing.AirGap().d_airTemp);
				Backing.AirGap b = (Backing.AirGap) backing;
				d_airTempFld.setValue(((Backing.AirGap) backing).d_airTemp);
				d_backTempRampEditor.loadFunction(b.d_airTempRamp);
			} else if (backing instanceof Backing.Exposed) {
				setSelectedItem(EXPOSED);
			} else {
				setSelectedItem(INSULATED);
			}
		}
	}

	/**
	 * Every editor built here shares the same option flags; this form uses the Ramp-Up Time title.
	 */
	private TimeFunctionEditor newTimeFuncEditor() {
		// default title
		return newTimeFuncEditor(Intl.intl("Ramp-Up Time"));
	}

	/**
	 * The option flags are passed to TimeFunctionEditor unchanged.
	 */
	private TimeFunctionEditor newTimeFuncEditor(String title) {
		int options = 29;
		return new TimeFunctionEditor(title, options);
	}
}
