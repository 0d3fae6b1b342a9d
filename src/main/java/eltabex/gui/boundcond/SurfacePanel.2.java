package eltabex.gui.boundcond;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.appearance.MaterialBtn;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/**
 * Editor for a surface: identity and appearance controls, a surface-type
 * selector, and a tab set that changes with the chosen surface type.
 */
public class SurfacePanel extends guiPanel implements IEditor<Surface> {
    private final guiTextField d_surfID;
    private final guiTextField d_fyi;
    private final ColorButton d_color;
    private final MaterialBtn d_appearance;
    private final guiComboBox<String> d_profileListBox;
    private final JTabbedPane d_tabs;
    private final guiDialog d_parent;
    private final SurfacePanel d_surfPanel;
    private final AirFlowPanel d_airFlowPanel;
    // surface options
    private final BurnerPanel d_burnerPanel;
    private final SpecInjPanel d_specInjPanel;
    private final PartInjPanel d_partInjPanel;
    private final ReactionPanel d_reactionPanel;
    private final GeomPanel d_geomPanel;
    private final GeomPanelLayered d_GeomPanelLayered;
    private final LayersPanel d_layersPanel;
    private final LayersPropPanel d_layerPropPanel;
    private final LeakPanel d_leakPanel;
    private final ThermalPanel d_thermalPanel;
    private final ItemListener d_surfTypeItemListener;

    private final CustomFDSPanel d_advancedPanel;
    private final guiPanel d_inertDescPanel;
    private final guiPanel d_mirroredDescPanel;
    private final guiPanel d_hvacDescPanel;
    private final guiPanel d_openDescPanel;
    private final guiPanel d_adiabaticDescPanel;
    private final guiPanel d_periodicDescPanel;
    private final guiPanel d_periodicFlowOnlyDescPanel;
    private final ChangeListener d_layeredGeomListener;

    private final SurfaceManager d_surfMgr;
    private final MaterialManager d_matMgr;
    private Surface d_currentSurf;
    private ExSpecList d_exSpecList;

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
    public static final String SUPPLY = Intl.intl("Supply");
    public static final String EXHAUST = Intl.intl("Exhaust");
    public static final String AIR_FLOW = Intl.intl("Air Flow");
    public static final String LEAK = Intl.intl("Air Leak");

    public static final String SPECIES_INJECTION = Intl.intl("Species Injection");
    public static final String FUEL_COMPOSITION = Intl.intl("Fuel Composition");
    public static final String PARTICLE_INJECTION = Intl.intl("Particle Injection");
    public static final String HEAT_RELEASE = Intl.intl("Heat Release");
    public static final String GEOMETRY = Intl.intl("Geometry");
    public static final String THERMAL = Intl.intl("Thermal");
    public static final String LAYERS = Intl.intl("Material Layers");

    /**
     * Panel that builds the burner surface page. Delegates heat-release editing
     * to the shared HRPanel component.
     */
    private class BurnerPanel
                        extends guiPanel {

        private static final long serialVersionUID = 1193142382148046525L;

        private final HRPanel d_hrPanel;

        /**
         * Builds the heat-release page, with glue that keeps it pinned to the top left.
         */
        public BurnerPanel() {
            setLayout(new GridBagLayout());

            d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
            GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        public HeatRelease getHeatRelease() {
            return d_hrPanel.saveData();
        }

        public void loadData(HeatRelease hr) {
            d_hrPanel.loadData(hr);
        }
    }

    public SurfacePanel(guiDialog parent) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();

        d_surfMgr = pyMod.getSurfaceMgr();
        d_matMgr = pyMod.getMaterialMgr();
        d_exSpecList = pyMod.getExSpecList();

        // This keeps a reference to the outer panel so that anonymous inner listeners can reach
        // it.
        d_surfPanel = this;

        setLayout(new GridBagLayout());

        d_parent = parent;
        guiLabel labSurfID = new guiLabel(Intl.intl("Surface ID:"));
        labSurfID.setToolTipText("ID");
        d_surfID = new guiTextField();
        // The ID is shown read-only, so it can't be edited from this panel.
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
        // Colour changes go straight to d_comm, so they count as edits to the surface.
        d_color.addObserver(d_comm);

        guiLabel labAppearance = new guiLabel(Intl.intl("Appearance:"));
        final String apptt = "<html>"
                + Intl.intl("Controls how objects using this surface appear in the 3D and 2D"
                + "<br>"
                + "views when appearances are enabled.") + "</html>";
        labAppearance.setToolTipText(apptt);

        d_appearance = new MaterialBtn(true);
        d_appearance.setMinimumSize(d_appearance.getPreferredSize());
        // Appearance updates pass their argument on to d_comm.touch. The false flag is part of the
        // MaterialBtn observer contract.
        d_appearance.addObserver(new IObserver() {
            public void update(IObservable source, Object arg) {
                d_comm.touch(arg);
            }
        }, false);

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

        // The Advanced page is the raw parameter panel shared by every surface type. The value 7
        // is passed as is.
        d_advancedPanel = new CustomFDSPanel(7);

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
        GridBagUtil.add(this, d_color, 1, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0);
        GridBagUtil.add(this, labAppearance, 2, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_appearance, 3, r++, 1, 1, 0, 0, 6, 12, 0, 1.0, 0.0);

        d_layeredGeomListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Switching types calls removeAll on the tabs, which fires change events while no
                // tab is selected, so the -1 index has to be skipped before getTitleAt is reached.
                if (d_tabs.getSelectedIndex() == -1) {
                    return;
                }

                // The match is by tab title, so this depends on GEOMETRY being the exact title the
                // layered branch gives the layered geometry page.
                if (d_tabs.getTitleAt(d_tabs.getSelectedIndex()).equals(GEOMETRY)) {
                    d_GeomPanelLayered.updateThicknessLbl();
                }
            }
        };

        d_surfTypeItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                String choice = (String) e.getItem().toString();
                // Every surface type rebuilds the tab set from nothing. This clear has to come
                // first so that pages left over from the previous type never stay next to the new
                // ones.
                d_tabs.removeAll();
                // The listener is removed for every type, and only the layered branch adds it
                // back. That keeps it from stacking up on repeated layered selections and from
                // running for other types.
                d_tabs.removeChangeListener(d_layeredGeomListener);
                // A type change counts as an edit by default. Each branch clears the flag again
                // when the chosen type agrees with the description already held by the current
                // surface, so that reloading a surface does not mark it dirty.
                setModified(true);
                if (LAYERED.equals(choice)) {
                    d_tabs.addTab(LAYERS, d_layersPanel);
                    d_tabs.addTab(Intl.intl("Surface Props"), d_layerPropPanel);
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    d_tabs.addTab(GEOMETRY, d_GeomPanelLayered);
                    // The listener goes on after the layered geometry tab is added and before the
                    // rest, so it can react as soon as that page is selected.
                    d_tabs.addChangeListener(d_layeredGeomListener);
                    d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel);
                    d_reactionPanel.allowBurnAway(true);
                    d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    d_specInjPanel.setInjectionOptions(true, true);
                    // This reads d_currentSurf without a null check, so a surface must be loaded
                    // before the selector changes. Otherwise it throws a NullPointerException.
                    if (d_currentSurf.getSurfDesc() instanceof LayeredSurfDesc) {
                        setModified(false);
                    }
                } else if (EXHAUST.equals(choice)) {
                    // add here and addTab elsewhere both use the string as the tab title, so the
                    // Geometry title check and the tab order stay the same.
                    d_tabs.add(AIR_FLOW, d_airFlowPanel);
                    // Exhaust turns off the mass-flux option, while Supply turns it on. Both
                    // restrict velocity to values above zero.
                    d_airFlowPanel.enableExSpecMassFlux(false);
                    d_airFlowPanel.setVelAboveZeroOnly(true);
                    d_airFlowPanel.setSurfaceDescription(choice);
                    d_tabs.add(THERMAL, d_thermalPanel);
                    // Exhaust is matched against InFlowSurfDesc, not an exhaust-specific class, so
                    // loading an in-flow surface as Exhaust keeps the modified flag clear.
                    if (d_currentSurf.getSurfDesc() instanceof InFlowSurfDesc) {
                        setModified(false);
                    }
                } else if (SUPPLY.equals(choice)) {
                    d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    d_tabs.addTab(GEOMETRY, d_geomPanel);
                    d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    // The blower settings are refreshed for Supply and General only, the two types
                    // that use the air-flow page with blower behaviour.
                    d_airFlowPanel.updateBlower();
                    d_airFlowPanel.enableExSpecMassFlux(true);
                    d_airFlowPanel.setVelAboveZeroOnly(true);
                    d_airFlowPanel.setSurfaceDescription(choice);
                    if (d_currentSurf.getSurfDesc() instanceof BlowerSurfDesc) {
                        setModified(false);
                    }
                } else if (CONSTANT_TEMP.equals(choice)) {
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    d_tabs.addTab(GEOMETRY, d_geomPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    if (d_currentSurf.getSurfDesc() instanceof ConstantTempSurfDesc) {
                        setModified(false);
                    }
                } else if (GENERAL.equals(choice)) {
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
                    d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
                    d_tabs.addTab(THERMAL, d_thermalPanel);
                    // For a burner, the species page is reused under the Fuel Composition title,
                    // and only the second injection option is enabled.
                    d_tabs.addTab(FUEL_COMPOSITION, d_specInjPanel);
                    d_tabs.addTab(GEOMETRY, d_geomPanel);
                    d_specInjPanel.setInjectionOptions(false, true);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    if (d_currentSurf.getSurfDesc() instanceof BurnerSurfDesc) {
                        setModified(false);
                    }
                } else if (LEAK.equals(choice)) {
                    d_tabs.addTab(LEAK, d_leakPanel);
                    if (d_currentSurf.getSurfDesc() instanceof LeakSurfDesc) {
                        setModified(false);
                    }
                } else if (INERT.equals(choice) || BASIC.equals(choice)) {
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
                    d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
                }

                // Advanced is always added last, so whatever the type, it stays the final tab.
                d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
                // The thermal page is told the chosen type even when that type does not show it,
                // so it always follows the current selection.
                d_thermalPanel.setSurfDesc(choice);
            }
        };
        // The selector lists only these eight types. Inert, Open, HVAC, Mirror, Adiabatic and the
        // Periodic kinds are handled by the listener, but the user cannot pick them here.
        d_profileListBox = new guiComboBox(new Object[] { BASIC, BURNER, GENERAL,
                CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK });
        // The listener runs on every item event, so deselecting the old item and selecting the new
        // one both rebuild the tabs. The last event sets the final page set.
        d_profileListBox.addItemListener(d_surfTypeItemListener);
        guiLabel surfTypeLab = new guiLabel(Intl.intl("Surface Type") + ":");
        GridBagUtil.add(this, surfTypeLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_profileListBox, 1, r++, 3, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                GridBagConstraints.WEST);
        // d_tabs is created after the listener that uses it. This works only because the listener
        // never runs during construction, since nothing is selected until a surface is loaded.
        d_tabs = new JTabbedPane();
        d_tabs.add(getEmptyPanel(), Intl.intl("Properties"));
        // The minimum size comes from every option page, so the dialog does not resize when the
        // type switches. The geometry and description pages are not part of this measure.
        d_tabs.setMinimumSize(PyroGuiUtil.determineMinimumTabbedPaneSize(d_burnerPanel, d_specInjPanel,
                d_partInjPanel, d_airFlowPanel, d_reactionPanel, d_layersPanel,
                d_layerPropPanel, d_leakPanel, d_thermalPanel));
        // The 100-column span lets the tab pane stretch across every column of the rows above.
        GridBagUtil.add(this, d_tabs, 0, r++, 100, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1.0, 1.0);

        // Don't allow any changes until a surface is specified.
        setEnabled(false);
        // Enabling and modification are reset only after every child exists, because building the
        // panel may have fired change notifications.
        setModified(false);
    }

}
