/*
 * Edits a measured statistic through a tabbed form. The user picks spatial or temporal statistics,
 * a region type within that choice, the statistic check boxes to record, and the geometry to
 * record them over. init loads an IMeasurementStat, enables only the check boxes whose output IDs
 * QuantityUtil.canOutputAll accepts for its quantity, and caches those IDs per quantity in
 * d_quantities. updateEnabledStats reads that cache whenever the combo box or a region radio
 * button changes. save reads back the active type, its ticked and enabled check boxes and the
 * matching geometry editor; preview calls it directly after validation and commit hands it to the
 * application's task manager.
 */
package eltabex.gui.output;

import static eltabex.geom.Geometry.LU;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatGeom.GridGeom;
import eltabex.domain.output.StatGeom.LinearPointArrayGeom;
import eltabex.domain.output.StatGeom.LinearVolumeArrayGeom;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.Point3DPanel;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Task;

/**
 * As an IEditor the panel is filled by init, can write into a scratch object through preview, and
 * writes back through commit. It listens to its own four region radio buttons to keep check boxes
 * and geometry cards in step.
 */
public class StatisticsPanel extends guiPanel implements IEditor<IMeasurementStat>, ItemListener {
    private static final long serialVersionUID = 5078624111651396306L;
    
    //model reference
    private final GridList d_gridManager;
    
    /**
     * Read-only display of the loaded quantity's description; init disables it and clears it
     * before filling it.
     */
    private final guiTextField d_msrField;
    /**
     * Region-type choices: volume and area belong to the spatial tab, point and line to the
     * temporal tab. save reads only the pair on the tab chosen in d_statTypeCB.
     */
    private final guiRadioButton d_volumeStatsRB, d_areaStatsRB, d_pointStatsRB, d_devcArrayRB;
    
    //keyed by the statistic; each StatBtn holds the output ID and the user-interface button we're using
    private final LinkedHashMap<UIStatistic, StatBtn> d_stats;
    
    /**
     * Placement choices for volume statistics only; save takes the box editor, then the array
     * editor, and otherwise the mesh in d_gridCombo.
     */
    private final guiRadioButton d_boxRB, d_gridRB, d_arrayRB;
    
    /**
     * Geometry editors, one per region shape. save reads only the one matching the active
     * statistic type, and init loads only the one matching the stored geometry's class.
     */
    private final GridComboBox d_gridCombo;
    private final AABoxGeomEditor d_boxPanel;
    private final AARectangleEditor d_rectPanel;
    private final Point3DPanel d_pointPanel;
    private final LinearArrayGeomEditor d_temporalLineSegPanel;
    private final LinearVolumeArrayGeomEditor d_spatialLineSegPanel;
    
    /**
     * Each card layout drives the panel of the same prefix below it; the card names must match the
     * CARD_ constants used by updateGeomParameters.
     */
    private final CardLayout d_spatialGeomLayout, d_temporalGeomLayout;
    private final guiPanel d_spatialGeomPnl, d_temporalGeomPnl;
    /**
     * Built once in the constructor and re-attached to d_tabs by updateTabs whenever the statistic
     * type changes.
     */
    private final guiPanel d_temporalPnl, d_spatialPnl;
    
    private final JTabbedPane d_tabs;
    
    /**
     * Chooses whether the spatial or the temporal tab is shown, and in save decides which
     * radio-button pair is read.
     */
    private final guiComboBox<String> d_statTypeCB;
    private static final String TEMPORAL_COMBO_STR = Intl.intl("Temporal"), SPATIAL_COMBO_STR = Intl.intl("Spatial");
    private static final String TEMPORAL_TAB_STR = Intl.intl("Temporal Properties"), SPATIAL_TAB_STR = Intl.intl("Spatial Properties"),
            ADVANCED_TAB_STR = Intl.intl("Advanced");
    
    /**
     * Advanced tab, loaded and saved with the same data object as the rest of the form, last in
     * both init and save.
     */
    private final CustomFDSPanel d_customProps;
    
    /**
     * Contains all of the enabled statistics keyed by
     * a quantity object. This is created on the editor
     * being initialized - so it will contain exactly one
     * entry on init - and then be added to as we switch
     * quantities. This is for when we edit more than one
     * statistic in a row so we don't have to go through
     * all of the output types again.
     * 
     * This will never be null
     */
    private LinkedHashMap<IQuantity, ArrayList<Long>> d_quantities;
    
    /**
     * Is always going to be the currently active quantity
     * for this editor. This is null if there is no
     * active quantity, in which case the editor is in an
     * "inactive state".
     */
    private IQuantity d_currMsr;
    
    /**
     * The build methods register the cards under the same literal strings, so a rename must change
     * both places.
     */
    private static final String CARD_VOL = "CV", CARD_AREA = "CA", CARD_POINT = "CP", CARD_LINE = "CL";
    
    /**
     * Region categories for UIStatistic entries. save also uses NONE when no radio button of the
     * active pair is selected; then no statistic matches and the geometry stays null.
     */
    private static final int STAT_TYPE_POINT = 0, STAT_TYPE_AREA = 1, STAT_TYPE_VOLUME = 2, STAT_TYPE_LINE = 3, STAT_TYPE_NONE = 4;
    
    /**
     * Order matters here: d_stats must be filled before the two build methods read it, and d_tabs
     * must exist before the combo selection near the end runs updateTabs. init(null) runs last to
     * leave the editor in its inactive state.
     */
    public StatisticsPanel (PyroMod model) {
        d_gridManager = model.getGridManager();
        
        // Starts empty; init adds one entry per distinct quantity it is given, null included.
        d_quantities = new LinkedHashMap<>();
        d_currMsr = null;
        
        //card layouts that switch the geometry editors shown on the
        //spatial and temporal properties panels
        d_temporalGeomLayout = new CardLayout(0,0);
        d_spatialGeomLayout = new CardLayout(0,0);
        d_temporalGeomPnl = new guiPanel(d_temporalGeomLayout);
        
        d_spatialGeomPnl = new guiPanel(d_spatialGeomLayout);
        
        d_statTypeCB = new guiComboBox<String>(new String[] {SPATIAL_COMBO_STR, TEMPORAL_COMBO_STR});
        // updateTabs uses d_tabs, which is created further down, so no selection change may happen
        // between here and the tab setup.
        d_statTypeCB.addActionListener(e -> updateTabs());
        
        //quantity-type options
        d_volumeStatsRB = new guiRadioButton(Intl.intl("Volume Statistics"));
        d_areaStatsRB = new guiRadioButton(Intl.intl("Area Statistics"));
        d_pointStatsRB = new guiRadioButton(Intl.intl("Point Statistics"));
        d_devcArrayRB = new guiRadioButton(Intl.intl("Line Statistics"));
        
        // Volume with area and point with line form the two pairs that init and
        // validateRBSelection treat as one choice each. A spatial and a temporal region type are
        // therefore held at the same time, and the combo box decides which one counts.
        guiUtil.group(d_volumeStatsRB, d_areaStatsRB);
        guiUtil.group(d_pointStatsRB, d_devcArrayRB);
        
        // Volume is preselected here, and point in buildTemporalPropsPanel, so each pair has a
        // choice before any data is loaded.
        d_volumeStatsRB.setSelected(true);
        // Registered on all four buttons, so a selection change of any of them reaches
        // itemStateChanged.
        d_volumeStatsRB.addItemListener(this);
        d_areaStatsRB.addItemListener(this);
        d_pointStatsRB.addItemListener(this);
        d_devcArrayRB.addItemListener(this);
        
        d_msrField = new guiTextField();
        // Only shows the quantity; nothing in this class reads it back.
        d_msrField.setEnabled(false);
        d_msrField.setColumns(30);
        
        d_gridRB = new guiRadioButton(Intl.intl("Record in an entire mesh:"));
        d_boxRB = new guiRadioButton(Intl.intl("Record in a volume:"));
        d_arrayRB = new guiRadioButton(Intl.intl("Record in an array:"));
        d_spatialLineSegPanel = new LinearVolumeArrayGeomEditor();
        
        d_gridCombo = new GridComboBox(model.getGridManager());
        d_boxPanel = new AABoxGeomEditor(false, true, true);
        d_rectPanel = new AARectangleEditor(false);
        d_pointPanel = new Point3DPanel(Intl.intl("Recording Location"), false, UnitSystem.LENGTH, true, true);
        d_temporalLineSegPanel = new LinearArrayGeomEditor();
        
        
        // Groups the three volume placements and links each to the control it governs. save checks
        // box, then array, and falls back to the mesh combo.
        guiButtonGroup spatialGroup = new guiButtonGroup(d_gridRB, d_boxRB, d_arrayRB);
        LinkStatus.link(d_gridRB, d_gridCombo);
        LinkStatus.link(d_boxRB, d_boxPanel);
        LinkStatus.link(d_arrayRB, d_spatialLineSegPanel);
        
        // Insertion order follows the enum declaration order, which fixes the order of the check
        // boxes on both tabs.
        d_stats = new LinkedHashMap<>();
        
        //add all the UIStatistic items to the d_stats collection
        Stream.of(UIStatistic.values())
            .filter(uiStat -> uiStat.getStatType() != STAT_TYPE_NONE)
            .forEach(uiStat -> addStatBtn(new guiCheckBox(uiStat.getDisplayName()), uiStat));
        
        //build all of your panels together
        d_spatialPnl = buildSpatialPropsPanel();
        // Both build methods read d_stats, so they run only after every check box exists.
        d_temporalPnl = buildTemporalPropsPanel();
        
        //advanced properties panel
        d_customProps = new CustomFDSPanel(6);
        
        // All three tabs are added here even though updateTabs later keeps only one property tab
        // plus the advanced tab.
        d_tabs = new JTabbedPane();
        d_tabs.addTab(SPATIAL_TAB_STR, d_spatialPnl);
        d_tabs.addTab(TEMPORAL_TAB_STR, d_temporalPnl);
        d_tabs.addTab(ADVANCED_TAB_STR, d_customProps);
        // The preferred size is measured over all three panels, so the tab pane keeps one size
        // whichever tab set updateTabs leaves in place.
        d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(d_spatialPnl, d_temporalPnl, d_customProps));
        
        setLayout(new MigLayout("insets 0"));
        add(new guiLabel(Intl.intl("Quantity:")), "");
        add(d_msrField, "span, wrap");
        
        add(new guiLabel(Intl.intl("Statistic Type:")), "");
        add(d_statTypeCB, "span, wrap");
        add(d_tabs, "span 2");
        
        //selected item triggers action listener
        //which process the update
        d_statTypeCB.setSelectedItem(SPATIAL_COMBO_STR);
        
        // With null, every check box is disabled and unchecked, the panel is disabled, and
        // d_quantities gains an empty list under the null key.
        init(null);
    }
    
    /**
     * Rebuilds the tab set from the combo selection, so only one of the spatial or temporal panels
     * is attached at a time. The advanced tab is appended after updateEnabledStats so it always
     * stays at the end.
     */
    private void updateTabs () {
        //remove all the tabs
        d_tabs.removeAll();
        
        String selection = d_statTypeCB.getSelectedItem();
        
        if (selection.equals(SPATIAL_COMBO_STR)) {
            d_tabs.addTab(SPATIAL_TAB_STR, d_spatialPnl);
        }
        else if (selection.equals(TEMPORAL_COMBO_STR)) {
            d_tabs.addTab(TEMPORAL_TAB_STR, d_temporalPnl);
        }
        
        //update the states of the buttons
        //(only enabling ones that are valid to enable)
        updateEnabledStats();
        
        //add the advanced tab
        //(this has to be last)
        d_tabs.addTab(ADVANCED_TAB_STR, d_customProps);
    }
    
    /**
     * Builds the spatial tab: the volume radio button with its check boxes, the area radio button
     * with its check boxes, then an Options area whose card panel holds the volume placements and
     * the rectangle editor.
     */
    private guiPanel buildSpatialPropsPanel () {
        guiPanel spatialPnl = new guiPanel(new MigLayout("wrap 3", "[][]15[]"));
        
        List<StatBtn> volBtns = new ArrayList<>(), areaBtns = new ArrayList<>();
        
        // Sorts the check boxes by region type, keeping enum order within each group.
        for (Map.Entry<UIStatistic, StatBtn> kvPair : d_stats.entrySet()) {
            long quantType = kvPair.getKey().getStatType(); 
            if (quantType == STAT_TYPE_NONE) {continue;}
            if (quantType == STAT_TYPE_VOLUME) {volBtns.add(kvPair.getValue());}
            else if (quantType == STAT_TYPE_AREA) {areaBtns.add(kvPair.getValue());}
        }
        spatialPnl.add(d_volumeStatsRB, "span, wrap");
        subPanelAdder(spatialPnl, volBtns);
        spatialPnl.add(d_areaStatsRB, "span, wrap");
        subPanelAdder(spatialPnl, areaBtns);
        
        //measurement-type panels
        //generic layouts
        guiPanel volPanel = new guiPanel(new MigLayout());
        volPanel.add(d_boxRB, "gapbottom 3, wrap");
        volPanel.add(d_boxPanel, "gapleft 12, gapbottom 3, wrap, span 3");
        
        volPanel.add(d_gridRB, "gapbottom 3, gapright 6");
        volPanel.add(d_gridCombo, "gapbottom 3, wrap");
        
        volPanel.add(d_arrayRB, "gapbottom 3, wrap, span 3");
        volPanel.add(d_spatialLineSegPanel, "gapbottom 3, span, wrap");
        
        guiPanel rectPanel = new guiPanel(new MigLayout());
        rectPanel.add(new TitleSeparator(Intl.intl("Recording Area")), "gaptop 0, gapleft 0, gapbottom 3, gapright 0, wrap");
        rectPanel.add(d_rectPanel, "gaptop 0, gapleft 12, gapbottom 0, gapright 0");
        
        // The volume card holds the box, mesh and array placements; the area card holds only the
        // rectangle editor.
        d_spatialGeomPnl.add(volPanel, "CV");
        d_spatialGeomLayout.addLayoutComponent(volPanel, "CV");
        d_spatialGeomPnl.add(rectPanel, "CA");
        // Box placement is the default for volume statistics until init loads a mesh or array
        // geometry.
        d_boxRB.setSelected(true);
        
        spatialPnl.add(new guiLabel(Intl.intl("Options")), "gapbottom 0");
        spatialPnl.add(new JSeparator(), "gapbottom 0, span, growx, wrap");
        spatialPnl.add(d_spatialGeomPnl, "gaptop 0, gapleft 12, span, wrap");
        
        return spatialPnl;
    }
    
    /**
     * Builds the temporal tab the same way, with point and line check boxes and a card panel
     * holding the point editor and the line-array editor.
     */
    private guiPanel buildTemporalPropsPanel () {
        guiPanel tempPnl = new guiPanel(new MigLayout("wrap 3", "[][]15[]"));
        
        List<StatBtn> pointBtns = new ArrayList<>(), lineBtns = new ArrayList<>();
        
        for (Map.Entry<UIStatistic, StatBtn> kvPair : d_stats.entrySet()) {
            long quantType = kvPair.getKey().getStatType();
            if (quantType == STAT_TYPE_NONE) {continue;}
            if (quantType == STAT_TYPE_POINT) {pointBtns.add(kvPair.getValue());}
            else if (quantType == STAT_TYPE_LINE) {lineBtns.add(kvPair.getValue());}
        }
        
        tempPnl.add(d_pointStatsRB, "span, wrap");
        subPanelAdder(tempPnl, pointBtns);
        tempPnl.add(d_devcArrayRB, "span, wrap");
        subPanelAdder(tempPnl, lineBtns);
        
        d_temporalGeomPnl.add(d_pointPanel, "CP");
        d_temporalGeomPnl.add(d_temporalLineSegPanel, "CL");
        d_pointStatsRB.setSelected(true);
        
        tempPnl.add(new guiLabel(Intl.intl("Options")));
        tempPnl.add(new JSeparator(), "span, growx, wrap");
        tempPnl.add(d_temporalGeomPnl, "gapleft 18, span, wrap");
        
        return tempPnl;
    }

    /**
     * Fills the caller's object from the form without going through the task manager. It returns
     * null and leaves the object untouched when validateData(false, false) fails.
     */
    @Override
    public IMeasurementStat preview (IMeasurementStat previewObj) {
        if (!validateData(false, false)) {return null;}
        save(previewObj);
        return previewObj;
    }
    
    /**
     * Refreshes which check boxes are enabled and which geometry card is shown on every item
     * event, for both the newly selected and the deselected button.
     */
    @Override
    public void itemStateChanged (ItemEvent e) {
        updateEnabledStats();
        updateGeomParameters();
    }
    
    /**
     * The check box is stored with the statistic's output ID, which save writes out and init
     * matches against the quantity.
     */
    private void addStatBtn (JToggleButton btn, UIStatistic stat) {
        StatBtn sb = new StatBtn(btn, stat.getQuantType());
        d_stats.put(stat, sb);
    }
    
    /**
     * Lays out the buttons in indented pairs, wrapping after the last one.
     */
    private static void subPanelAdder (guiPanel panel, List<StatBtn> btnColl) {
        // Even positions start a row indented by 18 and spanning two columns, odd positions fill
        // the third column, and the last button also wraps. For three buttons the constraints are
        // "gapleft 18, span 2", "" and "gapleft 18, span 2, wrap".
        for (int i = 0; i < btnColl.size(); ++i) {
            String layout = "";
            if (i%2 == 0) {
                layout = "gapleft 18, span 2";
            }
            if (i+1 == btnColl.size()) {
                layout += ", wrap";
            }
            panel.add(btnColl.get(i).button, layout);
        }
    }
    
    /**
     * Enables a check box only if its type matches the combo box and the radio button on that tab,
     * and only if the current quantity's cached list holds its output ID. Every check box of
     * another type is disabled. It returns early when the current quantity has no cache entry, as
     * in the constructor before init has run.
     */
    private void updateEnabledStats () {
        List<Long> enabledStats = d_quantities.get(d_currMsr);
        if (enabledStats == null) {return;}
        
        if (isTemporalSelected()) {
            if (d_devcArrayRB.isSelected()) {setSelectedForType(STAT_TYPE_LINE, enabledStats);}
            else if (d_pointStatsRB.isSelected()) {setSelectedForType(STAT_TYPE_POINT, enabledStats);}
        }
        if (isSpatialSelected()) {
            if (d_areaStatsRB.isSelected()) {setSelectedForType(STAT_TYPE_AREA, enabledStats);}
            else if (d_volumeStatsRB.isSelected()) {setSelectedForType(STAT_TYPE_VOLUME, enabledStats);}
        }
    }
    
    /**
     * For example, with type POINT and a cached list holding only the time-average ID, Time
     * Average on the temporal tab is enabled, the other point boxes are disabled, and every
     * volume, area and line box is disabled too. Checked states are left unchanged.
     */
    private void setSelectedForType (long type, List<Long> enabledStats) {
        for (Map.Entry<UIStatistic, StatBtn> kvPair : d_stats.entrySet()) {
            //statistics without a type are left untouched
            if (kvPair.getKey().statType == STAT_TYPE_NONE) {continue;}
            
            if (kvPair.getKey().statType == type) {
                kvPair.getValue().button.setEnabled(enabledStats.contains(kvPair.getKey().getQuantType()));
            }
            else {kvPair.getValue().button.setEnabled(false);}
        }
    }
    
    /**
     * Shows the geometry card for the chosen spatial and temporal region types. Mesh placement is
     * allowed only when the grid manager holds at least one mesh after flattening.
     */
    private void updateGeomParameters () {
        if (d_volumeStatsRB.isSelected()) {d_spatialGeomLayout.show(d_spatialGeomPnl, CARD_VOL);}
        else if (d_areaStatsRB.isSelected()) {d_spatialGeomLayout.show(d_spatialGeomPnl, CARD_AREA);}
        if (d_pointStatsRB.isSelected()) {d_temporalGeomLayout.show(d_temporalGeomPnl, CARD_POINT);}
        else if (d_devcArrayRB.isSelected()) {d_temporalGeomLayout.show(d_temporalGeomPnl, CARD_LINE);}
        
        d_gridRB.setEnabled(!d_gridManager.flatten().isEmpty());
        if (!d_gridRB.isEnabled()) {
            d_gridRB.setToolTipText(Intl.intl("There are no meshes currently in the model."));
        }
    }
    
    @Override
    public guiPanel getEditorPanel () {
        return this;
    }
    
    /**
     * Loads a statistic into the form, or with null puts the form into the inactive state. Check
     * boxes are reset and re-enabled for the quantity, the stored statistics are ticked, the combo
     * box and radio buttons are switched to match them, and the geometry editor matching the
     * stored geometry's class is filled. It ends with setModified(false), so loading never counts
     * as an edit.
     */
    @Override
    public void init (IMeasurementStat dataObj) {
        // A null data object disables the whole panel; a loaded one enables it.
        setEnabled(dataObj != null);
        
        IQuantity msr = dataObj!=null?dataObj.getQuantity():null;
        d_currMsr = msr;
        // The first time a quantity is seen, its enabled IDs are computed and cached. On later
        // calls the existing entry is kept and enabledIDs stays empty and unused.
        boolean addQuantity = !d_quantities.containsKey(d_currMsr);
        
        ArrayList<Long> enabledIDs = new ArrayList<>();
        
        d_msrField.setEnabled(false);
        d_msrField.setValue("");
        
        
        boolean volEnabled = false, areaEnabled = false, pointEnabled = false, lineEnabled = false;
        
        //walk through the buttons to reset them for the current quantity
        for (StatBtn sb : d_stats.values()) {
            //determine the enabled state based on the msr selected
            boolean visible = (d_currMsr!=null)?QuantityUtil.canOutputAll(d_currMsr.get(), sb.outputID):false;
            
            // Every check box starts unchecked; only the ones named in the stored stats are ticked
            // further down.
            sb.button.setEnabled(visible);
            sb.button.setSelected(false);
            
            if (addQuantity && visible) {
                enabledIDs.add(sb.outputID);
            }
            
            //if we already found a "true" item for a category, subsequently
            //don't (eg. if we found a true volume number, never override that
            //with a false one)
            UIStatistic uiStat = UIStatTable.get(sb.outputID);
            if (uiStat == null) {continue;}
            
            // Each flag ends true if any check box of that category is enabled. For example, if
            // Minimum is disabled but Maximum is enabled, volEnabled becomes true, and a later
            // disabled Mean cannot reset it.
            if (uiStat.getStatType() == STAT_TYPE_VOLUME && !volEnabled) {volEnabled = visible;}
            else if (uiStat.getStatType() == STAT_TYPE_AREA && !areaEnabled) {areaEnabled = visible;}
            else if (uiStat.getStatType() == STAT_TYPE_POINT && !pointEnabled) {pointEnabled = visible;}
            else if (uiStat.getStatType() == STAT_TYPE_LINE && !lineEnabled) {lineEnabled = visible;}
        }
        
        if (addQuantity) {
            d_quantities.put(d_currMsr, enabledIDs);
        }
        
        if (dataObj != null) {
            d_msrField.setValue(dataObj.getQuantity().getDescription());
            
            //set the enabled states of the geometry options
            d_volumeStatsRB.setEnabled(volEnabled);
            d_areaStatsRB.setEnabled(areaEnabled);
            
            d_pointStatsRB.setEnabled(pointEnabled);
            d_devcArrayRB.setEnabled(lineEnabled);
            
            //set selected for the volume/point items so one of the two is always selected
            //(eventually these will get set to the correct values)
            if (d_volumeStatsRB.isEnabled()) {d_volumeStatsRB.setSelected(true);}
            // If volume or point is disabled, the earlier selection in that pair stays for now and
            // is corrected by validateRBSelection below.
            if (d_pointStatsRB.isEnabled()) {d_pointStatsRB.setSelected(true);}
            
            //walk through the stats, find the button and check it
            for (Long statid : dataObj.getStats()) {
                // Each stored ID switches the combo box and region radio button to its own
                // category. When stats of several categories are stored, the last one in the list
                // decides which tab and region are shown. IDs without a UIStatistic are skipped;
                // every constant got a check box in the constructor, so d_stats.get finds one for
                // the rest.
                UIStatistic stat = UIStatTable.get(statid);
                if (stat == null) {continue;}
                
                //find the button and then set it as selected
                StatBtn sb = d_stats.get(stat);
                sb.button.setSelected(true);
                
                //switch to the statistic type and radio button matching this statistic
                if (stat.getStatType() == STAT_TYPE_LINE || stat.getStatType() == STAT_TYPE_POINT) {
                    //set the temporal statistic tab as the one that's active
                    d_statTypeCB.setSelectedItem(TEMPORAL_COMBO_STR);
                    
                    if (stat.getStatType() == STAT_TYPE_LINE) {d_devcArrayRB.setSelected(true);}
                    else {d_pointStatsRB.setSelected(true);}
                }
                if (stat.getStatType() == STAT_TYPE_AREA || stat.getStatType() == STAT_TYPE_VOLUME) {
                    d_statTypeCB.setSelectedItem(SPATIAL_COMBO_STR);
                    
                    if (stat.getStatType() == STAT_TYPE_AREA) {d_areaStatsRB.setSelected(true);}
                    else {d_volumeStatsRB.setSelected(true);}
                }
            }
            
            // Order matters: validateRBSelection first moves any selection off a disabled region
            // type, updateEnabledStats then enables check boxes for the resulting type, and
            // updateGeomParameters shows the matching card before its editor is loaded below.
            validateRBSelection();
            updateEnabledStats();
            updateGeomParameters();
            
            // Only the flattened node's local geometry is examined. Its class picks the editor to
            // fill, and a class matching none of the branches leaves every geometry editor as it
            // was.
            IGeom geom = dataObj.getGeom().flatten().getLocalGeom();
            // The asserts in these branches are checked only when the JVM runs with assertions
            // enabled.
            if (geom instanceof AARectangle) {
                //area geometry
                assert(d_rectPanel.isVisible());
                d_rectPanel.load((AARectangle)geom);
            }
            else if (geom instanceof AABoxGeom) {
                //volume geometry
                assert(d_boxPanel.isVisible());
                d_boxPanel.load((AABoxGeom)geom);
                // Box, mesh and array share the volume card, so these branches also select the
                // placement radio button that matches the loaded geometry.
                d_boxRB.setSelected(true);
            }
            else if (geom instanceof GridGeom) {
                //volume geometry
                assert(d_boxPanel.isVisible());
                d_gridCombo.setSelectedItem(((GridGeom)geom).grid);
                d_gridRB.setSelected(true);
            }
            else if (geom instanceof Point) {
                //point geometry
                assert(d_pointPanel.isVisible());
                Point p = (Point)geom;
                // Stored coordinates are read as LU values, the same unit save converts to.
                d_pointPanel.load(new UnitPoint3D(p.loc, LU));
            }
            else if (geom instanceof LinearPointArrayGeom) {
                //point geom (now for linear point array geometry - unique case)
                assert(d_temporalLineSegPanel.isVisible());
                d_temporalLineSegPanel.load((LinearPointArrayGeom)geom);
            }
            else if (geom instanceof LinearVolumeArrayGeom) {
                //special volume geometry
                assert(d_spatialLineSegPanel.isVisible());
                d_spatialLineSegPanel.load((LinearVolumeArrayGeom)geom);
                d_arrayRB.setSelected(true);
            }
            
            // Custom properties load last, after the standard fields.
            d_customProps.load(dataObj);
        }
        
        setModified(false);
    }
    
    /**
     * A selection on a disabled radio button moves to volume, else area, on the spatial side, and
     * to point, else line, on the temporal side. A pair is left as it is when both of its buttons
     * are disabled or neither is selected.
     */
    private void validateRBSelection () {
        int selectedSpatial = -1, selectedTemporal = -1;
        
        if (d_volumeStatsRB.isSelected()) {selectedSpatial = STAT_TYPE_VOLUME;}
        if (d_areaStatsRB.isSelected()) {selectedSpatial = STAT_TYPE_AREA;}
        if (d_pointStatsRB.isSelected()) {selectedTemporal = STAT_TYPE_POINT;}
        if (d_devcArrayRB.isSelected()) {selectedTemporal = STAT_TYPE_LINE;}
        
        //should be consistent to ensure validity
        boolean volEnabled = d_volumeStatsRB.isEnabled(), areaEnabled = d_areaStatsRB.isEnabled();
        boolean pointEnabled = d_pointStatsRB.isEnabled(), lineEnabled = d_devcArrayRB.isEnabled();
        
        boolean spatialValid = true, temporalValid = true;
        switch (selectedSpatial) {
        case STAT_TYPE_AREA:
            if (!areaEnabled) {spatialValid = false;}
            break;
        case STAT_TYPE_VOLUME:
            if (!volEnabled) {spatialValid = false;}
            break;
        }
        
        if (!spatialValid) {
            if (volEnabled) {d_volumeStatsRB.setSelected(true);}
            else if (areaEnabled) {d_areaStatsRB.setSelected(true);}
        }
        
        //validate temporal
        switch (selectedTemporal) {
        case STAT_TYPE_POINT:
            if (!pointEnabled) {temporalValid = false;}
            break;
        case STAT_TYPE_LINE:
            if (!lineEnabled) {temporalValid = false;}
            break;
        }
        
        if (!temporalValid) {
            if (pointEnabled) {d_pointStatsRB.setSelected(true);}
            else if (lineEnabled) {d_devcArrayRB.setSelected(true);}
        }
    }
    
    /**
     * Runs save inside a one-time task submitted to the application's task manager under the label
     * Edit Statistic. It then clears the modified flag and returns the same object it was given.
     */
    @Override
    public IMeasurementStat commit (IMeasurementStat dataObj) {
        Task task = new AOneTimeTask () {
            public void run () {
                save(dataObj);
            }
        };
        
        EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit Statistic"));
        
        setModified(false);
        return dataObj;
    }
    
    /**
     * Exactly one of these two checks holds while the combo box contains only its two items.
     */
    private boolean isSpatialSelected () {
        return d_statTypeCB.getSelectedItem().equals(SPATIAL_COMBO_STR);
    }
    private boolean isTemporalSelected () {
        return d_statTypeCB.getSelectedItem().equals(TEMPORAL_COMBO_STR);
    }
    
    /**
     * Writes the form back into dataObj: the statistics list, then the geometry wrapped in a new
     * geometry node, then the custom properties. Only one region type is saved, chosen from the
     * combo box and the radio button on its tab, so boxes ticked on the other tab or for the other
     * region type are dropped.
     */
    private void save (IMeasurementStat dataObj) {
        int activeStatType = STAT_TYPE_NONE;
        
        if (isSpatialSelected()) {
            if (d_volumeStatsRB.isSelected()) {
                activeStatType = STAT_TYPE_VOLUME;
            }
            else if (d_areaStatsRB.isSelected()) {
                activeStatType = STAT_TYPE_AREA;
            }
        }
        else if (isTemporalSelected()) {
            if (d_pointStatsRB.isSelected()) {
                activeStatType = STAT_TYPE_POINT;
            }
            else if (d_devcArrayRB.isSelected()) {
                activeStatType = STAT_TYPE_LINE;
            }
        }
        
        List<Long> stats = new ArrayList<>();
        
        //collect the enabled and selected statistics of the active type
        for (Map.Entry<UIStatistic, StatBtn> kvPair : d_stats.entrySet()) {
            if (kvPair.getKey().statType != activeStatType) {continue;}
            
            JToggleButton cb = kvPair.getValue().button;
            // A ticked but disabled check box is skipped, so a statistic the quantity cannot
            // output is never saved.
            if (cb.isEnabled() && cb.isSelected()) {
                stats.add(kvPair.getValue().outputID);
            }
        }
        // Set even when empty, for example when no check box of the active type is ticked.
        dataObj.setStats(stats);
        
        IGeom geom = null;
        
        // Each region type saves through its own editor. For example, a temporal point selection
        // stores a Point built from the point panel's value converted to LU.
        if (activeStatType == STAT_TYPE_POINT) {
            UnitPoint3D pt = d_pointPanel.save();
            geom = new Point(pt.getPoint3dValue(LU));
        }
        else if (activeStatType == STAT_TYPE_AREA) {
            geom = d_rectPanel.saveData();
        }
        else if (activeStatType == STAT_TYPE_LINE) {
            geom = d_temporalLineSegPanel.saveData();
        }
        else if (activeStatType == STAT_TYPE_VOLUME) {
            // The mesh branch is the fallback when neither box nor array placement is selected.
            if (d_boxRB.isSelected()) {
                geom = d_boxPanel.save();
            }
            else if (d_arrayRB.isSelected()) {
                geom = d_spatialLineSegPanel.saveData();
            }
            else {
                Grid grid = d_gridCombo.getSelectedItem();
                geom = new GridGeom(grid);
            }
        }
        
        // When activeStatType stayed NONE, geom is still null here and is passed to newNode as is.
        dataObj.setGeom(GeomNodeUtil.newNode(geom));
        
        d_customProps.save(dataObj);
    }
    
    /**
     * Maps each check box to its label, its output ID from QuantityOutput and its region type:
     * eleven volume, two area, nine point and ten line entries. Labels repeat across types, such
     * as Minimum for volume and for point, so constants are told apart by output ID or type, not
     * by label.
     */
    private enum UIStatistic {
        
        MINIMUM(Intl.intl("Minimum"), QuantityOutput.STAT_MIN, STAT_TYPE_VOLUME),
        MAXIMUM(Intl.intl("Maximum"), QuantityOutput.STAT_MAX, STAT_TYPE_VOLUME),
        MEAN(Intl.intl("Mean"), QuantityOutput.STAT_MEAN, STAT_TYPE_VOLUME),
        VOLMEAN(Intl.intl("Volume Mean"), QuantityOutput.STAT_VOLUME_MEAN, STAT_TYPE_VOLUME),
        MASSMEAN(Intl.intl("Mass Mean"), QuantityOutput.STAT_MASS_MEAN, STAT_TYPE_VOLUME),
        VOLINTEGRAL(Intl.intl("Volume Integral"), QuantityOutput.STAT_VOLUME_INTEGRAL, STAT_TYPE_VOLUME),
        MASSINTEGRAL(Intl.intl("Mass Integral"), QuantityOutput.STAT_MASS_INTEGRAL, STAT_TYPE_VOLUME),
        SURFINTEGRALVOL(Intl.intl("Surface Integral"), QuantityOutput.STAT_SURFACE_INTEGRAL_VOL, STAT_TYPE_VOLUME),
        CENTROIDX(Intl.intl("Centroid X"), QuantityOutput.STAT_CENTROID_X, STAT_TYPE_VOLUME),
        CENTROIDY(Intl.intl("Centroid Y"), QuantityOutput.STAT_CENTROID_Y, STAT_TYPE_VOLUME),
        CENTROIDZ(Intl.intl("Centroid Z"), QuantityOutput.STAT_CENTROID_Z, STAT_TYPE_VOLUME),
        
        AREAINTEGRAL(Intl.intl("Area Integral"), QuantityOutput.STAT_AREA_INTEGRAL, STAT_TYPE_AREA),
        SURFINTEGRAL(Intl.intl("Surface Integral"), QuantityOutput.STAT_SURFACE_INTEGRAL, STAT_TYPE_AREA),
        
        TIMEAVERAGE(Intl.intl("Time Average"), QuantityOutput.STAT_TIME_AVERAGE, STAT_TYPE_POINT),
        RUNNINGAVG(Intl.intl("Running Average"), QuantityOutput.STAT_RUNNING_AVERAGE, STAT_TYPE_POINT),
        INSTANTVAL(Intl.intl("Instant Value"), QuantityOutput.STAT_INSTANT_VALUE, STAT_TYPE_POINT),
        TIMEINTEGRAL(Intl.intl("Time Integral"), QuantityOutput.STAT_TIME_INTEGRAL, STAT_TYPE_POINT),
        TEMPMIN(Intl.intl("Minimum"), QuantityOutput.STAT_TEMPORAL_MIN, STAT_TYPE_POINT),
        TEMPMAX(Intl.intl("Maximum"), QuantityOutput.STAT_TEMPORAL_MAX, STAT_TYPE_POINT),
        RMS(Intl.intl("RMS"), QuantityOutput.STAT_RMS, STAT_TYPE_POINT),
        FAVREAVG(Intl.intl("Favre Average"), QuantityOutput.STAT_FAVRE_AVERAGE, STAT_TYPE_POINT),
        FAVRERMS(Intl.intl("Favre RMS"), QuantityOutput.STAT_FAVRE_RMS, STAT_TYPE_POINT),
        
        TIMEAVGLINE(Intl.intl("Time Average"), QuantityOutput.STAT_TIME_AVERAGE_ARRAY, STAT_TYPE_LINE),
        RUNNINGAVGLINE(Intl.intl("Running Average"), QuantityOutput.STAT_RUNNING_AVERAGE_ARRAY, STAT_TYPE_LINE),
        INSTANTVALLINE(Intl.intl("Instant Value"), QuantityOutput.STAT_INSTANT_VALUE_ARRAY, STAT_TYPE_LINE),
        TIMEINTEGRALLINE(Intl.intl("Time Integral"), QuantityOutput.STAT_TIME_INTEGRAL_ARRAY, STAT_TYPE_LINE),
        TEMPMINLINE(Intl.intl("Minimum"), QuantityOutput.STAT_TEMPORAL_MIN_ARRAY, STAT_TYPE_LINE),
        TEMPMAXLINE(Intl.intl("Maximum"), QuantityOutput.STAT_TEMPORAL_MAX_ARRAY, STAT_TYPE_LINE),
        RMS_ARRAY(Intl.intl("RMS"), QuantityOutput.STAT_RMS_ARRAY, STAT_TYPE_LINE),
        FAVREAVGLINE(Intl.intl("Favre Average"), QuantityOutput.STAT_FAVRE_AVERAGE_ARRAY, STAT_TYPE_LINE),
        FAVRERMSLINE(Intl.intl("Favre RMS"), QuantityOutput.STAT_FAVRE_RMS_ARRAY, STAT_TYPE_LINE),
        
        STEADYSTATE(Intl.intl("Steady State Profile"), QuantityOutput.STAT_STEADY_STATE, STAT_TYPE_LINE);
        
        private final String displayName;
        private final long quantType;
        private final int statType;
        
        UIStatistic (String displayName, long quantType, int statType) {
            this.displayName = displayName;
            this.quantType = quantType;
            this.statType = statType;
        }
        public String getDisplayName () {return displayName;}
        public long getQuantType () {return quantType;}
        /**
         * Returns the int type widened to long; comparisons with the int STAT_TYPE_ constants
         * still work.
         */
        public long getStatType () {return statType;}
        
        @Override
        public String toString () {return displayName;}
    }
    
    /**
     * Reverse lookup from output ID to statistic, filled once when the class loads. init uses it
     * to classify each check box and to turn stored IDs back into check boxes; an ID with no entry
     * yields null.
     */
    private static final Map<Long, UIStatistic> UIStatTable = new HashMap<>();
    static {
        Stream.of(UIStatistic.values()).forEach(stat -> UIStatTable.put(stat.getQuantType(), stat));
    }
    
    /**
     * Pairs a check box with the output ID it stands for.
     */
    private static class StatBtn {
        //the output quantity type of this statistic
        public final long outputID;
        //the check box shown for this statistic
        public final JToggleButton button;
        
        public StatBtn (JToggleButton tb, long outputID) {
            this.button = tb;
            this.outputID = outputID;
        }
    }
    
    /**
     * Line Segment panel for entering points along a line that are at regular increments.
     */
    private static class LinearArrayGeomEditor extends guiPanel {
        static final long serialVersionUID = 1;
        private final ValueField<Integer> d_numPoints;
        private final Point3DPanel d_p1, d_p2;
        
        /**
         * Holds the point count and the two end points. Each Point3DPanel adds its own rows to
         * this panel, with Point 1 placed above Point 2.
         */
        public LinearArrayGeomEditor () {
            setLayout(new MigLayout());
            
            // The point count is limited by the range 2 to 100 passed to IntVR.between.
            d_numPoints = ValueFields.intFld(IntVR.between(2, 100, true, true));
            d_p1 = new Point3DPanel(Intl.intl("Point 1:"), false, UnitSystem.LENGTH, true, false);
            d_p2 = new Point3DPanel(Intl.intl("Point 2:"), false, UnitSystem.LENGTH, true, false);
            
            add(new guiLabel(Intl.intl("Num Points:")), "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
            add(d_numPoints, "gaptop 0, gapleft 0, gapbottom 3, gapright 6, span 2, wrap");
            
            d_p1.addToPanel(this, 0, 0);
            d_p2.addToPanel(this, 0, 0);
        }
        
        /**
         * Builds the array from the current fields, converting both end points to LU. The count
         * comes straight from the bounded field.
         */
        public LinearPointArrayGeom saveData () {
            int numPoints = d_numPoints.getValue();
            UnitPoint3D up1 = d_p1.save();
            UnitPoint3D up2 = d_p2.save();
            
            return new LinearPointArrayGeom(up1.getPoint3dValue(LU), up2.getPoint3dValue(LU), numPoints);
        }
        
        /**
         * Reads the stored points as LU values, matching saveData, so a save followed by a load
         * shows the same numbers.
         */
        public void load (LinearPointArrayGeom geom) {
            d_numPoints.setValue(geom.d_numPoints);
            d_p1.load(new UnitPoint3D(geom.p1, LU));
            d_p2.load(new UnitPoint3D(geom.p2, LU));
        }
    }
    
    /**
     * Same layout as LinearArrayGeomEditor plus a Delta point; it serves the array placement for
     * volume statistics on the spatial tab.
     */
    private static class LinearVolumeArrayGeomEditor extends guiPanel {
        private final ValueField<Integer> d_numPoints;
        private final Point3DPanel d_p1, d_p2, d_delta;
        
        public LinearVolumeArrayGeomEditor () {
            setLayout(new MigLayout());
            
            d_numPoints = ValueFields.intFld(IntVR.between(2, 100, true, true));
            d_p1 = new Point3DPanel(Intl.intl("Point 1:"), false, UnitSystem.LENGTH, true, false);
            d_p2 = new Point3DPanel(Intl.intl("Point 2:"), false, UnitSystem.LENGTH, true, false);
            
            add(new guiLabel(Intl.intl("Num Points:")), "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
            add(d_numPoints, "gaptop 0, gapleft 0, gapbottom 3, gapright 6, span 2, wrap");
            
            d_p1.addToPanel(this, 0, 0);
            d_p2.addToPanel(this, 0, 0);
            
            // Created after the end points are added, so its rows appear below them.
            d_delta = new Point3DPanel(Intl.intl("Delta:"), false, UnitSystem.LENGTH, true, false);
            d_delta.addToPanel(this, 0, 0);
        }
        
        /**
         * Converts both end points and the delta to LU before building the volume array.
         */
        public LinearVolumeArrayGeom saveData () {
            int numPoints = d_numPoints.getValue();
            UnitPoint3D up1 = d_p1.save();
            UnitPoint3D up2 = d_p2.save();
            UnitPoint3D delta = d_delta.save();
            
            return new LinearVolumeArrayGeom(up1.getPoint3dValue(LU), up2.getPoint3dValue(LU), delta.getPoint3dValue(LU), numPoints);
        }
        
        /**
         * The delta comes from getDelta() while the end points come from fields; all three are
         * shown as LU values.
         */
        public void load (LinearVolumeArrayGeom geom) {
            d_numPoints.setValue(geom.d_numPoints);
            d_p1.load(new UnitPoint3D(geom.p1, LU));
            d_p2.load(new UnitPoint3D(geom.p2, LU));
            d_delta.load(new UnitPoint3D(geom.getDelta(), LU));
        }
    }
    
}
