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

public class SurfacePanel extends guiPanel implements IEditor<Surface>
{
    /**
     * Tab content for burner surfaces; it wraps a single heat release panel and simply forwards
     * loading and saving to it.
     */
    private class BurnerPanel extends guiPanel
    {
        private static final long serialVersionUID = 1193142382148046525L;
        private final HRPanel d_hrPanel;

        public BurnerPanel()
        {
            setLayout(new GridBagLayout());

            // Create heat release (heat output) panel
            d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
            // Sits alone at grid cell (0, 0) with zero weights and WEST anchoring, so the heat
            // release panel keeps its preferred size and hugs the left edge rather than
            // stretching.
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
            // Builds the heat release from whatever the fields currently hold, so it reflects
            // edits made since the last loadData call.
            return d_hrPanel.saveData();
        }

        /**
         * Loads a heat release object.
         * 
         * @param hr heat release to load
         */
        public void loadData(HeatRelease hr)
        {
            d_hrPanel.loadData(hr);
        }
    }

    private static final long serialVersionUID = -5319937567981882745L;

    private final guiTextField d_surfID;
    private final guiTextField d_fyi;

    private final ColorButton d_color;
    private final MaterialBtn d_appearance;
    private final guiComboBox<String> d_profileListBox;
    private final JTabbedPane d_tabs;

    private final guiDialog d_parent;
    private final SurfacePanel d_surfPanel;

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
    private final CustomFDSPanel d_advancedPanel;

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
    private final ChangeListener d_layeredGeomListener;
    private final SurfaceManager d_surfMgr;
    private final MaterialManager d_matMgr;

    private Surface d_currentSurf;
    private ExSpecList d_exSpecList;

    /**
     * These labels pass through Intl.intl, so their text depends on the active locale; compare
     * them only with other values built the same way, never with literal English strings.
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

    public static final String SUPPLY = Intl.intl("Supply");
    public static final String EXHAUST = Intl.intl("Exhaust");
    public static final String AIR_FLOW = Intl.intl("Air Flow");
    public static final String AIR_DUCT = Intl.intl("Air Duct");
    public static final String LEAK = Intl.intl("Air Leak");

    public static final String SPECIES_INJECTION = Intl.intl("Species Injection");
    public static final String FUEL_COMPOSITION = Intl.intl("Fuel Composition");
    public static final String PARTICLE_INJECTION = Intl.intl("Particle Injection");

    public static final String HEAT_RELEASE = Intl.intl("Heat Release");
    public static final String GEOMETRY = Intl.intl("Geometry");
    public static final String TEMPERATURE = Intl.intl("Temperature");
    public static final String THERMAL = Intl.intl("Thermal");
    public static final String ADVANCED = Intl.intl("Advanced");
    public static final String LAYERS = Intl.intl("Material Layers");
    public static final String CALC_TEMP_OPT = Intl.intl("Temperature Calculated");
    /**
     * Shares the English key "Adiabatic" with ADIABATIC, so both constants hold the same
     * translated text; code that tells the surface type apart from the thermal option by string
     * equality cannot distinguish them.
     */
    public static final String ADIABATIC_OPT = Intl.intl("Adiabatic");
    public static final String FIXED_TEMP_OPT = Intl.intl("Fixed Temperature");
    public static final String NETFLUX_OPT = Intl.intl("Net Heat Flux");
    public static final String TOTALFLUX_OPT = Intl.intl("Total Heat Flux");
}
