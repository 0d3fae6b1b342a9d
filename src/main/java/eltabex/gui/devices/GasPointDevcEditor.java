/*
 * Builds the Swing editor for gas-phase point measuring devices. GasPointDevcEditor hands load,
 * create, save and validation to GasPointDeviceDataPanel, which holds a quantity combo box and
 * four property panels and shows only the panel that matches the selected quantity. Creation picks
 * the measurer subclass from the selected quantity. Saving branches on the measurer's runtime
 * class and copies values from the matching panel, or, for a plain measurer, resets its quantity
 * and unit. A separate nested panel edits the control linked to a control-value device, using a
 * combo box limited to custom-control bridges and math controls.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.devices.ControlValueDevice;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.AdiabaticSurfTempGasMeasurer;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxGasMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.MappedListCellRenderer;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

public class GasPointDevcEditor extends ADevcEditor<GasPointMeasurer> {
    
    /**
     * Returned unchanged by getDesc; the short constructor sets it to the translated "Gas-phase
     * Device" label.
     */
    private final String d_desc;
    /**
     * Returned unchanged by getDefName; the short constructor sets it to the translated "GAS"
     * label.
     */
    private final String d_defName;
    private final GasPointDeviceDataPanel d_dataPanel;
    /**
     * The quantity this editor is locked to, or null when any gas-point quantity may be chosen.
     * When it is non-null it preselects the data panel's combo and overrides the alarm panel's
     * quantity.
     */
    private final IQuantity d_fixedMsr;
    
    /**
     * Passes a null quantity, so the combo box keeps its own default selection and the alarm panel
     * follows whatever the user picks.
     */
    public GasPointDevcEditor(PyroMod pyMod, IDevcEditor.Mode mode) {
        this(pyMod, Intl.intl("Gas-phase Device"), Intl.intl("GAS"), null, mode);
    }
    
    public GasPointDevcEditor(PyroMod pyMod,
                              String desc,
                              String defName,
                              IQuantity type,
                              IDevcEditor.Mode mode) {
        d_desc = desc;
        d_defName = defName;
        d_dataPanel = new GasPointDeviceDataPanel(pyMod, type, mode);
        d_fixedMsr = type;
    }
    
    @Override public String getDefName() {
        return d_defName;
    }
    
    @Override public String getDesc() {
        return d_desc;
    }
    
    /**
     * Builds a fresh HashSet and lets GasPointMeasurer.getCustomFDSTypes fill it for the quantity
     * currently selected in the combo, so the result changes as the selection changes.
     */
    @Override public Collection<String> getCustomTypes() {
        Collection<String> types = new HashSet<String>();
        IQuantity current = d_dataPanel.d_measCombo.getSelectedItem();
        GasPointMeasurer.getCustomFDSTypes(current, types);
        return types;
    }
    
    @Override public Set<String> getFDSPreviewTypes() {
        return Sets.fromArrayHS("PROP", "DEVC");
    }
    
    /**
     * The alarm panel starts with the current combo selection. The listener keeps it in step with
     * later selections. Only SELECTED events are acted on, because each change also fires a
     * DESELECTED event for the old item.
     */
    @Override public AlarmInfoPanel createAlarmPanel() {
        final AlarmInfoPanel alarmPanel = new AlarmInfoPanel(
            d_dataPanel.d_measCombo.getSelectedItem()
        );
        d_dataPanel.d_measCombo.addItemListener((c) -> {
            if(c.getStateChange() == ItemEvent.SELECTED)
                alarmPanel.setCurrentMsr(d_dataPanel.d_measCombo.getSelectedItem());
        });
        // A fixed quantity is applied last, so it wins over the combo selection set just above.
        if(d_fixedMsr != null)
            alarmPanel.setCurrentMsr(d_fixedMsr);
        return alarmPanel;
    }
    
    @Override public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }
    
    @Override public void load(GasPointMeasurer gpm) {
        d_dataPanel.load(gpm);
    }
    
    /**
     * The new measurer gets an empty name; its concrete subclass depends on the quantity selected
     * in the data panel.
     */
    @Override public GasPointMeasurer create() {
        return d_dataPanel.create("");
    }
    
    @Override public void save(GasPointMeasurer msr) {
        d_dataPanel.save(msr);
    }
    
    /**
     * Validation uses the quantity selected in the combo, not the loaded object's own quantity, so
     * a changed selection is checked before save applies it.
     */
    @Override public boolean validateData(Component parent, GasPointMeasurer loadedObj, boolean showWarn, boolean allowModify) {
        return MsrDeviceEditorUtil.validateData(parent, loadedObj, d_dataPanel.d_measCombo.getSelectedItem(),
                                                showWarn, allowModify);
    }
    
    @Override public guiPanel getDataPanel() {
        return d_dataPanel;
    }
    
    /**
     * Edits the emissivity and heat transfer coefficient of an adiabatic surface temperature
     * measurer. The coefficient field uses the unit system's convection unit source.
     */
    public static class AdiabaticSurfTempGasProps extends guiPanel {
        private static final long serialVersionUID = 6L;
        private ValueField<Double> d_emissivity 
            = ValueFields.doubleFld();
        private ValueField<UnitDouble> d_heatTransferCoeff 
            = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONVECTION));
        
        public AdiabaticSurfTempGasProps() {
            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Emissivity:"), d_emissivity);//0
            gb.addRow(Intl.intl("Heat Transfer Coefficient"), d_heatTransferCoeff);//1
            gb.finalizeRows();
            
            // Loading a measurer built with an empty name and null location fills the fields with
            // that class's default values until a real device is loaded.
            load(new AdiabaticSurfTempGasMeasurer("", null));
            
        }                              
        
        public void load(AdiabaticSurfTempGasMeasurer astgm){
        	
        	d_emissivity.setValue(astgm.getEmissivity());
        	d_heatTransferCoeff.setValue(astgm.getHeatTransferCoeff());
        	
        }
        
        /**
         * Writes the field values straight back with no range checks here; whatever the fields
         * hold, including null, is passed to the setters.
         */
        public void save(AdiabaticSurfTempGasMeasurer astgm){
        	
        	astgm.setEmissivity(d_emissivity.getValue());
        	astgm.setHeatTransferCoeff(d_heatTransferCoeff.getValue());
        	
        }
    }
    
    /**
     * Edits which ControlBridge a ControlValueDevice reads from, offering only the bridges that
     * ControlBridgeComboBox's filter accepts.
     */
    public static class ControlValueDeviceProps extends guiPanel {
        
        static final long serialVersionUID = 1L;
        
        private final guiComboBox<ControlBridge> d_controlCombo;
        
        public ControlValueDeviceProps(PyroMod pyMod) {
            
            setLayout(new GridBagLayout());
            d_controlCombo = new ControlBridgeComboBox(pyMod.getControls());
            // Pinning the minimum size to the preferred size keeps the grid layout from shrinking
            // the combo below its content width.
            d_controlCombo.setMinimumSize(d_controlCombo.getPreferredSize());
            
            final JButton editControlsBtn = new JButton(Intl.intl("Edit..."));
            editControlsBtn.addActionListener((e) -> {
                // The control editor opens on the currently selected bridge. The combo can end up
                // with no selection afterwards; the check below then selects the first entry so
                // the panel is not left failing validateData when entries exist.
                Actions.editControls(d_controlCombo.getSelectedItem());
                
                //Ensure that the combo box has an item selected
                if(d_controlCombo.getSelectedItem() == null && d_controlCombo.getItemCount() > 0)
                    d_controlCombo.setSelectedIndex(0);
            });
            
            final GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Control:"), d_controlCombo, editControlsBtn);
            gbh.finalizeRows();
        }
        
        public void load(ControlValueDevice devc) {
            d_controlCombo.setSelectedItem(devc.getLinkedControl());
        }
        
        public void save(ControlValueDevice devc) {
            devc.setLinkedControl(d_controlCombo.getSelectedItem());
        }
        
        /**
         * Runs the superclass checks first and stops at their failure. A missing control then
         * fails too: the warning dialog appears only when showWarn is true, and the combo is
         * focused only when allowModify is true.
         */
        @Override public boolean validateData(boolean showWarn, boolean allowModify) {
            
            if(!super.validateData(showWarn, allowModify))
                return false;
            
            if(d_controlCombo.getSelectedItem() == null) {
                if(showWarn)
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a Control."));
                
                if(allowModify)
                    d_controlCombo.requestFocus();
                
                return false;
            }
            
            return true;
        }
        
        /**
         * Lists the ControlBridges from the given ControlMgr, keeping only those that pass the
         * filter set in the constructor.
         */
        public static class ControlBridgeComboBox extends PyroComboBox<ControlBridge> {
            
            static final long serialVersionUID = 1L;
            
            public ControlBridgeComboBox(ControlMgr mgr) {
                
                super(mgr, ControlBridge.class);
                
                // A bridge is kept if its input is fed by a CustomCtrl or if it is a math control;
                // every other bridge is hidden.
                setFilter((cb) -> {
                    //First: If our selected ControlBridge is hooked to a CustomCtrl, return true
                    if(isCustomControlBridge(cb))
                        return true;
                    
                    //Second: If our selected ControlBridge is transceiver for a mathematic control, return true
                    else if(isMathematicControlBridge(cb))
                        return true;
                    
                    else
                        return false;
                });
            }
            
            //Is it an input control bridge connected to a custom control?
            private static boolean isCustomControlBridge(ControlBridge cb) {
                // Only the first connected source is examined, so a bridge whose input has several
                // connections is judged by whichever source the iterator returns first. An
                // unconnected input returns false.
                if(cb.getInputPin().getConnections().size()>0) {
                    final ISignalSource src = cb.getInputPin().getConnectedSources().iterator().next();
                    return src instanceof CustomCtrl;
                }
                else
                    return false;
            }
            
            //Is it a Mathematic Control?
            private static boolean isMathematicControlBridge(ControlBridge cb) {                
                return cb.isMathControl();
            }
        }
        
        
    }
    
    /**
     * Edits a thermocouple's bead diameter, emissivity, bead density and bead specific heat. Each
     * dimensioned field takes its unit from the matching unit-system source.
     */
    private static class ThermocoupleProps extends guiPanel {                                
        private static final long serialVersionUID = 904712893678455207L;
        private ValueField<UnitDouble> d_beadDiam 
            = ValueFields.udFld(UnitSystem.getSource(UnitSystem.SMALL_LENGTH));        
        private ValueField<Double> d_emissivity 
            = ValueFields.doubleFld();        
        private ValueField<UnitDouble> d_beadDensity 
            = ValueFields.udFld(UnitSystem.getSource(UnitSystem.DENSITY));
        private ValueField<UnitDouble> d_beadSpecHeat
            = ValueFields.udFld(UnitSystem.getSource(UnitSystem.SPEC_HEAT));
        
        public ThermocoupleProps() {
            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Bead Diameter:"), d_beadDiam);//0
            gb.addRow(Intl.intl("Emissivity:"), d_emissivity);//1
            gb.addRow(Intl.intl("Bead Density:"), d_beadDensity);//2
            gb.addRow(Intl.intl("Bead Specific Heat:"), d_beadSpecHeat);//3
            gb.finalizeRows();                        
            
            // Starts the fields at the defaults of a newly constructed Thermocouple.
            load(new Thermocouple("", null));
        }
        
        public void load(Thermocouple tc) {            
            d_beadDiam.setValue(tc.getBeadDiameter());            
            d_emissivity.setValue(tc.getEmissivity());            
            d_beadDensity.setValue(tc.getBeadDensity());
            d_beadSpecHeat.setValue(tc.getBeadSpecHeat());
        }
        
        public void save(Thermocouple tc) {
            tc.setBeadDiameter(d_beadDiam.getValue());            
            tc.setEmissivity(d_emissivity.getValue());            
            tc.setBeadDensity(d_beadDensity.getValue());
            tc.setBeadSpecHeat(d_beadSpecHeat.getValue());            
        }
    }
    
    /**
     * Edits a gauge heat flux measurer: an optional gauge temperature and a heat transfer
     * coefficient that is used only while its check box is ticked.
     */
    private static class GaugeHeatFluxGasProps extends guiPanel {                                
        private static final long serialVersionUID = 904712893678455209L;
        
        private ValueField<UnitDouble> d_gaugeTemperature;
        private ValueField<UnitDouble> d_heatTransferCoeff;
        
        private guiCheckBox d_enableHeatTransferCoeff = new guiCheckBox(Intl.intl("Enable Heat Transfer Coefficient:"));
        
        public GaugeHeatFluxGasProps() {
            
            d_heatTransferCoeff = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONVECTION));
            
            d_gaugeTemperature = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
            // Null is a legal gauge temperature and is shown as the text "TMPA" through the format
            // alias below. The field therefore starts out null rather than holding a number.
            d_gaugeTemperature.setNullAllowed(true);            
            ValueFields.getFormat(d_gaugeTemperature).alias(null, "TMPA");
            d_gaugeTemperature.setValue(null);
            
            // The coefficient field starts disabled to match the unticked check box. From then on
            // the change listener keeps its enabled state equal to the box's selected state.
            d_heatTransferCoeff.setEnabled(false);
            d_enableHeatTransferCoeff.addChangeListener((evt) -> {
                //If our check box is selected, enable the heat transfer coefficient ValueField. Vice-versa.
                d_heatTransferCoeff.setEnabled(d_enableHeatTransferCoeff.isSelected());
            });
            
            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Gauge Temperature:"), d_gaugeTemperature, 0);//0
            gb.addRow(d_enableHeatTransferCoeff, d_heatTransferCoeff, 0);//1
            gb.finalizeRows();
            
            load(new GaugeHeatFluxGasMeasurer("", null));
        }
        
        /**
         * A null heat transfer coefficient unticks the box. The field then shows 0 in the SI
         * convection unit, so ticking it later gives a number to edit instead of an empty field. A
         * non-null value ticks the box and stays as loaded.
         */
        public void load(GaugeHeatFluxGasMeasurer ghfg) {            
           
            d_gaugeTemperature.setValue(ghfg.getGaugeTemperature());
            
            d_heatTransferCoeff.setValue(ghfg.getHeatTransferCoefficient());
            
            final boolean isNull = (d_heatTransferCoeff.getValue() == null);            
            d_enableHeatTransferCoeff.setSelected(!isNull);
            if(isNull) {                
                d_heatTransferCoeff.setValue(new UnitDouble(0, SIUS.unit(UnitSystem.CONVECTION)));
                
            }
        }
        
        /**
         * The gauge temperature is saved as is, including null. The coefficient is saved only
         * while the box is ticked; otherwise null is stored, and the 0 placeholder shown by load
         * is discarded.
         */
        public void save(GaugeHeatFluxGasMeasurer ghfg) {

            ghfg.setGaugeTemperature(d_gaugeTemperature.getValue());
            
            final UnitDouble val;

            val = d_enableHeatTransferCoeff.isSelected() ? d_heatTransferCoeff.getValue() : null;
            ghfg.setHeatTransferCoefficient(val);
            
        }
    }
    
    /**
     * Edits the activity level of an FED measurer. The combo items are the levels 1, 2 and 3,
     * shown through the renderer as Rest, Light Activity and Heavy Activity.
     */
    private static class FEDMeasureProps extends guiPanel {
        
        private static final long serialVersionUID = 904712039286455207L;        
        private final guiComboBox<Integer> d_activityCombo = new guiComboBox<Integer>(
                                                             new Integer[] {1, 2, 3}                                                    
        );
        
        public FEDMeasureProps() {
            d_activityCombo.setRenderer(new MappedListCellRenderer<Integer>((activityType) -> {
                if(activityType == null)
                    return "";
                
                switch(activityType) {
                    case(1):
                        return Intl.intl("Rest");
                    case(2):
                        return Intl.intl("Light Activity");
                    case(3):
                        return Intl.intl("Heavy Activity");
                    default:
                        return Intl.intl("Light Activity");
                }
            }));
            d_activityCombo.setMinimumSize(d_activityCombo.getPreferredSize());
            // Selects level 2, Light Activity; the load call below then replaces this with the
            // default of a new FEDMeasurer.
            d_activityCombo.setSelectedItem(2);
            
            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Activity Level:"), d_activityCombo);
            gb.finalizeRows();
            
            load(new FEDMeasurer("", null));         
        }
        
        /**
         * Maps the level to a list position by subtracting one: level 3 becomes index 2, which
         * displays Heavy Activity. This depends on the items staying in the order 1, 2, 3.
         */
        public void load(FEDMeasurer fm) {         
            d_activityCombo.setSelectedIndex(fm.getActivityLevel() - 1);            
        }
        
        /**
         * Reverses the mapping used by load: selected index 1 is stored as level 2.
         */
        public void save(FEDMeasurer fm) {            
            fm.setActivityLevel(d_activityCombo.getSelectedIndex() + 1);            
        }
        
    }
    
    
    /**
     * Holds the quantity combo and four property panels stacked in one grid. Making only one panel
     * visible at a time gives a card-style layout without a CardLayout.
     */
    public static class GasPointDeviceDataPanel extends guiPanel {
        
        private static final long serialVersionUID = 3844599879929888196L;
        private final IDevcEditor.Mode d_mode;
        private final DeviceManager d_mgr;
        /**
         * Offers the gas-point output quantities. Its selection decides which property panel is
         * visible, which subclass create returns, and which quantity save writes back to a plain
         * measurer.
         */
        private final QuantityComboBox d_measCombo;                              
        private final ThermocoupleProps d_thermocouplePanel;
        private final GaugeHeatFluxGasProps d_gaugeHeatFluxGasPanel;
        private final AdiabaticSurfTempGasProps d_AdiabaticSurfTempGasPanel;
        private final FEDMeasureProps d_FEDMeasurePanel;
        
        public GasPointDeviceDataPanel(PyroMod pyMod, IQuantity defType, IDevcEditor.Mode mode) {
            // Stored but not read anywhere in this class.
            d_mgr = pyMod.getDevices();
            d_mode = mode;
            setLayout(new GridBagLayout());
            
            d_measCombo = new QuantityComboBox(
                GasPointMeasurer.getOutputType(), GasPointMeasurer.getQuantityType()
            );
            
            d_thermocouplePanel = new ThermocoupleProps();
            d_gaugeHeatFluxGasPanel = new GaugeHeatFluxGasProps();
            d_AdiabaticSurfTempGasPanel = new AdiabaticSurfTempGasProps();
            d_FEDMeasurePanel = new FEDMeasureProps();
            
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());            
            // Every item event, including the deselect half of a change, re-runs updateCardSelect
            // so panel visibility always tracks the selection.
            d_measCombo.addItemListener((e) -> {
                updateCardSelect();
            });                                 
            
            if(defType != null)
                d_measCombo.setSelectedItem(defType);
            // In EDIT mode the quantity starts locked. load may unlock it again for a plain
            // measurer.
            if(mode == IDevcEditor.Mode.EDIT)
                d_measCombo.setEnabled(false);
            
            final GridBagHelper gb = new GridBagHelper(this);                                                
            gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);            
            gb.addRow(d_thermocouplePanel, 0, 1.0);                                         
            gb.addRow(d_gaugeHeatFluxGasPanel, 0, 1.0);
            gb.addRow(d_AdiabaticSurfTempGasPanel, 0, 1.0);
            gb.addRow(d_FEDMeasurePanel, 0, 1.0);
            gb.finalizeRows();
            
            // Sets the first panel visibility by hand, because the listener only reacts to later
            // selection changes.
            updateCardSelect();            
        }
        
        /**
         * Compares the selected quantity with the four specialised quantities. At most one panel
         * becomes visible, and none does for a plain quantity such as a gas temperature. The pack
         * call then resizes the enclosing window to fit.
         */
        private void updateCardSelect() {
            final IQuantity sel = d_measCombo.getSelectedItem();
            
            d_thermocouplePanel.setVisible(sel.get().equals(Quantity.THERMOCOUPLE));
            d_gaugeHeatFluxGasPanel.setVisible(sel.get().equals(Quantity.GAUGE_HEAT_FLUX_GAS));
            
            d_AdiabaticSurfTempGasPanel.setVisible(sel.get().equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS));
            d_FEDMeasurePanel.setVisible(sel.get().equals(Quantity.FED));
            PyroGuiUtil.pack(this);
        }
        
        /**
         * The combo is unlocked only in CREATE mode for the four specialised subclasses, whose
         * panel is filled from the measurer. In EDIT mode a plain measurer also unlocks it, but
         * only after the specialised quantities are filtered out, so the user can switch between
         * plain quantities only. A plain measurer loaded in CREATE mode leaves the filter and
         * enabled state unchanged.
         */
        public void load(GasPointMeasurer gpm) {
            final boolean enableCombo = (d_mode == IDevcEditor.Mode.CREATE);            
            
            Predicate<Quantity> msrFilter = d_measCombo.getFilter();

            if(gpm instanceof Thermocouple) {
                final Thermocouple tc = (Thermocouple) gpm;
            	d_thermocouplePanel.load(tc);                
                d_measCombo.setEnabled(enableCombo);
            }
            else if(gpm instanceof GaugeHeatFluxGasMeasurer) {
            	final GaugeHeatFluxGasMeasurer ghfgm = (GaugeHeatFluxGasMeasurer) gpm;
            	d_gaugeHeatFluxGasPanel.load(ghfgm);
            	d_measCombo.setEnabled(enableCombo);
            }
            else if(gpm instanceof AdiabaticSurfTempGasMeasurer) {
            	final AdiabaticSurfTempGasMeasurer astgm = (AdiabaticSurfTempGasMeasurer) gpm;
            	d_AdiabaticSurfTempGasPanel.load(astgm);
            	d_measCombo.setEnabled(enableCombo);
            }
            else if(gpm instanceof FEDMeasurer) {
                final FEDMeasurer fedm = (FEDMeasurer) gpm;
                d_FEDMeasurePanel.load(fedm);
                d_measCombo.setEnabled(enableCombo);
            }
            else {  
              //For "other", don't allow this combo box to show a specific advanced configuration
              //type. For instance, if we have a GasPointeasurer(Quantity.TEMPERATUR_GAS) don't allow that
              //selection in the combo box since we already have a selection! We only want
              //the "slim" card panel.
            	
           	  if( d_mode == IDevcEditor.Mode.EDIT ) {
              // FED is in this reject list, so it cannot be chosen when editing a plain
              // measurer.
              final java.util.function.Predicate<Quantity> reject 
                  = Filters.reject(
                      Quantity.THERMOCOUPLE,
                      Quantity.GAUGE_HEAT_FLUX_GAS, Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS,
                      Quantity.FED
                          );
              
              // The reject is combined with AND onto the combo's current filter, so repeated loads
              // can only narrow the list, never widen it again.
              msrFilter = msrFilter.and(reject);
              d_measCombo.setEnabled(true);
            	   
          	  }
            	
            }

            // Selecting the measurer's quantity fires the item listener, and updateCardSelect then
            // shows the panel filled in above. The filter is installed after this selection is
            // made.
            d_measCombo.setSelectedItem(gpm.getQuantity());            
            
            d_measCombo.setFilter(msrFilter);
            
            updateCardSelect();
        }
        
        /**
         * Branches on the selected quantity. A specialised quantity returns its subclass built
         * only from name and location; its panel values are applied later by save. Every other
         * quantity returns a plain GasPointMeasurer. Each result gets a new FreePointLoc.
         */
        public GasPointMeasurer create(String name) {                                         
            if( d_measCombo.getSelectedItem().get().equals(Quantity.THERMOCOUPLE) ) {
                return new Thermocouple(name, new FreePointLoc());
            }
            else if( d_measCombo.getSelectedItem().get().equals(Quantity.GAUGE_HEAT_FLUX_GAS) ) {
            	return new GaugeHeatFluxGasMeasurer(name, new FreePointLoc());
            }
            else if( d_measCombo.getSelectedItem().get().equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS) ){
            	return new AdiabaticSurfTempGasMeasurer(name, new FreePointLoc());
            }
            else if( d_measCombo.getSelectedItem().get().equals(Quantity.FED)) {
                return new FEDMeasurer(name, new FreePointLoc());
            }
            else {
                return new GasPointMeasurer(name, d_measCombo.getSelectedItem(), new FreePointLoc());
            }
        }
        
        /**
         * Branches on the measurer's runtime class, not on the combo. The asserts, checked only
         * when assertions are enabled, confirm that the combo still matches that class. Because
         * both dispatch orders are the same, create followed by save always reaches the matching
         * panel.
         */
        public void save(GasPointMeasurer msr) {
        	
        	//Save out Thermocouple panel if the current measurer is a Thermocouple
        	if( msr instanceof Thermocouple ) {
        		
        		assert( d_measCombo.getSelectedItem().get().equals(Quantity.THERMOCOUPLE) );
        		
        		final Thermocouple tc = (Thermocouple) msr;
        		d_thermocouplePanel.save(tc);        		
        	}	
        	else if( msr instanceof GaugeHeatFluxGasMeasurer ) {        	  
        	  assert( d_measCombo.getSelectedItem().get().equals(Quantity.GAUGE_HEAT_FLUX_GAS) );
        	       	  
        	  final GaugeHeatFluxGasMeasurer ghfg = (GaugeHeatFluxGasMeasurer) msr;
        	  d_gaugeHeatFluxGasPanel.save(ghfg);        	  
        	}
        	else if( msr instanceof AdiabaticSurfTempGasMeasurer ) {
        		assert( d_measCombo.getSelectedItem().get().equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS) );
        		
        		final AdiabaticSurfTempGasMeasurer astgm = (AdiabaticSurfTempGasMeasurer) msr;
        		d_AdiabaticSurfTempGasPanel.save(astgm);
        	}
            else if( msr instanceof FEDMeasurer ) {
                assert( d_measCombo.getSelectedItem().get().equals(Quantity.FED) );
                
                final FEDMeasurer fedm = (FEDMeasurer) msr;
                d_FEDMeasurePanel.save(fedm);
            }
            else {
            	// A plain measurer takes the selected quantity together with the application's
            	// current unit for that quantity's unit type. Switching from one plain quantity to
            	// another therefore also replaces the measurer's unit.
            	final IQuantity newMsr = d_measCombo.getSelectedItem();
            	final UnitSystem us = EltaBex.getApp().getUnitSystem();
                final Unit newUnit = us.getUnit(newMsr.get().unitType);
                msr.setQuantity(newMsr, newUnit);
            }
        }
    }
    
}
