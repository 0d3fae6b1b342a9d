/*
 * Edits solid-phase point devices. The outer editor hands all data work to an inner panel, which
 * holds a quantity combo box and three property sub-panels. The combo's selection decides which
 * sub-panel is visible and which measurer subtype create builds. load fills the sub-panel that
 * matches the measurer's runtime subtype, narrows the combo filter by mode and selects the
 * measurer's quantity. save writes the panel values back according to that same runtime subtype.
 * The alarm panel, the custom types and validation all read the same combo selection, so the combo
 * is state shared across the editor.
 */
package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.AttachedPointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

public class SolidPointDeviceEditor extends ADevcEditor<SolidPointMeasurer>
{
    /**
     * Built in the constructor. The create, load and save methods forward to it, and other methods
     * read its combo directly, which the outer class can do because the field sits in an inner
     * class.
     */
    private final SolidPointDeviceDataPanel d_dataPanel;

    public SolidPointDeviceEditor(PyroMod pyMod, IDevcEditor.Mode mode)
    {
        d_dataPanel = new SolidPointDeviceDataPanel(pyMod, mode);
    }

    @Override
    public String getDesc() { return intl("Solid-phase Device"); }

    @Override
    public String getDefName() { return intl("SOLID"); }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        return new AttachedPointGeomEditor();
    }

    @Override
    public AlarmInfoPanel createAlarmPanel()
    {
        // The panel starts with the current quantity, and the listener keeps it current as the
        // selection changes. Each call registers one more listener on the shared combo.
        final AlarmInfoPanel alarmPanel = new AlarmInfoPanel(d_dataPanel.d_measCombo.getSelectedItem());
        d_dataPanel.d_measCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                alarmPanel.setCurrentMsr(d_dataPanel.d_measCombo.getSelectedItem());
            }
        });
        return alarmPanel;
    }

    @Override
    public Collection<String> getCustomTypes()
    {
        HashSet<String> types = new HashSet<>();
        // The result is worked out only from the quantity selected now, not from any loaded
        // measurer; the HashSet merges duplicate type names.
        IQuantity msr = d_dataPanel.d_measCombo.getSelectedItem();
        SolidPointMeasurer.getCustomFDSTypes(msr, types);
        return types;
    }

    @Override
    public Set<String> getFDSPreviewTypes()
    {
        return Sets.fromArrayHS("PROP", "DEVC");
    }

    @Override
    public SolidPointMeasurer create()
    {
        return d_dataPanel.create();
    }

    @Override
    public void load(SolidPointMeasurer spm)
    {
        d_dataPanel.load(spm);
    }

    @Override
    public void save(SolidPointMeasurer msr)
    {
        d_dataPanel.save(msr);
    }

    @Override
    public guiPanel getDataPanel() { return d_dataPanel; }

    @Override
    public boolean validateData(Component parent, SolidPointMeasurer loadedObj, boolean showWarn,
            boolean allowModify)
    {
        // Validation checks the quantity in the combo, which after an edit can differ from the
        // loaded object's quantity.
        return MsrDeviceEditorUtil.validateData(parent, loadedObj,
                d_dataPanel.d_measCombo.getSelectedItem(), showWarn, allowModify);
    }

    /**
     * Holds the extra inputs for a gauge heat flux device: gauge temperature, emissivity and an
     * optional heat transfer coefficient.
     */
    public static class GuageHeatFluxProps extends guiPanel
    {
        private static final long serialVersionUID = -6098232058307237925L;

        private final UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
        private ValueField<UnitDouble> d_temp;
        private ValueField<Double> d_emiss;
        private ValueField<UnitDouble> d_coeff;

        private guiCheckBox d_enableCoeff;

        public GuageHeatFluxProps()
        {
            guiLabel tempLab = new guiLabel(intl("Gauge Temperature:"));
            d_temp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
            // A null temperature is allowed and is shown as the "TMPA" alias. The field starts as
            // null, so a new gauge has no set temperature unless the user types one.
            d_temp.setNullAllowed(true);
            ValueFields.getFormat(d_temp).alias(null, "TMPA");
            d_temp.setValue(null);

            guiLabel emissLab = new guiLabel(intl("Gauge Emissivity:"));
            // Emissivity starts at 1.0 and is held to the range 0 to 1.
            d_emiss = ValueFields.doubleFld(1.0, DoubleVR.between(0.0, 1.0, false, true));

            d_enableCoeff = new guiCheckBox(intl("Enable Heat Transfer Coefficient:"));
            d_coeff = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONVECTION));
            // The coefficient field stays disabled until the checkbox is ticked, and the listener
            // keeps its enabled state tied to the checkbox from then on.
            d_coeff.setEnabled(false);
            d_enableCoeff.addChangeListener(
                    evt -> d_coeff.setEnabled(d_enableCoeff.isSelected()));

            setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(tempLab, d_temp, 0);
            gbh.addRow(emissLab, d_emiss, 0);
            gbh.addRow(d_enableCoeff, d_coeff, 0);
            gbh.finalizeRows();
        }

        public UnitDouble getTemp() { return d_temp.getValue(); }
        public void setTemp(UnitDouble temp) { d_temp.setValue(temp); }

        public Double getEmiss() { return d_emiss.getValue(); }
        public void setEmiss(Double emiss) { d_emiss.setValue(emiss); }

        /**
         * An unticked box makes this return null even if the field holds a number, so null means
         * no coefficient.
         */
        public UnitDouble getCoeff() { return d_enableCoeff.isSelected() ? d_coeff.getValue() : null; }
        public void setCoeff(UnitDouble coeff)
        {
            // Ticking follows whether coeff is non-null. For null the field gets 0 in the SI
            // convection unit instead, so the field itself never holds null. Example:
            // setCoeff(null) then getCoeff() gives null, and the hidden 0 is ignored.
            d_enableCoeff.setSelected(coeff != null);
            d_coeff.setValue(
                    d_enableCoeff.isSelected() ? coeff :
                        new UnitDouble(0, SIUS.unit(UnitSystem.CONVECTION)));
        }
    }

    public static class PressureCoeffProps extends guiPanel
    {
        private static final long serialVersionUID = 9038362831755486092L;

        private final UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
        private ValueField<UnitDouble> d_vel;

        public PressureCoeffProps()
        {
            guiLabel velLab = new guiLabel(intl("Characteristic Velocity")+":");

            // The starting velocity is read from a new measurer built with an empty name and no
            // location, so this field opens with that class's own default.
            d_vel = ValueFields.udFld(new PressureCoeffMeasurer("", null).getCharacteristicVel(), UnitSystem.getSource(UnitSystem.VELOCITY));

            setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(velLab, d_vel, 0);
            gbh.finalizeRows();
        }

        public UnitDouble getVel() { return d_vel.getValue(); }
        public void setVel(UnitDouble vel) { d_vel.setValue(vel); }
    }

    public static class DepthProps extends guiPanel
    {
        private static final long serialVersionUID = -2411132089444480219L;

        private final UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
        private ValueField<UnitDouble> d_depth;

        /**
         * One panel serves both inner wall temperature and solid density, since both need only a
         * depth. The outer panel gives it 0 m as the default.
         */
        public DepthProps(UnitDouble defValue)
        {
            setLayout(new GridBagLayout());

            guiLabel depthLab = new guiLabel(intl("Surface Depth")+":");
            d_depth = ValueFields.udFld(defValue, UnitSystem.getSource(UnitSystem.LENGTH));

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(depthLab, d_depth, 0);
            gbh.finalizeRows();
        }

        public UnitDouble getDepth() { return d_depth.getValue(); }
        public void setDepth(UnitDouble depth) { d_depth.setValue(depth); }
    }

    public class SolidPointDeviceDataPanel extends guiPanel
    {
        private static final long serialVersionUID = 1726105864786556448L;

        private final IDevcEditor.Mode d_mode;
        private final DeviceManager d_mgr;
        private final QuantityComboBox d_measCombo;
        private final GuageHeatFluxProps d_heatFluxPanel;
        private final PressureCoeffProps d_pressCoeffPanel;
        private final DepthProps d_surfDepthPanel;

        private static final String SURFACE_DEPTH = "SURFACE_DEPTH";

        public SolidPointDeviceDataPanel(PyroMod pyMod, IDevcEditor.Mode mode)
        {
            d_mgr = pyMod.getDevices();
            d_mode = mode;

            setLayout(new GridBagLayout());
            // The combo's choices come from the solid-point measurer's output type and quantity
            // type.
            d_measCombo = new QuantityComboBox(SolidPointMeasurer.getOutputType(),
                    SolidPointMeasurer.getQuantityType());
            d_heatFluxPanel = new GuageHeatFluxProps();
            d_pressCoeffPanel = new PressureCoeffProps();
            d_surfDepthPanel = new DepthProps(new UnitDouble(0.0, SI.METER));

            // Setting the minimum to the preferred size keeps the layout from squeezing the combo
            // narrower than its content.
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
            d_measCombo.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e) { updateCardSelect(); }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(intl("Quantity:"), d_measCombo, 0);
            gb.addRow(d_heatFluxPanel, 0);
            gb.addRow(d_pressCoeffPanel, 0);
            gb.addRow(d_surfDepthPanel, 0);
            gb.finalizeRows();

            // Called once at build time so the visible sub-panel matches the default selection
            // before any event fires.
            updateCardSelect();
        }

        /**
         * Shows at most one sub-panel. Gauge heat flux shows the gauge panel, pressure coefficient
         * shows velocity, and inside wall temperature or solid density shows depth; any other
         * quantity hides all three. The panel is then re-packed to fit. The combo must have a
         * selection, because sel.get() is called on it.
         */
        private void updateCardSelect()
        {
            IQuantity sel = d_measCombo.getSelectedItem();
            d_heatFluxPanel.setVisible(sel.get().equals(Quantity.GAUGE_HEAT_FLUX));
            d_pressCoeffPanel.setVisible(sel.get().equals(Quantity.PRESSURE_COEFFICIENT));
            d_surfDepthPanel.setVisible(sel.get().equals(Quantity.INSIDE_WALL_TEMPERATURE) || sel.get().equals(Quantity.MATL_SOLID_DENSITY));
            PyroGuiUtil.pack(this);
        }

        public void load(SolidPointMeasurer spm)
        {
            // For the three fixed-quantity subtypes the combo can be changed only when creating,
            // because save never changes those devices' quantity. For solid density the enabled
            // state is left as it is.
            boolean enableCombo = d_mode == IDevcEditor.Mode.CREATE;
            Predicate<Quantity> msrFilter = d_measCombo.getFilter();
            if(spm instanceof GaugeHeatFluxMeasurer)
            {
                d_heatFluxPanel.setTemp(((GaugeHeatFluxMeasurer)spm).getGaugeTemperature());
                d_heatFluxPanel.setEmiss(((GaugeHeatFluxMeasurer)spm).getGaugeEmissivity());
                d_heatFluxPanel.setCoeff(((GaugeHeatFluxMeasurer)spm).getHeatTransferCoefficient());
                d_measCombo.setEnabled(enableCombo);
            }
            else if(spm instanceof PressureCoeffMeasurer)
            {
                d_pressCoeffPanel.setVel(((PressureCoeffMeasurer)spm).getCharacteristicVel());
                d_measCombo.setEnabled(enableCombo);
            }
            else if(spm instanceof InnerTempMeasurer)
            {
                d_surfDepthPanel.setDepth(((InnerTempMeasurer)spm).getDepth());
                d_measCombo.setEnabled(enableCombo);
            }
            else if(spm instanceof SolidDensityMeasurer)
            {
                d_surfDepthPanel.setDepth(((SolidDensityMeasurer)spm).getDepth());
                // When editing, a density device may switch only among density quantities, so that
                // the type save expects still matches.
                if(d_mode == IDevcEditor.Mode.EDIT)
                    msrFilter = msrFilter.and(SolidDensityMeasurer.getQuantityFilter());
            }
            else
            {
                // When editing a plain measurer, the special quantities and density quantities are
                // filtered out and the combo stays enabled. A plain device therefore can't be
                // moved to a quantity that needs a subtype, since save only updates its quantity
                // in place.
                if(d_mode == IDevcEditor.Mode.EDIT)
                {
                    Set<Quantity> invalidMsrs = EnumSet.of(
                            Quantity.GAUGE_HEAT_FLUX,
                            Quantity.PRESSURE_COEFFICIENT,
                            Quantity.INSIDE_WALL_TEMPERATURE);
                    msrFilter = msrFilter.and(Filters.reject(invalidMsrs));
                    msrFilter = msrFilter.and(SolidDensityMeasurer.getQuantityFilter().negate());
                    d_measCombo.setEnabled(true);
                }
            }
            d_measCombo.setSelectedItem(spm.getQuantity());
            d_measCombo.setFilter(msrFilter); // Need to reset filter after setting previously filtered value
            // Runs again so panel visibility matches the final selection after the new filter has
            // been applied.
            updateCardSelect();
        }

        /**
         * Picks the subtype from the selected quantity, not from any loaded device. Each gets an
         * empty name and a fresh attached-point location. Example: gauge heat flux with the
         * coefficient box unticked passes a null coefficient.
         */
        public SolidPointMeasurer create()
        {
            IQuantity msrt = d_measCombo.getSelectedItem();
            if(msrt.get().equals(Quantity.GAUGE_HEAT_FLUX))
                return new GaugeHeatFluxMeasurer("", d_heatFluxPanel.getTemp(), d_heatFluxPanel.getEmiss(),
                        d_heatFluxPanel.getCoeff(), new AttachedPointLoc());
            else if(msrt.get().equals(Quantity.PRESSURE_COEFFICIENT))
                return new PressureCoeffMeasurer("", d_pressCoeffPanel.getVel(), new AttachedPointLoc());
            else if(msrt.get().equals(Quantity.INSIDE_WALL_TEMPERATURE))
                return new InnerTempMeasurer("", d_surfDepthPanel.getDepth(), new AttachedPointLoc());
            else if(msrt.get().equals(Quantity.MATL_SOLID_DENSITY))
                return new SolidDensityMeasurer("", (ObjectQuantity)msrt, d_surfDepthPanel.getDepth(), new AttachedPointLoc());
            else
                return new SolidPointMeasurer("", d_measCombo.getSelectedItem(), new AttachedPointLoc());
        }

        /**
         * Branches on the device's runtime type, not on the combo. The three fixed-quantity
         * subtypes keep their quantity and get only their property values.
         */
        public void save(SolidPointMeasurer msr)
        {
            if(msr instanceof GaugeHeatFluxMeasurer)
            {
                ((GaugeHeatFluxMeasurer)msr).setGaugeTemperature(d_heatFluxPanel.getTemp());
                ((GaugeHeatFluxMeasurer)msr).setGaugeEmissivity(d_heatFluxPanel.getEmiss());
                ((GaugeHeatFluxMeasurer)msr).setHeatTransferCoefficient(d_heatFluxPanel.getCoeff());
            }
            else if(msr instanceof PressureCoeffMeasurer)
                ((PressureCoeffMeasurer)msr).setCharacteristicVel(d_pressCoeffPanel.getVel());
            else if(msr instanceof InnerTempMeasurer)
                ((InnerTempMeasurer)msr).setDepth(d_surfDepthPanel.getDepth());
            else if(msr instanceof SolidDensityMeasurer)
            {
                SolidDensityMeasurer sdm = (SolidDensityMeasurer)msr;
                // Density devices get the selected quantity first and then the depth. Plain
                // measurers in the final branch get only the quantity.
                updateMsr(sdm);
                sdm.setDepth(d_surfDepthPanel.getDepth());
            }
            else
                updateMsr(msr);
        }

        /**
         * Sets the selected quantity together with the unit that the app's current unit system
         * gives for that quantity's unit type. Example: a temperature quantity gets whatever
         * temperature unit the active system uses, not always the SI one.
         */
        private void updateMsr(AMeasuringDevc devc)
        {
            IQuantity newMsr = d_measCombo.getSelectedItem();
            UnitSystem us = EltaBex.getApp().getUnitSystem();
            Unit<?> newUnit = us.getUnit(newMsr.get().unitType);
            devc.setQuantity(newMsr, newUnit);
        }
    }
}
